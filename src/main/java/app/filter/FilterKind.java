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
 * Multi-output, state-variable and biquadratic filter topologies.
 *
 * Each entry carries a localized label, its icons, related notes and related calculators, and
 * provides factories for its default schematic layout and its circuit element.
 */
public enum FilterKind implements Schematic, Indexed {
    /**
     * Every getEntries builds a new layout list and every getChart a new element at index 1, so
     * callers never share a list or an element with another caller or entry.
     */
    DiplexerLPFHPF(R.string.FltTpgDiplexer) {
        @Override
        public final ArrayList getEntries() {
            return DiplexerFilter.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new DiplexerFilter(1);
        }
    },
    TriplexerLPFBPFHPF(R.string.FltTpgTriplexer) {
        @Override
        public final ArrayList getEntries() {
            return TriplexerFilter.createLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new TriplexerFilter(1);
        }
    },
    StateVariableInv(R.string.FltTpgStateVarI) {
        @Override
        public final ArrayList getEntries() {
            return StateVariableFilter.schematicItems();
        }

        @Override
        public final CircuitElement getChart() {
            return new StateVariableFilter(1);
        }
    },
    /**
     * This entry uses the SallenKeyBandpassFilter layout and element, so its label and its circuit
     * come from different classes; any change has to keep them matched on purpose.
     */
    StateVariableNonInv(R.string.FltTpgStateVarNI) {
        @Override
        public final ArrayList getEntries() {
            return SallenKeyBandpassFilter.buildSchematicItems();
        }

        @Override
        public final CircuitElement getChart() {
            return new SallenKeyBandpassFilter(1);
        }
    },
    Biquadratic(R.string.FltTpgBuquad) {
        @Override
        public final ArrayList getEntries() {
            return BiquadFilter.createBaseSymbols();
        }

        @Override
        public final CircuitElement getChart() {
            return new BiquadFilter(1);
        }
    },
    /**
     * Like StateVariableNonInv, this entry takes its layout and element from a class other than
     * the one its label names.
     */
    BiquadraticFullyDiff(R.string.FltTpgBuquadFD) {
        @Override
        public final ArrayList getEntries() {
            return SallenKeyFilter.createSchematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new SallenKeyFilter(1);
        }
    };

    private final String label;

    /**
     * The label is loaded once, when the enum class initializes, so it reflects the locale in
     * force at that moment and won't follow a later locale change.
     */
    FilterKind(int labelRes) {
        label = TheApp.loadString(labelRes);
    }

    /**
     * Returns the small icon drawable.
     *
     * @return The drawable resource id.
     */
    @Override
    public final int getOrder() {
        return R.drawable.ico_mof;
    }

    /**
     * Returns the large color icon drawable.
     *
     * @return The drawable resource id.
     */
    @Override
    public final int getCode() {
        return R.drawable.ico_mof_color48;
    }

    /**
     * Returns the related notes.
     *
     * @return The value.
     */
    @Override
    public final NoteTopic[] getNotes() {
        // A new array is built on each call, so a caller may change it without touching other
        // callers.
        return new NoteTopic[]{NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.OpAmpFlickerNoise, NoteTopic.OpAmpTipsAudio};
    }

    /**
     * Returns a human-readable string representation.
     *
     * @return A formatted string.
     */
    @Override
    public final String toString() {
        return label;
    }

    /**
     * Returns the related calculators.
     *
     * @return The value.
     */
    @Override
    public final CalcType[] getSettings() {
        return new CalcType[]{CalcType.PassiveLC, CalcType.PassiveRC, CalcType.OvershootLowpassFlt, CalcType.LowpassFltParams, CalcType.Norton, CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp, CalcType.ResThermalNoise, CalcType.IncoherentSum, CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd};
    }
}
