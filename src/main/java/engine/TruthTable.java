package engine;

import java.util.Arrays;

import math.SolverException;

/**
 * A truth table for the solver: one row of input bits and one row of output values per input
 * combination. Output values are 0, 1 or 2, where 2 is "don't care".
 */
public final class TruthTable {
    final Solver owner;
    final String[] inputNames;
    final String[] outputNames;
    final byte[][] inputs;
    final byte[][] outputs;
    final String key;

    private TruthTable(Solver solver, String[] inNames, String[] outNames, byte[][] inRows, byte[][] outRows) {
        owner = solver;
        inputNames = inNames.clone();
        outputNames = outNames.clone();
        inputs = inRows;
        outputs = outRows;
        key = Arrays.toString(inputNames) + Arrays.toString(outputNames) + Arrays.deepToString(inputs)
                + Arrays.deepToString(outputs);
    }

    /**
     * Makes a table for the given solver. An input name must be non-empty, unique and free of
     * blanks and of the characters the netlist syntax uses ("A & !B | C;"), or the netlist could
     * not be read back.
     */
    public static TruthTable create(Solver solver, String[] inputNames, String[] outputNames, byte[][] inputs,
                                    byte[][] outputs) throws SolverException {
        for (int i = 0; i < inputNames.length; ++i) {
            if (!inputNames[i].matches("[^\\s=|&!();#]+") || Arrays.asList(inputNames).indexOf(inputNames[i]) != i) {
                throw new SolverException("Invalid or repeated input name: '" + inputNames[i] + "'");
            }
        }

        return new TruthTable(solver, inputNames, outputNames, inputs, outputs);
    }
}
