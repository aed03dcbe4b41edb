package oscillator;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

/**
 * Each constant supplies both the schematic layout and a new element for that oscillator. The
 * label is resolved once, when the enum is initialised, so TheApp must be able to load strings by
 * then.
 */
public enum OscillatorType implements Schematic, Indexed {

    PierceGateOscillator(R.string.PierceGateOsc) {
        /** Returns a list of layout elements to build a schematic */
        @Override
        public final ArrayList getEntries() {
            return PierceGateSchematic.buildLayout();
        }
        /** Creates a new circuit element of this type */
        @Override
        public final CircuitElement getChart() {
            // A new element is created on every call, so callers do not share its state.
            return new PierceGateSchematic(1);
        }
    },

    QuadratureOscillator(R.string.QuadratureOsc) {
        /** Returns a list of layout elements to build a schematic */
        @Override
        public final ArrayList getEntries() {
            return QuadratureSchematic.buildLayout();
        }
        /** Creates a new circuit element of this type */
        @Override
        public final CircuitElement getChart() {
            return new QuadratureSchematic(1);
        }
    };

    private final String label;

    OscillatorType(int id) {
        this.label = TheApp.loadString(id);
    }

    @Override
    public final int getOrder() {
        return R.drawable.ico_other;
    }

    @Override
    public final int getCode() {
        return R.drawable.ico_other_color48;
    }

    @Override
    public final NoteTopic[] getNotes() {
        return new NoteTopic[]{NoteTopic.Tips, NoteTopic.OpAmpTips};
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final CalcType[] getSettings() {
        return new CalcType[] {CalcType.SlewRate};
    }

}
