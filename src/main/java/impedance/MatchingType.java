/*
 * Lists the impedance-matching and lumped RF network calculators, one constant per calculator,
 * each with a display label looked up from a string resource. Every constant overrides only
 * getEntries and getChart. getEntries returns the static schematic built by the matching
 * calculator class, and getChart creates a new instance of that class, so each call gets separate
 * calculator state. The icons, note topics and related-calculator list come from methods no
 * constant overrides, so every matching calculator shows the same icons, notes and suggestions.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum MatchingType implements Schematic, Indexed {

    ImpMatchingResistiveL(R.string.ImpMatchRes) {
        @Override
        public ArrayList getEntries()
        {
            // getEntries returns the schematic shown for the type; getChart builds a fresh
            // calculator instance with index 1.
            return ResistiveMatchingNetwork.buildDefaultAbove();
        }

        @Override
        public CircuitElement getChart()
        {
            return new ResistiveMatchingNetwork(1);
        }
    },

    ImpMatchingReactiveL(R.string.ImpMatchL) {
        @Override
        public ArrayList getEntries()
        {
            return ReactiveMatch.lowpassShuntLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new ReactiveMatch(1);
        }
    },

    ImpMatchingReactivePI(R.string.ImpMatchPI) {
        @Override
        public ArrayList getEntries()
        {
            return ReactivePiMatch.lowpassLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new ReactivePiMatch(1);
        }
    },

    ImpMatchingReactiveT(R.string.ImpMatchT) {
        @Override
        public ArrayList getEntries()
        {
            return ReactiveMatch2.buildLowpassLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new ReactiveMatch2(1);
        }
    },

    ImpMatchingLumpedBalun(R.string.ImpMatchBalun) {
        @Override
        public ArrayList getEntries()
        {
            return BalunMatching.buildLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new BalunMatching(1);
        }
    },

    LumpedWilkinsonDivider(R.string.ImpLumpedWilkinsonDivider) {
        @Override
        public ArrayList getEntries()
        {
            return WilkinsonDivider.buildLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new WilkinsonDivider(1);
        }
    },

    LumpedBranchlineCoupler(R.string.ImpLumpedBranchlineCoupler) {
        @Override
        public ArrayList getEntries()
        {
            return BranchlineCouplerMatching.buildLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new BranchlineCouplerMatching(1);
        }
    },

    LumpedRatRaceCoupler(R.string.ImpLumpedRatRaceCoupler) {
        @Override
        public ArrayList getEntries()
        {
            return RatRaceMatch.ratRaceLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new RatRaceMatch(1);
        }
    },

    LumpedPhaseShifter(R.string.ImpLumpedPhaseShifter) {
        @Override
        public ArrayList getEntries()
        {
            return PhaseShifterMatch.lowpassShuntLayout();
        }

        @Override
        public CircuitElement getChart()
        {
            return new PhaseShifterMatch(1);
        }
    };

    /**
     * Set once per constant and returned by toString, so the display text is never re-read from
     * resources after construction.
     */
    private final String label;

    /**
     * Runs during enum class initialization, so TheApp.loadString must already be able to resolve
     * resources the first time any MatchingType is referenced.
     */
    MatchingType(int nameId)
    {
        label = TheApp.loadString(nameId);
    }

    /**
     * No constant overrides this or getCode, so all nine calculators share the same two drawable
     * resources, and getOrder and getCode each yield a different one.
     */
    @Override
    public int getOrder()
    {
        return R.drawable.ico_matching;
    }

    @Override
    public int getCode()
    {
        return R.drawable.ico_matching_color48;
    }

    /**
     * A new array is built on each call, so a caller may reorder or overwrite it without affecting
     * other callers.
     */
    @Override
    public NoteTopic[] getNotes()
    {
        return new NoteTopic[]{ NoteTopic.TransmissionLine, NoteTopic.Tips, NoteTopic.HighSpeedLayout, NoteTopic.PcbCopper,
                NoteTopic.ConversionFactors };
    }

    @Override
    public String toString()
    {
        return label;
    }

    /**
     * Related calculators offered for every matching type, grouped by blank lines with the antenna
     * calculators last; like getNotes, this returns a fresh array on each call.
     */
    @Override
    public CalcType[] getSettings()
    {
        return new CalcType[]{
                CalcType.WaveLength,
                CalcType.BestReflectionCoefficient,
                CalcType.ReflectionLosses,
                CalcType.MismatchLoss,
                CalcType.CoaxCableLoss,

                CalcType.Norton,
                CalcType.DipoleTransformation,

                CalcType.ImpRoundCoaxCable,
                CalcType.ImpParallelWires,
                CalcType.ImpSurfaceMicrostrip,
                CalcType.ImpCenteredStrip,
                CalcType.DiffImpEdgeCoupledSurfaceMicrostrip,
                CalcType.DiffImpEdgeCoupledEmbeddedMicrostrip,
                CalcType.DiffImpEdgeCoupledCenteredStrips,
                CalcType.MicrostripMiter,
                CalcType.StitchVias,
                CalcType.ShieldResonances,

                CalcType.PlanarInductor,
                CalcType.Cap,
                CalcType.AirCoreInductor,

            // antennas
                CalcType.HalfWaveDipoleAntenna,
                CalcType.FoldedDipoleAntenna,
                CalcType.GroundPlaneAntenna,
                CalcType.JAntenna,
                CalcType.SlimJimAntenna,
                CalcType.DisconeAntenna,
                CalcType.HelicalAntenna,
                CalcType.HornAntenna,
                CalcType.Cantenna,
            };
    }
}
