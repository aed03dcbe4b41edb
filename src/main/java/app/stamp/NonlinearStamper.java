/*
 * Builds and solves a modified nodal system for the elements. setElements indexes nodes and
 * numbers each element's extra branch equations. buildSystem stamps the full matrix, then folds
 * rows that pin a node's value or equate two nodes into a smaller system. iterate restamps the
 * right side, solves by LU and writes node voltages and branch values back to the elements. Node 0
 * is ground and is dropped from every stamp, so matrix row r holds node r+1, and branch equations
 * follow all nodes. buildSystem must run before iterate.
 */
package app.stamp;

import java.util.ArrayList;

public final class NonlinearStamper {
  /**
   * Maps each global extra-branch index to the element owning it, so iterate can hand back solved
   * branch values.
   */
  private Element[] elementArray;
  private ArrayList elements;
  /**
   * One list per node number, holding an ElementRef with the terminal index for each element
   * attached to that node.
   */
  private ArrayList connections;
  private double[][] jacobian;
  private double[] rhs;
  private int[] pivots;
  /**
   * Copies of the compacted right side and matrix taken by buildSystem; each pass starts from them
   * because stamping and factoring overwrite the working arrays.
   */
  private double[] rhsSaved;
  private double[][] jacobianSaved;
  private NodeState[] nodes;
  private int matrixSize;
  /**
   * Size of the full system, nodes minus ground plus branches; unlike matrixSize it is not reduced
   * by compaction.
   */
  private int nodeCount;
  private boolean factored;
  private boolean nonlinear;
  /**
   * Cleared by markUnconverged during a pass's stampRhs calls; a nonlinear solve stops when a pass
   * after the first leaves it set.
   */
  private boolean converged = true;

  /**
   * Per-row bookkeeping for simplification: linearFlag and nonlinearFlag keep a row out of it,
   * eliminated marks a folded row, and value, linkTo, compactIndex and matrixRow map the full
   * system onto the compacted one.
   */
  private static final class NodeState {
    private int linkTo;
    private int compactIndex;
    private int matrixRow;
    private double value;
    private boolean linearFlag;
    private boolean nonlinearFlag;
    private boolean eliminated;
    private int state = 0;

    // 0 = unknown, 1 = fixed/compressed-known, 2 = linked node
  }

  /**
   * Highest node number over all terminals, at least 0; connections gets one more list so that
   * ground and every node are indexable.
   */
  private static int maxNodeIndex(final ArrayList elementList) {
    int max = 0;
    for (Object obj : elementList) {
      Element el = (Element) obj;
      for (int i = 0; i < el.getNodeCount(); i++) {
        final int node = el.getNode(i);
        if (max < node) max = node;
      }
    }
    return max;
  }

  /**
   * Factors A in place into a unit lower and an upper triangle with partial pivoting, recording in
   * pivots[i] the row swapped into row i; returns true only when some row is entirely zero.
   */
  private static boolean luDecompose(final double[][] A, final int n,
                                     final int[] pivots) {
    int i;
    for (i = 0; i < n; i++) {
      double largest = 0.0D;
      final double[] row = A[i];

      for (int j = 0; j < n; j++) {
        double abs = row[j];
        if (abs < 0.0D) {
          abs = -abs;
        }

        if (abs > largest) {
          largest = abs;
        }
      }

      if (largest == 0.0D) {
        // matrix not solvable
        return true;
      }
    }

    // Column by column, this first finishes the entries above the diagonal, then the candidates on
    // and below it, and picks the largest magnitude as pivot; with >= a tie picks the lower row.
    for (i = 0; i < n; i++) {
      int j;
      double largest;
      double[] row;
      double[] pivotRow;
      double sum;
      int k;
      for (j = 0; j < i; j++) {
        row = A[j];
        sum = row[i];

        for (k = 0; k < j; k++) {
          sum -= row[k] * A[k][i];
        }

        row[i] = sum;
      }

      int pivot = -1;
      largest = 0.0D;
      for (j = i; j < n; j++) {
        row = A[j];
        sum = row[i];

        for (k = 0; k < i; k++) {
          sum -= row[k] * A[k][i];
        }

        row[i] = sum;
        double abs = sum;
        if (abs < 0.0D) {
          abs = -sum;
        }

        if (abs >= largest) {
          largest = abs;
          pivot = j;
        }
      }

      if (i != pivot) {
        row = A[pivot];
        pivotRow = A[i];

        for (k = 0; k < n; k++) {
          sum = row[k];
          row[k] = pivotRow[k];
          pivotRow[k] = sum;
        }
      }

      pivots[i] = pivot;
      // A zero pivot becomes a tiny value so neither the scaling below nor the back substitution
      // divides by zero.
      if (A[i][i] == 0.0D) A[i][i] = 1.0E-24D;
      if (i != n - 1) {
        final double scale = 1.0D / A[i][i];
        int m = i;

        while (++m < n) A[m][i] *= scale;
      }
    }

    return false;
  }

