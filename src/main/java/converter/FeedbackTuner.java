/*
 * Sizes two resistor dividers for a switching-regulator element. The output feedback divider is
 * held as rfbSet and rfbSecond and labelled Rfb2 and Rfb1. A second divider, held as rfbTotal and
 * cinCout, brings tuneParams.ven to the pin when the input is at vinMin less a gap. The caller
 * assigns tuneParams and the voltage fields, then searchRfbSet, tuneVoutFromResult and
 * calcCtrlVoltage seed the values, and setSweep, simulate, evaluate and combine adjust them later.
 * All state sits in package-visible fields, with -1 marking an unset value; getOutputs and the
 * getters read it back, and static helpers give ramp, ripple, impedance and icon shapes.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.Quad;
import model.Solver;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Of the interface hooks overridden here, only setSweep and simulate accept values, because
 * setValue always throws.
 */
abstract class FeedbackTuner extends CircuitElement implements Mapping, Solver {

    /**
     * The sign of targetVout picks the parameter set used everywhere below: vfb and ib for
     * positive outputs, invVfb and invIb for negative ones.
     */
    double vinMin = 0;
    double vinMax = 0;
    double targetVout = 0;
    double vLimitLow = 0;
    double iLoad = 0;
    double minRippleRatio = 0.06;
    double maxRippleRatio = 0.33;

    double transitionVoltage = 0;
    double spikeLimitV = 0;
    double spikeLimitI = 0;

    double vOutHigh = 0;
    double vOutLow = 0;
    double vOutSpikeEdge = 0;
    /**
     * Here -1 means not computed or not present; getOutputs, calcMinEfficientCin and
     * getUnderVoltageMargin branch on values at or below zero.
     */
    double rLimitA = -1;
    double rLimitB = -1;
    double cinMin = -1;
    double coutMin = -1;
    double rfbLow = -1;
    double rfbHigh = -1;
    double rfbValue = -1;
    double rfbDetected = -1;
    double vCtrl = -1;
    double cinValue = -1;
    double coutValue = -1;
    double rfbSecond = -1;
    double rfbSet = -1;
    double rfbTotal = -1;
    double cinCout = -1;
    /**
     * Stays null until assigned from outside; every instance formula dereferences it, so it must
     * be set before any calculation.
     */
    SwitchSpec tuneParams = null;

    /**
     * Pairs of a display label and a value string, replaced by initializeComponentList.
     */
    ArrayList<String[]> componentLabels = new ArrayList<>(0);

    /**
     * Registers five extra properties, each with -1 and a default value of 1, 1, 1.2, 1.3 and 1.3
     * in scientific format.
     */
    FeedbackTuner(Enum elemType, int value) {
        super(elemType, value);
        AbstractMap<String, Message> fieldList = this.getPropertySet();
        fieldList.put("VIR", new Message(-1, R.string.PwrInVinRipple, UnitFormatter.formatScientific(1d)));
        fieldList.put("VOR", new Message(-1, R.string.PwrInVoutRipple, UnitFormatter.formatScientific(1d)));
        fieldList.put("VSP", new Message(-1, R.string.PwrInVoltSpikes, UnitFormatter.formatScientific(1.2d)));
        fieldList.put("CSP", new Message(-1, R.string.PwrInCurrSpikes, UnitFormatter.formatScientific(1.3d)));
        fieldList.put("DCR", new Message(-1, R.string.PwrInDiodeCurrSpikes, UnitFormatter.formatScientific(1.3d)));
    }

    /**
     * Returns the relative deviation of the divider output from targetVout, with x as the resistor
     * rfbSecond plays and rat0 as the one rfbSet plays. It computes Vout = Vfb·(1 + x/rat0) +
     * Ib·x, for example Vfb 1.25, x 30k, rat0 10k gives 5 V, which is zero error for a 5 V target.
     */
    private double findMaxVoltageForConstraintD(double x, double rat0) {
        double t1Param, t2Param;
        if (targetVout < 0) {
            t1Param = tuneParams.invIb;
            t2Param = tuneParams.invVfb;
            if (t1Param < 0) {
                return (t2Param * (1 + x / rat0) + t1Param * x) / targetVout - 1;
            }
        } else {
            t1Param = tuneParams.ib;
            t2Param = tuneParams.vfb;
            if (t1Param > 0) {
                return (t2Param * (1 + x / rat0) + t1Param * x) / targetVout - 1;
            }
        }
        // With no usable bias current this is algebraically Vfb·(1 + x/rat0)/targetVout − 1, the
        // same error with Ib taken as zero.
        double ratio = targetVout / t2Param;
        return (x / rat0 + 1 - ratio) / ratio;
    }

