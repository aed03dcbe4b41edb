package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Schematic;

import java.util.ArrayList;

/**
 * Lists the supported non-filter circuit topologies.
 */
enum CircuitType implements Schematic {
    /**
     * Op amp inverting adder.
     */
    InvAdder(R.string.FltTpgInvAdd) {
        @Override
        public final ArrayList getEntries() {
            return InvertingAmplifier.buildSchematic();
        }

        @Override
        public final CircuitElement getChart() {
            return new InvertingAmplifier(1);
        }
    };

    private final String label;

    /**
     * Instantiate the non-filter circuit topology.
     * @param labelId the string resource ID of the circuit name.
     */
    CircuitType(int labelId) {
        label = TheApp.loadString(labelId);
    }

    /**
     * Returns null, so callers must handle no notes for non-filter circuits.
     */
    @Override
    public final NoteTopic[] getNotes() {
        return null;
    }

    @Override
    public final String toString() {
        return label;
    }

    /**
     * Returns null, so no related calculators are offered.
     */
    @Override
    public final CalcType[] getSettings() {
        return null;
    }
}