  /**
   * Solves in place with the factors and pivots from luDecompose; x holds the right side on entry
   * and the solution on return.
   */
  private static void luSolve(final double[][] A, final int n,
                              final int[] pivots, final double[] x) {
    int rowStartNonZero;
    // Applies row swaps up to the first nonzero entry of the permuted right side, and forward
    // substitution starts there because all earlier entries are zero; if none is nonzero the loop
    // ends at n and the result is all zeros.
    for (rowStartNonZero = 0; rowStartNonZero < n; rowStartNonZero++) {
      final int rowPivot = pivots[rowStartNonZero];
      double swap = x[rowPivot];
      x[rowPivot] = x[rowStartNonZero];
      x[rowStartNonZero] = swap;
      if (swap != 0.0D) {
        break;
      }
    }

    for (int i = rowStartNonZero + 1; i < n; i++) {
      int rowIPivot = pivots[i];
      double sum = x[rowIPivot];

      x[rowIPivot] = x[i];
      final double[] rowA = A[i];

      for (int k = rowStartNonZero; k < i; k++) {
        sum -= rowA[k] * x[k];
      }

      x[i] = sum;
    }

    // Back substitution through the upper triangle, dividing by each diagonal.
    for (int i = n - 1; i >= 0; i--) {
      double sum = x[i];
      final double[] rowA = A[i];

      int k = i;
      while (++k < n) {
        sum -= rowA[k] * x[k];
      }

      x[i] = sum / A[i][i];
    }
  }

  /**
   * Converts an element's extra-branch index to the stamp index of its equation; with nodes 0 to
   * 4, branch 1 maps to 1 + 5 = 6.
   */
  final int branchIndex(final int index) {
    return index + connections.size();
  }

  /**
   * Must run before buildSystem; an empty list returns at once and keeps any earlier setup.
   */
  public final void setElements(final ArrayList elementList) {
    if (elementList.isEmpty()) return;
    elements = elementList;
    connections = new ArrayList();
    final int size = maxNodeIndex(elementList) + 1;
    nonlinear = false;
    for (int i = 0; i < size; i++) {
      connections.add(new ArrayList());
    }
    int elCount = elementList.size();
    int extraConnections = 0;
    for (int i = 0; i < elCount; i++) {
      final Element element = (Element) elementList.get(i);
      extraConnections += element.getExtraCount();
      for (int j = 0, nodeCount = element.getNodeCount(); j < nodeCount; j++) {
        ((ArrayList) connections.get(element.nodes[j])).add(new ElementRef(j, element));
      }
    }
    // Extra branches are numbered consecutively in list order, so an element with two gets ext and
    // ext+1, and assignIndex receives its local number k with that global index.
    final Element[] extraConnectionArray = elementArray = new Element[extraConnections];
    elCount = elementList.size();
    int i = 0;
    for (int ext = 0; i < elCount; i++) {
      final Element element = (Element) elementList.get(i);
      if (element.isNonLinear()) {
        nonlinear = true;
      }
      for (int k = 0, extraCount = element.getExtraCount(); k < extraCount; k++) {
        extraConnectionArray[ext] = element;
        element.assignIndex(k, ext++);
      }
    }
  }

