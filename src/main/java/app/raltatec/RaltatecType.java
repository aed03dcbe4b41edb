/*
 * Lists each raltatec calculator. Every constant carries a display label loaded from a string
 * resource, and supplies a preview drawing through getEntries and a new element numbered 1 through
 * getChart. The shared methods give the same icons, note topics and settings to all six types.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum RaltatecType implements Schematic, Indexed {

    ResDivider(R.string.AttResDivider) {

        @Override public ArrayList getEntries() {
            return app.raltatec.ResDivider.buildSchematic();
        }

        @Override public CircuitElement getChart() {
            return new ResDivider(1);
        }
    },

    PIRaltatec(R.string.AttPIAtt) {

        @Override public ArrayList getEntries() {
            return PiRaltatec.singleEndedSchematic();
        }

        @Override public CircuitElement getChart() {
            return new PiRaltatec(1);
        }
    },

    TRaltatec(R.string.AttTAtt) {

        @Override public ArrayList getEntries() {
            return TRaltatecElement.unbalancedSchematic();
        }

        @Override public CircuitElement getChart() {
            return new TRaltatecElement(1);
        }
    },

    /**
     * Its preview is the single-ended drawing, matching the mode a new BridgedTRaltatec starts in.
     */
    BridgetTRaltatec(R.string.AttBridgetTAtt) {

        @Override public ArrayList getEntries() {
            return BridgedTRaltatec.singleEndedLayout();
        }

        @Override public CircuitElement getChart() {
            return new BridgedTRaltatec(1);
        }
    },

    ResLogAttLadder(R.string.AttLogAtt) {

        @Override public ArrayList getEntries() {
            return LogRaltatecLadder.buildDrawing();
        }

        @Override public CircuitElement getChart() {
            return new LogRaltatecLadder(1);
        }
    },

    LedLevelMeter(R.string.AttLedLevelMeter) {

        @Override public ArrayList getEntries() {
            return app.raltatec.LedLevelMeter.createDefaultSchematic();
        }

        @Override public CircuitElement getChart() {
            return new LedLevelMeter(1);
        }
    };

    private final String label;

    /**
     * The label is loaded once, when the enum is initialised, and toString returns it unchanged.
     */
    RaltatecType(int id) {
        label = TheApp.loadString(id);
    }

    /**
     * getOrder and getCode return drawable resource ids, so every raltatec type shares the same
     * icons.
     */
    @Override public final int getOrder() { return R.drawable.ico_raltatec; }

    @Override public final int getCode() { return R.drawable.ico_raltatec_color48; }

    /**
     * A fresh array is built on each call, so a caller that changes it affects no other caller.
     */
    @Override public final NoteTopic[] getNotes() {
        return new NoteTopic[]{ NoteTopic.ConversionFactors, NoteTopic.BridgeCircuits, NoteTopic.Tips, NoteTopic.Connections };
    }

    @Override public final String toString() {
        return label;
    }

    /**
     * Settings are the same for every raltatec type and come back as a fresh array on each call.
     */
    @Override public final CalcType[] getSettings() {
        return new CalcType[]{ CalcType.CompoundRes, CalcType.Ratio, CalcType.ResThermalNoise, CalcType.IncoherentSum };
    }
}
