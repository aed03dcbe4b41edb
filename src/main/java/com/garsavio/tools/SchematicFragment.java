/*
 * Lets the user edit the dimensions of a drawing of two rounded blocks and keeps the related
 * dimensions consistent. Tapping a dimension calls onEntry, which opens an edit dialog on a
 * Component copy. The dialog's OK button reaches onClick, which converts every dimension if the
 * unit changed, writes the new value and its paired half or double, and then calls the matching
 * rebalanceAfter method. Those methods read and write dimension texts by list index through
 * readValue and setComponentValue. selection and previousSelection remember recent edits and
 * decide which other dimension stays fixed.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import app.util.Listener;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class SchematicFragment extends BaseToolFragment implements Listener, View.OnClickListener {

    private SchematicView schematicView;

    /**
     * Set in onCreateView and used as the context for the edit dialog and for error messages.
     */
    private Activity activity = null;

    /**
     * The unit in which all dimension texts are currently shown.
     */
    private LengthUnit unit = LengthUnit.mm;

    /**
     * Copy of the dimension being edited while the dialog is open. onClick reads it and then
     * clears it.
     */
    private Component pendingEdit = null;

    /**
     * Index of the most recent edit from a pair other than selection's, or -1 when there is none.
     */
    private int previousSelection = -1;

    /**
     * Index of the last edited dimension, or -1 after a reset. The next edit to another pair holds
     * this dimension's pair fixed.
     */
    private int selection = -1;

    /**
     * The same list that is handed to the schematic view. Indices 0 and 1 are the blocks, 2 to 11
     * the dimensions h2 to h11, and 12 the unit label. The rebalance code keeps h9 = 2 h2, h3 = 2
     * h4, h5 = 2 h6, h8 = 2 h7, h11 = 2 h10, h8 = h5 + h3 and h9 = h8 + h3. The defaults 2, 1,
     * 0.5, 2, 1, 1.5, 3, 4, 1.25 and 2.5 satisfy every one of these.
     */
    private ArrayList components;

    /**
     * Rescales one dimension's displayed value with target.apply while unit still holds the old
     * unit, so it must run before unit is replaced.
     */
    private void updateComponent(int i, LengthUnit target) {
        Dimension dimension = (Dimension) components.get(i);
        double value = UnitFormatter.parseValue(dimension.getText());
        dimension.setText(UnitFormatter.formatScientific(target.apply(value, unit)));
    }

    /**
     * Builds the unit marker's label from a string resource and the unit's name.
     */
    private static String unitLabel(LengthUnit unit) {
        return TheApp.formatString(R.string.CalcTxtUnit1, unit.toString());
    }

    /**
     * Values are read back from the displayed text, so they carry whatever rounding
     * formatScientific applied when they were written.
     */
    private double readValue(int componentId) {
        Dimension dim = (Dimension) components.get(componentId);
        return UnitFormatter.parseValue(dim.getText());
    }

    /**
     * Given a new h8, with h7 already set to half of it, holds the pair named by selection fixed
     * and solves the rest. Holding h9 gives h3 = h9 - h8 and h5 = 2 h8 - h9. Holding h5 gives h3 =
     * h8 - h5 and h9 = 2 h8 - h5. Any other selection, including -1, holds h3. Example: h3 = 1 and
     * a new h8 = 5 give h5 = 4, h6 = 2, h9 = 6 and h2 = 3.
     */
    private void rebalanceAfterEight(double h8, int selection) {
        switch (selection) {
            case 2:
            case 9: {
                double h9 = readValue(9);
                double h3 = h9 - h8;
                setComponentValue(3, h3);
                setComponentValue(4, h3 / 2.0);
                setComponentValue(5, h8 + h8 - h9);
                setComponentValue(6, h8 - h9 / 2.0);
                break;
            }
            case 5:
            case 6: {
                double h5 = readValue(5);
                double h3 = h8 - h5;
                setComponentValue(3, h3);
                setComponentValue(4, h3 / 2.0);
                setComponentValue(2, h8 - h5 / 2.0);
                setComponentValue(9, h8 + h8 - h5);
                break;
            }
            default: {
                double h3 = readValue(3);
                double h5 = h8 - h3;
                setComponentValue(5, h5);
                setComponentValue(6, h5 / 2.0);
                double h9 = h8 + h3;
                setComponentValue(2, h9 / 2.0);
                setComponentValue(9, h9);
                break;
            }
        }
    }

    /**
     * Solves like rebalanceAfterEight with h8 replaced by 2 h7, because onClick has already set h8
     * to double h7. For example, holding h9 gives h3 = h9 - 2 h7, and holding h5 gives h9 = 4 h7 -
     * h5.
     */
    private void rebalanceAfterSeven(double h7, int selection) {
        switch (selection) {
            case 2:
            case 9: {
                double h9 = readValue(9);
                setComponentValue(3, h9 - h7 - h7);
                double qh9 = h9 / 2.0;
                setComponentValue(4, qh9 - h7);
                setComponentValue(5, 4.0 * h7 - h9);
                setComponentValue(6, h7 + h7 - qh9);
                break;
            }
            case 5:
            case 6: {
                double h5 = readValue(5);
                double doubleH7 = h7 + h7;
                setComponentValue(3, doubleH7 - h5);
                double halfH5 = h5 / 2.0;
                setComponentValue(4, h7 - halfH5);
                setComponentValue(2, doubleH7 - halfH5);
                setComponentValue(9, 4.0 * h7 - h5);
                break;
            }
            default: {
                double h3 = readValue(3);
                double doubleH7 = h7 + h7;
                setComponentValue(5, doubleH7 - h3);
                double halfH3 = h3 / 2.0;
                setComponentValue(6, h7 - halfH3);
                setComponentValue(2, h7 + halfH3);
                setComponentValue(9, doubleH7 + h3);
                break;
            }
        }
    }

    /**
     * Works with h3 = 2 h4, which onClick sets before this call. Holding h5 gives h9 = h5 + 4 h4
     * and h8 = 2 h4 + h5. Holding h8 gives h9 = h8 + 2 h4 and h5 = h8 - 2 h4. Any other selection
     * holds h9, giving h8 = h9 - 2 h4 and h5 = h9 - 4 h4.
     */
    private void rebalanceAfterFour(double h4, int selection) {
        switch (selection) {
            case 5:
            case 6: {
                double h5 = readValue(5);
                setComponentValue(9, 4.0 * h4 + h5);
                double doubleH4 = h4 * 2.0;
                double halfH5 = h5 / 2.0;
                setComponentValue(2, doubleH4 + halfH5);
                setComponentValue(8, doubleH4 + h5);
                setComponentValue(7, h4 + halfH5);
                break;
            }
            case 7:
            case 8: {
                double h8 = readValue(8);
                double doubleH4 = h4 * 2.0;
                setComponentValue(9, h8 + doubleH4);
                double halfH8 = h8 / 2.0;
                setComponentValue(2, halfH8 + h4);
                setComponentValue(5, h8 - doubleH4);
                setComponentValue(6, halfH8 - h4);
                break;
            }
            default: {
                double h9 = readValue(9);
                double doubleH4 = h4 * 2.0;
                setComponentValue(8, h9 - doubleH4);
                double halfH9 = h9 / 2.0;
                setComponentValue(7, halfH9 - h4);
                setComponentValue(5, h9 - 4.0 * h4);
                setComponentValue(6, halfH9 - doubleH4);
                break;
            }
        }
    }

    /**
     * Holding h8 gives h3 = h8 - h5. Holding h9 uses h9 = h5 + 2 h3 to give h3 = (h9 - h5) / 2 and
     * h8 = (h9 + h5) / 2. Otherwise h3 is held and h8 = h5 + h3. Example: holding h9 = 4 with a
     * new h5 = 4 gives h3 = 0 and h8 = 4.
     */
    private void rebalanceAfterFive(double h5, int selection) {
        switch (selection) {
            case 7:
            case 8: {
                double h8 = readValue(8);
                double h3 = h8 - h5;
                setComponentValue(3, h3);
                setComponentValue(4, h3 / 2.0);
                setComponentValue(2, h8 - h5 / 2.0);
                setComponentValue(9, h8 + h8 - h5);
                break;
            }
            case 2:
            case 9: {
                double h9 = readValue(9);
                double difference = h9 - h5;
                setComponentValue(3, difference / 2.0);
                setComponentValue(4, difference / 4.0);
                double sum = h9 + h5;
                setComponentValue(7, sum / 4.0);
                setComponentValue(8, sum / 2.0);
                break;
            }
            default: {
                double h3 = readValue(3);
                double h8 = h5 + h3;
                setComponentValue(7, h8 / 2.0);
                setComponentValue(8, h8);
                setComponentValue(2, h5 / 2.0 + h3);
                setComponentValue(9, h8 + h3);
                break;
            }
        }
    }

    /**
     * Works with h5 = 2 h6; the local h2 stands for half of h9. Holding h8 gives h3 = h8 - 2 h6
     * and h9 = 2 (h8 - h6). Holding h9 gives h3 = h9/2 - h6 and h8 = h9/2 + h6. Otherwise h3 is
     * held and h8 = 2 h6 + h3.
     */
    private void rebalanceAfterSix(double h6, int selection) {
        switch (selection) {
            case 7:
            case 8: {
                double h8 = readValue(8);
                double h2 = h8 - h6;
                setComponentValue(3, h2 - h6);
                setComponentValue(4, h8 / 2.0 - h6);
                setComponentValue(2, h2);
                setComponentValue(9, h2 * 2.0);
                break;
            }
            case 2:
            case 9: {
                double h9 = readValue(9);
                double halfH9 = h9 / 2.0;
                setComponentValue(3, halfH9 - h6);
                double quarterH9 = h9 / 4.0;
                double halfH6 = h6 / 2.0;
                setComponentValue(4, quarterH9 - halfH6);
                setComponentValue(7, quarterH9 + halfH6);
                setComponentValue(8, halfH9 + h6);
                break;
            }
            default: {
                double h3 = readValue(3);
                setComponentValue(7, h6 + h3 / 2.0);
                setComponentValue(8, h6 + h6 + h3);
                double h2 = h6 + h3;
                setComponentValue(2, h2);
                setComponentValue(9, h2 * 2.0);
                break;
            }
        }
    }

    /**
     * Holding h5 splits h9 - h5 and h9 + h5 as rebalanceAfterFive does. Holding h8 gives h3 = h9 -
     * h8 and h5 = 2 h8 - h9. Otherwise h3 is held, so h8 = h9 - h3 and h5 = h8 - h3. Example: h3 =
     * 1 and a new h9 = 6 give h8 = 5 and h5 = 4.
     */
    private void rebalanceAfterNine(double h9, int selection) {
        switch (selection) {
            case 5:
            case 6: {
                double h5 = readValue(5);
                double difference = h9 - h5;
                setComponentValue(3, difference / 2.0);
                setComponentValue(4, difference / 4.0);
                double sum = h9 + h5;
                setComponentValue(7, sum / 4.0);
                setComponentValue(8, sum / 2.0);
                break;
            }
            case 7:
            case 8: {
                double h8 = readValue(8);
                double h3 = h9 - h8;
                setComponentValue(3, h3);
                setComponentValue(4, h3 / 2.0);
                setComponentValue(5, h8 + h8 - h9);
                setComponentValue(6, h8 - h9 / 2.0);
                break;
            }
            default: {
                double h3 = readValue(3);
                double h8 = h9 - h3;
                setComponentValue(5, h8 - h3);
                setComponentValue(6, h9 / 2.0 - h3);
                setComponentValue(7, h8 / 2.0);
                setComponentValue(8, h8);
                break;
            }
        }
    }

    /**
     * Treats h2 as half of h9. Holding h5 gives h3 = h2 - h5/2 and h8 = h2 + h5/2. Holding h8
     * gives h3 = 2 h2 - h8 and h6 = h8 - h2. Otherwise h3 is held and h6 = h2 - h3.
     */
    private void rebalanceAfterTwo(double h2, int selection) {
        switch (selection) {
            case 5:
            case 6: {
                double h5 = readValue(5);
                double halfH5 = h5 / 2.0;
                setComponentValue(3, h2 - halfH5);
                double halfH2 = h2 / 2.0;
                double quarterH5 = h5 / 4.0;
                setComponentValue(4, halfH2 - quarterH5);
                setComponentValue(7, halfH2 + quarterH5);
                setComponentValue(8, h2 + halfH5);
                break;
            }
            case 7:
            case 8: {
                double h8 = readValue(8);
                setComponentValue(3, h2 + h2 - h8);
                setComponentValue(4, h2 - h8 / 2.0);
                double h6 = h8 - h2;
                setComponentValue(5, 2.0 * h6);
                setComponentValue(6, h6);
                break;
            }
            default: {
                double h3 = readValue(3);
                double h6 = h2 - h3;
                setComponentValue(5, h6 * 2.0);
                setComponentValue(6, h6);
                setComponentValue(7, h2 - h3 / 2.0);
                setComponentValue(8, h2 * 2.0 - h3);
                break;
            }
        }
    }

    /**
     * Writes by list index, and numbers are stored only as formatted text.
     */
    private void setComponentValue(int componentId, double value) {
        Dimension dim = (Dimension) components.get(componentId);
        dim.setText(UnitFormatter.formatScientific(value));
    }

    /**
     * Holding h5 gives h8 = h3 + h5 and h9 = 2 h3 + h5. Holding h8 gives h9 = h8 + h3 and h5 = h8
     * - h3. Any other selection holds h9, so h8 = h9 - h3 and h5 = h9 - 2 h3.
     */
    private void rebalanceAfterThree(double h3, int selection) {
        switch (selection) {
            case 5:
            case 6: {
                double h5 = readValue(5);
                setComponentValue(9, h3 * 2.0 + h5);
                setComponentValue(2, h5 / 2.0 + h3);
                double h8 = h3 + h5;
                setComponentValue(8, h8);
                setComponentValue(7, h8 / 2.0);
                break;
            }
            case 7:
            case 8: {
                double h8 = readValue(8);
                double h9 = h8 + h3;
                setComponentValue(9, h9);
                setComponentValue(2, h9 / 2.0);
                double h5 = h8 - h3;
                setComponentValue(5, h5);
                setComponentValue(6, h5 / 2.0);
                break;
            }
            default: {
                double h9 = readValue(9);
                double h8 = h9 - h3;
                setComponentValue(8, h8);
                setComponentValue(7, h8 / 2.0);
                setComponentValue(5, h9 - h3 * 2.0);
                setComponentValue(6, h9 / 2.0 - h3);
                break;
            }
        }
    }

    /**
     * Only dimensions are editable. Text that fails to parse leaves pendingEdit as it was and
     * opens no dialog. The copy carries the current unit, so onClick can tell whether the unit
     * changed.
     */
    @Override
    public void onEntry(int componentId, Shape shape) {
        if (shape instanceof Dimension) {
            try {
                pendingEdit = new Component(null, ((Dimension) shape).label, -36, UnitFormatter.parseValue(((Dimension) shape).getText()), unit);
                ValueEditDialog2.showEditor(activity, this, false, pendingEdit, null, null, null);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public void onRemove(int i) {
    }

    /**
     * Clears the edit history so the next edit holds the default dimension, returns to millimetres
     * and writes the same values onCreateView starts with. It needs onCreateView to have filled
     * components and schematicView.
     */
    @Override
    void resetDefaults() {
        previousSelection = -1;
        selection = -1;
        unit = LengthUnit.mm;

        setComponentValue(2, 2.0d);
        setComponentValue(3, 1.0d);
        setComponentValue(4, 0.5d);
        setComponentValue(5, 2.0d);
        setComponentValue(6, 1.0d);
        setComponentValue(7, 1.5d);
        setComponentValue(8, 3.0d);
        setComponentValue(9, 4.0d);
        setComponentValue(10, 1.25d);
        setComponentValue(11, 2.5d);
        ((CompositeShape) components.get(12)).setPrimaryValue(unitLabel(unit));

        schematicView.invalidate();
    }

    @Override
    public void onClick(View view) {
        // Acts only on the dialog's OK button while an edit is pending. pendingEdit is cleared
        // afterwards whether or not the update succeeded.
        if (view.getId() == R.string.BtnPropOkId && pendingEdit != null) {
            try {
                // The dialog may return a different unit. All ten dimensions are converted first,
                // while unit still holds the old one, and only then is unit replaced.
                if (unit != pendingEdit.extra) {
                    LengthUnit newUnit = (LengthUnit) pendingEdit.extra;
                    updateComponent(2, newUnit);
                    updateComponent(3, newUnit);
                    updateComponent(4, newUnit);
                    updateComponent(5, newUnit);
                    updateComponent(6, newUnit);
                    updateComponent(7, newUnit);
                    updateComponent(8, newUnit);
                    updateComponent(9, newUnit);
                    updateComponent(10, newUnit);
                    updateComponent(11, newUnit);
                }

                unit = (LengthUnit) pendingEdit.extra;
                ((CompositeShape) components.get(12)).setPrimaryValue(unitLabel(unit));

                // baseValue is written as entered, and pendingEdit.name parses to the list index
                // of the edited dimension.
                double baseValue = pendingEdit.baseValue;
                int index = Integer.parseInt(pendingEdit.name);
                ((Dimension) components.get(index)).setText(UnitFormatter.formatScientific(baseValue));

                // Each case first sets the paired value, then rebalances while holding the pair of
                // the last edit from another pair. If selection is already in the edited pair,
                // previousSelection stays the anchor and is kept. Otherwise selection becomes the
                // anchor and moves into previousSelection. Example: after editing h5, an edit of
                // h8 holds h5, and a following edit of h7 still holds h5.
                switch (index) {
                    case 2:
                        setComponentValue(9, 2.0 * baseValue);
                        if (selection == 2 || selection == 9) {
                            rebalanceAfterTwo(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterTwo(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 3:
                        setComponentValue(4, baseValue / 2.0);
                        if (selection == 3 || selection == 4) {
                            rebalanceAfterThree(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterThree(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 4:
                        setComponentValue(3, 2.0 * baseValue);
                        if (selection == 3 || selection == 4) {
                            rebalanceAfterFour(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterFour(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 5:
                        setComponentValue(6, baseValue / 2.0);
                        if (selection == 5 || selection == 6) {
                            rebalanceAfterFive(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterFive(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 6:
                        setComponentValue(5, 2.0 * baseValue);
                        if (selection == 5 || selection == 6) {
                            rebalanceAfterSix(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterSix(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 7:
                        setComponentValue(8, 2.0 * baseValue);
                        if (selection == 7 || selection == 8) {
                            rebalanceAfterSeven(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterSeven(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 8:
                        setComponentValue(7, baseValue / 2.0);
                        if (selection == 7 || selection == 8) {
                            rebalanceAfterEight(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterEight(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    case 9:
                        setComponentValue(2, baseValue / 2.0);
                        if (selection == 2 || selection == 9) {
                            rebalanceAfterNine(baseValue, previousSelection);
                            selection = index;
                        } else {
                            rebalanceAfterNine(baseValue, selection);
                            previousSelection = selection;
                            selection = index;
                        }
                        break;
                    // h10 and h11 pair only with each other and touch no other dimension, but they
                    // still shift the edit history.
                    case 10:
                        setComponentValue(11, 2.0 * baseValue);
                        previousSelection = selection;
                        selection = index;
                        break;
                    case 11:
                        setComponentValue(10, baseValue / 2.0);
                        previousSelection = selection;
                        selection = index;
                        break;
                }
                schematicView.invalidate();

            } catch (Exception e) {
                // Any failure, such as a parse error, is shown as a message and stops the
                // remaining updates.
                UiHelper.showErrorMessage(activity, e.getMessage());
            }
            pendingEdit = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();

        schematicView = new SchematicView(activity, this, true);

        // Order matters here: the dimensions must sit at list indices 2 to 11, matching their
        // index strings, and the unit label at 12, because every read and write goes by position.
        ArrayList<Shape> schematic = new ArrayList<>();
        schematic.add(new RoundRect(-3773584, -8502465, 0.1f, 0, 100, 120, 200));
        schematic.add(new RoundRect(-3773584, -8502465, 0.1f, 280, 100, 400, 200));
        schematic.add(new Dimension(Integer.toString(2), 1, "2", 0, 200, 200, 270)); //h2
        schematic.add(new Dimension(Integer.toString(3), 1, "1", 0, 120, 200, 230)); //h3
        schematic.add(new Dimension(Integer.toString(4), 1, "0.5", 280, 340, 200, 230)); //h4
        schematic.add(new Dimension(Integer.toString(5), 1, "2", 120, 280, 200, 160)); //h5
        schematic.add(new Dimension(Integer.toString(6), 1, "1", 120, 200, 100, 50)); //h6
        schematic.add(new Dimension(Integer.toString(7), 1, "1.5", 200, 340, 100, 50)); //h7
        schematic.add(new Dimension(Integer.toString(8), 1, "3", 60, 340, 100, 10)); //h8
        schematic.add(new Dimension(Integer.toString(9), 1, "4", 0, 400, 100, -30)); //h9
        schematic.add(new Dimension(Integer.toString(10), 3, "1.250", 100, 150, 120, 160)); //h10
        schematic.add(new Dimension(Integer.toString(11), 3, "2.500", 100, 200, 400, 440)); //h11

        schematic.add(new CompositeShape(300, 260, null, "U", 0, 0,
                unitLabel(LengthUnit.mm), 0, 0)); //Schematic unit

        schematicView.setSchematic(schematic);
        // components refers to the same list passed to setSchematic, so the indices used elsewhere
        // address these shapes.
        components = schematic;

        // The window is not resized when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return schematicView;
    }

}
