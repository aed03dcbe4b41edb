/*
 * Lets the user fill in the output column of a logic function with 2 to 6 inputs, using a Karnaugh
 * map or a truth table drawn in a SchematicView, and then draws a gate circuit for it. Tapping an
 * "N" label renames an input and tapping a "V" label cycles its value through 0, 1 and X. The
 * circuit button runs a Solver in a SolveTask, whose netlist text is collected line by line in a
 * LineBuffer and then parsed by buildSchematic into AND and OR gates, inverters and wires. All
 * views share schematicItems: the value labels are always added last, and labelIndexes points at
 * the input-name labels, so syncValues can read edits back before any rebuild. needsRedraw records
 * whether values or names changed since the last solve, and schematicShown records which of the
 * two views is on screen.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import engine.LineSink;
import engine.Solver;
import math.SolverException;
import engine.TruthTable;

import app.util.Listener;

import java.util.ArrayList;
import java.util.Arrays;

import drawing.Junction;
import drawing.Line;
import drawing.SegmentChain;
import drawing.Shape;
import drawing.TextLabel;

import widgets.SchematicView;
import widgets.UiHelper;

public final class LogicSolverActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, Listener {
    /**
     * The index of each symbol is the byte stored in outputValues: 0, 1, and 2 for X.
     */
    private static final String[] VALUE_SYMBOLS = new String[]{"0", "1", "X"};
    private boolean schematicShown;
    private boolean truthTableMode;
    private boolean needsRedraw;
    private ImageButton shareButton;
    private ImageButton resetButton;
    private Spinner countSpinner;
    private Spinner initSpinner;
    private SchematicView circuitView;
    private String[] inputNames;
    /**
     * Position in schematicItems of each input's name label, set by buildKarnaughMap and
     * buildTruthTable; six slots cover the largest input count the spinner offers.
     */
    private final int[] labelIndexes = new int[6];
    private final String[] outputNames = new String[1];
    /**
     * One value per input combination, so its length is 2^n for n inputs; it starts empty and is
     * sized by setInputCount.
     */
    private byte[] outputValues;
    private SolveTask solveTask;
    private Solver solver;
    /**
     * Receives the netlist written by the solver; its lines are read by buildSchematic,
     * findNegatedInputs and the shared report.
     */
    private final LineBuffer netlistBuffer;
    private final ArrayList schematicItems;

    /**
     * needsRedraw starts true because no netlist has been solved for the initial values yet.
     */
    public LogicSolverActivity() {
        schematicShown = false;
        truthTableMode = false;
        needsRedraw = true;
        inputNames = null;
        outputValues = new byte[0];
        solveTask = null;
        solver = null;
        netlistBuffer = new LineBuffer();
        schematicItems = new ArrayList();
    }

    /**
     * Joins formatted text and single characters into lines, trimming each and dropping empty
     * ones; text after the last break waits in pending until a later write ends it.
     */
    private static final class LineBuffer implements LineSink {
        private final StringBuilder pending;
        private final ArrayList<String> lines;

        private LineBuffer() {
            this(new ArrayList<String>(8));
        }

        private LineBuffer(ArrayList<String> bucket) {
            pending = new StringBuilder();
            lines = bucket;
        }

        private void clearLines() {
            lines.clear();
        }

        private ArrayList<String> getLines() {
            return lines;
        }

        /**
         * Recognises CR, LF, the Unicode line and paragraph separators, and NEL: the same
         * characters that the split pattern in write uses.
         */
        private static boolean isLineBreak(char value) {
            return value == 13
                    || value == 10
                    || value == 8232
                    || value == 8233
                    || value == 133;
        }

        @Override
        public void open() {
        }

        @Override
        public void write(String pattern, Object... values) {
            // An empty result adds nothing and leaves any pending text alone.
            String text = String.format(pattern, values);
            if (text.isEmpty()) {
                return;
            }

            boolean endsWithBreak = isLineBreak(text.charAt(text.length() - 1));
            // The limit of -1 keeps trailing empty parts, so text ending in a break gives an empty
            // last part and each earlier part is known to end in a break.
            String[] parts = String.format(pattern, values).split("(\r\n|\r|\n|\u2028|\u2029|\u0085)", -1);
            int last = parts.length - 1;

            // Each part ends a line unless it is the last part of text that did not end in a
            // break. For example, pending "x" followed by write("a\nb") stores "xa" and leaves "b"
            // pending; whitespace-only parts are kept in pending and trimmed away later.
            for (int index = 0; index <= last; ++index) {
                pending.append(parts[index]);
                text = pending.toString().trim();
                if (!text.isEmpty() && (index < last || endsWithBreak)) {
                    lines.add(text);
                    pending.setLength(0);
                }
            }
        }

        @Override
        public void writeChar(char value) {
            // A break with only whitespace pending stores nothing and keeps that whitespace for
            // the next line.
            if (isLineBreak(value)) {
                String text = pending.toString().trim();
                if (!text.isEmpty()) {
                    lines.add(text);
                    pending.setLength(0);
                }
            } else {
                pending.append(value);
            }
        }

        @Override
        public void close() {
        }
    }

    /**
     * End point of one OR term in the schematic: the tip of an AND gate, or the end of a wire that
     * comes straight from a rail.
     */
    private static final class Anchor {
        private final float posX;
        private final float posY;

        private Anchor(float xPos, float yPos) {
            posX = xPos;
            posY = yPos;
        }
    }

    /**
     * Rebuilds the schematic view contents for the current logic expression.
     */
    private void buildSchematic(final ArrayList items) {
        // Expects netlist lines of the form "name = term | term ... ;", where each term is an AND
        // of possibly negated input names. Parsing skips lines that begin with '#', and a term may
        // run onto later lines until the one ending in ';'. Terms are stacked downward from y =
        // 25, then the inverters, the vertical input rails and the netlist text are added.
        boolean[] negated = this.findNegatedInputs();
        int startOffset = 0;
        int negatedCount = 0;
        for (boolean inputNegated : negated) {
            if (inputNegated) {
                ++negatedCount;
            }
        }

        items.clear();
        ArrayList<String> lines = this.netlistBuffer.getLines();

        // Inverters are drawn at this x. For 3 inputs with negations this is 2*25+25+50+25 = 150;
        // without negations it is 25 and is not used.
        float inputPosX = (negatedCount > 0 ? (this.inputNames.length - 1) * 25.0F + 25.0F + 50.0F : 0.0F) + 25.0F;

        // Negated rails start 125 to the right of the inverters, so with 3 inputs they lie at 275,
        // 300 and 325.
        float negInputX = inputPosX + (negatedCount > 0 ? 125.0F : 0.0F);

        // The AND gates sit to the right of all rails. With 3 inputs this is 100+250+50 = 400 when
        // some input is negated, and 150 when none is.
        float gateX = (this.inputNames.length - 1) * 25.0F + 25.0F + 25.0F
                + (negatedCount > 0 ? (this.inputNames.length - 1) * 25.0F + 175.0F + 25.0F : 0.0F) + 50.0F;

        ArrayList<Anchor> anchors = new ArrayList<>(8);
        int lineCount = lines.size();
        int lineIndex = 0;
        float posY = 25.0F;
        int gateNumber = 1;
        int outputIndex = 0;
        while (lineIndex < lineCount) {
            String line = lines.get(lineIndex);
            // startOffset is 0 here, unless the previous line's last term ran onto a continuation
            // line.
            if (!line.isEmpty() && line.charAt(0) != '#') {
                // Everything up to and including '=' is the output name, which is not used here.
                String expression = line.substring(line.indexOf('=') + 1);
                anchors.clear();
                int nextSep;
                do {
                    // Each pass takes one term: up to the next '|', or to the end of the line when
                    // there is none.
                    nextSep = expression.indexOf('|', startOffset);
                    String term;
                    if (nextSep < 0) {
                        term = expression.substring(startOffset);
                        // A term may continue on the following lines until the closing ';'
                        while (term.charAt(term.length() - 1) != ';') {
                            ++lineIndex;
                            expression = lines.get(lineIndex);
                            nextSep = expression.indexOf('|');
                            if (nextSep >= 0) {
                                term = term + expression.substring(0, nextSep);
                                // Save position in the next line
                                startOffset = nextSep + 1;
                                break;
                            }
                            term = term + expression;
                            startOffset = 0;
                        }
                    } else {
                        term = expression.substring(startOffset, nextSep);
                        startOffset = nextSep + 1;
                    }

                    // Spaces, ';' and parentheses are removed, so "(A & !B)" becomes the operands
                    // "A" and "!B".
                    String[] operands = term.replaceAll("( |\\;|\\(|\\))", "").split("&");
                    float nextY;
                    // A term with several operands becomes an AND gate whose tip becomes the
                    // term's anchor, with one wire and one junction per operand.
                    if (operands.length > 1) {
                        float gateY = posY + SegmentChain.segmentOffset(operands.length);
                        String gateName = "D" + gateNumber++;
                        SegmentChain gate = new SegmentChain(gateX, gateY, gateName, "&", operands.length, false);
                        items.add(gate);
                        float tipX = gate.tipX();
                        float tipY = gate.tipY();
                        anchors.add(new Anchor(tipX, tipY));

                        for (int operand = 0; operand < operands.length; ++operand) {
                            // indexOfInput matches by suffix, so "!B" finds B and only the '!'
                            // chooses the plain or the negated rail.
                            int inputIndex = this.indexOfInput(operands[operand]);
                            float jointX = gate.jointX(operand);
                            float jointY = gate.jointY(operand);
                            // Negated operands start from the inverted input rails
                            float lineX = (operands[operand].charAt(0) == '!' ? negInputX : 25.0F) + inputIndex * 25.0F;
                            items.add(new Line(new float[]{lineX, jointX}, new float[]{jointY, jointY}));
                            // Intersection of the input line with the gate input line
                            items.add(new Junction(lineX, jointY));
                        }

                        // The next row starts below the AND gate, using the same offset that
                        // SegmentChain gives for that many inputs.
                        nextY = posY + SegmentChain.segmentOffset(operands.length);
                    } else {
                        // A single-operand term gets no gate: a wire runs from its rail to the x
                        // where AND gate outputs end, and that end becomes the anchor.
                        int inputIndex = this.indexOfInput(operands[0]);
                        float lineX = (operands[0].charAt(0) == '!' ? negInputX : 25.0F) + inputIndex * 25.0F;
                        nextY = posY + 25.0F;
                        float endX = gateX + 150.0F - 50.0F;
                        items.add(new Line(new float[]{lineX, endX}, new float[]{nextY, nextY}));
                        anchors.add(new Anchor(endX, nextY));
                        items.add(new Junction(lineX, nextY));
                    }

                    // Terms are separated by one grid step of 25.
                    posY = nextY + 25.0F;
                } while (nextSep >= 0);

                // The last step is taken back so that posY is the row of the last term, which is
                // where the OR gate is placed.
                posY -= 25.0F;
                float outX = gateX + 150.0F - 50.0F;
                // Several terms are joined by an OR gate labelled "1". A single term connects
                // straight to the output line.
                if (anchors.size() > 1) {
                    int count = anchors.size();
                    // Each OR input past the second gets 25 more units of horizontal room for its
                    // bent wire; with 3 terms the gate is 75 right of outX.
                    float orX = outX + ((count > 2 ? (count - 2) * 25.0F : 0.0F) + 50.0F);
                    String gateName = "D" + gateNumber++;
                    SegmentChain gate = new SegmentChain(orX, posY, gateName, "1", count, false);
                    items.add(gate);

                    for (int input = 0; input < count; ++input) {
                        float jointX = gate.jointX(input);
                        float jointY = gate.jointY(input);
                        // OR inputs take anchors in reverse order, so input 0 connects to the last
                        // term, which shares the gate's row.
                        int reverse = count - input - 1;
                        Anchor anchor = anchors.get(reverse);
                        float anchorX = anchor.posX;
                        float anchorY = anchor.posY;
                        // With exactly two terms, input 0 gets no wire of its own; with more, a
                        // straight wire is drawn.
                        if (input == 0) {
                            if (count > 2) {
                                items.add(new Line(new float[]{anchorX, jointX}, new float[]{jointY, jointY}));
                            }
                        } else if (input == 1) {
                            if (count < 3) {
                                items.add(new Line(new float[]{anchorX, anchorX}, new float[]{anchorY, jointY}));
                            } else {
                                items.add(new Line(new float[]{anchorX, anchorX, jointX},
                                        new float[]{anchorY, jointY, jointY}));
                            }
                        } else if (input < count - 1) {
                            items.add(new Line(new float[]{anchorX, anchorX + (input - 1) * 25.0F,
                                    jointX - reverse * 25.0F, jointX},
                                    new float[]{anchorY, anchorY, jointY, jointY}));
                        } else {
                            items.add(new Line(new float[]{anchorX, anchorX + (input - 1) * 25.0F, jointX, jointX},
                                    new float[]{anchorY, anchorY, jointY, jointY}));
                        }
                    }

                    // The output line now starts at the OR gate's output instead of the AND
                    // column.
                    outX = orX + 100.0F;
                }

                // Output line
                items.add(new Line(new float[]{outX, outX + 50.0F}, new float[]{posY, posY}));
                // outputIndex advances once for each line the outer loop visits, and it picks the
                // label from outputNames.
                items.add(new TextLabel(outX, posY + 5.0F, this.outputNames[outputIndex]));
            }
            ++lineIndex;
            ++outputIndex;
            startOffset = 0;
        }

        // Inverters for the negated inputs
        float rowY = posY + SegmentChain.segmentOffset(1);
        // Each negated input gets its own inverter row below the gates. A wire runs from the plain
        // rail to the inverter input, and another from the inverter output to the matching negated
        // rail.
        for (int input = 0; input < negated.length; ++input) {
            if (negated[input]) {
                String gateName = "D" + gateNumber++;
                items.add(new SegmentChain(inputPosX, rowY, gateName, "1", 1, true));
                float shift = input * 25.0F;
                float inX = shift + 25.0F;
                items.add(new Line(new float[]{inX, inputPosX - 50.0F}, new float[]{rowY, rowY}));
                items.add(new Junction(inX, rowY));
                float negX = negInputX + shift;
                items.add(new Line(new float[]{inputPosX + 150.0F - 50.0F, negX}, new float[]{rowY, rowY}));
                items.add(new Junction(negX, rowY));
                // Rows are spaced by the one-input gate offset plus 25, and the final rowY is
                // where all rails end.
                rowY += SegmentChain.segmentOffset(1) + 25.0F;
            }
        }

        // Draw the negated input rails and labels
        float railX = inputPosX + (negatedCount <= 0 ? 0.0F : 125.0F);
        // railX moves for every input, negated or not, so negated rail i stays at negInputX + i *
        // 25, matching the wires above.
        for (int input = 0; input < this.inputNames.length; ++input) {
            if (negated[input]) {
                items.add(new Line(new float[]{railX, railX}, new float[]{0.0F, rowY}));
                String name = "!" + this.inputNames[input];
                items.add(new TextLabel(railX - 5.0F, rowY - 25.0F, name, 16));
            }

            railX += 25.0F;
        }

        // Draw the inputs
        inputPosX = 25.0F;
        // Plain rails always run from 0 to rowY at 25, 50, ..., as the wire start x above assumes.
        for (int input = 0; input < this.inputNames.length; ++input) {
            items.add(new Line(new float[]{inputPosX, inputPosX}, new float[]{0.0F, rowY}));
            String name = this.inputNames[input];
            items.add(new TextLabel(inputPosX - 5.0F, rowY - 25.0F, name, 16));
            inputPosX += 25.0F;
        }

        // Netlist text above the schematic
        int count = lines.size();
        // The netlist is printed at negative y, stepping by 25 per line. Continuation lines are
        // indented to x = 75, and the inner loop moves index past them.
        float textY = -25.0F;
        for (int index = 0; index < count; ++index) {
            String line = lines.get(index);
            if (!line.isEmpty() && line.charAt(0) != '#') {
                items.add(new TextLabel(25.0F, textY, line));
                while (true) {
                    textY -= 25.0F;
                    if (line.charAt(line.length() - 1) == ';') {
                        break;
                    }
                    ++index;
                    line = lines.get(index);
                    items.add(new TextLabel(75.0F, textY, line));
                }
            }
        }
    }

    /**
     * Copies the edited input names and output values back from the shown labels.
     */
    private void syncValues() {
        // Only valid while a map or table is in schematicItems, which is why callers check
        // schematicShown. The value labels must be the last outputValues.length items, in index
        // order.
        for (int index = 0; index < this.inputNames.length; ++index) {
            TextLabel label = (TextLabel) this.schematicItems.get(this.labelIndexes[index]);
            this.inputNames[index] = label.getText();
        }

        ArrayList items = this.schematicItems;
        byte[] values = this.outputValues;
        int size = items.size();
        int length = values.length;
        // Walks both lists backwards: the last item holds the last value. Any text other than "0"
        // or "1" becomes 2, that is X.
        while (--length >= 0) {
            --size;
            String text = ((TextLabel) items.get(size)).getText();
            switch (text) {
                case "0":
                    values[length] = (byte) 0;
                    break;
                case "1":
                    values[length] = (byte) 1;
                    break;
                default:
                    values[length] = (byte) 2;
            }
        }
    }

    /**
     * Finds the inputs that are used with a logical NOT in the loaded netlist.
     */
    private boolean[] findNegatedInputs() {
        // An input counts as negated when any occurrence of its name in the expression is directly
        // preceded by '!'.
        boolean[] negated = new boolean[this.inputNames.length];
        for (String line : this.netlistBuffer.getLines()) {
            if (!line.isEmpty() && line.charAt(0) != '#') {
                for (int input = 0; input < this.inputNames.length; ++input) {
                    String name = this.inputNames[input];
                    int position = 0;
                    while (true) {
                        position = line.indexOf(name, position);
                        if (position < 0) {
                            break;
                        }
                        if (position > 0 && line.charAt(position - 1) == '!') {
                            negated[input] = true;
                            break;
                        }
                        ++position;
                    }
                }

                // Only the first expression is checked
                if (line.charAt(line.length() - 1) == ';') {
                    return negated;
                }
            }
        }

        return negated;
    }

    /**
     * Splits the n inputs across the four sides of the map: right n>>>2, top (n+1)>>>2, left
     * (n+2)>>>2, bottom (n+3)>>>2, which always add up to n. For 4 inputs that is one per side,
     * giving a 100 x 100 grid; for 2 inputs only left and bottom get one each, giving 50 x 50.
     */
    private void buildKarnaughMap(final ArrayList items) {
        items.clear();
        int length = this.inputNames.length;
        int rightRows = length >>> 2;
        int topRows = length + 1 >>> 2;
        int leftRows = length + 2 >>> 2;
        int bottomRows = length + 3 >>> 2;
        // Rows double with each input on the left or right, and columns double with each input on
        // the top or bottom; each cell is 25 square.
        float height = (1 << (leftRows + rightRows)) * 25.0F;
        float width = (1 << (bottomRows + topRows)) * 25.0F;

        // Draw grid lines
        for (float x = 0.0F; x <= width; x += 25.0F) {
            items.add(new Line(Shape.colorGuide, 0.1F, new float[]{x, x}, new float[]{0.0F, height}));
        }
        for (float y = 0.0F; y <= height; y += 25.0F) {
            items.add(new Line(Shape.colorGuide, 0.1F, new float[]{0.0F, width}, new float[]{y, y}));
        }

        // Bottom input bars
        int last = length - 1;
        // Bottom bars start at half the width and halve on each further row. Label indexes go down
        // from n-1 in steps of leftRows, so 6 inputs give labels 5 and 3 and 5 inputs give 4 and
        // 3.
        float half = width * 0.5F;
        int bottomIndex = last;
        for (float y = height + 10.0F + (bottomRows - 1) * 25.0F; y > height; y -= 25.0F) {
            for (float x = 0.0F; x < width; x += half * 2.0F) {
                items.add(new Line(new float[]{x, x + half}, new float[]{y, y}));
            }
            this.labelIndexes[bottomIndex] = items.size();
            items.add(new TextLabel("N", 0.0F, y + 5.0F, this.inputNames[bottomIndex]));
            bottomIndex -= leftRows;
            half *= 0.5F;
        }

        // Top input bars
        int topIndex = (length + 5) / 3 - 1;
        // topRows is at most 1 for up to 6 inputs, so a single row labelled (n+5)/3 - 1 is drawn:
        // input 1 for 3 inputs, input 2 for 4 to 6. With 4 inputs the step is 100/2 = 50, so one
        // bar spans x = 25 to 75.
        float topStep = width / (1 << (last >>> 1));
        for (float y = -10.0F - (topRows - 1) * 25.0F; y < 0.0F; y += 25.0F) {
            for (float x = 25.0F; x < width; x += topStep * 2.0F) {
                items.add(new Line(new float[]{x, x + topStep}, new float[]{y, y}));
            }
            this.labelIndexes[topIndex] = items.size();
            items.add(new TextLabel("N", 0.0F, y - 5.0F, this.inputNames[topIndex], 4));
            topStep *= 0.5F;
        }

        // Left input bars
        int leftIndex;
        // Left labels start at input 4 for 6 inputs and then go down by 3, giving inputs 4 and 1;
        // for 2 to 5 inputs the single row is (n>>>1) - 1.
        if (length >= 6) {
            leftIndex = 4;
        } else {
            leftIndex = (length >>> 1) - 1;
        }
        float span = height * 0.5F;
        for (float x = -10.0F - (leftRows - 1) * 25.0F; x < 0.0F; x += 25.0F) {
            for (float y = height; y > 0.0F; y -= span * 2.0F) {
                items.add(new Line(new float[]{x, x}, new float[]{y, y - span}));
            }
            this.labelIndexes[leftIndex] = items.size();
            items.add(new TextLabel("N", x - 5.0F, height, this.inputNames[leftIndex], 17));
            leftIndex -= 3;
            span *= 0.5F;
        }

        // Right input bars
        float rightStep = height / (1 << length / 3);
        // Right bars exist only for 4 or more inputs, and there is at most one row, always
        // labelled input 0. For 4 inputs rightStep is 100/2 = 50.
        for (float x = width + 10.0F + (rightRows - 1) * 25.0F; x > width; x -= 25.0F) {
            for (float y = 25.0F; y < height; y += rightStep * 2.0F) {
                items.add(new Line(new float[]{x, x}, new float[]{y, y + rightStep}));
            }
            this.labelIndexes[0] = items.size();
            items.add(new TextLabel("N", x + 5.0F, height, this.inputNames[0], 21));
            rightStep *= 0.5F;
        }

        // Determine box ordering code, depends of the number of inputs
        byte[] cellX;
        byte[] cellY;
        // cellX[i] and cellY[i] give the column and row of output value i. Each table has 2^n
        // entries, matching outputValues.length, and the last branch serves 2 inputs.
        if (length != 3) {
            if (length != 4) {
                if (length != 5) {
                    if (length != 6) {
                        cellX = new byte[]{1, 1, 0, 0};
                        cellY = new byte[]{0, 1, 0, 1};
                    } else {
                        cellX = new byte[]{7, 7, 7, 7, 6, 6, 6, 6, 4, 4, 4, 4, 5, 5, 5, 5, 7, 7, 7, 7, 6, 6, 6, 6, 4, 4, 4, 4, 5, 5,
                                5, 5, 3, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 1, 1, 1, 1, 3, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 1, 1, 1, 1};
                        cellY = new byte[]{0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 4, 5, 7, 6, 4, 5, 7, 6, 4, 5, 7, 6, 4, 5, 7,
                                6, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 4, 5, 7, 6, 4, 5, 7, 6, 4, 5, 7, 6, 4, 5, 7, 6};
                    }
                } else {
                    cellX = new byte[]{7, 7, 7, 7, 6, 6, 6, 6, 4, 4, 4, 4, 5, 5, 5, 5, 3, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 1, 1, 1, 1};
                    cellY = new byte[]{0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2};
                }
            } else {
                cellX = new byte[]{3, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 1, 1, 1, 1};
                cellY = new byte[]{0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2, 0, 1, 3, 2};
            }
        } else {
            cellX = new byte[]{3, 3, 2, 2, 0, 0, 1, 1};
            cellY = new byte[]{0, 1, 0, 1, 0, 1, 0, 1};
        }

        // Value labels go last, in index order, as syncValues and the reset dialog expect.
        // setBounds receives the whole cell rectangle.
        for (int cell = 0; cell < this.outputValues.length; ++cell) {
            float x = cellX[cell] * 25.0F;
            float y = cellY[cell] * 25.0F;
            String symbol = VALUE_SYMBOLS[this.outputValues[cell]];
            TextLabel label = new TextLabel("V", x + 12.5F, y + 12.5F, symbol, 10);
            label.setBounds(symbol, x, y, x + 25.0F, y + 25.0F);
            items.add(label);
        }
    }

    /**
     * Operands may carry a '!' prefix, so names are matched as suffixes. When nothing matches, the
     * result is inputNames.length, one step past the last rail.
     */
    private int indexOfInput(String operand) {
        for (int index = 0; index < this.inputNames.length; ++index) {
            if (operand.endsWith(this.inputNames[index])) {
                return index;
            }
        }

        return this.inputNames.length;
    }

    private void buildTruthTable(final ArrayList items) {
        items.clear();
        // Input columns fill x from 0 to n*25 and the single output column lies between tableX and
        // tableRight.
        float tableX = this.inputNames.length * 25.0F;
        float tableRight = tableX + 25.0F;
        float tableHeight = this.outputValues.length * 25.0F;
        items.add(new Line(new float[]{tableX, tableX}, new float[]{0.0F, tableHeight + 25.0F + 25.0F}));
        items.add(new Line(new float[]{0.0F, tableRight}, new float[]{tableHeight, tableHeight}));

        // A light guide line marks every fourth row, as rows are 25 high.
        for (float y = 0.0F; y < tableHeight; y += 100.0F) {
            items.add(new Line(Shape.colorGuide, 0.1F, new float[]{0.0F, tableRight}, new float[]{y, y}));
        }

        float headerY = tableHeight + 5.0F;
        // Input i's header sits at tableX - 12.5 - i*25, so input 0 is the rightmost, least
        // significant column.
        int input = this.inputNames.length;
        while (--input >= 0) {
            this.labelIndexes[input] = items.size();
            items.add(new TextLabel("N", tableX - 12.5F - input * 25.0F, headerY, this.inputNames[input], 24));
        }

        items.add(new TextLabel(tableRight - 12.5F, headerY, this.outputNames[0], 24));

        // Input combinations, one row per output value
        int row = this.outputValues.length;
        // Row r is drawn at y = (2^n - 1 - r) * 25. Columns go from the highest bit on the left to
        // bit 0, so for n = 2, row 2 shows "1 0".
        float rowY = 0.0F;
        while (--row >= 0) {
            float cellY = rowY + 12.5F;
            int bit = this.inputNames.length;
            float cellX = 12.5F;
            while (--bit >= 0) {
                String symbol = VALUE_SYMBOLS[(1 << bit & row) != 0 ? 1 : 0];
                items.add(new TextLabel(cellX, cellY, symbol, 10));
                cellX += 25.0F;
            }
            rowY += 25.0F;
        }

        // Output value 0 lands on the row of combination 0 at the largest y, matching the input
        // rows above.
        float valueY = (this.outputValues.length - 1) * 25.0F;
        for (int index = 0; index < this.outputValues.length; ++index) {
            String symbol = VALUE_SYMBOLS[this.outputValues[index]];
            TextLabel label = new TextLabel("V", tableX + 12.5F, valueY + 12.5F, symbol, 10);
            label.setBounds(symbol, tableX, valueY, tableRight, valueY + 25.0F);
            items.add(label);
            valueY -= 25.0F;
        }
    }

    private void resetSolver() {
        this.solver = new Solver();
        this.netlistBuffer.clearLines();
        // The emptied buffer is passed to loadNetlist, so the lines from the next solve replace
        // the old netlist.
        this.solver.loadNetlist(this.netlistBuffer);
    }

    private void setInputCount(byte count) {
        // Edits on the current map or table are saved before the list is rebuilt; on the first
        // call, or while the schematic is shown, there is nothing to read.
        if (this.inputNames != null && !this.schematicShown) {
            this.syncValues();
        }
        this.needsRedraw = true;
        this.inputNames = new String[count];

        for (int i = 0; i < count; ++i) {
            // Inputs are renamed "A", "B", ... on every count change, so custom names are lost.
            this.inputNames[i] = String.valueOf((char) (i + 65));
        }

        this.outputNames[0] = TheApp.loadString(R.string.LogicLblOut);
        // Since the count is at least 2, cells is always at least 4. copyOf keeps values by index
        // and pads with zeros or truncates: going from 2 to 3 inputs keeps the 4 values and adds 4
        // zeros.
        int cells = 1 << count;
        byte[] values = this.outputValues;
        if (cells >= 4 && cells != values.length) {
            int length = values.length;
            byte[] resized = Arrays.copyOf(values, cells);

            for (; length < cells; ++length) {
                resized[length] = 0;
            }

            this.outputValues = resized;
        }

        this.showTruthTable();
    }

    /**
     * The visibility values 8 and 0 are View.GONE and View.VISIBLE. While the schematic is shown,
     * the count, init and reset controls are disabled so the values cannot change under it.
     */
    private void showSchematic() {
        this.schematicShown = true;
        this.resetButton.setVisibility(8);
        this.shareButton.setVisibility(0);
        this.countSpinner.setEnabled(false);
        this.initSpinner.setEnabled(false);
        this.resetButton.setEnabled(false);
        this.circuitView.clearLayers();
        this.buildSchematic(this.schematicItems);
        this.circuitView.setSchematic(this.schematicItems);
        this.circuitView.refresh();
    }

    private void showTruthTable() {
        this.schematicShown = false;
        this.resetButton.setVisibility(0);
        this.shareButton.setVisibility(8);
        this.countSpinner.setEnabled(true);
        this.initSpinner.setEnabled(true);
        this.resetButton.setEnabled(true);
        // truthTableMode chooses between the table and the Karnaugh map; both put the value labels
        // last.
        this.circuitView.clearLayers();
        if (this.truthTableMode) {
            this.buildTruthTable(this.schematicItems);
        } else {
            this.buildKarnaughMap(this.schematicItems);
        }

        this.circuitView.setSchematic(this.schematicItems);
        this.circuitView.refresh();
    }

    /**
     * Implements Listener.
     */
    @Override
    public final void onEntry(int index, Shape entry) {
        // "N" labels open a rename dialog whose confirmation reaches onClick with the
        // LogicTitleName id. "V" labels cycle 0 → 1 → X → 0; X is index 2, so next is 3 and wraps
        // to 0.
        if (entry instanceof TextLabel) {
            TextLabel label = (TextLabel) entry;
            String key = label.key;
            if (key.equals("N")) {
                new NameDialog(this, label).setConfirmListener(this);
            } else if (key.equals("V")) {
                String text = label.getText();
                for (int i = 0; i < VALUE_SYMBOLS.length; ++i) {
                    if (VALUE_SYMBOLS[i].equals(text)) {
                        int next = i + 1;
                        label.setText(VALUE_SYMBOLS[next < VALUE_SYMBOLS.length ? next : 0]);
                        this.needsRedraw = true;
                        this.circuitView.invalidate();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Implements Listener.
     */
    @Override
    public final void onRemove(final int index) {
    }

    @Override
    public final void onBackPressed() {
        // The wizard is started first, and the default back handling then finishes this activity.
        this.startActivity(new Intent(this, WizardActivity.class));
        super.onBackPressed();
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.drawable.ico_help:
                UiHelper.showHelp(this, "help", "logic");
                break;
            case R.drawable.ico_logic_circuit:
                // A new solve runs only when a map or table is shown and it changed since the last
                // solve. Otherwise, or while a task is already running, the existing netlist is
                // drawn.
                if (!this.schematicShown && this.needsRedraw) {
                    this.syncValues();
                    if (this.solveTask == null) {
                        int hasOne = 0;
                        int hasZero = 0;
                        for (byte value : this.outputValues) {
                            // Solving needs at least one 0 and one 1; for example {0, 0, 2, 2} has
                            // no 1, so only a message is shown.
                            hasZero |= value == 0 ? 1 : 0;
                            hasOne |= value == 1 ? 1 : 0;
                        }

                        if ((hasOne & hasZero) == 0) {
                            UiHelper.showResourceMessage(this, R.string.LogicMsgNothing);
                            break;
                        }
                        (this.solveTask = new SolveTask(this)).execute(new double[0][]);
                        break;
                    }
                }

                this.showSchematic();
                break;
            case R.drawable.ico_reset: {
                if (this.schematicShown) {
                    break;
                }
                TextView message = new TextView(this);
                message.setText(R.string.SchMsgClearConfirm);
                // Gravity 1 is Gravity.CENTER_HORIZONTAL.
                message.setGravity(1);
                new AlertDialog.Builder(this).setIcon(R.mipmap.ico).setTitle(R.string.TitleConfirm).setView(message)
                        .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Overwrites the last outputValues.length labels, which are the
                                // value labels, with the chosen initial symbol. It then marks the
                                // circuit stale.
                                String selected = (String) LogicSolverActivity.this.initSpinner.getSelectedItem();
                                ArrayList items = LogicSolverActivity.this.schematicItems;
                                int size = items.size();
                                int length = LogicSolverActivity.this.outputValues.length;
                                for (int i = 0; i < length; ++i) {
                                    --size;
                                    ((TextLabel) items.get(size)).setText(selected);
                                }
                                LogicSolverActivity.this.needsRedraw = true;
                                LogicSolverActivity.this.circuitView.invalidate();
                            }
                        }).setNegativeButton(R.string.BtnTxtCancel, null).show();
                break;
            }
            case R.drawable.ico_share:
                // The report is drawn in the Light theme. The current theme is restored after the
                // try block, whether or not building the report failed.
                Shape.applyTheme("Light");
                try {
                    // Builds into fresh lists so schematicItems and the view keep what is on
                    // screen.
                    ArrayList tableItems = new ArrayList();
                    if (this.truthTableMode) {
                        this.buildTruthTable(tableItems);
                    } else {
                        this.buildKarnaughMap(tableItems);
                    }
                    ArrayList circuitItems = new ArrayList();
                    // The circuit is included only when the netlist matches the current values,
                    // meaning no edits since the last solve.
                    if (!this.needsRedraw) {
                        this.buildSchematic(circuitItems);
                    }
                    this.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/html")
                                    .setFlags(268435456)
                                    .putExtra("android.intent.extra.SUBJECT", TheApp.sanitizeFileName("LogicSolver"))
                                    .putExtra("android.intent.extra.TEXT",
                                            HtmlReport.buildLogicReport(tableItems, circuitItems, this.netlistBuffer.getLines())),
                            this.getString(R.string.TitleShareDesign)));
                } catch (Exception e) {
                    UiHelper.showErrorMessage(this, e.getLocalizedMessage());
                }
                Shape.applyTheme(TheApp.currentThemeName());
                break;
            case R.drawable.ico_truth_table:
                // The mode flips only while a map or table is shown; values are read from the old
                // layout before showTruthTable rebuilds in the new mode. From the schematic, this
                // button just returns to the current mode.
                if (!this.schematicShown) {
                    this.truthTableMode = !this.truthTableMode;
                    this.syncValues();
                }

                this.showTruthTable();
                break;
            case R.drawable.ico_wizard:
                this.startActivity(new Intent(this, WizardActivity.class));
                this.finish();
                break;
            // These ids arrive from NameDialog.applyName after a rename, so the circuit is marked
            // stale.
            case R.string.LogicTitleName:
            case R.string.LogicTitleValue:
                this.needsRedraw = true;
                this.circuitView.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Overrides Activity.
     */
    @Override
    protected final void onCreate(Bundle bundle) {
        // The theme must be set and the title bar (feature 1, FEATURE_NO_TITLE) removed before
        // super.onCreate and setContentView.
        this.setTheme(TheApp.themeResId());
        this.requestWindowFeature(1);
        super.onCreate(bundle);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        ViewGroup toolbar = new LinearLayout(this);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        toolbar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_wizard, this));
        toolbar.addView(this.shareButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_share, this));
        toolbar.addView(this.resetButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_reset, this));
        toolbar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_truth_table, this), weightParams);
        toolbar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_logic_circuit, this), weightParams);
        toolbar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
        layout.addView(toolbar, rowParams);
        this.countSpinner = new Spinner(this);
        // The offered counts of 2 to 6 keep within the six labelIndexes slots and the cell tables
        // in buildKarnaughMap.
        this.countSpinner.setAdapter(UiHelper.createArrayAdapter(this,
                new Byte[]{Byte.valueOf((byte) 2), Byte.valueOf((byte) 3), Byte.valueOf((byte) 4),
                        Byte.valueOf((byte) 5), Byte.valueOf((byte) 6)}));
        this.initSpinner = new Spinner(this);
        this.initSpinner.setAdapter(UiHelper.createArrayAdapter(this, VALUE_SYMBOLS));
        this.initSpinner.setSelected(false);
        this.countSpinner.setOnItemSelectedListener(this);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -1);
        ViewGroup settings = new LinearLayout(this);
        TextView countLabel = new TextView(this);
        // Gravity 16 is CENTER_VERTICAL and typeface style 1 is bold.
        countLabel.setGravity(16);
        countLabel.setText(R.string.LogicLblCount);
        countLabel.setTypeface(null, 1);
        settings.addView(countLabel, labelParams);
        settings.addView(this.countSpinner, weightParams);
        TextView initLabel = new TextView(this);
        initLabel.setGravity(16);
        initLabel.setText(R.string.LogicLblInit);
        initLabel.setTypeface(null, 1);
        settings.addView(initLabel, labelParams);
        settings.addView(this.initSpinner, weightParams);
        layout.addView(settings, rowParams);
        this.circuitView = new SchematicView(this, this, true);
        layout.addView(this.circuitView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        this.countSpinner.setSelection(0);
        // setInputCount needs circuitView and the buttons created above, because it ends by
        // calling showTruthTable.
        this.setInputCount((byte) 2);
        this.setContentView(layout);
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == this.countSpinner) {
            // The adapter holds Byte objects, which are unboxed for setInputCount.
            this.setInputCount((Byte) parent.getSelectedItem());
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

    @Override
    protected final void onStop() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the schematic
        // is not shown after the activity stops.
        AsyncTask task = this.solveTask;
        if (task != null) {
            task.cancel(true);
        }

        super.onStop();
    }

    /**
     * Builds, shows and wires up the dialog in its constructor; the caller only sets the confirm
     * listener afterwards.
     */
    private static final class NameDialog extends AlertDialog.Builder implements View.OnClickListener,
            View.OnKeyListener, TextView.OnEditorActionListener {

        private final AlertDialog dialog;
        private final EditText nameInput;
        private final TextLabel label;
        private View.OnClickListener confirmListener;

        private NameDialog(Context context, TextLabel labelItem) {
            super(context);
            this.confirmListener = null;
            this.label = labelItem;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
            this.nameInput = UiHelper.createCapsInputField(context, 1, true);
            this.nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            // 524288 is InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS.
            this.nameInput.setInputType(524288);
            this.nameInput.setText(labelItem.getText());
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(1);
            layout.setLayoutParams(params);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(0);
            TextView caption = new TextView(context);
            caption.setText(R.string.ElmLblUsed);
            row.addView(caption);
            row.addView(this.nameInput, new LinearLayout.LayoutParams(0, -2, 1.0F));
            layout.addView(row, params);
            TextView title = new TextView(context);
            title.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
            title.setText(R.string.LogicTitleName);
            title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            title.setGravity(17);
            AlertDialog.Builder builder = this.setCustomTitle(title).setView(layout);
            builder.setPositiveButton(R.string.BtnTxtOk, null).setNegativeButton(R.string.BtnTxtCancel, null);
            this.nameInput.requestFocus();
            this.nameInput.setOnKeyListener(this);
            this.nameInput.setOnEditorActionListener(this);
            AlertDialog created = this.create();
            Window window = created.getWindow();
            if (window != null) {
                // Mode 4 is SOFT_INPUT_STATE_VISIBLE, so the keyboard opens with the dialog.
                window.setSoftInputMode(4);
            }

            created.show();
            // The positive button's listener is replaced after show, so tapping OK runs applyName,
            // which dismisses the dialog itself.
            created.getButton(-1).setOnClickListener(this);
            this.dialog = created;
        }

        private void applyName() {
            // The trimmed text may be empty, and the label accepts it as it is.
            this.label.setText(this.nameInput.getText().toString().trim());
            if (this.confirmListener != null) {
                // The id tells the activity's onClick that a name changed, so it sets needsRedraw.
                this.nameInput.setId(R.string.LogicTitleName);
                this.confirmListener.onClick(this.nameInput);
            }

            this.dialog.dismiss();
        }

        private void setConfirmListener(View.OnClickListener listener) {
            this.confirmListener = listener;
        }

        @Override
        public final void onClick(View view) {
            this.applyName();
        }

        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Action 6 is EditorInfo.IME_ACTION_DONE.
            if (actionId == 6) {
                this.applyName();
                return true;
            }

            return false;
        }

        @Override
        public final boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only key-down events count: 66 is Enter, 160 is the numeric keypad Enter, and 87 is
            // also accepted.
            if (event.getAction() == 0 && (keyCode == 66 || keyCode == 87 || keyCode == 160)) {
                this.applyName();
                return true;
            }

            return false;
        }
    }

    /**
     * Runs the solver off the UI thread behind a cancellable progress dialog. On completion it
     * switches the activity to the schematic; on cancel it only clears the activity's reference to
     * the task.
     */
    private static class SolveTask extends AsyncTask implements DialogInterface.OnClickListener {
        private final LogicSolverActivity activity;
        private final ProgressDialog progressDialog;

        private SolveTask(LogicSolverActivity owner) {
            activity = owner;
            progressDialog = new ProgressDialog(owner);
            progressDialog.setMessage(owner.getString(R.string.SchMsgInProgress));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            String cancelText = owner.getString(R.string.BtnTxtCancel);
            // -2 is the negative button; its click cancels the task through onClick.
            progressDialog.setButton(-2, cancelText, this);
        }

        private void finishTask() {
            this.progressDialog.dismiss();
            LogicSolverActivity owner = this.activity;
            if (owner != null) {
                owner.solver.reset();
            }
        }

        /**
         * Builds one input row per output value. Bit b of the row index is input b, so with 3
         * inputs, row 5 gives inputs {1, 0, 1}. X values are passed to the solver as 2.
         */
        protected final Boolean solve(double[]... params) {
            final LogicSolverActivity owner = this.activity;
            if (owner != null) {
                owner.resetSolver();
                byte[] values = owner.outputValues;
                int inputCount = owner.inputNames.length;
                byte[][] inputs = new byte[values.length][];
                byte[][] outputs = new byte[values.length][];
                int hasOne = 0;
                int hasZero = 0;

                for (int row = 0; row < values.length; ++row) {
                    byte[] inputRow = new byte[inputCount];
                    byte[] outputRow = new byte[1];
                    byte value = values[row];
                    outputRow[0] = value;
                    hasZero |= value == 0 ? 1 : 0;
                    hasOne |= value == 1 ? 1 : 0;
                    outputs[row] = outputRow;

                    for (int bit = 0; bit < inputCount; ++bit) {
                        inputRow[bit] = (1 << bit & row) != 0 ? (byte) 1 : (byte) 0;
                    }

                    inputs[row] = inputRow;
                }

                int mixed = hasOne & hasZero;

                try {
                    // The same 0-and-1 check as in onClick, repeated here in case the values are
                    // not mixed.
                    if (mixed == 0) {
                        throw new SolverException(owner.getString(R.string.LogicMsgNothing));
                    }

                    TruthTable table = TruthTable.create(owner.solver, owner.inputNames, owner.outputNames, inputs, outputs);
                    if (!owner.solver.isSolved(table)) {
                        owner.solver.run(table, 16);
                    }
                } catch (final SolverException error) {
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            UiHelper.showErrorMessage(owner, error.getMessage());
                        }
                    });
                }
            }

            return Boolean.TRUE;
        }

        protected final void onSolved(Boolean ready) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            LogicSolverActivity owner = this.activity;
            if (owner != null) {
                owner.solveTask = null;
                // Clearing needsRedraw marks the netlist as matching the values, which enables
                // reuse in onClick and inclusion in the shared report.
                owner.needsRedraw = false;
                owner.showSchematic();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.solve((double[][]) params);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The solver is reset and the dialog dismissed before cancel(true), so onCancelled
            // runs and needsRedraw stays true.
            this.finishTask();
            this.cancel(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onSolved((Boolean) result);
        }

        @Override
        protected void onCancelled() {
            // Only the task reference is cleared, so the next circuit tap starts a new solve.
            if (this.activity != null) {
                this.activity.solveTask = null;
            }
        }

        @Override
        protected final void onPreExecute() {
            this.progressDialog.show();
        }
    }
}
