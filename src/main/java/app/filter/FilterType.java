/*
 * Lists the high-pass topologies the app offers, each with a display label loaded from a string
 * resource when the enum is initialised. Each constant overrides getEntries to return its circuit
 * class's static list of schematic shapes, and getChart to build a new instance of that class with
 * argument 1. The icons, help topics and linked calculators are defined once on the enum, so every
 * constant shares them.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

/**
 * Lists the supported high-pass filter circuit topologies.
 */
public enum FilterType implements Schematic, Indexed {
    /**
     * The first order passive high-pass filter.
     */
    HighpassOnePoleRC(R.string.FltTpgHPRC) {
        // The same pattern repeats in every constant: getEntries returns only the drawing, and
        // getChart creates a fresh element that can later be loaded with properties and computed.
        @Override
        public final ArrayList getEntries() {
            return HighpassOnePoleRc.singleEndedGraphics();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassOnePoleRc(1);
        }
    },
    /**
     * The passive LC high-pass filter.
     */
    HighpassLC(R.string.FltTpgHPLC) {
        @Override
        public final ArrayList getEntries() {
            return HighpassLcCircuit.buildDefaultLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassLcCircuit(1);
        }
    },
    /**
     * The Elliptic type high-pass LC filter.
     */
    HighpassEllipticLC(R.string.FltTpgHPLCElliptic) {
        @Override
        public final ArrayList getEntries() {
            return EllipticHighpassFilter.baseLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new EllipticHighpassFilter(1);
        }
    },
    /**
     * The first order active high-pass filter – inverting version.
     */
    HighpassOnePoleInv(R.string.FltTpgHPI) {
        @Override
        public final ArrayList getEntries() {
            return InvertingHighpassFilter.getDefaultSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new InvertingHighpassFilter(1);
        }
    },
    /**
     * The first order active high-pass filter – non-inverting version.
     */
    HighpassOnePoleNonInv(R.string.FltTpgHPNI) {
        @Override
        public final ArrayList getEntries() {
            // The class name is qualified because, inside the enum, the simple name in an
            // expression refers to the constant of the same name; after new, only a type can
            // follow, so getChart can use the simple name.
            return app.filter.HighpassOnePoleNonInv.buildShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassOnePoleNonInv(1);
        }
    },
    /**
     * The first order active fully differential high-pass filter.
     */
    HighpassOnePoleFD(R.string.FltTpgHPFD) {
        @Override
        public final ArrayList getEntries() {
            return HighpassOnePoleFdCircuit.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassOnePoleFdCircuit(1);
        }
    },
    /**
     * The second order multiple feedback filter.
     */
    HighpassTwoPoleMultipleFeedback(R.string.FltTpgHPMF) {
        @Override
        public final ArrayList getEntries() {
            return MfbHighpassFilter.schematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new MfbHighpassFilter(1);
        }
    },
    /**
     * The second order multiple feedback filter, fully differential version.
     */
    HighpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgHPMFFD) {
        @Override
        public final ArrayList getEntries() {
            return HighpassMfbFilter.buildSchematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassMfbFilter(1);
        }
    },
    /**
     * The second order Sallen-Key type high-pass filter.
     */
    HighpassTwoPoleSallenKey(R.string.FltTpgHPSK) {
        @Override
        public final ArrayList getEntries() {
            return SallenKeyHighpass.buildShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new SallenKeyHighpass(1);
        }
    },
    /**
     * The third order multiple feedback filter.
     */
    HighpassThreePoleMultipleFeedback(R.string.FltTpgHPMF3) {
        @Override
        public final ArrayList getEntries() {
            return ThreePoleMfbFilter.buildSingleEndedLayout();
        }

        @Override
        public final CircuitElement getChart() {
            // This three-argument constructor receives this constant; the fully differential
            // constant below uses the one-argument constructor of the same class with a different
            // layout builder.
            return new ThreePoleMfbFilter(FilterType.HighpassThreePoleMultipleFeedback, 1, 1);
        }
    },
    /**
     * The third order multiple feedback filter, fully differential version.
     */
    HighpassThreePoleMultipleFeedbackFullyDiff(R.string.FltTpgHPMFFD3) {
        @Override
        public final ArrayList getEntries() {
            return ThreePoleMfbFilter.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new ThreePoleMfbFilter(1);
        }
    },
    /**
     * The third order Sallen-Key type high-pass filter.
     */
    HighpassThreePoleSallenKey(R.string.FltTpgHPSK3) {
        @Override
        public final ArrayList getEntries() {
            return HighpassThreePoleSallenKeyFilter.layoutItems();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassThreePoleSallenKeyFilter(1);
        }
    },
    /**
     * The fourth order multiple feedback high-pass filter.
     */
    HighpassFourPoleMultipleFeedback(R.string.FltTpgHPMF4) {
        @Override
        public final ArrayList getEntries() {
            return HighpassFourPoleFilter.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighpassFourPoleFilter(1);
        }
    };

    /**
     * Loaded once in the constructor, so toString keeps returning the text resolved when the enum
     * was first initialised.
     */
    private final String label;

    FilterType(int labelId) {
        label = TheApp.loadString(labelId);
    }

    /**
     * Both icon getters return the same drawable resource for every constant.
     */
    @Override
    public final int getOrder() {
        return R.drawable.ico_hpf;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_hpf_color48;
    }

    /**
     * Builds a new array of five note topics on each call, the same for every constant.
     */
    @Override
    public final NoteTopic[] getNotes() {
        return new NoteTopic[] {NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability,
                NoteTopic.OpAmpFlickerNoise, NoteTopic.OpAmpTipsAudio};
    }

    @Override
    public final String toString() {
        return label;
    }

    /**
     * Builds a new array of fifteen related calculator types on each call, the same for every
     * constant.
     */
    @Override
    public final CalcType[] getSettings() {
        return new CalcType[] {CalcType.PassiveLC, CalcType.PassiveRL, CalcType.DipoleTransformation,
                CalcType.Norton, CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp,
                CalcType.ResThermalNoise, CalcType.IncoherentSum, CalcType.PlanarInductor, CalcType.Cap,
                CalcType.CoupledInd, CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd};
    }
}
