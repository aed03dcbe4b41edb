/*
 * Lists the amplifier calculators whose gain is variable or switched, one enum constant per
 * calculator, each tied to a display label and a model class. For a given constant, getEntries
 * returns the schematic drawing list built by that model's static method. getChart returns a new
 * model instance built with index 1. getNotes, getSettings, getOrder and getCode return fixed note
 * topics, calculator links and drawable ids. All five constants give the same notes, settings and
 * drawables; only the label, the schematic builder and the model class differ between them.
 */
package amplifiers;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

/**
 * The link runs both ways: VarGainDiffAmplifier's model, VarGainDiffAmpModel, names this constant
 * in its super call. A constant and its model class therefore refer to each other.
 */
public enum AmplifierType implements Schematic, Indexed {
    VarGainInvAmplifier(R.string.VarAmpInv) {
        @Override
        public ArrayList getEntries() {
            return VariableGainInvAmp.buildSchematic();
        }

        @Override
        public CircuitElement getChart() {
            // Index 1 goes to the model constructor; VarGainDiffAmpModel hands it on to
            // CircuitElement together with its AmplifierType constant.
            return new VariableGainInvAmp(1);
        }

        @Override
        public int getOrder() {
            // getOrder and getCode both return drawable resource ids, and every constant returns
            // the same pair.
            return R.drawable.ico_varamp;
        }

        @Override
        public int getCode() {
            return R.drawable.ico_varamps_color48;
        }

        @Override
        public NoteTopic[] getNotes() {
            // A new array is built on each call, so a caller that changes it cannot affect other
            // constants or later calls.
            return new NoteTopic[]
                    {NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.BridgeCircuits,
                            NoteTopic.OpAmpFlickerNoise, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.ConversionFactors};
        }
    },

    SwGainNonInvAmplifier(R.string.VarAmpSwNonInv) {
        @Override
        public ArrayList getEntries() {
            return NonInvAmplifier.createDefaultLayout();
        }

        @Override
        public CircuitElement getChart() {
            return new NonInvAmplifier(1);
        }

        @Override
        public int getOrder() {
            return R.drawable.ico_varamp;
        }

        @Override
        public int getCode() {
            return R.drawable.ico_varamps_color48;
        }

        @Override
        public NoteTopic[] getNotes() {
            return new NoteTopic[]
                    {NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.BridgeCircuits,
                            NoteTopic.OpAmpFlickerNoise, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.ConversionFactors};
        }
    },

    VarGainDiffAmplifier(R.string.VarDiffAmp) {
        @Override
        public ArrayList getEntries() {
            // The same static builder also backs VarGainDiffAmpModel.listChildren, so this
            // schematic and the one the model reports come from one piece of code.
            return VarGainDiffAmpModel.createComponents();
        }

        @Override
        public CircuitElement getChart() {
            return new VarGainDiffAmpModel(1);
        }

        @Override
        public int getOrder() {
            return R.drawable.ico_varamp;
        }

        @Override
        public int getCode() {
            return R.drawable.ico_varamps_color48;
        }

        @Override
        public NoteTopic[] getNotes() {
            return new NoteTopic[]
                    {NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.BridgeCircuits,
                            NoteTopic.OpAmpFlickerNoise, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.ConversionFactors};
        }
    },

    VarGainTwoOpAmpInstrAmplifier(R.string.VarTwoOpAmpInstrAmp) {
        @Override
        public ArrayList getEntries() {
            return VarGainTwoOpAmpInstrAmp.buildSchematicParts();
        }

        @Override
        public CircuitElement getChart() {
            return new VarGainTwoOpAmpInstrAmp(1);
        }

        @Override
        public int getOrder() {
            return R.drawable.ico_varamp;
        }

        @Override
        public int getCode() {
            return R.drawable.ico_varamps_color48;
        }

        @Override
        public NoteTopic[] getNotes() {
            return new NoteTopic[]
                    {NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.BridgeCircuits,
                            NoteTopic.OpAmpFlickerNoise, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.ConversionFactors};
        }
    },

    SwGainDiffInDiffOutAmplifier(R.string.VarAmpSwDiffInDiffOut) {
        @Override
        public ArrayList getEntries() {
            return SwitchedGainAmplifier.buildFullSchematic();
        }

        @Override
        public CircuitElement getChart() {
            return new SwitchedGainAmplifier(1);
        }

        @Override
        public int getOrder() {
            return R.drawable.ico_varamp;
        }

        @Override
        public int getCode() {
            return R.drawable.ico_varamps_color48;
        }

        @Override
        public NoteTopic[] getNotes() {
            return new NoteTopic[]
                {NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.BridgeCircuits,
                        NoteTopic.OpAmpFlickerNoise, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.ConversionFactors};
        }
    };

    /**
     * Final, so code that prints a constant shows the text loaded from its string resource instead
     * of the constant name.
     */
    public final String toString() {
        return this.label;
    }

    @Override
    public final CalcType[] getSettings() {
        return new CalcType[]
                {CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp, CalcType.ResThermalNoise,
                        CalcType.IncoherentSum, CalcType.ADC, CalcType.CompoundRes, CalcType.Ratio};
    }

    private final String label;

    /**
     * Runs once per constant when the enum class is first initialised, so TheApp.loadString is
     * called five times at that point and the labels stay fixed afterwards.
     */
    AmplifierType(final int resId) {
        label = TheApp.loadString(resId);
    }
}
