/*
 * Fixed current between two terminals, injected only into right-hand sides by both solvers, never
 * into matrix entries.
 */
package app.stamp;

public class CurrentSource extends Element
{
   /* source current */
   private final double current;

   public CurrentSource(final double current)
   {
      this.current = current;
   }

   @Override
   final int getNodeCount()
   {
      return 2;
   }

   @Override
   final void stamp(final CircuitSolver solver, final double timeStep)
   {
      // Subtracts current at nodes[0] and adds it at nodes[1]; a terminal on node 0 is ignored by
      // addRhs.
      solver.stampCurrent(nodes[0], nodes[1], current);
   }

   @Override
   final void stampMatrix(final NonlinearStamper solver, final double timeStep)
   {
      solver.stampCurrentSource(nodes[0], nodes[1], current);
   }

   @Override
   public final CurrentSource clone() throws CloneNotSupportedException
   {
      return (CurrentSource) super.clone();
   }

   @Override
   public final String toString()
   {
      return "Current: " + current;
   }
}
