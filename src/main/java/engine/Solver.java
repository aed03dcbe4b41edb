package engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import math.SolverException;

/**
 * Minimises each output of a truth table to a sum of products (Quine-McCluskey prime implicants,
 * essential ones first, then the prime that covers most of what is left) and writes one
 * expression per output to the netlist sink, as "Out = (A & !B) | (!A & B);".
 */
public final class Solver {
    private LineSink netlist;
    private String solvedKey;
    // Bumped by reset, so a run in progress on another thread stops without writing.
    private volatile int generation;

    public void loadNetlist(LineSink sink) {
        netlist = sink;
    }

    public boolean isSolved(TruthTable table) {
        return table.owner == this && table.key.equals(solvedKey);
    }

    public synchronized void reset() {
        ++generation;
        solvedKey = null;
    }

    /**
     * Solves every output and writes its expression. Long expressions are wrapped after
     * termsPerLine terms; the continuation lines start with "|".
     */
    public void run(TruthTable table, int termsPerLine) throws SolverException {
        final int started = generation;
        List<List<Long>> covers = new ArrayList<>();
        for (int output = 0; output < table.outputNames.length; ++output) {
            covers.add(minimise(table, output, started));
            if (generation != started) {
                return;
            }
        }

        netlist.open();
        for (int output = 0; output < covers.size(); ++output) {
            List<Long> cover = covers.get(output);
            netlist.write("%s =", table.outputNames[output]);
            for (int term = 0; term < cover.size(); ++term) {
                if (term > 0 && term % termsPerLine == 0) {
                    netlist.writeChar('\n');
                }
                netlist.write(term > 0 ? " | %s" : " %s", formatTerm(table.inputNames, cover.get(term)));
            }
            netlist.write(";");
            netlist.writeChar('\n');
        }
        netlist.close();
        synchronized (this) {
            if (generation == started) {
                solvedKey = table.key;
            }
        }
    }

    /**
     * An implicant is kept in a long: the fixed input bits in the low word, the mask of the
     * eliminated inputs in the high word.
     */
    private static boolean covers(long implicant, int minterm) {
        return (minterm & ~(int) (implicant >>> 32)) == (int) implicant;
    }

    private List<Long> minimise(TruthTable table, int output, int started) throws SolverException {
        Set<Integer> ones = new TreeSet<>();
        Set<Long> level = new TreeSet<>();
        for (int row = 0; row < table.inputs.length; ++row) {
            int minterm = 0;
            for (int bit = 0; bit < table.inputs[row].length; ++bit) {
                minterm |= table.inputs[row][bit] << bit;
            }
            byte value = table.outputs[row][output];
            if (value == 1) {
                ones.add(minterm);
            }
            if (value != 0) {
                level.add((long) minterm);
            }
        }
        if (ones.isEmpty() || level.size() == table.inputs.length) {
            throw new SolverException("Output " + table.outputNames[output] + " is constant");
        }

        // Merge implicants that differ in one fixed bit until none merge; the unmerged are primes.
        List<Long> primes = new ArrayList<>();
        while (!level.isEmpty() && generation == started) {
            Set<Long> next = new TreeSet<>();
            Set<Long> merged = new HashSet<>();
            for (long implicant : level) {
                for (int bit = 0; bit < table.inputNames.length; ++bit) {
                    long partner = implicant | 1L << bit;
                    if ((implicant & (1L << bit | 1L << 32 + bit)) == 0 && level.contains(partner)) {
                        next.add(implicant | 1L << 32 + bit);
                        merged.add(implicant);
                        merged.add(partner);
                    }
                }
            }
            for (long implicant : level) {
                if (!merged.contains(implicant)) {
                    primes.add(implicant);
                }
            }
            level = next;
        }

        // Essential primes first: those that alone cover some minterm.
        List<Long> cover = new ArrayList<>();
        for (int minterm : ones) {
            Long only = null;
            int count = 0;
            for (long prime : primes) {
                if (covers(prime, minterm)) {
                    only = prime;
                    ++count;
                }
            }
            if (count == 1 && !cover.contains(only)) {
                cover.add(only);
            }
        }
        for (long prime : cover) {
            ones.removeIf(minterm -> covers(prime, minterm));
        }

        // Then the prime covering most of the rest; on a tie, the one with fewer literals.
        while (!ones.isEmpty() && generation == started) {
            long best = 0;
            int bestCount = -1;
            for (long prime : primes) {
                int count = 0;
                for (int minterm : ones) {
                    count += covers(prime, minterm) ? 1 : 0;
                }
                if (count > bestCount || count == bestCount && Long.bitCount(prime >>> 32) > Long.bitCount(best >>> 32)) {
                    best = prime;
                    bestCount = count;
                }
            }
            final long chosen = best;
            cover.add(chosen);
            ones.removeIf(minterm -> covers(chosen, minterm));
        }

        return cover;
    }

    private static String formatTerm(String[] names, long implicant) {
        List<String> literals = new ArrayList<>();
        for (int bit = 0; bit < names.length; ++bit) {
            if ((implicant >>> 32 + bit & 1) == 0) {
                literals.add(((implicant >>> bit & 1) != 0 ? "" : "!") + names[bit]);
            }
        }

        return literals.size() == 1 ? literals.get(0) : "(" + String.join(" & ", literals) + ")";
    }
}
