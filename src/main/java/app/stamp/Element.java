package app.stamp;

import java.io.Serializable;

public abstract class Element implements Cloneable, Serializable
{
   double state;

   int[] nodes;
   double[] realValues;
   double[] imagValues;

   /**
    * getNodeCount is called from the constructor, so subclasses must not depend on their own
    * fields there.
    */
   Element()
   {
      final int nodeCount = getNodeCount();
      nodes = new int[nodeCount];
      realValues = new double[nodeCount];
      imagValues = new double[nodeCount];
   }

   Element(final int nodeCount)
   {
      nodes = new int[nodeCount];
      realValues = new double[nodeCount];
      imagValues = new double[nodeCount];
   }

   /**
    * Gets the number of terminals in this element.
    */
   abstract int getNodeCount();

   /**
    * Gets the terminal node ID.
    * @param index the zero-based index of the terminal node to be retrieved
    * @return the terminal node ID at this index
    */
   public final int getNode(final int index)
   {
      return nodes[index];
   }

   int getExtraCount()
   {
      return 0;
   }

   boolean isNonLinear()
   {
      return false;
   }

   /**
    * Gives the terminal at the given index a new node ID
    * @param index the zero-based index of the terminal
    * @param nodeID the node ID to assign
    * @return this element
    */
   public final Element setNode(final int index, final int nodeID)
   {
      nodes[index] = nodeID;
      return this;
   }

   /**
    * Resets all real and imaginary values to zero, and sets the state to zero.
    */
   void reset()
   {
      // Only the first getNodeCount entries are cleared.
      for (int i = getNodeCount() - 1; i >= 0; --i)
      {
         realValues[i] = imagValues[i] = 0;
      }
      state = 0;
   }

   /**
    * The index is ignored; there is only one state value.
    */
   void setState(final int i, final double val)
   {
      state = val;
   }

   /**
    * Sets the real value at the given index
    */
   void setRealValue(final int index, final double value)
   {
      realValues[index] = value;
   }

   /**
    * Called by the solver with a node's solved complex value for the terminal at this index.
    */
   void setValues(final int index, final double r, final double i)
   {
      realValues[index] = r;
      imagValues[index] = i;
   }

   void stampMatrix(final NonlinearStamper solver, final double deltaT)
   {
   }

   void updateHistory(final NonlinearStamper solver, final double deltaT)
   {
   }

   /**
    * Elements with extra variables override this to store the branch number for each.
    */
   void assignIndex(final int index, final int value)
   {
   }

   /**
    * Stamps this element into the solver's matrix.
    * @param timeStep
    */
   void stamp(final CircuitSolver solver, final double timeStep)
   {
   }

   void stampRhs(final NonlinearStamper solver)
   {
   }

   @Override
   public Element clone() throws CloneNotSupportedException
   {
      final Element copy = (Element) super.clone();
      copy.nodes = nodes.clone();
      copy.realValues = realValues.clone();
      copy.imagValues = imagValues.clone();
      return copy;
   }
}
