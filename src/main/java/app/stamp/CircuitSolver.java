package app.stamp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import math.Complex;

public final class CircuitSolver
{
   /*
    LU decomposition with partial pivoting using Crout's reduction.
   */

   // levels : elements connected to each node
   // elements : all the elements in this circuit
   private ArrayList levels, elements;

   // row indices chosen while pivoting during factorisation
   private int[] pivots;

   // complex matrix expressing circuit equations
   private Complex matrix[][];

   // right-side vector in circuit equations
   private Complex rhs[];

   /*
    This method returns the largest node number used by any of the
    given elements.
   */
   private static int maxLevel(final ArrayList levels)
   {
      int level = 0;
      // Node 0 is ground, so a circuit whose highest node is k has k+1 node slots.
      int i;
      int max;
      for (final Iterator iter = levels.iterator(); iter.hasNext();)
      {
         final Element element = (Element) iter.next();
         int n = element.getNodeCount();
         for (i = 0; i < n; i++)
         {
            max = element.getNode(i);
            if (level < max)
            {
               level = max;
            }
         }
      }
      return level;
   }

   /*
    This method reduces the given matrix to triangular form. We
    go by columns, for each column, iterate down rows doing
    pivoting. Elements above i:i (the diagonal element) are not
    changed after they are initially computed. For elements at and
    below the diagonal, each contains the initial value of the
    element from the original matrix minus the inner product of the
    elements from its row to the left of column i and the column
    immediately above i. Elements below the diagonal are then scaled
    by the reciprocal of the diagonal element.
   */
   private static boolean factor(
      final Complex matrix[][], final int n, final int[] pivots)
   {

      // check for a zero row
      for (int i = 0; i < n; ++i)
      {
         double max = 0;
         for (int j = 0; j < n; ++j)
         {
            final double x = matrix[i][j].abs();
            if (x > max)
            {
               max = x;
            }
         }
         // An all-zero row cannot be pivoted away, so the matrix is reported singular before any
         // reduction work.
         if (max == 0) // matrix is singular
         {
            return true;
         }
      }

      final Complex s = new Complex();
      final Complex t = new Complex();

      for (int i = 0; i < n; ++i)
      {
         // Completes the upper-triangle entries of column i above the diagonal, using rows already
         // reduced.
         for (int j = 0; j < i; ++j)
         {
            final Complex[] p = matrix[j];
            s.assign(p[i]);
            for (int k = 0; k < j; ++k)
            {
               s.subtractInPlace(t.set(p[k]).multiply(matrix[k][i]));
            }
            p[i].assign(s);
         }

         // partial pivoting for row k where max|Aik|   over i = k to n-1
         int maxi = -1;
         double maxs = 0f;

         for (int j = i; j < n; ++j)
         {
            final Complex[] p = matrix[j];
            s.assign(p[i]);
            for (int k = 0; k < i; ++k)
            {
               s.subtractInPlace(t.set(p[k]).multiply(matrix[k][i]));
            }
            p[i].assign(s);

            // get the biggest absolute value of Aij in the inner loop
            final double x = s.abs();
            // Uses >= so among equal magnitudes the lowest row is chosen; with an all-zero column
            // maxi is the last row, never -1.
            if (x >= maxs)
            {
               maxs = x;
               maxi = j;
            }
         }

         // if we do not have to take out a row then don't
         if (i != maxi)
         {
            // Swaps whole rows, including the already-computed L part, so the stored factors stay
            // consistent with pivots.
            final Complex[] tmp = matrix[maxi];
            final Complex[] p = matrix[i];
            for (int j = 0; j < n; ++j)
            {
               final Complex x = tmp[j];
               tmp[j] = p[j];
               p[j] = x;
            }
         }
         pivots[i] = maxi;

         // get the reciprocal of the maximum value for scaling
         // keep the reciprocal around so we do not have to repeat
         // the division later
         final Complex mi = matrix[i][i];
         // A zero pivot is replaced by a tiny value so the reciprocal below stays finite instead
         // of aborting.
         if (mi.re == 0 && mi.im == 0)
         {
            mi.assignParts(1e-24, 0);
         }

         // The last column has no rows below the diagonal to scale.
         if (i == n - 1)
         {
            continue;
         }

         // One reciprocal replaces n-i-1 divisions.
         t.set(mi).reciprocalInPlace();
         for (int j = i + 1; j < n; ++j)
         {
            matrix[j][i].multiplyInPlace(t);
         }
      }
      return false;
   }