    /**
     * Solves the formula above for the partner resistor, given the rfbSet-side value x: x·(Vout −
     * Vfb)/(Vfb + Ib·x). Example: x 10k, Vfb 1.25, target 5, Ib 0 gives 30k.
     */
    private double calcStepSizeConstraintA(double x) {
        double t1Param, t2Param;
        if (targetVout < 0) {
            if ((t1Param = tuneParams.invIb) < 0) {
                t2Param = tuneParams.invVfb;
                return x * (targetVout - t2Param) / (t2Param + t1Param * x);
            }
            return x * (targetVout / tuneParams.invVfb - 1);
        } else {
            if ((t1Param = tuneParams.ib) > 0) {
                t2Param = tuneParams.vfb;
                return x * (targetVout - t2Param) / (t2Param + t1Param * x);
            }
            return x * (targetVout / tuneParams.vfb - 1);
        }
    }

    /**
     * Given the resistor on the cinCout side, returns the rfbTotal-side resistor so that ven
     * appears at an input of vinMin − gap: x·(vinMin − ven − gap)/ven. Example: ven 1.2, vinMin
     * 12, gap 1 and x 12k gives 98k.
     */
    private double findMinIinLossConstraintC(double x) {
        // A non-positive enableGap falls back to a gap of 1.
        double gap = tuneParams.enableGap > 0 ? tuneParams.enableGap : 1d;
        return x * (vinMin - tuneParams.ven - gap) / tuneParams.ven;
    }

    /**
     * Effective cinCout-side resistance: cinCout in parallel with tuneParams.ren2 when ren2 is
     * positive, ren2 alone when cinCout is unset, and cinCout unchanged (possibly -1) when ren2 is
     * not positive.
     */
    private double calcMinEfficientCin() {
        double cinParallel = cinCout;
        double ren2 = tuneParams.ren2;
        if (ren2 > 0) {
            if (cinParallel < 0) {
                cinParallel = ren2;
            } else {
                cinParallel = cinParallel * ren2 / (cinParallel + ren2);
            }
        }
        return cinParallel;
    }

    /**
     * Inverse of findMinIinLossConstraintC: given the rfbTotal-side resistor, returns the
     * cinCout-side one, ven·x/(vinMin − ven − gap).
     */
    private double calcMinRfbForConstraintC(double x) {
        double gap = tuneParams.enableGap > 0 ? tuneParams.enableGap : 1d;
        double headroom = vinMin - tuneParams.ven - gap;
        // With no headroom above ven no divider can work, so -1 (unset) is returned instead of a
        // zero or negative resistance.
        if (headroom <= 0) {
            return -1;
        }
        return tuneParams.ven * x / headroom;
    }

    /**
     * Relative error of the input voltage at which the divider x over load reaches ven, compared
     * with vinMin − gap. It is zero for an exact pair from findMinIinLossConstraintC.
     */
    private double findFbMarginError(double x, double load) {
        return tuneParams.ven * (x + load) / load / (vinMin - (tuneParams.enableGap > 0 ? tuneParams.enableGap : 1d)) - 1;
    }

    /**
     * Sums the current drawn through the rfbSecond side: the feedback voltage over rfbSet when
     * rfbSet is set, plus the bias current when its sign adds to it.
     */
    final double calculateLoadRegulation() {
        double outputLoadLineRegulation = 0;
        if (targetVout < 0) { //Negative output
            if (rfbSet > 0) {
                outputLoadLineRegulation += tuneParams.invVfb / rfbSet;
            }
            if (tuneParams.invIb < 0) {
                outputLoadLineRegulation += tuneParams.invIb;
            }
        } else { //positive output
            if (rfbSet > 0) {
                outputLoadLineRegulation += tuneParams.vfb / rfbSet;
            }
            if (tuneParams.ib > 0) {
                outputLoadLineRegulation += tuneParams.ib;
            }
        }
        return outputLoadLineRegulation;
    }

