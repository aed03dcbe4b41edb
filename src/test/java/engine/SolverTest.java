/*
 * Checks that Solver reduces a one-output truth table to a minimal expression and refuses repeated
 * input names. The helper builds the table and collects the text the solver writes through a
 * LineSink.
 */
package engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import math.SolverException;

import org.junit.Test;

public class SolverTest {
    /**
     * Each value is the output Y of one row: 0, 1, or 2 for don't-care. Row numbers count up from
     * 0.
     */
    private static List<String> solve(String[] names, byte... values) throws SolverException {
        final List<String> lines = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        Solver solver = new Solver();
        solver.loadNetlist(new LineSink() {
            public void open() { }
            public void write(String pattern, Object... args) { line.append(String.format(pattern, args)); }
            // Any character ends a line: the text built so far is trimmed, stored, and the buffer
            // is cleared for the next line.
            public void writeChar(char c) { lines.add(line.toString().trim()); line.setLength(0); }
            public void close() { }
        });
        byte[][] in = new byte[values.length][names.length];
        byte[][] out = new byte[values.length][];
        for (int row = 0; row < values.length; row++) {
            // Bit b of the row number becomes input names[b]. For example, row 1 is A=1 B=0 and
            // row 2 is A=0 B=1.
            for (int bit = 0; bit < names.length; bit++) in[row][bit] = (byte) (row >> bit & 1);
            out[row] = new byte[] {values[row]};
        }
        solver.run(TruthTable.create(solver, names, new String[] {"Y"}, in, out), 16);
        return lines;
    }

    /** A don't-care (2) joins the minterm it neighbours: A&!B plus X at A&B gives A. */
    @Test
    public void dontCareWidensTerm() throws SolverException {
        assertEquals("[Y = A;]", solve(new String[] {"A", "B"}, (byte) 0, (byte) 1, (byte) 0, (byte) 2).toString());
    }

    @Test(expected = SolverException.class)
    public void repeatedInputNameIsRefused() throws SolverException {
        // Only a SolverException thrown from somewhere in solve is expected; the test does not fix
        // which step raises it.
        solve(new String[] {"A", "A"}, (byte) 0, (byte) 1, (byte) 1, (byte) 0);
    }
}
