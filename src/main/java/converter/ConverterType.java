/*
 * Enumerates the switching converter topologies offered to the user, each with a localized label.
 * Every constant overrides two methods: getEntries returns the static schematic shapes from a
 * matching model class, and getChart builds a fresh model instance of that class with width 1. The
 * shared methods return the same icons, note topics and related calculators for every constant.
 * The label is resolved from its string resource once, when the constant is built, and toString
 * returns it.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;
import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum ConverterType implements Schematic, Indexed {
/**
 * Every constant follows this same pattern, and each getChart call returns a new, unloaded model,
 * so callers must load its properties before computing.
 */
BoostBasic(R.string.PwrBoostBasic) {
	@Override
	public final ArrayList getEntries() {
		return BoostConverter.buildSchematicLayout();
	}

	@Override
	public final CircuitElement getChart() {
		return new BoostConverter(1);
	}
},

BuckBasic(R.string.PwrBuckBasic) {
	@Override
	public final ArrayList getEntries() {
		return BuckConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new BuckConverter(1);
	}
},

InvBuckBoostBasic(R.string.PwrInvBuckBoostBasic) {
	@Override
	public final ArrayList getEntries() {
		return InvBuckBoostModel.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new InvBuckBoostModel(1);
	}
},

SepicBasic(R.string.PwrSepicBasic) {
	@Override
	public final ArrayList getEntries() {
		return SepicModel2.buildSchematicLayout();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicModel2(1);
	}
},

CukBasic(R.string.PwrCukBasic) {
	@Override
	public final ArrayList getEntries() {
		return SepicConverter3.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicConverter3(1);
	}
},

ZetaBasic(R.string.PwrZetaBasic) {
	@Override
	public final ArrayList getEntries() {
		return SepicModel.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicModel(1);
	}
},

FlybackBasic(R.string.PwrFlybackBasic) {
	@Override
	public final ArrayList getEntries() {
		return FlybackConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new FlybackConverter(1);
	}
},

ForwardBasic(R.string.PwrForwardBasic) {
	@Override
	public final ArrayList getEntries() {
		return ForwardConverter.createSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new ForwardConverter(1);
	}
},

ForwardTwoSwBasic(R.string.PwrForwardTwoSwBasic) {
	@Override
	public final ArrayList getEntries() {
		return ForwardConverter2.buildSchematicShapes();
	}

	@Override
	public final CircuitElement getChart() {
		return new ForwardConverter2(1);
	}
},

ForwardActiveClampBasic(R.string.PwrForwardActiveClampBasic) {
	@Override
	public final ArrayList getEntries() {
		return ForwardActiveClampConverter.getLowSideSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new ForwardActiveClampConverter(1);
	}
},

HalfBridgeBasic(R.string.PwrHalfBridgeBasic) {
	@Override
	public final ArrayList getEntries() {
		return HalfBridgeModel.buildSchematicItems();
	}

	@Override
	public final CircuitElement getChart() {
		return new HalfBridgeModel(1);
	}
},

PushPullBasic(R.string.PwrPushPullVMBasic) {
	@Override
	public final ArrayList getEntries() {
		return PushPullConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new PushPullConverter(1);
	}
},

FullBridgeBasic(R.string.PwrFullBridgeBasic) {
	@Override
	public final ArrayList getEntries() {
		return FullBridgeConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new FullBridgeConverter(1);
	}
},

PhaseShiftedFullBridgeBasic(R.string.PwrPhaseShiftFullBridgeBasic) {
	@Override
	public final ArrayList getEntries() {
		return PhaseShiftFullBridge.buildSchematicLayout();
	}

	@Override
	public final CircuitElement getChart() {
		return new PhaseShiftFullBridge(1);
	}
},

BoostConv(R.string.PwrBoostConv) {
	@Override
	public final ArrayList getEntries() {
		return BoostConverter2.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new BoostConverter2(1);
	}
},

BoostDualConv(R.string.PwrBoostDualConv) {
	@Override
	public final ArrayList getEntries() {
		return BoostSepicConverter.createSchematicItems();
	}

	@Override
	public final CircuitElement getChart() {
		return new BoostSepicConverter(1);
	}
},

/**
 * BoostConvDcmModel passes this constant back to its superclass, so the model and its entry refer
 * to each other.
 */
BoostConvDCM(R.string.PwrBoostConvDCM) {
	@Override
	public final ArrayList getEntries() {
		return BoostConvDcmModel.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new BoostConvDcmModel(1);
	}
},

BoostDualConvDCM(R.string.PwrBoostDualConvDCM) {
	@Override
	public final ArrayList getEntries() {
		return DualBoostConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new DualBoostConverter(1);
	}
},

BuckConv(R.string.PwrBuckConv) {
	@Override
	public final ArrayList getEntries() {
		return BuckConverterModel.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new BuckConverterModel(1);
	}
},

BuckDualConv(R.string.PwrBuckDualConv) {
	@Override
	public final ArrayList getEntries() {
		return BuckDualConverter.buildSchematic();
	}

	@Override
	public final CircuitElement getChart() {
		return new BuckDualConverter(1);
	}
},

SepicConv(R.string.PwrSepicConv) {
	@Override
	public final ArrayList getEntries() {
		return SepicConverter2.uncoupledLayout();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicConverter2(1);
	}
},

CukConv(R.string.PwrCukConv) {
	@Override
	public final ArrayList getEntries() {
		return SepicConverter4.buildUncoupledLayout();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicConverter4(1);
	}
},

SepicDualConv(R.string.PwrSepicDualConv) {
	@Override
	public final ArrayList getEntries() {
		return SepicConverter.schematicLayoutC();
	}

	@Override
	public final CircuitElement getChart() {
		return new SepicConverter(1);
	}
},

ZetaConv(R.string.PwrZetaConv) {
	@Override
	public final ArrayList getEntries() {
		return ZetaConverterModel.uncoupledShapes();
	}

	@Override
	public final CircuitElement getChart() {
		return new ZetaConverterModel(1);
	}
};

/**
 * Loaded once in the constructor and never reloaded, so it holds whatever text the resource gave
 * at enum initialization.
 */
private final String label;

private ConverterType(int strResId) {
	label = TheApp.loadString(strResId);
}

/**
 * getOrder and getCode return drawable resource ids, and these are identical for all constants
 * rather than a position or a per-constant code.
 */
@Override
public final int getOrder() {
	return R.drawable.ico_swpower;
}

@Override
public final int getCode() {
	return R.drawable.ico_swpower_color48;
}

@Override
public final NoteTopic[] getNotes() {
	// A new array is built on each call and lists the same eight topics for every topology, so
	// changing it affects no other caller.
	return new NoteTopic[] {NoteTopic.Components, NoteTopic.VoltConvDuty, NoteTopic.CriticalPathDCDC, NoteTopic.PowerTips,
		NoteTopic.Stability, NoteTopic.PcbCopper, NoteTopic.Isolation, NoteTopic.Surges};
}

@Override
public final String toString() {
	// Returning the label lets lists of these constants show the localized name.
	return label;
}

@Override
public final CalcType[] getSettings() {
	// The same twelve related calculators are offered for every topology, in a fresh array on each
	// call.
	return new CalcType[] {CalcType.CoupledInd, CalcType.OvershootLowpassFlt, CalcType.DutyToTime, CalcType.UnresonantGateDriving, CalcType.SnubberRC, CalcType.FlybackSnubberRCD,
		CalcType.ForwardSnubberRCD, CalcType.RmsMeanAndLosses, CalcType.BulkCap, CalcType.CapCurrentSharing, CalcType.LedResistor, CalcType.TraceTemperature};
}
}
