/*
 * Lists lowpass filter circuit variants as an enum that implements Schematic and Indexed. Each
 * constant overrides getEntries to return the raw ArrayList from a static builder of one filter
 * class, and overrides getChart to return a new CircuitElement of that class. Methods declared on
 * the enum body are not overridden by any constant, so every variant shares the same icon ids,
 * note topics and settings list. The display label is looked up once per constant in the
 * constructor and returned by toString.
 */
package app.filter;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import java.util.ArrayList;

public enum FilterType2 implements Schematic, Indexed {

    /**
     * Most constants follow this shape: entries from a static factory on one class, and a chart
     * that is a new instance of that same class built with the single argument 1.
     */
    LowpassOnePoleRC(R.string.FltTpgLPRC) {
        @Override
        public final ArrayList getEntries() {
            // The raw ArrayList return type means the element type is not checked at compile time,
            // so callers must know what each builder puts in the list.
            return LowpassRcFilter.buildSingleEndedLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new LowpassRcFilter(1);
        }
    },
    LowpassTwoPoleRLC(R.string.FltTpgLPRLC) {
        @Override
        public final ArrayList getEntries() {
            return TwoPoleRlcLowpass.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new TwoPoleRlcLowpass(1);
        }
    },
    LowpassLC(R.string.FltTpgLPLC) {
        @Override
        public final ArrayList getEntries() {
            return LadderFilter.defaultSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new LadderFilter(1);
        }
    },
    LowpassEllipticLC(R.string.FltTpgLPLCElliptic) {
        @Override
        public final ArrayList getEntries() {
            return EllipticLowpassLadder.buildDefaultSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new EllipticLowpassLadder(1);
        }
    },
    LowpassOnePoleInv(R.string.FltTpgLPI) {
        @Override
        public final ArrayList getEntries() {
            return OnePoleLowpassFilter.getSchematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new OnePoleLowpassFilter(1);
        }
    },
    LowpassOnePoleNonInv(R.string.FltTpgLPNI) {

        @Override
        public final ArrayList getEntries() {
            return LowpassOnePole.buildShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new LowpassOnePole(1);
        }
    },
    LowpassOnePoleFD(R.string.FltTpgLPFD) {

        @Override
        public final ArrayList getEntries() {
            return FdLowpassOnePole.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new FdLowpassOnePole(1);
        }
    },
    LowpassTwoPoleMultipleFeedback(R.string.FltTpgLPMF) {

        @Override
        public final ArrayList getEntries() {
            return MfbLowpassFilter.createSchematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new MfbLowpassFilter(1);
        }
    },
    LowpassTwoPoleMultipleFeedbackDiff(R.string.FltTpgLPMFDI) {

        @Override
        public final ArrayList getEntries() {
            return MfbLowpassTwoPoleDiff.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new MfbLowpassTwoPoleDiff(1);
        }
    },
    LowpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgLPMFFD) {

        @Override
        public final ArrayList getEntries() {
            return LowpassMfbFilter.buildSchematicLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new LowpassMfbFilter(1);
        }
    },
    LowpassTwoPoleInTheLoop(R.string.FltTpgLPIL) {

        @Override
        public final ArrayList getEntries() {
            return MfbFilter.buildComponents();
        }

        @Override
        public final CircuitElement getChart() {
            // Unlike the single-argument constructors above, this one also receives the enum
            // constant itself, followed by 1.
            return new MfbFilter(FilterType2.LowpassTwoPoleInTheLoop, 1);
        }
    },
    LowpassTwoPoleInTheLoopFullyDiff(R.string.FltTpgLPILFD) {

        @Override
        public final ArrayList getEntries() {
            return SallenKeyLowpass.buildBoard();
        }

        @Override
        public final CircuitElement getChart() {
            // Like LowpassTwoPoleInTheLoop, the constructor gets this constant plus 1, and the
            // entries come from the same class's own static builder.
            return new SallenKeyLowpass(FilterType2.LowpassTwoPoleInTheLoopFullyDiff, 1);
        }
    },
    LowpassTwoPoleSallenKey(R.string.FltTpgLPSK) {

        @Override
        public final ArrayList getEntries() {
            return SallenKeyLowpass2.schematicLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new SallenKeyLowpass2(1);
        }
    },
    LowpassTwoPoleZeroOffset(R.string.FltTpgLPZO) {

        @Override
        public final ArrayList getEntries() {
            // The class name must be fully qualified here. Inside the enum, the simple name
            // LowpassTwoPoleZeroOffset in an expression resolves to this enum constant rather than
            // the class, and createSchematic would then not be found.
            return app.filter.LowpassTwoPoleZeroOffset.createSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            // After new, the name is read in a type context, so the unqualified name reaches the
            // class rather than the enum constant.
            return new LowpassTwoPoleZeroOffset(1);
        }
    },
    LowpassThreePoleMultipleFeedback(R.string.FltTpgLPMF3) {

        @Override
        public final ArrayList getEntries() {
            return LowpassMfbThreePole.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new LowpassMfbThreePole(1);
        }
    },
    LowpassThreePoleMultipleFeedbackFullyDiff(R.string.FltTpgLPMFFD3) {

        @Override
        public final ArrayList getEntries() {
            // This constant shares LowpassMfbThreePole with LowpassThreePoleMultipleFeedback, but
            // takes a different static builder for its entries.
            return LowpassMfbThreePole.buildFullyDiffSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            // Here the three-argument constructor is used, passing this constant, 1 and 2, whereas
            // the sibling constant uses the one-argument form.
            return new LowpassMfbThreePole(FilterType2.LowpassThreePoleMultipleFeedbackFullyDiff, 1, 2);
        }
    },
    LowpassThreePoleInTheLoop(R.string.FltTpgLPIL3) {
        @Override
        public final ArrayList getEntries() {
            return LowpassThreePoleFilter.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new LowpassThreePoleFilter(1);
        }
    },
    LowpassThreePoleInTheLoopFullyDiff(R.string.FltTpgLPILFD3) {

        @Override
        public final ArrayList getEntries() {
            return ThreePoleLowpassFilter2.defaultLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new ThreePoleLowpassFilter2(1);
        }
    },
    LowpassThreePoleSallenKey(R.string.FltTpgLPSK3) {
        @Override
        public final ArrayList getEntries() {
            return ThreePoleLowpassFilter.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new ThreePoleLowpassFilter(1);
        }
    },
    LowpassFourPoleMultipleFeedback(R.string.FltTpgLPMF4) {

        @Override
        public final ArrayList getEntries() {
            return Lowpass4PoleMfb.buildSchematicParts();
        }

        @Override
        public final CircuitElement getChart() {
            return new Lowpass4PoleMfb(1);
        }
    };

    /**
     * The label is filled once per constant and never reassigned, so later changes to the string
     * resources are not seen by an already initialised enum.
     */
    private final String label;

    FilterType2(int labelResId) {
        // Enum constructors run for every constant when FilterType2 is first initialised, so each
        // loadString call happens at that moment rather than on each toString call.
        label = TheApp.loadString(labelResId);
    }

    /**
     * No constant overrides this, so all variants return the same drawable id.
     */
    @Override
    public final int getOrder() {
        return R.drawable.ico_lpf;
    }

    /**
     * Shared by every constant as well, and distinct from the id returned by getOrder.
     */
    @Override
    public final int getCode() {
        return R.drawable.ico_lpf_color48;
    }

    @Override
    public final NoteTopic[] getNotes() {
        // A new array is built on each call, so a caller that alters it does not affect later
        // calls.
        return new NoteTopic[]{NoteTopic.ConversionFactors, NoteTopic.OpAmpTipsAudio, NoteTopic.FactorGBW, NoteTopic.Stability};
    }

    /**
     * Anything that renders a constant as text shows the loaded label, while name() still returns
     * the Java identifier.
     */
    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final CalcType[] getSettings() {
        // The array is fresh per call and its order is fixed by this literal, which is the same
        // for every filter variant.
        return new CalcType[]{CalcType.PassiveLC, CalcType.PassiveRC, CalcType.OvershootLowpassFlt, CalcType.LowpassFltParams, CalcType.DipoleTransformation, CalcType.Norton, CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp, CalcType.ResThermalNoise, CalcType.IncoherentSum, CalcType.SplitterC, CalcType.PlanarInductor, CalcType.Cap, CalcType.CoupledInd, CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd};
    }
}