   /*
    This method applies back/forward substitution to the now
    triangular matrix.
   */
   private static void substitute(
      final Complex matrix[][], final int n, final int[] pivots,
      final Complex b[])
   {

      int i, j, ii;
      int ip = 0;

      // rearrange by the vector of pivots, forward substitution
      for (ii = 0; ii < n; ++ii)
      {
         // Forward pass starts by applying pivot swaps until the first non-zero entry; leading
         // zeros stay zero through the L solve, so work starts at ii.
         i = ii;
         ip = pivots[i];
         final Complex t = b[ip];
         b[ip] = b[i];
         b[i] = t;

         if (t.re != 0f || t.im != 0)
         {
            break;
         }
      }

      final Complex tmp = new Complex();
      final Complex x = new Complex();

      // Each row applies its own pivot swap, then subtracts L times already-solved entries from
      // column ii on.
      for (i = ii + 1; i < n; ++i)
      {
         ip = pivots[i];
         tmp.assign(b[ip]);
         b[ip].assign(b[i]);
         final Complex[] p = matrix[i];
         for (j = ii; j < i; ++j)
         {
            tmp.subtractInPlace(x.set(p[j]).multiply(b[j]));
         }
         b[i].assign(tmp);
      }

      // Back substitution with U, dividing by the diagonal left by factor.
      for (i = n - 1; i >= 0; --i)
      {
         final Complex[] p = matrix[i];
         tmp.assign(b[i]);
         for (j = i + 1; j < n; ++j)
         {
            tmp.subtractInPlace(x.set(p[j]).multiply(b[j]));
         }
         b[i].assign(tmp.divide(p[i]));
      }
   }

   /*
    Initialize a circuit and a circuit solver, set up the
    variables.  The algorithm we use to work through the circuit
    is to set up one row and column in the matrix for each node
    in the circuit as well as one row and column for each
    extra variable an element asks for.
   */
   public final void setup(final ArrayList elementVector)
   {

      // An empty element list leaves the solver unallocated, so step must not be called
      // afterwards.
      if (elementVector.size() == 0)
      {        // circuit is empty
         return;
      }

      elements = elementVector;
      levels = new ArrayList();

      // levels is indexed directly by node number, so it needs maxLevel + 1 lists.
      final int n = maxLevel(elementVector) + 1;
      for (int i = 0; i < n; ++i)
      {
         levels.add(new ArrayList());
      }

      int e1 = elements.size();
      for (int i = 0; i < e1; ++i)
      {
         final Element element = (Element) elements.get(i);
         final int nodeCount = element.getNodeCount();
         final int extraCount = element.getExtraCount();
         for (int j = 0; j < nodeCount; ++j)
         {
            // Records which terminal of which element sits on each node, so solved node values can
            // be written back.
            final ArrayList levelList = (ArrayList) levels.get(element.getNode(j));
            levelList.add(new ElementRef(j, element));
         }
      }

      // set each branch index to the next branch number
      int branch = 0;
      e1 = elements.size();
      for (int i = 0; i < e1; ++i)
      {
         final Element element = (Element) elements.get(i);
         final int extraCount = element.getExtraCount();
         for (int j = 0; j < extraCount; ++j)
         {
            element.assignIndex(j, branch);
            ++branch;
         }
      }

      // matrix needs space for nodes plus any extra nodes
      matrix = (Complex[][]) Array.newInstance(Complex.class, levels.size() - 1 + branch, levels.size() - 1 + branch);
      rhs = new Complex[levels.size() - 1 + branch];
      pivots = new int[levels.size() - 1 + branch];

      for (int i = 0; i < rhs.length; i++)
      {
         rhs[i] = new Complex();
      }

      for (int i = 0; i < matrix.length; i++)
      {
         for (int j = 0; j != matrix.length; j++)
         {
            matrix[i][j] = new Complex();
         }
      }
   }

