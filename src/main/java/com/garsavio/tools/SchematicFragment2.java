/*
 * Lets the user edit six two-part component networks on a drawn schematic and keeps each network's
 * total consistent with its two parts: resistors, capacitors and inductors, each as a series pair
 * and a parallel pair. onCreateView builds the shapes and the tolerance spinners. resetDefaults
 * then fills in starting values and pushes them to the SchematicView. Tapping a labelled shape
 * reaches onEntry, which wraps the current value in pendingComponent and opens the value editor.
 * The editor's OK click arrives in onClick, which passes the label and value to setComponentValue
 * and redraws; setComponentValue uses a per-network history of recent edits to decide whether the
 * total or the other part gives way.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import app.util.Listener;
import model.Component;
import model.ESeries;
import model.CalcException;
import drawing.Junction;
import drawing.Shape;
import drawing.Line;
import drawing.CompositeShape;
import widgets.ValueEditDialog2;
import widgets.UiHelper;
import widgets.SchematicView;

public final class SchematicFragment2 extends BaseToolFragment implements Listener, View.OnClickListener {
    /**
     * Drawing surface that holds the schematic shapes and the component values. It is created in
     * onCreateView and must exist before resetDefaults runs, because resetDefaults writes the
     * component list into it.
     */
    private SchematicView schematicView = null;
    /**
     * Tolerance series pickers for resistors, capacitors and inductors. onEntry passes their
     * selected ESeries items to the value editor, so they are filled in onCreateView before any
     * shape can be tapped.
     */
    private Spinner resTolSpinner;
    private Spinner capTolSpinner;
    private Spinner indTolSpinner;
    /**
     * Component currently open in the value editor. onEntry sets it, onClick consumes it, and
     * onClick clears it after every click whether or not OK was pressed.
     */
    private Component pendingComponent = null;

    /**
     * Resistor networks: parallelR is parallelR1 and parallelR2 combined as R1·R2/(R1+R2), and
     * seriesR is seriesR1 + seriesR2. Values are in base units, and setComponentValue rejects
     * non-positive edits.
     */
    private double parallelR;
    private double parallelR1;  // 1st component in schematic
    private double parallelR2;  // 2nd component in schematic
    private double seriesR;
    private double seriesR1;    // 1st component in schematic
    private double seriesR2;    // 2nd component in schematic

    /**
     * Capacitor networks combine the reverse way to resistors: parallelC is the sum of its parts,
     * and seriesC is C1·C2/(C1+C2).
     */
    private double parallelC;
    private double parallelC1;  // 1st component in schematic
    private double parallelC2;  // 2nd component in schematic
    private double seriesC;
    private double seriesC1;    // 1st component in schematic
    private double seriesC2;    // 2nd component in schematic

    /**
     * Inductor networks follow the resistor rules: parallelL is L1·L2/(L1+L2), and seriesL is L1 +
     * L2.
     */
    private double parallelL;
    private double parallelL1;  // 1st component in schematic
    private double parallelL2;  // 2nd component in schematic
    private double seriesL;
    private double seriesL1;    // 1st component in schematic
    private double seriesL2;    // 2nd component in schematic

    /**
     * Edit history per network. last* holds the code of the most recent edit that moved the
     * history, and prev* holds the one before it: 0 means none, 1 the first part, 2 the second
     * part, 3 the total. setComponentValue reads these to choose which value gives way, and
     * resetDefaults zeroes them.
     */
    private int prevParallelR = 0;
    private int lastParallelR = 0;
    private int prevSeriesR = 0;
    private int lastSeriesR = 0;

    /**
     * Same history codes for the two capacitor networks.
     */
    private int prevParallelC = 0;
    private int lastParallelC = 0;
    private int prevSeriesC = 0;
    private int lastSeriesC = 0;

    /**
     * Same history codes for the two inductor networks.
     */
    private int prevParallelL = 0;
    private int lastParallelL = 0;
    private int prevSeriesL = 0;
    private int lastSeriesL = 0;

    // Constructor required
    public SchematicFragment2() {
        super();
    }

    /**
     * Keeps parallelL and derives parallelL2 from parallelL1 by L2 = L1·L/(L1−L); used when LP1 is
     * edited while LP is held. Example: L = 0.5 mH and L1 = 2 mH give 2·0.5/1.5 ≈ 0.667 mH, and 2
     * ∥ 0.667 is back at 0.5 mH.
     */
    private void solveParallelL1() {
        // The difference must be positive, because a single branch no larger than the parallel
        // total cannot reach it with any positive partner.
        double value = this.parallelL1 - this.parallelL;
        if (value > 0) {
            this.parallelL2 = (this.parallelL1 * this.parallelL) / value;
        } else {
            // With no positive partner possible, the total gives way and is rebuilt from both
            // parts. Example: L = 0.5 mH and L1 = 0.4 mH give value −0.1, so L becomes
            // 0.4·L2/(0.4+L2).
            this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
        }
    }

    /**
     * Called after LP itself is edited with LP1 as the part to keep. It derives parallelL2 the
     * same way solveParallelL1 does, but when that fails the parts give way rather than the total.
     */
    private void splitParallelL1() {
        double value = this.parallelL1 - this.parallelL;
        if (value > 0) {
            this.parallelL2 = (this.parallelL1 * this.parallelL) / value;
        } else {
            // Two equal branches of 2·L combine to L, so the new total is kept. Example: L = 3 mH
            // with L1 = 2 mH gives value −1, so both parts become 6 mH, and 6 ∥ 6 = 3 mH.
            this.parallelL1 = this.parallelL2 = this.parallelL + this.parallelL;
        }
    }

    /**
     * Mirror of solveParallelL1 for an LP2 edit with LP held: it derives parallelL1 = L2·L/(L2−L),
     * or else rebuilds the total from both parts.
     */
    private void solveParallelL2() {
        double value = this.parallelL2 - this.parallelL;
        if (value > 0) {
            this.parallelL1 = (this.parallelL2 * this.parallelL) / value;
        } else {
            this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
        }
    }

    /**
     * Mirror of splitParallelL1 that keeps parallelL2: it derives parallelL1 from it, or else sets
     * both branches to twice the new total.
     */
    private void splitParallelL2() {
        double value = this.parallelL2 - this.parallelL;
        if (value > 0) {
            this.parallelL1 = (this.parallelL2 * this.parallelL) / value;
        } else {
            this.parallelL1 = this.parallelL2 = this.parallelL + this.parallelL;
        }
    }

    /**
     * Keeps seriesL after an LS1 edit and gives LS2 the remainder. Example: L = 2 mH and L1 = 0.5
     * mH give L2 = 1.5 mH. With L1 = 2.5 mH the remainder is negative, so the total becomes 2.5 mH
     * + L2 instead.
     */
    private void solveSeriesL1() {
        double value = this.seriesL - this.seriesL1;
        if (value > 0) {
            this.seriesL2 = value;
        } else {
            this.seriesL = this.seriesL1 + this.seriesL2;
        }
    }

    /**
     * After LS is edited with LS2 to keep, LS1 takes the remainder L − L2. If LS2 alone already
     * reaches the new total, both parts become half of it; for example, L = 0.5 mH and L2 = 1 mH
     * give 0.25 mH each.
     */
    private void splitSeriesL1() {
        double value = this.seriesL - this.seriesL2;
        if (value > 0) {
            this.seriesL1 = value;
        } else {
            this.seriesL1 = this.seriesL2 = (this.seriesL * 0.5);
        }
    }

    /**
     * Mirror of solveSeriesL1 for an LS2 edit with LS held: LS1 becomes L − L2, or the total
     * becomes L1 + L2 when that remainder is not positive.
     */
    private void solveSeriesL2() {
        double value = this.seriesL - this.seriesL2;
        if (value > 0) {
            this.seriesL1 = value;
        } else {
            this.seriesL = this.seriesL1 + this.seriesL2;
        }
    }

    /**
     * Mirror of splitSeriesL1 that keeps LS1: LS2 becomes L − L1, or else both parts become half
     * the total.
     */
    private void splitSeriesL2() {
        double value = this.seriesL - this.seriesL1;
        if (value > 0) {
            this.seriesL2 = value;
        } else {
            this.seriesL1 = this.seriesL2 = (this.seriesL * 0.5);
        }
    }

    /**
     * Parallel capacitors add, so this uses the sum rule. After a CP1 edit with CP held, CP2 gets
     * the remainder C − C1; for example, C = 0.2 µF and C1 = 0.15 µF give C2 = 0.05 µF. If C1 ≥ C,
     * the total becomes C1 + C2 instead.
     */
    private void solveParallelC1() {
        double value = this.parallelC - this.parallelC1;
        if (value > 0) {
            this.parallelC2 = value;
        } else {
            this.parallelC = this.parallelC1 + this.parallelC2;
        }
    }

    /**
     * After CP is edited with CP2 to keep, CP1 takes C − C2. If CP2 alone meets or exceeds the new
     * total, both parts are set to C/2 so their sum still equals C.
     */
    private void splitParallelC1() {
        double value = this.parallelC - this.parallelC2;
        if (value > 0) {
            this.parallelC1 = value;
        } else {
            this.parallelC1 = this.parallelC2 = (this.parallelC * 0.5);
        }
    }

    /**
     * Mirror of solveParallelC1 for a CP2 edit: CP1 becomes C − C2, or else the total is rebuilt
     * as the sum.
     */
    private void solveParallelC2() {
        double value = this.parallelC - this.parallelC2;
        if (value > 0) {
            this.parallelC1 = value;
        } else {
            this.parallelC = this.parallelC1 + this.parallelC2;
        }
    }

    /**
     * Mirror of splitParallelC1 that keeps CP1: CP2 becomes C − C1, or else both parts become half
     * the total.
     */
    private void splitParallelC2() {
        double value = this.parallelC - this.parallelC1;
        if (value > 0) {
            this.parallelC2 = value;
        } else {
            this.parallelC1 = this.parallelC2 = (this.parallelC * 0.5);
        }
    }

    /**
     * Series capacitors combine reciprocally, so this uses the parallel-resistor formula. It keeps
     * seriesC and derives seriesC1 = C2·C/(C2−C) after a CS2 edit. Example: C = 0.05 µF and C2 =
     * 0.1 µF give C1 = 0.005/0.05 = 0.1 µF.
     */
    private void solveSeriesC1() {
        double value = this.seriesC2 - this.seriesC;
        if (value > 0) {
            this.seriesC1 = (this.seriesC2 * this.seriesC) / value;
        } else {
            // If CS2 is not larger than the series total, no positive CS1 fits, so the total is
            // rebuilt from both parts.
            this.seriesC = (this.seriesC2 * this.seriesC1) / (this.seriesC2 + this.seriesC1);
        }
    }

    /**
     * After CS is edited with CS2 to keep, CS1 is derived from CS2. Otherwise both parts become
     * 2·C, whose series combination equals C.
     */
    private void splitSeriesC1() {
        double value = this.seriesC2 - this.seriesC;
        if (value > 0) {
            this.seriesC1 = (this.seriesC2 * this.seriesC) / value;
        } else {
            this.seriesC1 = this.seriesC2 = this.seriesC + this.seriesC;
        }
    }

    /**
     * Mirror of solveSeriesC1 for a CS1 edit with CS held: it derives seriesC2 from seriesC1, or
     * else rebuilds the total.
     */
    private void solveSeriesC2() {
        double value = this.seriesC1 - this.seriesC;
        if (value > 0) {
            this.seriesC2 = (this.seriesC1 * this.seriesC) / value;
        } else {
            this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
        }
    }

    /**
     * Mirror of splitSeriesC1 that keeps CS1: it derives CS2, or else sets both parts to twice the
     * new total.
     */
    private void splitSeriesC2() {
        double value = this.seriesC1 - this.seriesC;
        if (value > 0) {
            this.seriesC2 = (this.seriesC1 * this.seriesC) / value;
        } else {
            this.seriesC1 = this.seriesC2 = this.seriesC + this.seriesC;
        }
    }

    /**
     * After an RS1 edit with RS held, RS2 takes the remainder R − R1. Example: R = 2 kΩ and R1 =
     * 1.2 kΩ give R2 = 800 Ω. With R1 = 2.5 kΩ the remainder is negative, so the total becomes 2.5
     * kΩ + R2.
     */
    private void solveSeriesR1() {
        double value = this.seriesR - this.seriesR1;
        if (value > 0) {
            this.seriesR2 = value;
        } else {
            this.seriesR = this.seriesR1 + this.seriesR2;
        }
    }

    /**
     * After RS is edited with RS2 to keep, RS1 becomes R − R2. If RS2 alone reaches the total,
     * both parts are set to R/2.
     */
    private void splitSeriesR1() {
        double value = this.seriesR - this.seriesR2;
        if (value > 0) {
            this.seriesR1 = value;
        } else {
            this.seriesR1 = this.seriesR2 = (this.seriesR * 0.5);
        }
    }

    /**
     * Mirror of solveSeriesR1 for an RS2 edit with RS held: RS1 becomes R − R2, or else the total
     * becomes the sum of the parts.
     */
    private void solveSeriesR2() {
        double value = this.seriesR - this.seriesR2;
        if (value > 0) {
            this.seriesR1 = value;
        } else {
            this.seriesR = this.seriesR1 + this.seriesR2;
        }
    }

    /**
     * Keeps RS1 after an RS edit: RS2 becomes R − R1, or else both parts become R/2. Example: RS1
     * = 1 kΩ and RS changed to 3 kΩ give RS2 = 2 kΩ.
     */
    private void splitSeriesR2() {
        double value = this.seriesR - this.seriesR1;
        if (value > 0) {
            this.seriesR2 = value;
        } else {
            this.seriesR1 = this.seriesR2 = this.seriesR * 0.5;
        }
    }

    /**
     * After an RP2 edit with RP held, derives RP1 = R2·R/(R2−R). Example: R = 500 Ω and R2 = 750 Ω
     * give RP1 = 375000/250 = 1500 Ω, and 750 ∥ 1500 = 500 Ω.
     */
    private void solveParallelR1() {
        double value = this.parallelR2 - this.parallelR;
        if (value > 0) {
            this.parallelR1 = (this.parallelR2 * this.parallelR) / value;
        } else {
            // When RP2 is not above RP, no positive RP1 fits, so RP is rebuilt from both parts.
            this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);
        }
    }

    /**
     * After RP is edited with RP2 to keep, derives RP1 as in solveParallelR1. Otherwise both parts
     * become 2·R, so the pair still combines to R.
     */
    private void splitParallelR1() {
        double value = this.parallelR2 - this.parallelR;
        if (value > 0) {
            this.parallelR1 = (this.parallelR2 * this.parallelR) / value;
        } else {
            this.parallelR1 = this.parallelR2 = this.parallelR + this.parallelR;
        }
    }

    /**
     * Mirror of solveParallelR1 for an RP1 edit with RP held: it derives RP2 = R1·R/(R1−R), or
     * else rebuilds RP.
     */
    private void solveParallelR2() {
        double value = this.parallelR1 - this.parallelR;
        if (value > 0) {
            this.parallelR2 = (this.parallelR1 * this.parallelR) / value;
        } else {
            this.parallelR = (this.parallelR2 * this.parallelR1) / (this.parallelR2 + this.parallelR1);
        }
    }

    /**
     * Mirror of splitParallelR1 that keeps RP1: it derives RP2 from RP1, or else sets both parts
     * to twice the new total.
     */
    private void splitParallelR2() {
        double value = this.parallelR1 - this.parallelR;
        if (value > 0) {
            this.parallelR2 = (this.parallelR1 * this.parallelR) / value;
        } else {
            this.parallelR1 = this.parallelR2 = this.parallelR + this.parallelR;
        }
    }

    // Create list of all individual components for display in SchematicView
    // (kind: 1 = resistor, 4 = capacitor, 7 = inductor)
    private ArrayList buildComponentList() {
        // Holds eighteen entries in the fixed order resistors, capacitors, inductors, with each
        // group's total first. The labels match the shape labels built in onCreateView, and each
        // value is passed twice to the Component constructor.
        ArrayList components = new ArrayList();

        components.add(new Component(null, "RP", 1, this.parallelR, this.parallelR));
        components.add(new Component(null, "RP1", 1, this.parallelR1, this.parallelR1));
        components.add(new Component(null, "RP2", 1, this.parallelR2, this.parallelR2));
        components.add(new Component(null, "RS", 1, this.seriesR, this.seriesR));
        components.add(new Component(null, "RS1", 1, this.seriesR1, this.seriesR1));
        components.add(new Component(null, "RS2", 1, this.seriesR2, this.seriesR2));

        components.add(new Component(null, "CP", 4, this.parallelC, this.parallelC));
        components.add(new Component(null, "CP1", 4, this.parallelC1, this.parallelC1));
        components.add(new Component(null, "CP2", 4, this.parallelC2, this.parallelC2));
        components.add(new Component(null, "CS", 4, this.seriesC, this.seriesC));
        components.add(new Component(null, "CS1", 4, this.seriesC1, this.seriesC1));
        components.add(new Component(null, "CS2", 4, this.seriesC2, this.seriesC2));

        components.add(new Component(null, "LP", 7, this.parallelL, this.parallelL));
        components.add(new Component(null, "LP1", 7, this.parallelL1, this.parallelL1));
        components.add(new Component(null, "LP2", 7, this.parallelL2, this.parallelL2));
        components.add(new Component(null, "LS", 7, this.seriesL, this.seriesL));
        components.add(new Component(null, "LS1", 7, this.seriesL1, this.seriesL1));
        components.add(new Component(null, "LS2", 7, this.seriesL2, this.seriesL2));

        return components;
    }

    // Update value of selected component (and associated components)
    private void setComponentValue(String label, double value) throws CalcException {
        // Zero and negative values are rejected before any field changes, so a failed edit leaves
        // every network and its history as they were.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        // An edit to a part rebuilds the total, or, when the total was edited more recently, keeps
        // the total and recomputes the other part. An edit to a total recomputes the part not
        // edited most recently. A label not listed here changes nothing.
        switch (label) {
            // Example from defaults (RS1 = RS2 = 1 kΩ, history 0): RS = 3 kΩ takes the default
            // branch and splits equally to 1.5 kΩ each, then the history becomes prev 0, last 3.
            case "RS":
                this.seriesR = value;
                switch (this.lastSeriesR) {
                    case 1: // RS1 was last changed
                        splitSeriesR2();
                        break;
                    case 2: // RS2 was last changed
                        splitSeriesR1();
                        break;
                    // Repeated edits of the total are resolved by the edit before them. The early
                    // return leaves the history as it was, so it still points at the last part
                    // edited. With no part edited yet, the total is split equally again.
                    case 3: // RS was last changed, chose one, history unchanged
                        switch (this.prevSeriesR) {
                            case 1: // RS1 was last but one changed, expand RS2
                                splitSeriesR2();
                                break;
                            case 2: // RS2 was last but one changed, expand RS1
                                splitSeriesR1();
                                break;
                            case 0: // no part was edited yet, split equally
                                this.seriesR1 = this.seriesR2 = this.seriesR * 0.5;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.seriesR1 = this.seriesR2 = this.seriesR * 0.5;
                        break;
                }
                // The history shifts only on paths that reach this point. The repeat cases above
                // return early, so the same label edited twice in a row does not erase the edit
                // before it.
                this.prevSeriesR = this.lastSeriesR;
                this.lastSeriesR = 3;
                break;

            // Example: with RS last edited (last 3) at 3 kΩ and RS2 = 1.5 kΩ, setting RS1 = 1 kΩ
            // keeps RS and sets RS2 = 2 kΩ through solveSeriesR1.
            case "RS1":
                this.seriesR1 = value;
                switch (this.lastSeriesR) {
                    // Repeated edits of RS1 reuse the decision made the first time.
                    case 1: // RS1 changed again, history unchanged
                        switch (this.prevSeriesR) {
                            case 0:
                            case 2: // RS2 was last but one changed, update RS
                                this.seriesR = this.seriesR1 + this.seriesR2;
                                break;
                            case 3: // RS was last but one changed, keep RS
                                solveSeriesR1();
                                break;
                        }
                        return;
                    case 3: // RS was last changed, keep RS
                        solveSeriesR1();
                        break;
                    // Reached with last 0 or 2, so the earlier edit was RS2 or nothing; RS1 and
                    // RS2 together then define the new total.
                    default:    // update RS
                        this.seriesR = this.seriesR1 + this.seriesR2;
                        break;
                }
                this.prevSeriesR = this.lastSeriesR;
                this.lastSeriesR = 1;
                break;

            // Mirrors RS1 with the roles of the parts swapped; when RS is held, solveSeriesR2
            // gives RS1 the remainder.
            case "RS2":
                this.seriesR2 = value;
                switch (this.lastSeriesR) {
                    case 2: // RS2 changed again, history unchanged
                        switch (this.prevSeriesR) {
                            case 0:
                            case 1: // RS1 was last but one changed, update RS
                                this.seriesR = this.seriesR1 + this.seriesR2;
                                break;
                            case 3: // RS was last but one changed, keep RS
                                solveSeriesR2();
                                break;
                        }
                        return;
                    case 3: // RS was last changed, keep RS
                        solveSeriesR2();
                        break;
                    default:    // update RS
                        this.seriesR = this.seriesR1 + this.seriesR2;
                        break;
                }
                this.prevSeriesR = this.lastSeriesR;
                this.lastSeriesR = 2;
                break;

            // The part kept is the one edited last, or the one before it if the total itself was
            // edited last. Example: with RP1 = 1 kΩ kept, RP = 400 Ω gives RP2 = 1000·400/600 ≈
            // 667 Ω through splitParallelR2.
            case "RP":
                this.parallelR = value;
                switch (this.lastParallelR) {
                    case 1: // RP1 was last changed
                        splitParallelR2();
                        break;
                    case 2: // RP2 was last changed
                        splitParallelR1();
                        break;
                    case 3: // RP was last changed, chose one, history unchanged
                        switch (this.prevParallelR) {
                            case 1: // RP1 was last but one changed
                                splitParallelR2();
                                break;
                            case 2: // RP2 was last but one changed
                                splitParallelR1();
                                break;
                            case 0: // no part was edited yet, split equally
                                // Doubling rather than halving: two equal resistors in parallel
                                // give half their value, so 2·RP for each part reproduces RP.
                                this.parallelR1 = this.parallelR2 = this.parallelR + this.parallelR;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.parallelR1 = this.parallelR2 = this.parallelR + this.parallelR;
                        break;
                }
                this.prevParallelR = this.lastParallelR;
                this.lastParallelR = 3;
                break;

            // Example from defaults with no history: RP1 = 2 kΩ rebuilds RP = 2000·1000/3000 ≈ 667
            // Ω, then the history becomes prev 0, last 1.
            case "RP1":
                this.parallelR1 = value;
                switch (this.lastParallelR) {
                    case 1: // RP1 changed again, history unchanged
                        switch (this.prevParallelR) {
                            case 0:
                            case 2: // RP2 was last but one changed, update RP
                                this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);
                                break;
                            case 3: // RP was last but one changed, keep RP
                                solveParallelR2();
                                break;
                        }
                        return;
                    // solveParallelR2 holds RP and derives RP2 from the new RP1. It falls back to
                    // rebuilding RP when RP1 does not exceed it.
                    case 3: // RP was last changed, keep RP
                        solveParallelR2();
                        break;
                    default:    // update RP
                        this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);
                        break;
                }
                this.prevParallelR = this.lastParallelR;
                this.lastParallelR = 1;
                break;

            // Mirrors RP1; when RP is held, solveParallelR1 derives RP1 from the new RP2.
            case "RP2":
                this.parallelR2 = value;
                switch (this.lastParallelR) {
                    case 2: // RP2 changed again, history unchanged
                        switch (this.prevParallelR) {
                            case 0:
                            case 1: // RP1 was last but one changed, update RP
                                this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);
                                break;
                            case 3: // RP was last but one changed, keep RP
                                solveParallelR1();
                                break;
                        }
                        return;
                    case 3: // RP was last changed, keep RP
                        solveParallelR1();
                        break;
                    default:    // update RP
                        this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);
                        break;
                }
                this.prevParallelR = this.lastParallelR;
                this.lastParallelR = 2;
                break;

            // Series capacitors use the reciprocal rule, so an equal split sets each part to twice
            // the total. Example from defaults: CS = 0.1 µF with no history gives CS1 = CS2 = 0.2
            // µF.
            case "CS":
                this.seriesC = value;
                switch (this.lastSeriesC) {
                    case 1: // CS1 was last changed
                        splitSeriesC2();
                        break;
                    case 2: // CS2 was last changed
                        splitSeriesC1();
                        break;
                    case 3: // CS was last changed, chose one, history unchanged
                        switch (this.prevSeriesC) {
                            case 1: // CS1 was last but one changed, expand CS2
                                splitSeriesC2();
                                break;
                            case 2: // CS2 was last but one changed, expand CS1
                                splitSeriesC1();
                                break;
                            case 0: // no part was edited yet, split equally
                                this.seriesC1 = this.seriesC2 = this.seriesC + this.seriesC;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.seriesC1 = this.seriesC2 = this.seriesC + this.seriesC;
                        break;
                }
                this.prevSeriesC = this.lastSeriesC;
                this.lastSeriesC = 3;
                break;

            // Example from defaults with no history: CS1 = 0.2 µF rebuilds CS = 0.02/0.3 ≈ 0.0667
            // µF.
            case "CS1":
                this.seriesC1 = value;
                switch (this.lastSeriesC) {
                    case 1: // CS1 changed again, history unchanged
                        switch (this.prevSeriesC) {
                            case 0:
                            case 2: // CS2 was last but one changed, update CS
                                this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
                                break;
                            case 3: // CS was last but one changed, keep CS
                                solveSeriesC2();
                                break;
                        }
                        return;
                    case 3: // CS was last changed, keep CS
                        // With CS held, solveSeriesC2 derives CS2 from the new CS1 when CS1
                        // exceeds CS; otherwise CS is rebuilt.
                        solveSeriesC2();
                        break;
                    default:    // update CS
                        this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
                        break;
                }
                this.prevSeriesC = this.lastSeriesC;
                this.lastSeriesC = 1;
                break;

            // Mirrors CS1; in the held-total case, solveSeriesC1 derives CS1 from CS2.
            case "CS2":
                this.seriesC2 = value;
                switch (this.lastSeriesC) {
                    case 2: // CS2 changed again, history unchanged
                        switch (this.prevSeriesC) {
                            case 0:
                            case 1: // CS1 was last but one changed, update CS
                                this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
                                break;
                            case 3: // CS was last but one changed, keep CS
                                solveSeriesC1();
                                break;
                        }
                        return;
                    case 3: // CS was last changed, keep CS
                        solveSeriesC1();
                        break;
                    default:    // update CS
                        this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
                        break;
                }
                this.prevSeriesC = this.lastSeriesC;
                this.lastSeriesC = 2;
                break;

            // Parallel capacitors add, so an equal split halves the total. Example: with CP1 last
            // edited at 0.15 µF, CP = 0.2 µF gives CP2 = 0.05 µF through splitParallelC2.
            case "CP":
                this.parallelC = value;
                switch (this.lastParallelC) {
                    case 1: // CP1 was last changed
                        splitParallelC2();
                        break;
                    case 2: // CP2 was last changed
                        splitParallelC1();
                        break;
                    case 3: // CP was last changed, chose one, history unchanged
                        switch (this.prevParallelC) {
                            case 1: // CP1 was last but one changed, expand CP2
                                splitParallelC2();
                                break;
                            case 2: // CP2 was last but one changed, expand CP1
                                splitParallelC1();
                                break;
                            case 0: // no part was edited yet, split equally
                                this.parallelC1 = this.parallelC2 = this.parallelC * 0.5;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.parallelC1 = this.parallelC2 = this.parallelC * 0.5;
                        break;
                }
                this.prevParallelC = this.lastParallelC;
                this.lastParallelC = 3;
                break;

            // Example from defaults with no history: CP1 = 0.3 µF rebuilds CP = 0.3 + 0.1 = 0.4
            // µF.
            case "CP1":
                this.parallelC1 = value;
                switch (this.lastParallelC) {
                    case 1: // CP1 changed again, history unchanged
                        switch (this.prevParallelC) {
                            case 0:
                            case 2: // CP2 was last but one changed, update CP
                                this.parallelC = this.parallelC1 + this.parallelC2;
                                break;
                            case 3: // CP was last but one changed, keep CP
                                solveParallelC1();
                                break;
                        }
                        return;
                    case 3: // CP was last changed, keep CP
                        solveParallelC1();
                        break;
                    default:    // update CP
                        this.parallelC = this.parallelC1 + this.parallelC2;
                        break;
                }
                this.prevParallelC = this.lastParallelC;
                this.lastParallelC = 1;
                break;

            // Mirrors CP1; when CP is held, solveParallelC2 gives CP1 the remainder.
            case "CP2":
                this.parallelC2 = value;
                switch (this.lastParallelC) {
                    case 2: // CP2 changed again, history unchanged
                        switch (this.prevParallelC) {
                            case 0:
                            case 1: // CP1 was last but one changed, update CP
                                this.parallelC = this.parallelC1 + this.parallelC2;
                                break;
                            case 3: // CP was last but one changed, keep CP
                                solveParallelC2();
                                break;
                        }
                        return;
                    case 3: // CP was last changed, keep CP
                        solveParallelC2();
                        break;
                    default:    // update CP
                        this.parallelC = this.parallelC1 + this.parallelC2;
                        break;
                }
                this.prevParallelC = this.lastParallelC;
                this.lastParallelC = 2;
                break;

            // Series inductors add like series resistors, and the equal split halves the total.
            // Example: with LS2 last edited at 1 mH, LS = 3 mH gives LS1 = 2 mH through
            // splitSeriesL1.
            case "LS":
                this.seriesL = value;
                switch (this.lastSeriesL) {
                    case 1: // LS1 was last changed
                        splitSeriesL2();
                        break;
                    case 2: // LS2 was last changed
                        splitSeriesL1();
                        break;
                    case 3: // LS was last changed, chose one, history unchanged
                        switch (this.prevSeriesL) {
                            case 1: // LS1 was last but one changed, expand LS2
                                splitSeriesL2();
                                break;
                            case 2: // LS2 was last but one changed, expand LS1
                                splitSeriesL1();
                                break;
                            case 0: // no part was edited yet, split equally
                                this.seriesL1 = this.seriesL2 = this.seriesL * 0.5;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.seriesL1 = this.seriesL2 = this.seriesL * 0.5;
                        break;
                }
                this.prevSeriesL = this.lastSeriesL;
                this.lastSeriesL = 3;
                break;

            // Example from defaults with no history: LS1 = 3 mH rebuilds LS = 4 mH.
            case "LS1":
                this.seriesL1 = value;
                switch (this.lastSeriesL) {
                    case 1: // LS1 changed again, history unchanged
                        switch (this.prevSeriesL) {
                            case 0:
                            case 2: // LS2 was last but one changed, update LS
                                this.seriesL = this.seriesL1 + this.seriesL2;
                                break;
                            case 3: // LS was last but one changed, keep LS
                                solveSeriesL1();
                                break;
                        }
                        return;
                    case 3: // LS was last changed, keep LS
                        solveSeriesL1();
                        break;
                    default:    // update LS
                        this.seriesL = this.seriesL1 + this.seriesL2;
                        break;
                }
                this.prevSeriesL = this.lastSeriesL;
                this.lastSeriesL = 1;
                break;

            // Mirrors LS1; when LS is held, solveSeriesL2 gives LS1 the remainder.
            case "LS2":
                this.seriesL2 = value;
                switch (this.lastSeriesL) {
                    case 2: // LS2 changed again, history unchanged
                        switch (this.prevSeriesL) {
                            case 0:
                            case 1: // LS1 was last but one changed, update LS
                                this.seriesL = this.seriesL1 + this.seriesL2;
                                break;
                            case 3: // LS was last but one changed, keep LS
                                solveSeriesL2();
                                break;
                        }
                        return;
                    case 3: // LS was last changed, keep LS
                        solveSeriesL2();
                        break;
                    default:    // update LS
                        this.seriesL = this.seriesL1 + this.seriesL2;
                        break;
                }
                this.prevSeriesL = this.lastSeriesL;
                this.lastSeriesL = 2;
                break;

            // Parallel inductors use the reciprocal rule. Unlike the resistor group, the helper
            // names here follow the part that is kept: after an LP1 edit, splitParallelL1 keeps
            // LP1 and derives LP2.
            case "LP":
                this.parallelL = value;
                switch (this.lastParallelL) {
                    case 1: // LP1 was last changed
                        splitParallelL1();
                        break;
                    case 2: // LP2 was last changed
                        splitParallelL2();
                        break;
                    case 3: // LP was last changed, chose one, history unchanged
                        switch (this.prevParallelL) {
                            case 1: // LP1 was last but one changed, expand LP2
                                splitParallelL1();
                                break;
                            case 2: // LP2 was last but one changed, expand LP1
                                splitParallelL2();
                                break;
                            case 0: // no part was edited yet, split equally
                                // Each branch becomes 2·LP so the pair recombines to LP; from
                                // defaults, LP = 1 mH gives 2 mH for each part.
                                this.parallelL1 = this.parallelL2 = this.parallelL + this.parallelL;
                                break;
                        }
                        return;
                    default:    // no value was set, split equally
                        this.parallelL1 = this.parallelL2 = this.parallelL + this.parallelL;
                        break;
                }
                this.prevParallelL = this.lastParallelL;
                this.lastParallelL = 3;
                break;

            // Example from defaults with no history: LP1 = 3 mH rebuilds LP = 3·1/4 = 0.75 mH.
            case "LP1":
                this.parallelL1 = value;
                switch (this.lastParallelL) {
                    case 1: // LP1 changed again, history unchanged
                        switch (this.prevParallelL) {
                            case 0:
                            case 2: // LP2 was last but one changed, update LP
                                this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
                                break;
                            case 3: // LP was last but one changed, keep LP
                                solveParallelL1();
                                break;
                        }
                        return;
                    case 3: // LP was last changed, keep LP
                        // solveParallelL1 holds LP and derives LP2 from the new LP1.
                        solveParallelL1();
                        break;
                    default:    // update LP
                        this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
                        break;
                }
                this.prevParallelL = this.lastParallelL;
                this.lastParallelL = 1;
                break;

            // Mirrors LP1; when LP is held, solveParallelL2 derives LP1 from the new LP2.
            case "LP2":
                this.parallelL2 = value;
                switch (this.lastParallelL) {
                    case 2: // LP2 changed again, history unchanged
                        switch (this.prevParallelL) {
                            case 0:
                            case 1: // LP1 was last but one changed, update LP
                                this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
                                break;
                            case 3: // LP was last but one changed, keep LP
                                solveParallelL2();
                                break;
                        }
                        return;
                    case 3: // LP was last changed, keep LP
                        solveParallelL2();
                        break;
                    default:    // update LP
                        this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);
                        break;
                }
                this.prevParallelL = this.lastParallelL;
                this.lastParallelL = 2;
                break;
        }
    }

    /**
     * following method overrides the method in Listener
     */
    @Override
    public final void onRemove(int index) {
    } // no action required

    /**
     * following method overrides the method in Listener
     *
     * @param index
     * @param shape selected schematic element
     */
    @Override
    public final void onEntry(int index, Shape shape) {
        // Only CompositeShape shapes carry an editable label. Lines and junctions are ignored here.
        if (shape instanceof CompositeShape) {
            // getLabel2 is matched against the eighteen network labels. The new Component carries
            // the current value of that field and the same kind code used in buildComponentList.
            String label = ((CompositeShape) shape).getLabel2();
            switch (label) {
                case "RP":
                    this.pendingComponent = new Component(null, label, 1, this.parallelR, this.parallelR);
                    break;
                case "RP1":
                    this.pendingComponent = new Component(null, label, 1, this.parallelR1, this.parallelR1);
                    break;
                case "RP2":
                    this.pendingComponent = new Component(null, label, 1, this.parallelR2, this.parallelR2);
                    break;
                case "RS":
                    this.pendingComponent = new Component(null, label, 1, this.seriesR, this.seriesR);
                    break;
                case "RS1":
                    this.pendingComponent = new Component(null, label, 1, this.seriesR1, this.seriesR1);
                    break;
                case "RS2":
                    this.pendingComponent = new Component(null, label, 1, this.seriesR2, this.seriesR2);
                    break;
                case "CP":
                    this.pendingComponent = new Component(null, label, 4, this.parallelC, this.parallelC);
                    break;
                case "CP1":
                    this.pendingComponent = new Component(null, label, 4, this.parallelC1, this.parallelC1);
                    break;
                case "CP2":
                    this.pendingComponent = new Component(null, label, 4, this.parallelC2, this.parallelC2);
                    break;
                case "CS":
                    this.pendingComponent = new Component(null, label, 4, this.seriesC, this.seriesC);
                    break;
                case "CS1":
                    this.pendingComponent = new Component(null, label, 4, this.seriesC1, this.seriesC1);
                    break;
                case "CS2":
                    this.pendingComponent = new Component(null, label, 4, this.seriesC2, this.seriesC2);
                    break;
                case "LP":
                    this.pendingComponent = new Component(null, label, 7, this.parallelL, this.parallelL);
                    break;
                case "LP1":
                    this.pendingComponent = new Component(null, label, 7, this.parallelL1, this.parallelL1);
                    break;
                case "LP2":
                    this.pendingComponent = new Component(null, label, 7, this.parallelL2, this.parallelL2);
                    break;
                case "LS":
                    this.pendingComponent = new Component(null, label, 7, this.seriesL, this.seriesL);
                    break;
                case "LS1":
                    this.pendingComponent = new Component(null, label, 7, this.seriesL1, this.seriesL1);
                    break;
                case "LS2":
                    this.pendingComponent = new Component(null, label, 7, this.seriesL2, this.seriesL2);
                    break;
            }
            // An unmatched label leaves pendingComponent as it was, so the editor opens only if a
            // component is pending.
            if (this.pendingComponent != null) {
                // Passes this fragment, whose onClick handles the editor's OK id, along with the
                // tolerance series currently chosen in each of the three spinners.
                ValueEditDialog2.showEditor(getActivity(),
                        this, false, this.pendingComponent,
                        (ESeries) this.resTolSpinner.getSelectedItem(),
                        (ESeries) this.capTolSpinner.getSelectedItem(),
                        (ESeries) this.indTolSpinner.getSelectedItem());
            }
        }
    }

    @Override
    final void resetDefaults() {
        // A zeroed history makes the next total edit split equally and the next part edit rebuild
        // the total.
        this.prevParallelR = 0;
        this.lastParallelR = 0;
        this.prevSeriesR = 0;
        this.lastSeriesR = 0;
        this.prevParallelC = 0;
        this.lastParallelC = 0;
        this.prevSeriesC = 0;
        this.lastSeriesC = 0;
        this.prevParallelL = 0;
        this.lastParallelL = 0;
        this.prevSeriesL = 0;
        this.lastSeriesL = 0;

        // set default values
        this.parallelR1 = this.parallelR2 = 1.0e3;
        this.seriesR1 = this.seriesR2 = 1.0e3;

        // Parts start equal: resistors at 1 kΩ, capacitors at 0.1 µF, inductors at 1 mH.
        this.parallelC1 = this.parallelC2 = 0.1e-6;
        this.seriesC1 = this.seriesC2 = 0.1e-6;

        this.parallelL1 = this.parallelL2 = 1.0e-3;
        this.seriesL1 = this.seriesL2 = 1.0e-3;

        // Totals are derived from the equal parts: RS = 2 kΩ, RP = 500 Ω, CS = 0.05 µF, CP = 0.2
        // µF, LS = 2 mH, LP = 0.5 mH, so all six networks start consistent.
        this.seriesR = this.seriesR1 + this.seriesR2;
        this.parallelR = (this.parallelR1 * this.parallelR2) / (this.parallelR1 + this.parallelR2);

        this.seriesC = (this.seriesC1 * this.seriesC2) / (this.seriesC1 + this.seriesC2);
        this.parallelC = this.parallelC1 + this.parallelC2;

        this.seriesL = this.seriesL1 + this.seriesL2;
        this.parallelL = (this.parallelL1 * this.parallelL2) / (this.parallelL1 + this.parallelL2);

        // Needs schematicView to exist, so this can run only after onCreateView has created it;
        // invalidate asks the view to redraw with the new values.
        this.schematicView.appendToLayer(buildComponentList(), 0);
        this.schematicView.invalidate();
    }

    /**
     * following method overrides method in View.OnClickListener
     *
     * @param v clicked view
     */
    @Override
    public final void onClick(View v) {
        // The clicked view's id is compared with the id used for the OK button. Any other id only
        // clears the pending component.
        int tag2 = v.getId();
        switch (tag2) {
            case R.string.BtnPropOkId:
                if (this.pendingComponent != null) {
                    try {
                        // Applies the label and baseValue held by the pending component, then
                        // rebuilds the whole list so that every label shows its updated value.
                        setComponentValue(this.pendingComponent.name, this.pendingComponent.baseValue);
                        this.schematicView.appendToLayer(buildComponentList(), 0);
                        this.schematicView.invalidate();
                    } catch (CalcException e) {
                        // The guard in setComponentValue throws before any field is changed, so
                        // the networks stay as they were and only the message is shown.
                        UiHelper.showErrorMessage(getActivity(), e.getMessage());
                    }
                }
                break;
        }
        // Cleared after every click, so a later OK with no new onEntry does nothing.
        this.pendingComponent = null;
    }

    /**
     * following method overrides method in Fragment
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return composite view for all subviews
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout units for the drawing: each outline box is boxSize + 25 = 325 wide, and capSize
        // sets the offsets passed to each CompositeShape.
        final int boxSize = 300;
        final int capSize = 20;
        Activity ctx = getActivity();
        Shape shape;

        // create arrayList of active objects in schematic (labels must be unique)
        ArrayList<Shape> schematic = new ArrayList<>();

        // define box outlines
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{0, 0, boxSize + 25, boxSize + 25, 0}, new float[]{290.0f, 410.0f, 410.0f, 290.0f, 290.0f});
        // The outlines form a 2 × 3 grid. The left column (x 0–325) holds the parallel networks
        // and the right column (x 325–650) the series ones; rows y 290–410, 190–285 and 10–185
        // hold resistors, capacitors and inductors.
        schematic.add(shape);
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{0, 0, boxSize + 25, boxSize + 25, 0}, new float[]{190.0f, 285.0f, 285.0f, 190.0f, 190.0f});
        schematic.add(shape);
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{0, 0, boxSize + 25, boxSize + 25, 0}, new float[]{10.0f, 185.0f, 185.0f, 10.0f, 10.0f});
        schematic.add(shape);
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{boxSize + 25, boxSize + 25, (boxSize + 25) * 2, (boxSize + 25) * 2, boxSize + 25}, new float[]{290.0f, 410.0f, 410.0f, 290.0f, 290.0f});
        schematic.add(shape);
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{boxSize + 25, boxSize + 25, (boxSize + 25) * 2, (boxSize + 25) * 2, boxSize + 25}, new float[]{190.0f, 285.0f, 285.0f, 190.0f, 190.0f});
        schematic.add(shape);
        shape = new Line(Shape.colorTertiary, 0.1f, new float[]{boxSize + 25, boxSize + 25, (boxSize + 25) * 2, (boxSize + 25) * 2, boxSize + 25}, new float[]{10.0f, 185.0f, 185.0f, 10.0f, 10.0f});
        schematic.add(shape);

        // define resistors
        shape = new CompositeShape(25.0f, 1.25f * boxSize, Shape.resistorVertical, "RP1", capSize, -capSize, capSize, -2 * capSize);
        // Resistors sit at y = 1.25 · 300 = 375. Each label must match a case in onEntry and
        // setComponentValue, since taps are routed by label alone.
        schematic.add(shape);
        shape = new CompositeShape(125.0f, 1.25f * boxSize, Shape.resistorVertical, "RP2", capSize, -capSize, capSize, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(225.0f, 1.25f * boxSize, Shape.resistorVertical, "RP", capSize, -capSize, capSize, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(350.0f, 1.25f * boxSize, Shape.resistorVertical, "RS1", capSize, -capSize, capSize, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(450.0f, 1.25f * boxSize, Shape.resistorVertical, "RS2", capSize, -capSize, capSize, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(550.0f, 1.25f * boxSize, Shape.resistorVertical, "RS", capSize, -capSize, capSize, -2 * capSize);
        schematic.add(shape);

        // define capacitors
        shape = new CompositeShape(25.0f, 250.0f, Shape.capacitorHorizontal, "CP1", capSize / 2, 0, capSize / 2, -2 * capSize);
        // capSize / 2 is integer division, giving 10.
        schematic.add(shape);
        shape = new CompositeShape(125.0f, 250.0f, Shape.capacitorHorizontal, "CP2", capSize / 2, 0, capSize / 2, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(225.0f, 250.0f, Shape.capacitorHorizontal, "CP", capSize / 2, 0, capSize / 2, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(350.0f, 250.0f, Shape.capacitorHorizontal, "CS1", capSize / 2, 0, capSize / 2, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(450.0f, 250.0f, Shape.capacitorHorizontal, "CS2", capSize / 2, 0, capSize / 2, -2 * capSize);
        schematic.add(shape);
        shape = new CompositeShape(550.0f, 250.0f, Shape.capacitorHorizontal, "CS", capSize / 2, 0, capSize / 2, -2 * capSize);
        schematic.add(shape);

        // define inductors
        shape = new CompositeShape(100.0f, 125.0f, Shape.inductorHorizontal, "LP1", 0, capSize, capSize * 2, capSize);
        // The first part, second part and total sit at y 125, 75 and 25, at x 100 on the left and
        // x 425 on the right.
        schematic.add(shape);
        shape = new CompositeShape(100.0f, 75.0f, Shape.inductorHorizontal, "LP2", 0, capSize, capSize * 2, capSize);
        schematic.add(shape);
        shape = new CompositeShape(100.0f, 25.0f, Shape.inductorHorizontal, "LP", 0, capSize, capSize * 2, capSize);
        schematic.add(shape);
        shape = new CompositeShape(425.0f, 125.0f, Shape.inductorHorizontal, "LS1", 0, capSize, capSize * 2, capSize);
        schematic.add(shape);
        shape = new CompositeShape(425.0f, 75.0f, Shape.inductorHorizontal, "LS2", 0, capSize, capSize * 2, capSize);
        schematic.add(shape);
        shape = new CompositeShape(425.0f, 25.0f, Shape.inductorHorizontal, "LS", 0, capSize, capSize * 2, capSize);
        schematic.add(shape);

        // define horizontal interconnects
        shape = new Line(new float[]{25.0f, 125.0f}, new float[]{400.0f, 400.0f});
        // Horizontal wires at y 400 and 300 run through the resistor row, and those at y 275 and
        // 200 run through the capacitor row.
        schematic.add(shape);
        shape = new Line(new float[]{350.0f, 450.0f}, new float[]{400.0f, 400.0f});
        schematic.add(shape);
        shape = new Line(new float[]{25.0f, 125.0f}, new float[]{300.0f, 300.0f});
        schematic.add(shape);
        shape = new Line(new float[]{25.0f, 125.0f}, new float[]{275.0f, 275.0f});
        schematic.add(shape);
        shape = new Line(new float[]{350.0f, 450.0f}, new float[]{275.0f, 275.0f});
        schematic.add(shape);
        shape = new Line(new float[]{25.0f, 125.0f}, new float[]{200.0f, 200.0f});
        schematic.add(shape);

        // define vertical interconnects
        shape = new Line(new float[]{550.0f, 550.0f}, new float[]{75.0f, 125.0f});
        // Vertical wires span y 75–125, inside the band of the inductor row.
        schematic.add(shape);
        shape = new Line(new float[]{75.0f, 75.0f}, new float[]{75.0f, 125.0f});
        schematic.add(shape);
        shape = new Line(new float[]{225.0f, 225.0f}, new float[]{75.0f, 125.0f});
        schematic.add(shape);

        // junctions of the left column
        shape = new Junction(75.0f, 25.0f);
        // Junctions are drawn only; onEntry ignores them because they are not CompositeShape
        // instances.
        schematic.add(shape);
        shape = new Junction(75.0f, 100.0f);
        schematic.add(shape);
        shape = new Junction(75.0f, 200.0f);
        schematic.add(shape);
        shape = new Junction(75.0f, 275.0f);
        schematic.add(shape);
        shape = new Junction(75.0f, 300.0f);
        schematic.add(shape);
        shape = new Junction(75.0f, 400.0f);
        schematic.add(shape);

        // junctions of the middle column
        shape = new Junction(225.0f, 25.0f);
        schematic.add(shape);
        shape = new Junction(225.0f, 100.0f);
        schematic.add(shape);
        shape = new Junction(225.0f, 200.0f);
        schematic.add(shape);
        shape = new Junction(225.0f, 275.0f);
        schematic.add(shape);
        shape = new Junction(225.0f, 300.0f);
        schematic.add(shape);
        shape = new Junction(225.0f, 400.0f);
        schematic.add(shape);

        // junctions of the right half
        shape = new Junction(350.0f, 200.0f);
        schematic.add(shape);
        shape = new Junction(350.0f, 300.0f);
        schematic.add(shape);

        shape = new Junction(400.0f, 25.0f);
        schematic.add(shape);
        shape = new Junction(400.0f, 75.0f);
        schematic.add(shape);
        shape = new Junction(400.0f, 125.0f);
        schematic.add(shape);

        shape = new Junction(450.0f, 200.0f);
        schematic.add(shape);
        shape = new Junction(450.0f, 300.0f);
        schematic.add(shape);

        // junctions of the far right column
        shape = new Junction(550.0f, 25.0f);
        schematic.add(shape);
        shape = new Junction(550.0f, 200.0f);
        schematic.add(shape);
        shape = new Junction(550.0f, 275.0f);
        schematic.add(shape);
        shape = new Junction(550.0f, 300.0f);
        schematic.add(shape);
        shape = new Junction(550.0f, 400.0f);
        schematic.add(shape);

        // program schematicView to listen for element selection
        this.schematicView = new SchematicView(ctx, this, true);
        this.schematicView.setSchematic(schematic);
        // Must follow setSchematic and the view's creation, because resetDefaults writes the
        // component list into schematicView.
        resetDefaults();

        LinearLayout borderLayout = new LinearLayout(ctx);
        borderLayout.setOrientation(LinearLayout.VERTICAL);
        borderLayout.setGravity(Gravity.CENTER_VERTICAL);

        // tolerance series selectors
        this.resTolSpinner = new Spinner(ctx);
        this.capTolSpinner = new Spinner(ctx);
        this.indTolSpinner = new Spinner(ctx);

        // Each spinner lists ESeries.values(); selecting by ordinal below relies on the adapter
        // keeping that enum order.
        this.resTolSpinner.setAdapter(UiHelper.createArrayAdapter(ctx, ESeries.values()));
        this.capTolSpinner.setAdapter(UiHelper.createArrayAdapter(ctx, ESeries.values()));
        this.indTolSpinner.setAdapter(UiHelper.createArrayAdapter(ctx, ESeries.values()));

        this.resTolSpinner.setSelected(false);
        // Defaults are E96 for resistors and E24 for capacitors and inductors; the false argument
        // skips the selection animation.
        this.resTolSpinner.setSelection(ESeries.E96.ordinal(), false);
        this.capTolSpinner.setSelected(false);
        this.capTolSpinner.setSelection(ESeries.E24.ordinal(), false);
        this.indTolSpinner.setSelected(false);
        this.indTolSpinner.setSelection(ESeries.E24.ordinal(), false);

        // Width 0 with weight 1 makes the three spinners share equally the row width left after
        // the labels; one params object serves all three.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout ctrlRow = new LinearLayout(ctx);
        ctrlRow.setGravity(Gravity.CENTER_VERTICAL);
        // A bold label precedes each spinner, and the one TextView variable is reassigned for each
        // new label.
        TextView quando = new TextView(ctx);
        quando.setText(R.string.SchLblResTol);
        quando.setTypeface(null, Typeface.BOLD);
        ctrlRow.addView(quando);
        ctrlRow.addView(this.resTolSpinner, param);
        quando = new TextView(ctx);
        quando.setText(R.string.SchLblCapTol);
        quando.setTypeface(null, Typeface.BOLD);
        ctrlRow.addView(quando);
        ctrlRow.addView(this.capTolSpinner, param);
        quando = new TextView(ctx);
        quando.setText(R.string.SchLblIndTol);
        quando.setTypeface(null, Typeface.BOLD);
        ctrlRow.addView(quando);
        ctrlRow.addView(this.indTolSpinner, param);
        borderLayout.addView(ctrlRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic all the vertical space below the control row.
        borderLayout.addView(this.schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stops the window from resizing or panning this layout when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return borderLayout;

    } // end of onCreateView
} // end of class fragment