    /**
     * Takes the user's typed resistor pair for the output row: input[0] becomes rfbSet and
     * input[1] rfbSecond. A malformed number surfaces as a CalcException; other ids are ignored.
     */
    @Override
    public final void simulate(int id, String[] input, double[] intersections, double[] genValues, double[] masterEvalValues) throws CalcException {
        if (id == R.string.TuneLblVout) {
            try {
                // The chained assignments keep the rounded and unrounded copies equal, since the
                // user's value is already the chosen part.
                rfbHigh = rfbSet = UnitFormatter.parseValue(input[0]);
                rfbLow = rfbSecond = UnitFormatter.parseValue(input[1]);
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
        }
    }

    /**
     * A non-positive vd falls back to a duty of 0.5.
     */
    final double getDefaultDuty() {
        return tuneParams.vd > 0 ? tuneParams.vd : 0.5d;
    }

    /**
     * Inverts calcCtrlVoltage's law R = 1000·(rtK·(I/1000)^rtP + rtM): with rtK 2, rtP 1 and rtM
     * 0, 1000 maps back to 500. Without a usable law it falls back to iLoad, and otherwise to the
     * midpoint of minFosc and maxFosc.
     */
    final double calculateIout(double peakLocalTemp) {
        if (peakLocalTemp > 0 && tuneParams.rtK > 0 && tuneParams.rtP != 0) {
            return 1000 * Math.pow((peakLocalTemp / 1000 - tuneParams.rtM) / tuneParams.rtK, 1 / tuneParams.rtP);
        } else if (iLoad > 0) {
            return iLoad;
        } else {
            return (tuneParams.maxFosc + tuneParams.minFosc) * 0.5d;
        }
    }

    /**
     * vLimitLow only replaces vOutHigh when it is positive and lower.
     */
    final double effectiveVoutLimit() {
        return vLimitLow > 0 && vLimitLow < vOutHigh ? vLimitLow : vOutHigh;
    }

    /**
     * Output voltage the chosen pair actually produces: Vfb·(1 + rfbSecond/rfbSet) + Ib·rfbSecond.
     * Each term is dropped when rfbSet is unset or Ib has the non-adding sign.
     */
    final double getRfbMax() {
        double vMax;
        if (targetVout < 0) {
            vMax = tuneParams.invVfb;
            if (rfbSet > 0) {
                vMax += rfbSecond * tuneParams.invVfb / rfbSet;
            }
            if (tuneParams.invIb < 0) {
                vMax += tuneParams.invIb * rfbSecond;
            }
        } else {
            vMax = tuneParams.vfb;
            if (rfbSet > 0) {
                vMax += rfbSecond * tuneParams.vfb / rfbSet;
            }
            if (tuneParams.ib > 0) {
                vMax += tuneParams.ib * rfbSecond;
            }
        }
        return vMax;
    }

    /**
     * Input voltage at which the second divider's pin reaches vShutdown, using the effective
     * cinCout-side resistance.
     */
    final double getCinPeakToPeakFactor() {
        double cinParallel = calcMinEfficientCin();
        return tuneParams.vShutdown * (rfbTotal + cinParallel) / cinParallel;
    }

    /**
     * Parses text such as "k=A:1; B:2" into label/value pairs, looking up each label by resource
     * name "IC" + key ("ICA", "ICB").
     */
    final void initializeComponentList(String params) {
        int labelStart = params.indexOf("=");
        // An '=' at index 0 or none at all leaves componentLabels untouched.
        if (labelStart > 0) {
            ArrayList<String[]> compValMap = new ArrayList<>();
            String[] compList = params.substring(labelStart + 1).split(";");
            for (String s : compList) {
                // Splitting on the first ':' only lets values contain colons; entries without a
                // ':' are dropped.
                String[] resArr = s.split(":", 2);
                if (resArr.length >= 2) {
                    compValMap.add(new String[]{TheApp.getStringByName("IC" + resArr[0].trim()), resArr[1].trim()});
                }
            }
            componentLabels = compValMap;
        }
    }

    /**
     * Direct assignment is refused, so every change must go through setSweep with its validation.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Applies one user-edited component and recomputes its dependent partner, rounded to the
     * series in intersections. A zero is rejected for every name except Ren1, and a negative value
     * for every name except Ren2.
     */
    @Override
    public void setSweep(String name, double value, double[] intersections, double[] genValues, double[] masterEvalValues) throws CalcException {
        switch (name) {
            case "Rfb2":
                // Negative outputs mirror the positive branch, with invIb counted only when it is
                // negative.
                if (targetVout < 0) { //negative output
                    double t1Param, t2Param;
                    if ((t1Param = tuneParams.invIb) >= 0) {
                        if (value > 0) {
                            rfbHigh = rfbSet = value;
                            rfbSecond = ESeries.roundToNearest(rfbLow = value * (targetVout / tuneParams.invVfb - 1), intersections);
                        } else {
                            String errorMsg = TheApp.formatString(R.string.SchExInvalidVal1, name);
                            throw new CalcException(errorMsg);
                        }
                    } else {
                        if (value > 0) {
                            rfbHigh = rfbSet = value;
                        } else {
                            // With a bias-current term, a non-positive Rfb2 means no rfbSet
                            // resistor, so rfbSet is marked -1 rather than rejected.
                            rfbHigh = rfbSet = -1;
                        }
                        if (value <= 0) {
                            // Limit of the partner formula as rfbSet grows without bound: the bias
                            // current alone sets the output, giving (Vout − Vfb)/Ib.
                            rfbSecond = ESeries.roundToNearest(rfbLow = (targetVout - tuneParams.invVfb) / t1Param, intersections);
                        } else {
                            rfbSecond = ESeries.roundToNearest(rfbLow = value * (targetVout - (t2Param = tuneParams.invVfb)) / (t2Param + t1Param * value), intersections);
                        }
                    }
                } else { //positive output
                    double t1Param, t2Param;
                    // A non-positive ib is treated as absent, so the plain ratio formula applies
                    // and a positive Rfb2 is required.
                    if ((t1Param = tuneParams.ib) <= 0) {
                        if (value > 0) {
                            rfbHigh = rfbSet = value;
                            rfbSecond = ESeries.roundToNearest(rfbLow = value * (targetVout / tuneParams.vfb - 1), intersections);
                        } else {
                            String errorMsg = TheApp.formatString(R.string.SchExInvalidVal1, name);
                            throw new CalcException(errorMsg);
                        }
                    } else {
                        if (value > 0) {
                            rfbHigh = rfbSet = value;
                        } else {
                            rfbHigh = rfbSet = -1;
                        }
                        if (value <= 0) {
                            rfbSecond = ESeries.roundToNearest(rfbLow = (targetVout - tuneParams.vfb) / t1Param, intersections);
                        } else {
                            rfbSecond = ESeries.roundToNearest(rfbLow = value * (targetVout - (t2Param = tuneParams.vfb)) / (t2Param + t1Param * value), intersections);
                        }
                    }
                }
                break;
            case "Ren2":
                // Ren2 sets the cinCout side; only a positive value recomputes the rfbTotal side,
                // while a negative one is stored without recomputing.
                if (value != 0) {
                    cinCout = rfbDetected = value;
                    if (value > 0) {
                        // The partner is sized against the effective resistance, which is Ren2 in
                        // parallel with tuneParams.ren2 when ren2 is positive.
                        rfbTotal = ESeries.roundToNearest(rfbValue = findMinIinLossConstraintC(tuneParams.ren2 > 0 ? value * tuneParams.ren2 / (value + tuneParams.ren2) : value), intersections);
                    }
                } else {
                    String errorMsg = TheApp.formatString(R.string.SchExInvalidVal1, name);
                    throw new CalcException(errorMsg);
                }
                break;
            default:
                // This shared guard runs before Ren1, so Ren1 may be zero while later names also
                // reject zero.
                if (value < 0) {
                    String errorMsg = TheApp.formatString(R.string.SchExInvalidVal1, name);
                    throw new CalcException(errorMsg);
                }
                // Ren1 sets the rfbTotal side directly. When ren2 lies in (0, 200k] the cinCout
                // side is cleared to -1, and otherwise it is derived and rounded.
                if (name.equals("Ren1")) {
                    rfbValue = rfbTotal = value;
                    if (tuneParams.ren2 > 0 && tuneParams.ren2 <= 2e5) {
                        cinCout = rfbDetected = -1;
                    } else {
                        cinCout = ESeries.roundToNearest(rfbDetected = calcMinRfbForConstraintC(value), intersections);
                    }
                    break;
                }
                // Every remaining name needs a strictly positive value.
                if (value <= 0) {
                    String errorMsg = TheApp.formatString(R.string.SchExInvalidVal1, name);
                    throw new CalcException(errorMsg);
                }
                switch (name) {
                    // Solves Vfb·(1 + Rfb1/Rfb2) + Ib·Rfb1 = Vout for Rfb2 = Rfb1·Vfb/(Vout − Vfb
                    // − Ib·Rfb1). Example: Vout 5, Vfb 1.25, Ib 0 and Rfb1 30k gives 10k.
                    case "Rfb1": {
                        double vDiff, vFb;
                        if (targetVout < 0) { //negative output
                            vFb = tuneParams.invVfb;
                            vDiff = targetVout - vFb - tuneParams.invIb * value;
                            // The difference must keep the sign of a negative output. At exactly
                            // zero the bias current alone reaches the target and rfbSet becomes
                            // -1; otherwise the exception reports the largest allowed Rfb1.
                            if (!(vDiff > 0)) {
                                rfbLow = rfbSecond = value;
                                if (vDiff >= 0) {
                                    rfbHigh = rfbSet = -1;
                                } else {
                                    rfbSet = ESeries.roundToNearest(rfbHigh = value * vFb / vDiff, intersections);
                                }
                            } else {
                                String errorMsg = TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                        UnitFormatter.formatResistance((targetVout - tuneParams.invVfb) / tuneParams.invIb));
                                throw new CalcException(errorMsg);
                            }
                        } else { //positive output
                            vFb = tuneParams.vfb;
                            vDiff = targetVout - vFb - tuneParams.ib * value;
                            // A negative difference means Ib·Rfb1 alone overshoots the target.
                            // Example: Vout 5, Vfb 1.25, Ib 1µA limits Rfb1 to 3.75M.
                            if (!(vDiff < 0)) {
                                rfbLow = rfbSecond = value;
                                if (vDiff <= 0) {
                                    rfbHigh = rfbSet = -1;
                                } else {
                                    rfbSet = ESeries.roundToNearest(rfbHigh = value * vFb / vDiff, intersections);
                                }
                            } else {
                                String errorMsg = TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                        UnitFormatter.formatResistance((targetVout - tuneParams.vfb) / tuneParams.ib));
                                throw new CalcException(errorMsg);
                            }
                        }
                        break;
                    }
                    case "Cin":
                        // While cinMin or coutMin is still -1 (unset), any positive capacitance
                        // passes.
                        if (value >= cinMin) {
                            cinValue = value;
                        } else {
                            String errorMsg = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(cinMin));
                            throw new CalcException(errorMsg);
                        }
                        break;
                    case "Cout":
                        if (value >= coutMin) {
                            coutValue = value;
                        } else {
                            String errorMsg = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(coutMin));
                            throw new CalcException(errorMsg);
                        }
                        break;
                    // Both names feed the same field.
                    case "Zc":
                    case "Vu":
                        transitionVoltage = value;
                        break;
                    // Unknown names that passed the positivity check are accepted without effect.
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Partner resistor for a given rfbSet-side value, via calcStepSizeConstraintA.
     */
    @Override
    public final double evaluate(double v) {
        return calcStepSizeConstraintA(v);
    }