   /*
    This method runs the circuit solver.
   */
   public final boolean step(final double timeStep)
   {

      final Complex[][] matrix1 = this.matrix;
      final int n = matrix1.length;

      // The matrix and rhs are rebuilt from zero each step, since every element adds into them.
      for (final Complex[] mr : matrix1)
      {
         for (int j = 0; j < n; j++)
         {
            mr[j].setToZero();
         }
      }

      for (int i = 0; i < n; ++i)
      {
         rhs[i].setToZero();
      }

      int e = elements.size();
      for (int i = 0; i < e; ++i)
      {
         final Element element = (Element) elements.get(i);
         // Clears each element's terminal values before stamping.
         element.reset();
         element.stamp(this, timeStep);
      }

      // true means singular; element values are then left as reset above.
      if (factor(matrix, n, pivots))
      {
         // matrix found to be singular
         return true;
      }

      substitute(matrix, n, pivots, rhs);

      // Row e-1 holds node e's value; node 0 (ground) has no row and is skipped.
      e = levels.size() - 1;
      while (e > 0)
      {
         final ArrayList list = (ArrayList) levels.get(e);
         final Complex complexCurrent = rhs[--e];
         int i = list.size();
         for (int j = 0; j < i; ++j)
         {
            final ElementRef entry = (ElementRef) list.get(j);
            entry.element.setValues(entry.index, complexCurrent.re, complexCurrent.im);
         }
      }

      return false;
   }

   /*
    Circuit elements should use these methods to stamp their
    parameters into the matrix.
   */
   // stamp independent voltage source #vs, from ip to in
   final void stampVoltageSource(final int ip, final int in, final int vs)
   {
      // Extra-variable rows sit after all node rows; addEntry's 1-based shift maps this to matrix
      // index vs + levels.size() - 1.
      final int vn = vs + levels.size();

      addEntry(vn, ip,     -1, 0);
      addEntry(vn, in,      1, 0);
      addEntry(ip, vn,  1, 0);
      addEntry(in, vn, -1, 0);
   }

   // stamp independent voltage source #vs, from ip to in, amount value
   final void stampVoltageSourceValue(final int ip, final int in, final int vs, final double value)
   {
      final int vn = vs + levels.size();
      addEntry(vn, ip, -1, 0);
      addEntry(vn, in,  1, 0);
      addRhs(vn, value);

      addEntry(ip, vn, 1, 0);
      addEntry(in, vn, -1, 0);
   }

   // stamp the row and column of extra variable #vs at node n1
   final void stampVoltageBranch(final int n1, final int vs)
   {
      final int vn = vs + levels.size();
      addEntry(vn, n1, 1, 0);
      addEntry(n1, vn, 1, 0);
   }

   // stamp source of complex value v, from n1 to n2, amount v
   final void stampComplexSource(
      final int n1, final int n2, final int vs, final Complex v)
   {

      final int vn = vs + levels.size();
      addComplexEntry(vn, n1, v);
      addComplexEntry(vn, n2, v.negate());
   }

   // stamp a susceptance b from terminal n1 to n2
   final void stampSusceptance(final int n1, final int n2, final double b)
   {
      // Susceptance sits in the imaginary part with signs opposite to conductance: off-diagonals
      // +b, diagonals -b.
      addEntry(n1, n2, 0, b);
      addEntry(n2, n1, 0, b);
      addEntry(n1, n1, 0, -b);
      addEntry(n2, n2, 0, -b);
   }

   // stamp a conductance g from terminal n1 to n2
   final void stampConductance(final int n1, final int n2, final double g)
   {
      // Conductance stamp: +g on both diagonals, -g between the two terminals.
      addEntry(n1, n1, g, 0);
      addEntry(n2, n2, g, 0);
      addEntry(n1, n2, -g, 0);
      addEntry(n2, n1, -g, 0);
   }

   // stamp independent current source from n1 to n2
   final void stampCurrent(final int n1, final int n2, final double value)
   {
      // Current flows into n2 and out of n1.
      addRhs(n2, value);
      addRhs(n1, -value);
   }

   final void addEntry(final int r, final int c, final double re, final double i)
   {
      // Row or column 0 is ground and dropped; other indices shift down by one.
      if (r > 0 && c > 0)
      {
         matrix[r - 1][c - 1].addPartsInPlace(re, i);
      }
   }

   final void addComplexEntry(final int r, final int c, final Complex x)
   {
      addEntry(r, c, x.re, x.im);
   }

   final void addRhs(final int r, final double x)
   {
      // Ground (0) has no equation row.
      if (r > 0)
      {
         rhs[r - 1].addPartsInPlace(x, 0d);
      }
   }
}
