/*
 * Lists the power-supply calculators as enum constants, each carrying a display label. Each
 * constant overrides two factory methods: getEntries returns the schematic shapes, and getChart
 * returns a new model created with id 1. The shared methods give every topology the same two
 * icons, the same seven note topics and the same nineteen helper calculations, each array built
 * fresh per call.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import drawing.Shape;

import java.util.ArrayList;

public enum PowerTopology implements Schematic, Indexed
{
    FeedbackResistorDivider(R.string.PwrFeedbackResDiv) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return  DcdcFeedbackDivider.buildSchematic();
	}
	@Override
	public final CircuitElement getChart() {
	    return new DcdcFeedbackDivider(1);
	}
    },
    
    // Adjustment Voltage Divider
    AdjFeedbackResistorDivider(R.string.PwrAdjFeedbackResDiv) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return  AdjFeedbackDivider.createLayout();
	}
	@Override
	public final CircuitElement getChart() {
	    return new AdjFeedbackDivider(1);
	}
    },

    ZenerDiode(R.string.PwrZener)
    {
	@Override
	public final ArrayList<Shape> getEntries()
	{
	    return ZenerRegulator.createElements();
	}
	
	@Override
	public final CircuitElement getChart()
	{
	    return new ZenerRegulator(1);
	}
    },

    /**
     * ParallelPwrConvModel passes this constant to its superclass, tying each model back to this
     * entry.
     */
    ParallelPwrConv(R.string.PwrParallelPwrConv)
    {
	@Override
	public final ArrayList<Shape> getEntries()
	{
	    return ParallelPwrConvModel.createComponentList();
	}
	
	@Override
	public final CircuitElement getChart()
	{
	    return new ParallelPwrConvModel(1);
	}
    },


    InputDampedFilterRC(R.string.PwrInDampedFltRC) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return  DampedFilterRc.buildDiagramItems();
	}
	@Override
	public final CircuitElement getChart() {
	    return new DampedFilterRc(1);
	}
    },

    InputDampedFilterParallelRL(R.string.PwrInDampedFltPRL) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return DampedInputFilter.schematicElements();
	}
	@Override
	public final CircuitElement getChart() {
	    return new DampedInputFilter(1);
	}
    },
    InputDampedFilterSeriesRL(R.string.PwrInDampedFltSRL) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return DampedSeriesRlInputFilter.createSchematicItems();
	}
	@Override
	public final CircuitElement getChart() {
	    return new DampedSeriesRlInputFilter(1);
	}
    },
    SecondStageDampedFilter(R.string.PwrSecondStageDampedFilter) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return SecondStageFilter.createElements();
	}
	@Override
	public final CircuitElement getChart() {
	    return new SecondStageFilter(1);
	}
    },

    BjtCapacitanceMultiplier(R.string.PwrBjtCapacitanceMultiplier) {
	@Override
	public final ArrayList<Shape> getEntries() {
	    return BjtRaltatec.createSchematicShapes();
	}
	@Override
	public final CircuitElement getChart() {
	    return new BjtRaltatec(1);
	}
    },

    VoltageMultiplier(R.string.PwrVoltageMultiplier)
    {
	@Override
	public final ArrayList<Shape> getEntries()
	{
	    return VoltageMultiplierModel.createComponentList();
	}
	
	@Override
	public final CircuitElement getChart()
	{
	    return new VoltageMultiplierModel(1);
	}
    },
    
    FoldbackCurrentLimiting(R.string.PwrFoldbackCurrLimit)
    {
	@Override
	public final ArrayList<Shape> getEntries()
	{
	    return FoldbackCurrentLimiter.buildSchematic();
	}
	
	@Override
	public final CircuitElement getChart()
	{
	    return new FoldbackCurrentLimiter(1);
	}
    }   
    
    ;
    
    private final String label;
    
    /**
     * The label is loaded when the enum class initializes, so TheApp must already resolve string
     * resources the first time PowerTopology is used; toString returns it.
     */
    private PowerTopology(int tag)
    {
	this.label = TheApp.loadString(tag);
    }

    /**
     * getOrder and getCode both return drawable resource ids, a plain and a colored power icon,
     * shared by all topologies.
     */
    @Override
    public final int getOrder()
    {
	return R.drawable.ico_power;
    }
    
    @Override
    public final int getCode()
    {
	return R.drawable.ico_power_color48;
    }
    
    @Override
    public final NoteTopic[] getNotes()
    {
	NoteTopic[] topics;
	
	// The size must match the seven topics assigned below, and a new array is built on each call.
	topics = new NoteTopic[7];
	
	topics[0] = NoteTopic.Components;
	
	topics[1] = NoteTopic.PowerTips;
	
	topics[2] = NoteTopic.Surges;

	topics[3] = NoteTopic.PcbCopper;
	
	topics[4] = NoteTopic.Isolation;

	topics[5] = NoteTopic.Stability;

	topics[6] = NoteTopic.ConversionFactors;

	return topics;
    }
    
    @Override
    public final String toString()
    {
	return this.label;
    }
    
    @Override
    public final CalcType[] getSettings()
    {
	CalcType[] options;
	
	// Nineteen slots, indexes 0 to 18; adding a calculation means raising this size as well.
	options = new CalcType[19];
	options[0] = CalcType.IndVoltSecond;
	options[1] = CalcType.CapAmpereSecond;
	options[2] = CalcType.CompoundRes;
	options[3] = CalcType.CompoundCap;
	options[4] = CalcType.CompoundInd;
	options[5] = CalcType.CoupledInd;
	options[6] = CalcType.OvershootLowpassFlt;
	options[7] = CalcType.LowpassFltParams;
	options[8] = CalcType.DutyToTime;
	options[9] = CalcType.UnresonantGateDriving;
	options[10] = CalcType.SnubberRC;
	options[11] = CalcType.FlybackSnubberRCD;
	options[12] = CalcType.ForwardSnubberRCD;
	options[13] = CalcType.RmsMeanAndLosses;
	options[14] = CalcType.BulkCap;
	options[15] = CalcType.CapCurrentSharing;
	options[16] = CalcType.LedResistor;
	options[17] = CalcType.TraceTemperature;
	options[18] = CalcType.PlanarInductor;

	return options;
    }
}
