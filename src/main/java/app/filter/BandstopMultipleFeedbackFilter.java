/*
 * Builds a band-stop filter from two child stages: a multiple-feedback bandpass stage at index 0
 * and an inverting amplifier at index 1. Every method below reaches the children by those fixed
 * positions. loadProperties fixes the bandpass gain and hands the user's gain and frequency to the
 * amplifier. computeAll sizes both children in turn, getCircuit merges their stamps into one
 * netlist with a shared ground and output meter, and listElements rewrites the bandpass summary so
 * it describes the combined response.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.Voltmeter;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import model.CalcException;
import model.CircuitElement;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * BandstopMultipleFeedbackFilter: band-stop built from a multiple-feedback bandpass stage
 * followed by an inverting summing amplifier.
 */
final class BandstopMultipleFeedbackFilter extends CompositeFilter implements Simulation {

	/**
	 * The order of the children is fixed here, and the casts elsewhere depend on it; the bandpass
	 * property set is copied into this element's set so the composite exposes the bandpass inputs.
	 */
	BandstopMultipleFeedbackFilter() {
		super(BandstopFilterType.BandstopTwoPoleMultipleFeedback);
		CircuitElement bandpass = new BandpassMfbFilter(1);
		getPropertySet().putAll(bandpass.getPropertySet());
		children.add(bandpass);
		children.add(new InvertingAmplifier(2));
	}

	/**
	 * Starts from the bandpass layout, moves each amplifier shape 500 units right, and adds the
	 * wire and junction that join the two drawings; listChildren returns that same wire and
	 * junction.
	 */
	static ArrayList buildSchematicItems() {
		ArrayList items = BandpassMfbFilter.createLayout();
		Iterator amp = InvertingAmplifier.buildSchematic().iterator();
		while (amp.hasNext()) {
			Shape shape = (Shape) amp.next();
			shape.shift(500, 0);
			items.add(shape);
		}
		items.add(new Line(new float[]{50, 50, 500}, new float[]{150, 200, 200}));
		items.add(new Junction(50, 150));
		return items;
	}

	@Override
	public final Simulation.Sweep getCircuit() {
		BandpassMfbFilter bandpass = (BandpassMfbFilter) children.get(0);
		// The amplifier stamps attach at nodes 2, 5 and 6 of this bandpass netlist, so those
		// numbers must follow the node numbering of buildEquationModels.
		ArrayList elements = bandpass.buildEquationModels();
		((InvertingAmplifier) children.get(1)).addStamps(elements, 2, 5, 6);
		elements.add(new Ground().setNode(0, 1));
		elements.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
		return Simulation.Sweep.createGainSweep(elements, bandpass.getNominalValue());
	}

	@Override
	public final ArrayList listProperties(boolean showMath) {
		return new ArrayList(0);
	}

	@Override
	public final float[][] getPoints() {
		return (float[][]) new float[][]{{1, 1}, {1}, {1}};
	}

	@Override
	public final ArrayList listElements(boolean includeInitials) {
		// Overall gain is the product of the two stage gains, e.g. amplifier 2 times bandpass 1
		// gives 2, shown as about 6 dB.
		double peakGain = ((FilterStage) children.get(1)).nominalGain();
		FilterStage bandpass = (FilterStage) children.get(0);
		peakGain *= bandpass.nominalGain();
		ArrayList elements = bandpass.listElements(includeInitials);
		String topoLabel = TheApp.loadString(R.string.FltTopology);
		String gainLabel = TheApp.loadString(R.string.SchGain);
		String widthLabel = TheApp.loadString(R.string.FltPassbandWidth);
		// Only three rows are replaced: topology becomes this filter's kind, gain becomes the
		// combined value, and the passband width keeps its number under the rejection band label;
		// any other row skips the set through continue.
		for (int i = 0, count = elements.size(); i < count; i++) {
			StringPair pair = (StringPair) elements.get(i);
			if (pair.first.equals(topoLabel)) {
				pair = new StringPair(topoLabel, (kind).toString());
			} else if (pair.first.equals(gainLabel)) {
				pair = new StringPair(gainLabel, TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(peakGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain))));
			} else if (pair.first.equals(widthLabel)) {
				pair = new StringPair(TheApp.loadString(R.string.FltRejectionBand), pair.second);
			} else { continue; }
			elements.set(i, pair);
		}
		return elements;
	}

	@Override
	public final ArrayList listChildren(boolean flipVertical) {
		ArrayList children = new ArrayList(0);
		children.add(new Line(new float[]{50, 50, 500}, new float[]{150, 200, 200}));
		children.add(new Junction(50, 150));
		return children;
	}

	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		((CircuitElement) children.get(0)).computeAll(rSeries, cSeries, lSeries);
		((CircuitElement) children.get(1)).computeAll(rSeries, cSeries, lSeries);
	}

	@Override
	public final void loadProperties(ParamMap properties) throws CalcException {
		CircuitElement subelement = (CircuitElement) children.get(0);
		ParamMap subproperties = subelement.getPropertySet();
		// The bandpass is given a fixed gain message of "1", while the user's Gain and Freq go to
		// the amplifier, so the amplifier sets the overall gain.
		subproperties.put("Gain", new Message(3, R.string.FltInGain, "1", 1E-3, 1000));
		subelement.loadProperties(subproperties);
		subelement = (CircuitElement) children.get(1);
		subproperties = subelement.getPropertySet();
		subproperties.put("Gain", (Message) properties.get("Gain"));
		subproperties.put("Freq", (Message) properties.get("Freq"));
		subelement.loadProperties(subproperties);
	}

	@Override
	public final Map mapValues(Object oldTarget, Object newTarget) {
		return ((CircuitElement) children.get(0)).mapValues(oldTarget, newTarget);
	}

}
