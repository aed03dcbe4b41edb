/*
 * Describes the allpass filter topologies as a fixed set of enum constants that the rest of the
 * program can list. Each constant carries a localized label, supplies the component entries of its
 * circuit class, and builds a chart element for that class. The icons, note topics and helper
 * calculations come from shared methods, so they are the same for every constant.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import java.util.ArrayList;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

public enum AllpassFilterType implements Schematic, Indexed {
	/**
	 * Each constant overrides getEntries to return its circuit class's static component list. It
	 * overrides getChart to build a new element of that class with id 1.
	 */
	AllpassOnePoleNonInv(R.string.FltTpgAPOPNI) {
		@Override
		public final ArrayList getEntries() {
			return AllpassOnePoleFilter.CreateComponents();
		}
		@Override
		public final CircuitElement getChart() {
			return new AllpassOnePoleFilter(1);
		}			
	},
	AllpassOnePoleInv(R.string.FltTpgAPOPI) {
		@Override
		public final ArrayList getEntries() {
			return AllpassOnePoleInvCircuit.buildSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new AllpassOnePoleInvCircuit(1);
		}			
	},
	AllpassTwoPoleNonInv(R.string.FltTpgAPTPNI) {
		@Override
		public final ArrayList getEntries() {
			return AllpassTwoPoleNonInvFilter.createDefaultLayout();
		}
		@Override
		public final CircuitElement getChart() {
			return new AllpassTwoPoleNonInvFilter(1);
		}			
	},
	AllpassTwoPoleInv(R.string.FltTpgAPTPI) {
		@Override
		public final ArrayList getEntries() {
			return AllpassTwoPoleFilter.CreateComponents();
		}
		@Override
		public final CircuitElement getChart() {
			return new AllpassTwoPoleFilter(1);
		}			
	},
	AllpassTwoPoleMultipleFeedback(R.string.FltTpgAPTTPMF) {
		@Override
		public final ArrayList getEntries() {
			return AllpassMfbFilter.createSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new AllpassMfbFilter(1);
		}			
	};

	/**
	 * The label string is resolved once, when each constant is constructed, and toString returns
	 * it from then on.
	 */
	AllpassFilterType(int id) {
		label = TheApp.loadString(id);
	}
	
	/**
	 * Both icon methods are shared by all constants and return drawable resource ids, not values
	 * that differ per constant.
	 */
	@Override
	public final int getOrder() {
		return R.drawable.ico_apf;
	}

	@Override
	public final int getCode() {
		return R.drawable.ico_apf_color48;
	}

	@Override
	public final NoteTopic[] getNotes() {
		// A new array is built on every call, with the same topics for every constant.
		return new NoteTopic[] {
			NoteTopic.FactorGBW,
			NoteTopic.Stability,
			NoteTopic.OpAmpTips,
			NoteTopic.OpAmpTipsAudio
		};
	}
	
	@Override
	public final String toString() {
		return label;
	}
	
	@Override
	public final CalcType[] getSettings() {
		return new CalcType[] {
			CalcType.SlewRate,
			CalcType.OpAmpSelectForNoise,
			CalcType.MultistageAmp,
			CalcType.ResThermalNoise,
			CalcType.IncoherentSum,
			CalcType.CompoundRes,
			CalcType.CompoundCap,
			CalcType.CompoundInd
		};
	}

	private final String label;
}
