/*
 * Lists the bandpass filter topologies available in one group. Each constant pairs a localized
 * display name with two factories: one for its default schematic shape list and one for a new
 * filter model built with argument 1. Only getEntries and getChart differ between constants;
 * icons, related calculators and note topics are the same for every constant. The name is resolved
 * through TheApp while the enum class initializes, so string resources must be loadable by the
 * time any constant is first touched.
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

public enum BandpassType implements Schematic, Indexed {
  BandpassRC(R.string.FltTpgBPRC) {
    @Override
    public ArrayList getEntries() {
      return BandpassRcFilter.buildLayout();
    }

    // Each getChart returns a new model on every call, so callers never share one filter instance
    // through the enum.
    @Override
    public CircuitElement getChart() {
      return new BandpassRcFilter(1);
    }
  },
  BandpassLC(R.string.FltTpgBPLC) {
    @Override
    public ArrayList getEntries() {
      return BandpassLcFilter.createDefaultLayout();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassLcFilter(1);
    }
  },
  BandpassEllipticLC(R.string.FltTpgBPLCElliptic) {
    @Override
    public ArrayList getEntries() {
      return EllipticBandpassFilter.defaultSchematic();
    }

    @Override
    public CircuitElement getChart() {
      return new EllipticBandpassFilter(1);
    }
  },
  BandpassDirectCoupledResonatorLC(R.string.FltTpgBPResonatorLC) {
    @Override
    public ArrayList getEntries() {
      return BandpassFilter.buildDefaultSchematic();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassFilter(1);
    }
  },
  BandpassTwoPoleMultipleFeedback(R.string.FltTpgBPMF) {
    @Override
    public ArrayList getEntries() {
      return BandpassMfbFilter.createLayout();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassMfbFilter(1);
    }
  },
  BandpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgBPMFFD) {
    @Override
    public ArrayList getEntries() {
      return BandpassMfbFilter2.buildSchematicShapes();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassMfbFilter2(1);
    }
  },
  BandpassTwoPoleSallenKey(R.string.FltTpgBPSK) {
    @Override
    public ArrayList getEntries() {
      return BandpassSallenKeyFilter.buildSchematicItems();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassSallenKeyFilter(1);
    }
  },
  BandpassFourPoleMultipleFeedback(R.string.FltTpgBPMF4) {
    @Override
    public ArrayList getEntries() {
      return BandpassMultipleFeedback.createSchematicItems();
    }

    @Override
    public CircuitElement getChart() {
      return new BandpassMultipleFeedback(1);
    }
  };
  /**
   * Filled once per constant during class initialization; toString returns it so that list
   * displays show localized text instead of the identifier.
   */
  private final String name;

  /**
   * The argument is passed straight to TheApp.loadString as a string resource id for every
   * constant.
   */
  BandpassType(final int bandpassFilterRC) {
    this.name = TheApp.loadString(bandpassFilterRC);
  }

  /**
   * Every constant returns the same drawable id here, so this value cannot tell constants apart.
   */
  @Override
  public int getOrder() {
    return R.drawable.ico_bpf;
  }

  @Override
  public int getCode() {
    return R.drawable.ico_bpf_color48;
  }

  @Override
  public String toString() {
    return name; // overriding to return the user-friendly name instead of a Java identifier
  }

  /**
   * A new array is built on each call, so a caller may change the returned array without affecting
   * later callers.
   */
  @Override
  public CalcType[] getSettings() {
    return new CalcType[] {
        CalcType.PassiveLC, CalcType.DipoleTransformation,
        CalcType.Norton, CalcType.SlewRate, CalcType.OpAmpSelectForNoise,
        CalcType.MultistageAmp, CalcType.ResThermalNoise,
        CalcType.IncoherentSum, CalcType.PlanarInductor, CalcType.Cap,
        CalcType.CoupledInd, CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd};
  }

  @Override
  public NoteTopic[] getNotes() {
    return new NoteTopic[] {NoteTopic.ConversionFactors, NoteTopic.FactorGBW, NoteTopic.Stability,
        NoteTopic.OpAmpFlickerNoise, NoteTopic.OpAmpTipsAudio};
  }
}
