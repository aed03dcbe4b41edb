/*
 * Lists the current-source circuit variants, and each constant ties a label from a string resource
 * to one circuit class. For a constant, getEntries returns the static layout list built by that
 * class, and getChart creates a new instance of the class with id 1. This makes the constant the
 * factory that links the variant to its circuit. The remaining methods return values that are the
 * same for every constant: two drawable resource ids, the note topics and the calculator tools
 * linked to this group.
 */
package amplifier;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum CurrentSourceType implements Schematic, Indexed {
    /**
     * Each constant overrides both methods with the same class. A new variant therefore needs a
     * static layout builder and a constructor taking an id.
     */
    TransimpedanceAmplifier(R.string.CurrTransimpedance) {
        @Override
        public final ArrayList getEntries() {
            return TransimpedanceAmp.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new TransimpedanceAmp(1);
        }
    },

    FloatingInTransimpedanceAmplifier(R.string.CurrFloatTransimpedance) {
        @Override
        public final ArrayList getEntries() {
            return FloatingTransimpedance.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new FloatingTransimpedance(1);
        }
    },

    ImprovedHowlandCurrentPump(R.string.CurrImprovedHowlandCurrentPump) {
        @Override
        public final ArrayList getEntries() {
            return HowlandCurrentSource.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new HowlandCurrentSource(1);
        }
    },

    CurrSrcDiffInBipolarOut(R.string.CurrSrcDiffInBipolarOut) {
        @Override
        public final ArrayList getEntries() {
            return CurrentSourceDiff.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new CurrentSourceDiff(1);
        }
    },

    CurrSrcHighImpInBipolarOut(R.string.CurrSrcHighImpInBipolarOut) {
        @Override
        public final ArrayList getEntries() {
            return HighImpedanceCurrentSource.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighImpedanceCurrentSource(1);
        }
    };

    private final String label;

    /**
     * The label is resolved once, when the enum constants are initialized, and toString returns it
     * unchanged.
     */
    CurrentSourceType(int id) {
        label = TheApp.loadString(id);
    }

    @Override
    public final int getOrder() {
        return R.drawable.ico_current;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_current_color48;
    }

    @Override
    public final NoteTopic[] getNotes() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new NoteTopic[]{NoteTopic.OpAmpBoost, NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability};
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final CalcType[] getSettings() {
        return new CalcType[]{CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.ResThermalNoise, CalcType.IncoherentSum};
    }
}
