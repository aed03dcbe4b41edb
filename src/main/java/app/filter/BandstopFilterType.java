/*
 * Lists the band-stop filter topologies the app offers, tying each display label to the static
 * schematic parts of its filter class and to a fresh instance of that class. The label text is
 * loaded from resources once, when the constants are created. All constants share the same icons,
 * help topics and related calculators.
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

public enum BandstopFilterType implements Schematic, Indexed {
    /**
     * getEntries returns the filter class's static schematic parts and getChart a new filter
     * object; four constants pass 1 to their filter constructor, while the multiple-feedback one
     * takes no argument.
     */
    BandstopVarRCFilter(R.string.FltTpgBSVarRC) {
        @Override
        public final ArrayList getEntries() {
            return BandstopVarRcFilter.buildSchematicParts();
        }

        @Override
        public final CircuitElement getChart() {
            return new BandstopVarRcFilter(1);
        }
    },
    BandstopLC(R.string.FltTpgBSLC) {
        @Override
        public final ArrayList getEntries() {
            return BandstopLcFilter.defaultSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new BandstopLcFilter(1);
        }
    },
    BandstopEllipticLC(R.string.FltTpgBSLCElliptic) {
        @Override
        public final ArrayList getEntries() {
            return BandstopEllipticLCFilter.createDefaultLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new BandstopEllipticLCFilter(1);
        }
    },
    BandstopTwoPoleMultipleFeedback(R.string.FltTpgBSMF) {
        @Override
        public final ArrayList getEntries() {
            return BandstopMultipleFeedbackFilter.buildSchematicItems();
        }

        @Override
        public final CircuitElement getChart() {
            return new BandstopMultipleFeedbackFilter();
        }
    },
    BandstopTwoPoleSallenKey(R.string.FltTpgBSSK) {
        @Override
        public final ArrayList getEntries() {
            return BandstopSallenKeyFilter.buildComponents();
        }

        @Override
        public final CircuitElement getChart() {
            return new BandstopSallenKeyFilter(1);
        }
    };

    private final String label;

    /**
     * Resolves the string resource when the enum is initialised; the label is not reloaded later.
     */
    private BandstopFilterType(int labelRes) {
        this.label = TheApp.loadString(labelRes);
    }

    /**
     * Returns the band-stop icon drawable id; getCode returns another drawable of the same icon.
     */
    @Override
    public final int getOrder() {
        return R.drawable.ico_bsf;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_bsf_color48;
    }

    /**
     * Help topics shared by every band-stop topology; a new array is built on each call.
     */
    @Override
    public final NoteTopic[] getNotes() {
        return new NoteTopic[]{NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.OpAmpFlickerNoise, NoteTopic.OpAmpTipsAudio};
    }

    /**
     * The loaded label is the text shown wherever a constant is turned into a string.
     */
    @Override
    public final String toString() {
        return this.label;
    }

    /**
     * Related calculators shared by every band-stop topology, returned as a new array on each
     * call.
     */
    @Override
    public final CalcType[] getSettings() {
        return new CalcType[]{CalcType.DipoleTransformation, CalcType.Norton, CalcType.PassiveLC, CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp,
                CalcType.ResThermalNoise, CalcType.IncoherentSum, CalcType.PlanarInductor, CalcType.Cap, CalcType.CoupledInd,
                CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd};
    }
}