  /**
   * Returns true when the system is singular: either a row has no unknown left or, for linear
   * circuits, LU finds a zero row; nonlinear circuits leave factoring to iterate.
   */
  public final boolean buildSystem(double time) {
    int nodeRows = connections.size() - 1;
    int size = nodeRows + elementArray.length;
    jacobian = new double[size][size];
    rhs = new double[size];
    pivots = new int[size];
    jacobianSaved = new double[size][size];
    rhsSaved = new double[size];
    nodeCount = size;
    matrixSize = size;
    nodes = new NodeState[size];
    for (int i = 0; i < size; i++) {
      nodes[i] = new NodeState();
    }

    factored = false;
    int elCount = elements.size();
    // Stamps run with factored false here, so entries land in the full matrix at node-minus-one
    // indices.
    for (int i = 0; i < elCount; i++) {
      Element element = (Element) elements.get(i);
      element.reset();
      element.stampMatrix(this, time);
    }
    NodeState[] states = nodes;
    size = nodeCount;
    // Simplification over rows that are not flagged or eliminated: known columns move into absSum,
    // and a row qualifies only with one remaining unknown, or with two whose coefficients are
    // equal and opposite.
    for (int row = 0; row < size; row++) {
      NodeState ni = states[row];
      if (!ni.nonlinearFlag && !ni.eliminated && !ni.linearFlag) {
        double[] matrixRow = jacobian[row];
        double absSum = 0.0D;
        double firstValue = 0.0D;
        int firstSet = -1;
        int secondSet = -1;
        int col = 0;
        while (col < size) {
          double value = matrixRow[col];
          if (states[col].state == 1) {
            absSum -= value * states[col].value;
          } else if (value != 0.0D) {
            if (firstSet == -1) {
              firstSet = col;
              firstValue = value;
            } else {
              // A third unknown, or a second whose coefficient is not the negative of the first,
              // rules the row out.
              if (secondSet != -1 || value != -firstValue) break;
              secondSet = col;
            }
          }

          ++col;
        }

        if (col != size) continue; // row cannot be simplified, go on with the next one

        if (firstSet == -1) {
          return true; // row without any unknown: system is singular
        }

        NodeState set = states[firstSet];
        if (secondSet == -1) {
          // single unknown in this row: its value is fixed
          int i = 0;
          // Follows links to the representative node, giving up after 100 steps.
          while ((set.state == 2) && (i < 100)) {
            set = states[set.linkTo];
            i++;
          }

          if (set.state == 2) {
            // link chain too long or cyclic
            set.state = 0;
          } else if (set.state == 0) {
            // Example: a row 3x = 6 with no known terms sets x to 2; resetting row to -1 restarts
            // the scan at row 0, because the new value may reduce rows already passed.
            set.state = 1;
            set.value = (rhs[row] + absSum) / matrixRow[firstSet];
            states[row].eliminated = true;
            row = -1;
          }
        } else if (rhs[row] + absSum == 0.0D) {
          if (set.state != 0) {
            set = states[secondSet];
            if (set.state != 0) continue; // both unknowns already resolved
          } else firstSet = secondSet;
          set.state = 2;
          set.linkTo = firstSet;
          states[row].eliminated = true;
        }
      }
    }

    // Numbers the remaining unknowns consecutively and shortens each link chain, stopping after
    // 100 steps or before a link would point back to the node itself.
    int unknowns = 0;
    for (int i = 0; i < size; i++) {
      NodeState ni = states[i];
      if (ni.state == 0) {
        ni.compactIndex = unknowns;
        unknowns++;
      } else if (ni.state == 2) {
        for (int j = 0; j < 100; j++) {
          NodeState nl = states[ni.linkTo];
          if ((nl.state == 2) && (i != nl.linkTo)) {
            ni.linkTo = nl.linkTo;
          } else break;
        }
      } else if (ni.state == 1) ni.compactIndex = -1;
    }
    // A node linked to a known node takes that value; any other linked node shares its target's
    // column, so their coefficients add up in the reduced matrix.
    for (int i = 0; i < size; i++) {
      NodeState ni = states[i];
      if (ni.state == 2) {
        NodeState nl = states[ni.linkTo];
        if (nl.state == 1) {
          ni.state = nl.state;
          ni.value = nl.value;
          ni.compactIndex = -1;
        } else ni.compactIndex = nl.compactIndex;
      }
    }
    final double[][] jA = new double[unknowns][unknowns];
    final double[] rA = new double[unknowns];
    int row = 0;
    // Builds the reduced system from rows not eliminated, moving known columns to the right side
    // and merging linked columns into one compact column.
    for (int i = 0; i < size; i++) {
      NodeState ni = states[i];
      if (ni.eliminated) ni.matrixRow = -1;
      else {
        double[] origRow = jacobian[i];
        double[] jRow = jA[row];
        double rhsValue = rhs[i];
        ni.matrixRow = row;
        for (int j = 0; j != size; j++) {
          NodeState nJ = states[j];
          if (nJ.state == 1) rhsValue -= nJ.value * origRow[j];
          else {
            double valueJ = origRow[j];
            jRow[nJ.compactIndex] += valueJ;
          }
        }
        rA[row] = rhsValue;
        row++;
      }
    }

    jacobian = jA;
    rhs = rA;
    matrixSize = unknowns;
    System.arraycopy(rA, 0, rhsSaved, 0, unknowns);
    for (int i = 0; i < unknowns; i++) {
      System.arraycopy(jA[i], 0, jacobianSaved[i], 0, unknowns);
    }
    // Setting factored makes later stamps go through matrixRow and compactIndex.
    factored = true;
    if (!nonlinear) return luDecompose(jacobian, matrixSize, pivots);
    return false;
  }