    /**
     * Relative output-voltage error for a pair, via findMaxVoltageForConstraintD; v1 is the
     * rfbSecond-side resistor and v2 the rfbSet-side one.
     */
    @Override
    public final double combine(double v1, double v2) {
        return findMaxVoltageForConstraintD(v1, v2);
    }

    /**
     * Offers no output row when the target cannot be reached with this feedback voltage (0 < Vout
     * ≤ vfb, or invVfb ≤ Vout < 0) or when rfbSet is unset. The row's columns are Rfb2, Rfb1 and
     * deviation.
     */
    @Override
    public final Choice[] getOutputs() {
        if ((targetVout > 0 && targetVout <= tuneParams.vfb)
                || (targetVout < 0 && targetVout >= tuneParams.invVfb)
                || rfbSet <= 0) {
            return null;
        }
        return new Choice[]{
                new Choice(R.string.TuneLblVout, TheApp.loadString(R.string.TuneLblVout),
                        TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolt(targetVout)),
                        "Rfb2", UnitFormatter.formatResistance(rfbSet),
                        OhmUnit.values(),
                        new String[]{"Rfb2", "Rfb1", TheApp.loadString(R.string.TuneHdrDev)}
                )
        };
    }

    /**
     * For the output row it reports candidates over one decade, from value to ten times value,
     * formatted as resistances.
     */
    @Override
    public final void runSweep(int id, double value, double[] intersections, double[] genValues, double[] masterEvalValues, Listener listener) {
        if (id == R.string.TuneLblVout) {
            reportEvaluated(listener, this, value, value * 10d, UnitFormatter::formatResistance, intersections);
        }
    }

    /**
     * Sizes the second divider. ven ≤ 0 means no divider, a null series gives unrounded values,
     * and ren2 in (0, 200k] fixes the cinCout side to ren2 alone. Otherwise the series is searched
     * for the closest matching pair.
     */
    final void searchRfbSet(double[] ePowers) {
        if (tuneParams.ven <= 0) {
            rfbTotal = rfbValue = 0;
            cinCout = rfbDetected = -1;
        } else if (ePowers == null) {
            cinCout = rfbDetected = 1e4;
            if (tuneParams.ren2 > 0) {
                cinCout = rfbDetected = tuneParams.ren2;
            }
            rfbTotal = rfbValue = findMinIinLossConstraintC(cinCout);
        } else if (tuneParams.ren2 > 0 && tuneParams.ren2 <= 2e5) {
            rfbTotal = ESeries.roundToNearest(rfbValue = findMinIinLossConstraintC(tuneParams.ren2), ePowers);
            cinCout = rfbDetected = -1;
        } else {
            // search the series for the divider pair with the smallest margin error
            double[] neighbors = new double[2];
            // Candidates for the cinCout side start at the first series value at or above 10k.
            ESeries.ValueIterator eSeries = ESeries.ceilingIterator(1e4, ePowers);
            double bestCout, bestCin, bestRfb, tentativeMargin, currentMarginError, minimumMarginError = Double.MAX_VALUE;
            bestRfb = bestCout = bestCin = 0;
            // Each pass takes one cinCout-side candidate, computes the ideal partner, and scores
            // its one or two series neighbours. The search stops once the ideal partner exceeds 1M
            // or the series runs out.
            do {
                double cinEP = eSeries.current();
                double cinLoss;
                double ren2 = tuneParams.ren2;
                // Only reached when ren2 is not positive or exceeds 200k; a positive ren2 still
                // loads the candidate in parallel.
                if (ren2 > 0) {
                    cinLoss = cinEP * ren2 / (ren2 + cinEP);
                } else {
                    cinLoss = cinEP;
                }
                tentativeMargin = findMinIinLossConstraintC(cinLoss);

                // count is how many neighbours were filled, and they are visited from the last
                // index down.
                int count = ESeries.roundToNearestPair(tentativeMargin, ePowers, neighbors);
                do {
                    count--;
                    double tentativeEP = neighbors[count];
                    currentMarginError = Math.abs(findFbMarginError(tentativeEP, cinLoss));
                    //check if error is lowest encountered so far
                    if (currentMarginError <= minimumMarginError) {
                        bestCout = tentativeEP;
                        bestCin = cinEP;
                        minimumMarginError = currentMarginError;
                        bestRfb = tentativeMargin;
                    }
                } while (count > 0);
            } while (!(tentativeMargin > 1e6) && eSeries.hasNext());
            //set the properties
            rfbValue = bestRfb;
            // rfbValue keeps the ideal value, rfbTotal the series value that won, and the winning
            // candidate goes to both cinCout fields.
            rfbTotal = bestCout;
            cinCout = rfbDetected = bestCin;
        }
    }

    /**
     * Seeds the output divider. With no series, rfbSet is fixed at 10k and the partner computed
     * exactly. Otherwise the first result of closestValues, searched from 10k with this object as
     * the mapping, supplies the pair.
     */
    final void tuneVoutFromResult(double[] evalPowerList) {
        if (evalPowerList == null) {
            double voutEvalRes = targetVout;
            rfbHigh = rfbSet = 1e4;
            if (voutEvalRes < 0) {
                double vFb = tuneParams.invVfb;
                // Example: Vout −5, invVfb −1.25, invIb 0 gives 10k·(−3.75)/(−1.25) = 30k.
                rfbSecond = rfbLow = (voutEvalRes - vFb) * 1e4 / (vFb + tuneParams.invIb * 1e4);
            } else {
                double vFb = tuneParams.vfb;
                rfbSecond = rfbLow = (voutEvalRes - vFb) * 1e4 / (vFb + tuneParams.ib * 1e4);
            }
        } else {
            Quad val = (Quad) closestValues(this, 1e4d, evalPowerList).get(0);
            rfbSet = rfbHigh = val.yMin;
            rfbLow = val.xMin;
            rfbSecond = val.xMax;
        }
    }

    /**
     * Evaluates the rt power law at iLoad. Example: rtK 2, rtP 1, rtM 0 and iLoad 500 gives
     * (2·0.5)·1000 = 1000, then rounds it to evalPowerList into vCtrl.
     */
    final void calcCtrlVoltage(double[] evalPowerList) {
        rLimitB = -1;
        if (tuneParams.rtK > 0) {
            rLimitB = (tuneParams.rtK * Math.pow(iLoad / 1000, tuneParams.rtP) + tuneParams.rtM) * 1000;
        }
        vCtrl = ESeries.roundToNearest(rLimitB, evalPowerList);
    }

    /**
     * Returns current through the second divider at vinMax, vinMax/(rfbTotal + effective cinCout
     * side), or 0 when rfbTotal is unset.
     */
    final double getUnderVoltageMargin() {
        double vFb = rfbTotal;
        if (vFb < 0) {
            return 0;
        }
        double parr1 = this.calcMinEfficientCin();
        return vinMax / (vFb + parr1);
    }

    /**
     * Input voltage at which the second divider delivers ven to its pin, using the rounded
     * rfbTotal.
     */
    final double getFbNeeded() {
        double cinParallel = calcMinEfficientCin();
        return tuneParams.ven * (rfbTotal + cinParallel) / cinParallel;
    }

    /**
     * Mean square of a linear ramp from value1 to value2, (a² + ab + b²)/3, in rearranged form.
     * Example: 0 to 3 gives 0 + 9/3 = 3.
     */
    static double rampMeanSquare(double value1, double value2) {
        double delta = value2 - value1;
        return value2 * value1 + delta * delta / 3;
    }

    /**
     * Same formula with value1 = 0: a ramp from 0 to 3 gives 3.
     */
    static double rampMeanSquareFromZero(double peak) {
        return peak * peak / 3;
    }

    /**
     * Magnitude of the voltage a current produces across a capacitor's reactance 1/(2πfC) and its
     * ESR, added in quadrature.
     */
    static double loadStepDeviation(double frequency, double current, double capacitance, double esr) {
        double product = current * esr;
        double reactive = current / (frequency * 2 * Math.PI * capacitance);
        return Math.sqrt(reactive * reactive + product * product);
    }

    /**
     * Appends one grid-coloured, 3-wide polyline icon spanning 100 units across and 25 down from
     * the origin, built from two identical 50-unit periods. The two coordinate arrays have equal
     * length, 16 each.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    static void plotSymmetric(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX + 15, originX + 15, originX + 25,
                        originX + 25, originX + 40, originX + 40,
                        originX + 50, originX + 50, originX + 65,
                        originX + 65, originX + 75, originX + 75,
                        originX + 90, originX + 90, originX + 100
                },
                new float[]{originY, originY, originY + 12, originY + 8,
                        originY + 12.5f, originY + 25, originY + 12,
                        originY + 8, originY, originY, originY + 12,
                        originY + 8, originY + 12.5f, originY + 25,
                        originY + 12, originY + 8
                }
        ));
    }

    /**
     * Two-period variant whose x path starts with a vertical segment at originX; the arrays hold
     * 17 points each.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    static void plotReverseSymmetric(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX, originX + 15,
                        originX + 15, originX + 25, originX + 25,
                        originX + 40, originX + 40, originX + 50,
                        originX + 50, originX + 65, originX + 65,
                        originX + 75, originX + 75, originX + 90,
                        originX + 90, originX + 100
                },
                new float[]{originY + 8, originY + 12.5f, originY + 25, originY + 12,
                        originY + 8, originY, originY, originY + 12,
                        originY + 8, originY + 12.5f, originY + 25, originY + 12,
                        originY + 8, originY, originY, originY + 12, originY + 8
                }
        ));
    }

    /**
     * Two 50-unit periods, each a vertical step to 12.5, a slant to 25, then a jump back to
     * originY.
     */
    static void plotVoltageDrop(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX, originX + 25, originX + 25,
                        originX + 50, originX + 50, originX + 75, originX + 75,
                        originX + 100
                },
                new float[]{originY, originY + 12.5f, originY + 25, originY,
                        originY, originY + 12.5f, originY + 25, originY, originY
                }
        ));
    }

    /**
     * Two 50-unit periods: a flat 25-unit lead, then a drop to 25 and a slant back via 12.5.
     */
    static void plotCurrentDelay(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX + 25, originX + 25, originX + 50,
                        originX + 50, originX + 75, originX + 75, originX + 100,
                        originX + 100
                },
                new float[]{originY, originY, originY + 25, originY + 12.5f,
                        originY, originY, originY + 25, originY + 12.5f, originY
                }
        ));
    }

    /**
     * Like plotCurrentDelay but with a 15-unit flat lead, leaving a wider slant in each period.
     */
    static void plotPulses(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX + 15, originX + 15,
                        originX + 50, originX + 50, originX + 65,
                        originX + 65, originX + 100, originX + 100
                },
                new float[]{originY, originY, originY + 25, originY + 12.5f,
                        originY, originY, originY + 25, originY + 12.5f, originY
                }
        ));
    }

    /**
     * plotVoltageDrop with the slant narrowed to 15 units, so each period ends with a 35-unit
     * flat.
     */
    static void plotNarrowVoltageDrop(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX, originX + 15, originX + 15,
                        originX + 50, originX + 50, originX + 65, originX + 65,
                        originX + 100
                },
                new float[]{originY, originY + 12.5f, originY + 25, originY,
                        originY, originY + 12.5f, originY + 25, originY, originY
                }
        ));
    }

    /**
     * Two periods of a 25-unit flat, a two-step descent to 25 over 15 units, and a snap back.
     */
    static void plotRecovery(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX + 25, originX + 25,
                        originX + 40, originX + 40, originX + 75, originX + 75,
                        originX + 90, originX + 90, originX + 100
                },
                new float[]{originY, originY, originY + 12.5f, originY + 25, originY,
                        originY, originY + 12.5f, originY + 25, originY, originY
                }
        ));
    }

    /**
     * Triangle wave: two full swings between originY and originY + 25, each 50 units wide.
     */
    static void plotSettling(ArrayList<drawing.Shape> list, float originX, float originY) {
        list.add(new drawing.Line(drawing.Shape.colorGrid, 3f,
                new float[]{originX, originX + 25, originX + 50, originX + 75, originX + 100},
                new float[]{originY, originY + 25, originY, originY + 25, originY}
        ));
    }

    /**
     * Magnitude of the series ESR and capacitive reactance. Example: 100 kHz and 10 µF give about
     * 0.159 Ω of reactance, so an ESR of 0.01 Ω yields about 0.1594 Ω.
     */
    static double outputImpedance(double frequency, double capacitance, double esr) {
        double reactance = 1 / (frequency * 2 * Math.PI * capacitance);
        return Math.sqrt(esr * esr + reactance * reactance);
    }
}
