/*
 * Lists the op-amp math circuits offered by the app, each constant pairing a resource-loaded title
 * with two factories. getEntries returns a static preview drawing from a model class, and getChart
 * builds a fresh model with argument 1. The shared methods return the same notes, icon ids and
 * related calculators for every constant.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

/**
 Operational amplifier math circuit types.
 */

public enum OpAmpCircuitType implements Schematic, Indexed {
	// @formatter:off
	InvSumAmplifier(R.string.MathInvSum) {
		// The preview comes from a static builder and needs no loaded properties, while getChart
		// returns a new model on each call, so charts never share state.
		@Override
		public final ArrayList getEntries() {
			return InvSumAmpModel.buildSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new InvSumAmpModel(1);
		}
	},
	NonInvSumAmplifier(R.string.MathNonInvSum) {
		@Override
		public final ArrayList getEntries() {
			return app.circuit2.NonInvSumAmplifier.createSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new NonInvSumAmplifier(1);
		}
	},
	AdderSubtractor(R.string.MathAdderSubtractor) {
		@Override
		public final ArrayList getEntries() {
			return SummingAmplifier.defaultLayoutA();
		}
		@Override
		public final CircuitElement getChart() {
			return new SummingAmplifier(1);
		}
	},
	WeightedCurrSummator(R.string.MathWeightedCurrSum) {
		@Override
		public final ArrayList getEntries() {
			return WeightedCurrentSummator.createTwoBranchShapes();
		}
		@Override
		public final CircuitElement getChart() {
			return new WeightedCurrentSummator(1);
		}
	},
	RangeConverter(R.string.MathRangeConv) {
		@Override
		public final ArrayList getEntries() {
			return RangeConverterCircuit.buildSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new RangeConverterCircuit(1);
		}
	},
	InvCompWithHyst(R.string.MathInvCompWithHyst) {
		@Override
		public final ArrayList getEntries() {
			return app.circuit2.InvCompWithHyst.pushPullLayout();
		}
		@Override
		public final CircuitElement getChart() {
			return new InvCompWithHyst(1);
		}
	},
	InvIntegrator(R.string.MathInvIntegrator) {
		@Override
		public final ArrayList getEntries() {
			return IntegratorCircuit.buildFirstLayout();
		}
		@Override
		public final CircuitElement getChart() {
			return new IntegratorCircuit(1);
		}
	},
	NonInvIntegrator(R.string.MathNonInvIntegrator) {
		@Override
		public final ArrayList getEntries() {
			return NonInvIntegratorCircuit.buildLayout();
		}
		@Override
		public final CircuitElement getChart() {
			return new NonInvIntegratorCircuit(1);
		}
	},
	DebooIntegrator(R.string.MathDebooIntegrator) {
		@Override
		public final ArrayList getEntries() {
			return DebooIntegratorCircuit.createComponents();
		}
		@Override
		public final CircuitElement getChart() {
			return new DebooIntegratorCircuit(1);
		}
	},
	DoubleIntegrator(R.string.MathDoubleIntegrator) {
		@Override
		public final ArrayList getEntries() {
			return DoubleIntegratorCircuit.createSchematicElements();
		}
		@Override
		public final CircuitElement getChart() {
			return new DoubleIntegratorCircuit(1);
		}
	},
	RightHalfPlaneZero(R.string.MathRHPZ) {
		@Override
		public final ArrayList getEntries() {
			return FilterRhpZero.buildSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new FilterRhpZero(1);
		}
	},
	ActiveHalfWaveRectifier(R.string.MathActiveHalfWaveRect) {
		@Override
		public final ArrayList getEntries() {
			return app.circuit2.ActiveHalfWaveRectifier.defaultComponents();
		}
		@Override
		public final CircuitElement getChart() {
			return new ActiveHalfWaveRectifier(1);
		}
	},
	ActiveFullWaveRectifier(R.string.MathActiveFullWaveRect) {
		@Override
		public final ArrayList getEntries() {
			return app.circuit2.ActiveFullWaveRectifier.defaultComponents();
		}
		@Override
		public final CircuitElement getChart() {
			return new ActiveFullWaveRectifier(1);
		}
	},
	/**
	 * This constant reuses NonInvertingAmp for both its preview and its model.
	 */
	SingleSupplyHalfAndFullWaveRectifier(R.string.MathSSHalfFullWaveRect) {
		@Override
		public final ArrayList getEntries() {
			return NonInvertingAmp.buildSchematic();
		}
		@Override
		public final CircuitElement getChart() {
			return new NonInvertingAmp(1);
		}
	},
	// @formatter:on
	;
	// presentation title
	private final String label;

	/**
	 * The title is read from string resources once, when the enum class initialises, so resources
	 * must be loadable by then; toString returns it.
	 */
	private OpAmpCircuitType(int id) {
		label = TheApp.loadString(id);
	}

	/**
	 * A new array on each call, identical for every constant.
	 */
	@Override
	final public NoteTopic[] getNotes() {
		return new NoteTopic[] { NoteTopic.OpAmpTipsMath,
				NoteTopic.OpAmpTips, NoteTopic.FactorGBW, NoteTopic.Stability,
				NoteTopic.OpAmpFlickerNoise, NoteTopic.ConversionFactors };
	}

	/**
	 * Both getOrder and getCode return drawable resource ids, not values computed from the
	 * constant.
	 */
	@Override
	public final int getOrder() {
		return R.drawable.ico_math;
	}

	@Override
	public final int getCode() {
		return R.drawable.ico_math_color48;
	}

	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Related calculators, the same for every constant, in a new array on each call.
	 */
	@Override
	public final CalcType[] getSettings() {
		return new CalcType[] { CalcType.SlewRate, CalcType.OpAmpSelectForNoise,
				CalcType.ResThermalNoise, CalcType.IncoherentSum,
				CalcType.CompoundRes, CalcType.CompoundCap, CalcType.CompoundInd,
				CalcType.Ratio, CalcType.PassiveRC, CalcType.OvershootLowpassFlt,
				CalcType.LowpassFltParams };
	}

}
