/*
 * Models a two-terminal capacitor for two solvers. For the complex CircuitSolver, stamp adds a
 * susceptance. On the NonlinearStamper path, the capacitor becomes a conductance plus a current
 * source: stampMatrix must run first to set the conductance, updateHistory then folds the last
 * voltage and state current into the source that stampRhs injects, and setRealValue recomputes
 * voltage and state from the solved node values. reset clears all three shared values.
 */
package app.stamp;

public final class Capacitor extends Element implements Adjustable
{
   private double equivalentConductance; // conductance used in model
   private double voltage;
   private double capacitance; // capacitance in farads
   private double history;

   private Capacitor(final double capacitance)
   {
      this.capacitance = capacitance;
   }

   public static Element create(final double value)
   {
      // Positive finite values make a capacitor, infinite makes a wire, and zero, negative or NaN
      // make an UninstalledElement.
      if (value > 0)
      {
         return (value < Double.POSITIVE_INFINITY ? new Capacitor(value) : new Wire());
      }
      return new UninstalledElement();
   }

   @Override
   final int getNodeCount()
   {
      return 2;
   }

   @Override
   final void reset()
   {
      super.reset();
      equivalentConductance = 0;
      voltage = 0;
      history = 0;
   }

   @Override
   final void setRealValue(final int index, final double value)
   {
      super.setRealValue(index, value);
      voltage = realValues[0] - realValues[1];
      updateState();
   }

   @Override
   final void stamp(final CircuitSolver solver, final double timeStep)
   {
      // The product -capacitance*timeStep goes only into imaginary parts, added off-diagonal and
      // subtracted on both diagonals by stampSusceptance.
      solver.stampSusceptance(nodes[0], nodes[1], -capacitance * timeStep);
   }

   @Override
   final void stampMatrix(final NonlinearStamper solver, final double timeStep)
   {
      // companion-model conductance 2C/dt
      equivalentConductance = 2 * capacitance / timeStep;
      // For example, C = 1e-6 F and timeStep = 1e-5 s give 2e-6/1e-5 = 0.2 S.
      solver.stampConductance(nodes[0], nodes[1], equivalentConductance);
      solver.markSkipped(nodes[0]);
      solver.markSkipped(nodes[1]);
   }

   @Override
   final void updateHistory(final NonlinearStamper solver, final double timeStep)
   {
      // Uses the conductance from the last stampMatrix, so after reset the history stays zero
      // until stampMatrix runs again.
      history = -(equivalentConductance * voltage + state);
   }

   @Override
   final void stampRhs(final NonlinearStamper stamper)
   {
      stamper.stampCurrentSource(nodes[0], nodes[1], history);
   }

   final void updateState()
   {
      state = equivalentConductance * voltage + history;
   }

   @Override
   public final Capacitor clone()
   throws CloneNotSupportedException
   {
      return (Capacitor) super.clone();
   }

   @Override
   public final double getNominal()
   {
      return capacitance;
   }

   @Override
   public final void setNominal(final double value)
   {
      capacitance = value;
   }

   @Override
   public final String toString()
   {
      return "Capacitor: " + capacitance;
   }
}
