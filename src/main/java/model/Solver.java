/*
 * Calculator contract: getOutputs lists result Choices, and simulate takes parameter strings and
 * double arrays and may throw CalcException. runSweep reports through a Listener that offers
 * onMessage and isRunning.
 */
package model;

public interface Solver {
  public abstract Choice[] getOutputs();

  public abstract void simulate(final int optTrigger, final String[] params , final double[] value
      , final double[] z, final double[] q) throws CalcException;

  public abstract void runSweep(final int optTrigger, final double scale, final double[] x, final double[] y, final double[] z
      , Solver.Listener listener);

  public abstract interface Listener {
    public abstract void onMessage(String[] messages);

    public abstract boolean isRunning();
  }
}