  /**
   * Advances one time point: updateHistory runs once per element, then each pass restores the
   * saved system, adds every element's stampRhs terms, solves and writes back. Linear circuits
   * make one pass and nonlinear ones up to 10. Returns true only when nonlinear factoring finds a
   * zero row.
   */
  public final boolean iterate(double time) {
    ArrayList elList = elements;
    int size = elList.size();
    for (int i = 0; i < size; i++) {
      Element el = (Element) elList.get(i);
      el.updateHistory(this, time);
    }
    for (int iter = 0; iter < 10; iter++) {
      converged = true;
      size = matrixSize;
      System.arraycopy(rhsSaved, 0, rhs, 0, size);
      // Only nonlinear circuits restore the matrix, since only they add matrix entries in stampRhs
      // and refactor; linear ones reuse the factors from buildSystem.
      if (nonlinear) {
        double[][] jacobianS = jacobianSaved;
        for (int i = 0; i < size; i++) {
          System.arraycopy(jacobianS[i], 0, jacobian[i], 0, size);
        }
      }
      for (int i = 0, elCount = elList.size(); i < elCount; i++) {
        Element el = (Element) elList.get(i);
        el.stampRhs(this);
      }
      if (nonlinear) {
        // No element flagged this pass, whose stamps used the previous solve's values, so that
        // solve is kept.
        if (converged && iter > 0) return false;
        if (luDecompose(jacobian, size, pivots)) return true;
      }
      luSolve(jacobian, size, pivots, rhs);
      // Walks the full system: known rows use their stored value, others read the solution at
      // their compact index, which linked nodes share. A NaN stops the write-back and marks the
      // pass unconverged.
      for (int i = 0, nodeCount = this.nodeCount; i < nodeCount; ) {
        final NodeState nodeState = nodes[i];
        double value;
        if (nodeState.state == 1) value = nodeState.value;
        else value = rhs[nodeState.compactIndex];
        if (Double.isNaN(value)) {
          converged = false;
          break;
        }
        // After the increment i is the 1-based stamp index: values for node numbers go to every
        // terminal on node i, and the rest go to the element owning branch i minus
        // connections.size().
        i++;
        if (i < connections.size()) {
          for (int j = 0, nodeInCount = ((ArrayList) connections.get(i)).size(); j < nodeInCount; j++) {
            ElementRef conn = (ElementRef) ((ArrayList) connections.get(i))
                .get(j);
            conn.element.setRealValue(conn.index, value);
          }
        } else {
          int pos = i - connections.size();
          elementArray[pos].setState(pos, value);
        }
      }
      if (!nonlinear) return false;
    }
    return false;
  }

  final void markUnconverged() {
    converged = false;
  }

  /**
   * Two-terminal conductance pattern: +g on both diagonals and -g between the nodes; ground
   * terminals are dropped by addMatrixEntry.
   */
  final void stampConductance(final int firstNode, final int secondNode,
                              final double g) {
    addMatrixEntry(firstNode, firstNode, g);
    addMatrixEntry(secondNode, secondNode, g);
    double minusG = -g;
    addMatrixEntry(firstNode, secondNode, minusG);
    addMatrixEntry(secondNode, firstNode, minusG);
  }

