/*
 * Lists the driver circuits the calculator offers, each constant tying a localized label to a
 * schematic drawing and a model. getEntries returns the static element list from one model class,
 * and getChart builds a fresh model of that class with order 1. The two filter-based constants
 * also pass themselves to their model's constructor. The remaining methods are shared by every
 * constant: two drawable ids, related note topics, suggested calculators, and the label as
 * toString.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import app.filter.MfbFilter;
import app.filter.SallenKeyLowpass;

import java.util.ArrayList;

public enum DriverType implements Schematic, Indexed {

	/**
	 * Each constant overrides both getEntries and getChart, and hands its string resource to the
	 * constructor to become its label.
	 */
	InverterFollowerDiffOutDriver(R.string.DrvInvFollowerDiff) {
		public final ArrayList getEntries() {
			return OpAmpGainStage.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new OpAmpGainStage(1);
		}
	},

	InverterFollowerDiffOutWithBiasDriver(R.string.DrvInvFollowerDiffBias) {
		public final ArrayList getEntries() {
			return InverterFollowerAmp.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new InverterFollowerAmp(1);
		}
	},

	HighImpSingleEndedToDiffOutDriver(R.string.DrvHighImpSingleToDiff) {
		public final ArrayList getEntries() {
			return DiffOutAmpCircuit.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new DiffOutAmpCircuit(1);
		}
	},

	SingleEndedToDiffOutDriver(R.string.DrvSingleToDiff) {
		public final ArrayList getEntries() {
			return SingleEndedToDiffDriver.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new SingleEndedToDiffDriver(1);
		}
	},

	/**
	 * The model built here passes this constant back to CircuitElement as its type, so both sides
	 * name the same driver.
	 */
	FullyDiffActTermDriver(R.string.DrvActTermFD) {
		public final ArrayList getEntries() {
			return FullyDiffActTermDriverModel.createSchematic();
		}

		public final CircuitElement getChart() {
			return new FullyDiffActTermDriverModel(1);
		}
	},

	InvActTermDriver(R.string.DrvActTermInv) {
		public final ArrayList getEntries() {
			return InvertingAmpDriver.schematicElements();
		}

		public final CircuitElement getChart() {
			return new InvertingAmpDriver(1);
		}
	},

	NonInvActTermDriver(R.string.DrvActTermNonInv) {
		public final ArrayList getEntries() {
			return NonInvertingAmpDriver.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new NonInvertingAmpDriver(1);
		}
	},

	DiffInDiffOutActTermDriver(R.string.DrvActTermDiffToDiff) {
		public final ArrayList getEntries() {
			return DiffDriverDesign.schematicShapes();
		}

		public final CircuitElement getChart() {
			return new DiffDriverDesign(1);
		}
	},

	DiffInBalOutActTermDriver(R.string.DrvActTermDiffToBal) {
		public final ArrayList getEntries() {
			return BalancedDiffAmpDriver.buildSchematicItems();
		}

		public final CircuitElement getChart() {
			return new BalancedDiffAmpDriver(1);
		}
	},

	SingleEndInBalOutActTermDriver(R.string.DrvActTermSingleToBal) {
		public final ArrayList getEntries() {
			return OpAmpDriver.buildLayout();
		}

		public final CircuitElement getChart() {
			return new OpAmpDriver(1);
		}
	},

	CompositeCurrentBoostedLineDriver(R.string.DrvCompositeCurrBoost) {
		public final ArrayList getEntries() {
			return FeedbackAmpCircuit.buildSchematic();
		}

		public final CircuitElement getChart() {
			return new FeedbackAmpCircuit(1);
		}
	},

	NonInvActCapCompensationDriver(R.string.DrvNonInvActCapCompensation) {
		public final ArrayList getEntries() {
			return NonInvertingAmp.buildSchematicElements();
		}

		public final CircuitElement getChart() {
			return new NonInvertingAmp(1);
		}
	},

	InvActCapCompensationDriver(R.string.DrvInvActCapCompensation) {
		public final ArrayList getEntries() {
			return MfbFilter.buildComponents();
		}

		// Unlike most constants, this one and the next pass this constant to the model along with
		// the order.
		public final CircuitElement getChart() {
			return new MfbFilter(this, 1);
		}
	},

	ActCapCompensationFullyDiffDriver(R.string.DrvActCapCompensationFullyDiff) {
		public final ArrayList getEntries() {
			return SallenKeyLowpass.buildBoard();
		}

		public final CircuitElement getChart() {
			return new SallenKeyLowpass(this, 1);
		}
	},

	DCMotorDriver(R.string.DrvDcMotor) {
		public final ArrayList getEntries() {
			return DcMotorDriverElement.buildSymbols();
		}

		public final CircuitElement getChart() {
			return new DcMotorDriverElement(1);
		}
	};

	/**
	 * Final and resolved once, so a later change of app language does not alter an already loaded
	 * label.
	 */
	private final String label;

	/**
	 * Runs during enum class initialization, so TheApp.loadString must already work the first time
	 * any DriverType is touched.
	 */
	DriverType(int resId) {
		this.label = TheApp.loadString(resId);
	}

	/**
	 * Returns a drawable resource id, not a position, and the same value for every constant;
	 * getCode likewise returns another drawable id.
	 */
	public final int getOrder() {
		return R.drawable.ico_drv;
	}

	public final int getCode() {
		return R.drawable.ico_drv_color48;
	}

	/**
	 * A new array is built on each call, so a caller that changes it does not affect other
	 * callers.
	 */
	final public NoteTopic[] getNotes() {
			return new NoteTopic[] { NoteTopic.OpAmpBoost, NoteTopic.DCServo,
							NoteTopic.Connections, NoteTopic.FactorGBW,
							NoteTopic.Stability, NoteTopic.ConversionFactors };
	}

	public final String toString() {
		return label;
	}

	/**
	 * Same for every constant and also rebuilt on each call.
	 */
	public final CalcType[] getSettings() {
		return new CalcType[]{CalcType.SlewRate, CalcType.OpAmpSelectForNoise, CalcType.MultistageAmp, CalcType.IncoherentSum, CalcType.ResThermalNoise,
						CalcType.ADC, CalcType.CompoundRes};
	}
}
