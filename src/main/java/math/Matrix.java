/*
 * Dense matrix stored as row arrays, used by the Newton solver for Gaussian elimination with full
 * pivoting. pivot brings the largest-magnitude entry of the lower-right block to position (r, c).
 * It swaps rows together with the right-hand side, and columns together with a mask that records
 * which unknown each column now holds.
 */
package math;

final class Matrix {
    private final double[][] data;
    private final int cols;

    Matrix(int rows, int cols) {
        data = new double[rows][cols];
        this.cols = cols;
    }

    private void swapColumns(int c1, int c2) {
        final double[][] data = this.data;
        for (int r = 0; r < data.length; r++) {
            double a = data[r][c1];
            data[r][c1] = data[r][c2];
            data[r][c2] = a;
        }
    }

    private void swapRows(int r1, int r2) {
        final double[][] data = this.data;
        // Only the row array references are exchanged, so the swap takes constant time.
        final double[] tmp = data[r1];

        data[r1] = data[r2];
        data[r2] = tmp;
    }

    static void subtractVector(double[] v, double[] w) {
        final int n = w.length;

        for (int i = 0; i < n; i++) v[i] -= w[i];

    }

    final int getCols() {
        return cols;
    }


    final double get(int r, int c) {
        return data[r][c];
    }

    final int getRows() {
        return data.length;
    }


    /**
     * Returns the live row array, so writes through it change the matrix.
     */
    final double[] row(int r) {
        return data[r];
    }

    final void pivot(double[] rhs, int[] mask, int r, int c) {

        final double[][] data = this.data;
        final int rows = data.length;
        final int cols = this.cols;

        int bestRow = 0;
        int bestCol = 0;
        double max = 0.0;


        for (int i = r; i < rows; i++) {
            final double[] dataRow = data[i];
            for (int j = c; j < cols; j++) {
                double val = dataRow[j];
                val = val >= 0.0 ? val : -val;
                // Strict > keeps the first maximum found in row-major order when magnitudes tie.
                if (val > max) {
                    bestRow = i;
                    bestCol = j;
                    max = val;
                }
            }
        }


        if (r != bestRow) {

            swapRows(r, bestRow);


            final double tmp = rhs[bestRow];
            rhs[bestRow] = rhs[r];
            rhs[r] = tmp;
        }


        if (c != bestCol) {

            swapColumns(c, bestCol);


            // mask follows the column swap so the solution can later be mapped back to the
            // original order of unknowns.
            final int tmp = mask[c];
            mask[c] = mask[bestCol];
            mask[bestCol] = tmp;
        }

    }
}
