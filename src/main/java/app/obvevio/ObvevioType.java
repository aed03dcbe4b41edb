/*
 * Lists the five impedance-converter circuits, each constant tying its schematic drawing to a
 * chart model from this package. All constants share the same drawable ids from getOrder and
 * getCode, the same four note topics and the same six calculator entries. Each call to getNotes or
 * getSettings builds a new array, so a caller that alters one does not affect the next. toString
 * returns the label loaded at construction.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

/**
 * Each constant supplies the schematic symbol list and a new chart element with id 1 for one
 * obvevio or impedance-converter circuit. The label is read from resources once, when the enum is
 * initialised.
 */
public enum ObvevioType implements Schematic, Indexed {

    ObvevioL(R.string.ObvevioL) {
        @Override
        public final ArrayList getEntries() {
            return ObvevioElement.schematicAntoniou1();
        }
        
        @Override
        public final CircuitElement getChart() {
            return new ObvevioElement(1);
        }
    },
    ObvevioRL(R.string.ObvevioRL) {
        @Override
        public final ArrayList getEntries() {
            return ObvevioCircuit.createShapes();
        }
    
        @Override
        public final CircuitElement getChart() {
            return new ObvevioCircuit(1);
        }
    },
    ObvevioFloatingRL(R.string.ObvevioFloatingRL) {
        @Override
        public final ArrayList getEntries() {
            return FloatingRlObvevio.buildSymbol();
        }
    
        @Override
        public final CircuitElement getChart() {
            return new FloatingRlObvevio(1);
        }
    },
    /**
     * Both constants pair the model's static buildElements drawing with a new model whose
     * constructor registers its own input properties.
     */
    FreqDependentNegRes(R.string.FreqDependentNegRes) {
        @Override
        public final ArrayList getEntries() {
            return FreqDependentNegResModel.buildElements();
        }
    
        @Override
        public final CircuitElement getChart() {
            return new FreqDependentNegResModel(1);
        }
    },
    NegImpConverter(R.string.NegImpConv) {
        @Override
        public final ArrayList getEntries() {
            return NegImpConverterModel.buildElements();
        }
    
        @Override
        public final CircuitElement getChart() {
            return new NegImpConverterModel(1);
        }
    };
    
    private final String label;

    /**
     * Runs once per constant during enum initialisation, so TheApp must be able to load strings
     * before ObvevioType is first used.
     */
    ObvevioType(int resourceLabel) {
        label = TheApp.loadString(resourceLabel);
    }

    /**
     * getOrder and getCode both return drawable resource ids, the same for every constant.
     */
    @Override
    public final int getOrder() {
        return R.drawable.ico_imp_conv;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_imp_conv_color48;
    }

    @Override
    public final NoteTopic[] getNotes() {
        NoteTopic[] a = {
            NoteTopic.OpAmpTips,
            NoteTopic.OpAmpTipsAudio,
            NoteTopic.FactorGBW,
            NoteTopic.Stability};
        return a;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final CalcType[] getSettings() {
        CalcType[] a = {
            CalcType.SlewRate,
            CalcType.OpAmpSelectForNoise,
            CalcType.ResThermalNoise,
            CalcType.IncoherentSum,
            CalcType.CompoundRes,
            CalcType.CompoundCap};
        return a;
    }
}