  /**
   * Puts -i on firstNode's right side and +i on secondNode's, so a positive i flows from the first
   * node to the second through the element.
   */
  final void stampCurrentSource(final int firstNode, final int secondNode,
                                final double i) {
    addRhs(firstNode, -i);
    addRhs(secondNode, i);
  }

  /**
   * Takes 1-based indices and ignores ground. Once factored, the row maps to its compact row, a
   * known column moves to the right side with its value, and other columns go to their compact
   * index.
   */
  final void addMatrixEntry(int row, int col, final double value) {
    if (row > 0 && col > 0) {
      row--;
      col--;
      if (factored) {
        row = nodes[row].matrixRow;
        final NodeState colNode = nodes[col];
        if (colNode.state == 1) {
          rhs[row] -= value * colNode.value;
          return;
        }

        col = colNode.compactIndex;
      }
      jacobian[row][col] += value;
    }
  }

  /**
   * Keeps this row out of buildSystem's simplification.
   */
  final void markFixed(final int nodeIndex) {
    if (nodeIndex > 0) {
      nodes[nodeIndex - 1].nonlinearFlag = true;
    }
  }

  /**
   * The branch row states v(second) - v(first) = value; the branch unknown enters firstNode's
   * equation with +1 and secondNode's with -1.
   */
  final void stampBranchVoltage(final int firstNode, final int secondNode,
                                final int branchIndex, final double value) {
    final int branchEqn = branchIndex + connections.size();
    markFixed(branchEqn);
    addMatrixEntry(branchEqn, firstNode, -1.0D);
    addMatrixEntry(branchEqn, secondNode, 1.0D);
    addRhs(branchEqn, value);
    addMatrixEntry(firstNode, branchEqn, 1.0D);
    addMatrixEntry(secondNode, branchEqn, -1.0D);
  }

  /**
   * Like markFixed, this only excludes the row from simplification in buildSystem.
   */
  final void markSkipped(final int nodeIndex) {
    if (nodeIndex > 0) {
      nodes[nodeIndex - 1].linearFlag = true;
    }
  }

  /**
   * Right-side counterpart of addMatrixEntry: ignores ground and remaps the row once factored.
   */
  final void addRhs(int nodeIndex, final double value) {
    if (nodeIndex > 0) {
      nodeIndex--;
      if (factored) {
        nodeIndex = nodes[nodeIndex].matrixRow;
      }
      rhs[nodeIndex] += value;
    }
  }

  /**
   * Same pattern as stampBranchVoltage but with no value, which comes on each pass through
   * addBranchRhs; the row is excluded from simplification so it stays in the reduced system.
   */
  final void stampBranchWire(final int firstNode, final int secondNode,
                             final int branchIndex) {
    final int branchEqn = branchIndex + connections.size();
    addMatrixEntry(branchEqn, firstNode, -1.0D);
    addMatrixEntry(branchEqn, secondNode, 1.0D);
    markSkipped(branchEqn);
    addMatrixEntry(firstNode, branchEqn, 1.0D);
    addMatrixEntry(secondNode, branchEqn, -1.0D);
  }

  /**
   * Like stampBranchVoltage, but the row stays open to simplification, so a branch to ground, as
   * Ground stamps, pins its node at the value.
   */
  final void stampBranchRhs(final int firstNode, final int secondNode,
                            final int branchIndex, final double value) {
    final int branchEqn = branchIndex + connections.size();
    addMatrixEntry(branchEqn, firstNode, -1.0D);
    addMatrixEntry(branchEqn, secondNode, 1.0D);
    addRhs(branchEqn, value);
    addMatrixEntry(firstNode, branchEqn, 1.0D);
    addMatrixEntry(secondNode, branchEqn, -1.0D);
  }

  /**
   * Adds only to the branch row's right side, on top of the values restored at the start of each
   * pass.
   */
  final void addBranchRhs(final int firstNode, final int secondNode,
                          final int branchIndex, final double value) {
    final int branchEqn = branchIndex + connections.size();
    addRhs(branchEqn, value);
  }
}
