/*
 * Lists the amplifier topologies offered by the calculator. Each constant creates its own circuit
 * element through getChart, constructed with index 1, and supplies the static shapes for its
 * schematic preview through getEntries. The display name is loaded from a string resource in the
 * constructor, so TheApp must be able to load strings when the enum is first initialised. Icons,
 * help topics and related calculators come from the shared methods at the end and are the same for
 * every constant.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum AmplifierType implements Schematic, Indexed {
    InvAmplifier(R.string.AmpInv) {
        @Override
        public final ArrayList getEntries() {
            return IcData.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new IcData(1);
        }
    },
    InvAmplifierTFeedback(R.string.AmpInvT) {
        @Override
        public final ArrayList getEntries() {
            return TFeedbackAmplifier.createElements();
        }

        @Override
        public final CircuitElement getChart() {
            return new TFeedbackAmplifier(1);
        }
    },
    NonInvAmplifier(R.string.AmpNonInv) {
        @Override
        public final ArrayList getEntries() {
            // The class is named with its full package because, inside this constant's body, the
            // bare name NonInvAmplifier as an expression resolves to the enum constant. After new
            // only a type can appear, so the short name works in getChart.
            return app.circuit.NonInvAmplifier.baseShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new NonInvAmplifier(1);
        }
    },
    FloatingInAmplifier(R.string.AmpFloatingIn) {
        @Override
        public final ArrayList getEntries() {
            return FloatingAmplifier.buildParts();
        }

        @Override
        public final CircuitElement getChart() {
            return new FloatingAmplifier(1);
        }
    },
    DiffInDiffOutAmplifier(R.string.AmpDiffInDiffOut) {
        @Override
        public final ArrayList getEntries() {
            return DiffInDiffOutAmp.createDrawItems();
        }

        @Override
        public final CircuitElement getChart() {
            return new DiffInDiffOutAmp(1);
        }
    },
    TwoOpAmpInstrAmpl(R.string.AmpTwoOpAmpInstrAmpl) {
        @Override
        public final ArrayList getEntries() {
            return TwoOpAmpInAmp.createParts();
        }

        @Override
        public final CircuitElement getChart() {
            return new TwoOpAmpInAmp(1);
        }
    },
    HighCMInstrAmpl(R.string.AmpHighCMInstrAmpl) {
        @Override
        public final ArrayList getEntries() {
            return HighCmInstrAmp.buildLayout();
        }

        @Override
        public final CircuitElement getChart() {
            return new HighCmInstrAmp(1);
        }
    },
    FullyDiffAmplifier(R.string.AmpFD) {
        @Override
        public final ArrayList getEntries() {
            return FullyDiffAmp.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new FullyDiffAmp(1);
        }
    },
    SingleEndInFullyDiffAmplifier(R.string.AmpSEFD) {
        @Override
        public final ArrayList getEntries() {
            return SingleEndAmplifier.buildShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new SingleEndAmplifier(1);
        }
    },
    DiffAmplifier(R.string.AmpDiff) {
        @Override
        public final ArrayList getEntries() {
            return DiffAmpElement.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new DiffAmpElement(1);
        }
    },
    EqualInputImpedanceDiffAmplifier(R.string.AmpEqInDiff) {
        @Override
        public final ArrayList getEntries() {
            return EqualInputImpedanceDiffAmp.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new EqualInputImpedanceDiffAmp(1);
        }
    },
    ActivePhaseErrorCompensation(R.string.AmpActivePhaseErrorCompensation) {
        @Override
        public final ArrayList getEntries() {
            // The preview is always the order-2 layout, whatever order the element is later given;
            // order 3 is drawn only by the element's listChildren.
            return ActivePhaseErrorCompensationAmp.buildComponents();
        }

        @Override
        public final CircuitElement getChart() {
            return new ActivePhaseErrorCompensationAmp(1);
        }
    },
    BootstrappingOpAmp(R.string.AmpBootstrapping) {
        @Override
        public final ArrayList getEntries() {
            return BootstrapAmp.schematicShapes();
        }

        @Override
        public final CircuitElement getChart() {
            return new BootstrapAmp(1);
        }
    };

    /**
     * Localised name loaded once per constant; toString returns it, so the constant can be shown
     * directly as text.
     */
    private final String displayName;

    AmplifierType(int resourceId) {
        this.displayName = TheApp.loadString(resourceId);
    }

    @Override
    public final int getOrder() {
        // This method and getCode both return drawable resource ids that every constant shares.
        return R.drawable.ico_amp;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_amp_color48;
    }

    @Override
    public final NoteTopic[] getNotes() {
        // A new array is built on each call, so a caller that changes it affects no other caller.
        return new NoteTopic[]{NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.EffectNegativeFeedbackOnHarmonics, NoteTopic.OpAmpFlickerNoise, NoteTopic.OpAmpBoost, NoteTopic.DCServo, NoteTopic.OpAmpTips, NoteTopic.OpAmpTipsAudio, NoteTopic.Tips, NoteTopic.BridgeCircuits, NoteTopic.Connections};
    }

    @Override
    public final String toString() {
        return this.displayName;
    }

    @Override
    public final CalcType[] getSettings() {
        // Related calculator tools offered alongside every amplifier type; like getNotes, a fresh
        // array is built each time.
        return new CalcType[]{CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp, CalcType.TransistorBJT, CalcType.ResThermalNoise, CalcType.IncoherentSum, CalcType.CompoundRes, CalcType.Ratio, CalcType.LinearizationTermistor, CalcType.AmplifierCalc};
    }
}
