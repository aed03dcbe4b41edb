package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class TRaltatecElement extends CircuitElement implements Simulation {

	//inputs
	private double inputImpedance = 0.0;
	private double outputImpedance = 0.0;
	private double attenuation = 0.0;
	private ConnectionType connection = ConnectionType.SingleEnded;
	
	//computed
	private double r1Nominal = -1.0;
    private double r2Nominal = -1.0;
	private double r3Nominal = -1.0;
	//sweeps
	private double r1 = -1.0;
    private double r2 = -1.0;
	private double r3 = -1.0;

	TRaltatecElement(int id) {
		super(RaltatecType.TRaltatec, id);
		
		//setup property types
		AbstractMap map = getPropertySet();
		// The "Att" and "AttDb" fields are linked by mapValues. Their limits (2..10000 and
		// 6.0206..80 dB) have to stay consistent with each other.
		map.put("Att", new Message(3, R.string.AttInAtt, "6", 2.0, 10000.0));
		map.put("AttDb", new Message(3, R.string.AttInAttDb, "15.56", 6.0206, 80.0));
		map.put("In", new Message(3, R.string.AttInZin, "120", 1.0, 10000.0));
		map.put("Out", new Message(3, R.string.AttInZout, "75", 1.0, 10000.0));
		map.put("Conn", new Message(5, R.string.AttInConn, connection, ConnectionType.values()));
	}//end TRaltatecElement constructor

	//--- Schematic ---
    
	private double computeAttenuation() {
		// In balanced mode r1 and r3 hold one leg's value, so it is doubled to get the total
		// series resistance seen by the signal. computeInputImpedance and computeOutputImpedance
		// use the same doubling.
		double realR1 = r1;
		double realR3 = r3;
		
		switch (connection) {
		case Balanced:
			realR1 += r1;
			realR3 += r3;
			break;
		default:
			break;
		}//end switch connection
		
		double gain;
		// Returns the input-to-output voltage ratio (>= 1 for a passive network), loaded by Zi on
		// the source side and Zo on the load side. When r2 is not positive the shunt is treated as
		// open, which leaves a plain series divider.
		if (r2 > 0.0) {
			gain = ((outputImpedance + realR3) * (inputImpedance + realR1) +
					(inputImpedance + outputImpedance + realR3 + realR1) * r2) /
				  	(r2 * outputImpedance);
		} else {//disconnected, just use series resistors
			gain = (inputImpedance + outputImpedance + realR3 + realR1) /
				   outputImpedance;
		}//end else there is no parallel resistor

		return gain;
	}//end computeAttenuation
    
	private static ArrayList balancedSchematic() {
	    ArrayList children = new ArrayList();
	    
	    //resistors
	    children.add(new CompositeShape(100f, 150f, Shape.resistorHorizontal, "R1", -25f, 20f, 15f, 20f));
	    
	    children.add(new CompositeShape(100f, -150f, Shape.resistorHorizontal, "R1", -25f, -40f, 15f, -40f));

	    children.add(new CompositeShape(225f, 25f, Shape.resistorVertical, "R2", 20f, -20f, 20f, -40f));

	    children.add(new CompositeShape(300f, 150f, Shape.resistorHorizontal, "R3", -25f, 20f, 15f, 20f));

	    children.add(new CompositeShape(300f, -150f, Shape.resistorHorizontal, "R3", -25f, -40f, 15f, -40f));

	    children.add(new Line(new float[]{0f, 75f}, new float[]{150f, 150f}));
	    
	    children.add(new Line(new float[]{0f, 75f}, new float[]{-150f, -150f}));
	    
	    children.add(new Line(new float[]{375f, 450f}, new float[]{150f, 150f}));

	    children.add(new Line(new float[]{375f, 450f}, new float[]{-150f, -150f}));

	    children.add(new Line(new float[]{175f, 275f}, new float[]{150f, 150f}));

	    children.add(new Line(new float[]{175f, 275f}, new float[]{-150f, -150f}));

	    children.add(new Line(new float[]{225f, 225f}, new float[]{50f, 150f}));

	    children.add(new Line(new float[]{225f, 225f}, new float[]{-150f, -50f}));

	    //junction points
	    children.add(new Junction(225f, -150f));
	    
	    children.add(new Junction(225f, 150f));
	    
	    children.add(new TextLabel("A", 75f, -225f));
	    
	    children.add(new TextLabel("G", 75f, -250f));
	    
	    children.add(new TextLabel("Zi", 0f, 0f));
	    
	    children.add(new TextLabel("Zo", 450f, 0f, 1));
	    
	    return children;
	}//end balancedSchematic
    
	static ArrayList unbalancedSchematic() {
	    ArrayList children = new ArrayList();
	    
	    //resistors
	    children.add(new CompositeShape(100f, 150f, Shape.resistorHorizontal, "R1", -25f, 20f, 15f, 20f));
	    
	    children.add(new CompositeShape(225f, 75f, Shape.resistorVertical, "R2", 20f, -20f, 20f, -40f));

	    children.add(new CompositeShape(300f, 150f, Shape.resistorHorizontal, "R3", -25f, 20f, 15f, 20f));

	    children.add(new Line(new float[]{0f, 75f}, new float[]{150f, 150f}));
	    
	    children.add(new Line(new float[]{375f, 450f}, new float[]{150f, 150f}));

	    children.add(new Line(new float[]{175f, 275f}, new float[]{150f, 150f}));

	    children.add(new Line(new float[]{225f, 225f}, new float[]{100f, 150f}));

	    children.add(new Line(new float[]{0f, 450f}, new float[]{0f, 0f}));

	    //junction points
	    children.add(new Junction(225f, 150f));
	    
	    children.add(new Junction(225f, 0f));
	    
	    children.add(new TextLabel("A", 75f, -50f));
	    
	    children.add(new TextLabel("G", 75f, -75f));
	    
	    children.add(new TextLabel("Zi", 0f, 50f));
	    
	    children.add(new TextLabel("Zo", 450f, 60f, 1));
	    
	    return children;
	}//end unbalancedSchematic
	
	//--- Simulation Engine ---
	    
	private double computeInputImpedance() {
		double realR1 = r1;
		double realR3 = r3;
		
		switch (connection) {
		case Balanced:
			realR1 += r1;
			realR3 += r3;
			break;
		default:
			break;
		}//end switch connection
		
		double parallelLeg;
		// Impedance looking into the input with the output terminated in Zo: R1 in series with R2
		// parallel to (R3 + Zo), written as one fraction.
		if (r2 > 0.0) {
			parallelLeg  = (realR1 * r2 + (outputImpedance + realR3)*(r2 + realR1)) /
					   	   (outputImpedance + r2 + realR3);
		} else {//disconnected, just use series resistors
			parallelLeg = outputImpedance + realR1 + realR3;
		}//end else there is no parallel resistor

		return parallelLeg;
	}//end computeInputImpedance
    
	private double computeOutputImpedance() {
		double realR1 = r1;
		double realR3 = r3;
		
		switch (connection) {
		case Balanced:
			realR1 += r1;
			realR3 += r3;
			break;
		default:
			break;
		}//end switch connection
		
		double parallelLeg;
		// This is the mirror of the input case: R3 in series with R2 parallel to (R1 + Zi), with
		// the input terminated in Zi.
		if (r2 > 0.0) {
			parallelLeg  = (realR3*r2 + (realR3 + r2)*(inputImpedance + realR1)) /
							(inputImpedance + r2 + realR1);
		} else {//disconnected, just use series resistors
			parallelLeg = inputImpedance + realR1 + realR3;
		}//end else there is no parallel resistor

		return parallelLeg;
	}//end computeOutputImpedance
    
	private boolean hasSolution() {
		// R2 is not part of the test; R2 <= 0 is handled as an open shunt by the compute methods.
		return (r1Nominal > 0.0) && (r3Nominal > 0.0);
	}//end hasSolution
    
	/**
	 * -1 marks "not computed" both for the nominals and for the swept values.
	 */
	private void resetValues() {
		r1Nominal = r1 = r2Nominal = r2 = r3Nominal = r3 = -1.0;
	}//end resetValues

	@Override
	public final Simulation.Sweep getCircuit() {
		Simulation.Sweep c;
		
		// Without a solution there are no resistor values to stamp, so an empty circuit is
		// returned.
		if (hasSolution()) {
			ArrayList elems = new ArrayList();
			Element sensor;
			switch (connection) {
			case Balanced:
				// Node 1 is ground, via the Ground element below. Each setNode(pin, node) joins an
				// element pin to a numbered circuit node.
				elems.add(new app.stamp.Sweep().setNode(0,1).setNode(1,2));//+source
		
				elems.add(Resistor.ofResistance(inputImpedance)
			   								.setNode(0, 2)
			   								.setNode(1, 3));//Zi
		
				elems.add(Resistor2.create(r1)
		    								 .setNode(0, 3)
		    								 .setNode(1, 4));//r1 pos
		
				// The negative leg goes from ground node 1 to node 5. R2 bridges nodes 4 and 5,
				// and the voltmeter reads across the load between nodes 7 and 6.
				elems.add(Resistor2.create(r1)
		    								.setNode(0, 1)
		    								.setNode(1, 5));//r1 neg
				
				elems.add(Resistor2.create(r2)
		    								 .setNode(0, 4)
		    								 .setNode(1, 5));//r2 bal

				elems.add(Resistor2.create(r3)
		    								 .setNode(0, 4)
		    								 .setNode(1, 6));//r3 pos
		
				elems.add(Resistor2.create(r3)
		    								 .setNode(0, 5)
		    								 .setNode(1, 7));//r3 neg

				elems.add(Resistor.ofResistance(outputImpedance)
									 .setNode(0, 7)
									 .setNode(1, 6));//Zo

				elems.add(new Ground().setNode(0, 1));

				sensor = new Voltmeter().setNode(0, 7)
				 					    .setNode(1, 6);
				break;
			default:
				elems.add(new app.stamp.Sweep().setNode(0,1).setNode(1,2));//+source
		
				elems.add(Resistor.ofResistance(inputImpedance)
			   								.setNode(0, 2)
			   								.setNode(1, 3));//Zi
		
				elems.add(Resistor2.create(r1)
		    								 .setNode(0, 3)
		    								 .setNode(1, 4));//r1
		
				// In single-ended mode the shunt R2 goes from the R1/R3 junction (node 4) to
				// ground, and the load voltage is read from ground to node 5.
				elems.add(Resistor2.create(r2)
		    								 .setNode(0, 1)
		    								 .setNode(1, 4));//r2
				
				elems.add(Resistor2.create(r3)
		    								 .setNode(0, 4)
		    								 .setNode(1, 5));//r3

				elems.add(Resistor.ofResistance(outputImpedance)
									 .setNode(0, 1)
									 .setNode(1, 5));//Zo

				elems.add(new Ground().setNode(0, 1));

				sensor = new Voltmeter().setNode(0, 1)
				 					    .setNode(1, 5);
				break;
			}//end switch connection
	
			elems.add(sensor);
	    
			//create the sweep circuit itself
			c = Simulation.Sweep.createMagnitude(elems);
		} else {//no solution
			c = Simulation.Sweep.createEmpty();
		}//end if no solution
	
		return c;
	}//end getCircuit

	@Override
	public Component findProperty(String name, boolean bySweeps) {
		Component result;

		switch (name) {
		case "R1":
			result = new Component(this, name, 1,
				   r1Nominal, r1);
			break;
		case "R2":
			// In result mode R2 is hidden when it is not positive; sweep mode always lists it.
			if (bySweeps || (r2 > 0.0)) {
				result = new Component(this, name,
									   1, r2Nominal,
								       r2);
			} else {
				result = null;
			}//end if result/sweep
			break;
		case "R3":
			result = new Component(this, name, 1,
		   					   	   r3Nominal, r3);
			break;
		default:
			result = null;
			break;
		}//end switch name

		return result;
	}//end findProperty
    
	@Override
	public final ArrayList listProperties(boolean bySweeps) {
		ArrayList result = new ArrayList();

		//resistors
		result.add(new Component(this, "R1", 2,
				   r1Nominal, r1));
    
		result.add(new Component(this, "R2", 2,
								 r2Nominal, r2));
    
		result.add(new Component(this, "R3", 2,
				   r3Nominal, r3));
    
		//compute computed values
		Component compZi, compZo;
		Component compAtt;
		Component compGain;
		if (hasSolution()) {
			//input impedance
			double sweepZi = computeInputImpedance();
			compZi = new Component(this, "Zi", -49,
					UnitFormatter.formatResistanceNoUnit(sweepZi));
    
			//output impedance
			double sweepZo = computeOutputImpedance();
			compZo = new Component(this, "Zo", -49,
				      UnitFormatter.formatResistanceNoUnit(sweepZo));
    
			//attenuation and gain
			double sweepA = computeAttenuation();
			compAtt = new Component(this, "A", -49,
					TheApp.formatString(R.string.AttSchAtt2,
							UnitFormatter.formatScientific(sweepA),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(sweepA))));
    
			// Gain is the reciprocal of attenuation, for example A=6 gives G≈0.167. The sign of
			// the dB value flips.
			sweepA = 1.0 / sweepA;
			compGain = new Component(this, "G", -49,
					TheApp.formatString(R.string.AmpSchGain2,
							UnitFormatter.formatScientific(sweepA),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(sweepA))));
		} else {
			// With no solution, attenuation is shown as infinite and gain as zero (−∞ dB), since
			// no signal passes.
			compZi = new Component(this, "Zi", -49, "");
			compZo = new Component(this, "Zo", -49, "");
			compAtt = new Component(this, "A", -49,
					TheApp.formatString(R.string.AttSchAtt2, 
							"\u221e", 
							"\u221e"));
    
			compGain = new Component(this, "G", -49,
					TheApp.formatString(R.string.AmpSchGain2, "0", "\u2212\u221e"));
		}//end if solution
		result.add(compZi);
		result.add(compZo);
		result.add(compAtt);
		result.add(compGain);
    
		return result;
	}//end listProperties
    
	@Override
	public final float[][] getPoints() {
		float[][] pts = new float[3][];
		
		pts[0] = new float[] {1.0f, 1.0f};
		pts[1] = new float[] {1.0f, 1.0f};
		pts[2] = new float[] {1.0f};
		
		return pts;
	}//end getPoints
    
	@Override
	public ArrayList listElements(boolean bySweeps) {
		ArrayList elements = new ArrayList();
    
		StringPair item;
    
		if (hasSolution()) {
			double att = computeAttenuation();
			item = new StringPair(TheApp.loadString(R.string.AttAtt), 
							TheApp.formatString(R.string.SchVal2,  
									UnitFormatter.formatScientific(att), 
									UnitFormatter.formatDb(UnitFormatter.voltageToDb(att))));
    		elements.add(item);
    
			item = new StringPair(TheApp.loadString(R.string.SchGain),
					TheApp.formatString(R.string.SchGain2, 
							UnitFormatter.formatScientific(1.0/att), 
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(1.0/att))));
			elements.add(item);
    
			item = new StringPair(TheApp.loadString(R.string.AttZin), 
					UnitFormatter.formatResistance(computeInputImpedance()));
			elements.add(item);
    
			item = new StringPair(TheApp.loadString(R.string.AttZout),
					 UnitFormatter.formatResistance(computeOutputImpedance()));
		} else {
			item = new StringPair("", TheApp.loadString(R.string.SchNoSolution));
		}//end if solution

		// In the solution branch this adds the Zout pair; otherwise it adds the "no solution"
		// pair.
		elements.add(item);
    
		return elements;
	}//end listElements
    
	@Override
	public final ArrayList listChildren(boolean bySweeps) {
		ArrayList children;

		switch (connection) {
		case Balanced:
			children = balancedSchematic();
			break;
		default:
			children = unbalancedSchematic();
			break;
		}//end switch connection

		return children;
	}//end listChildren

	@Override
	public final void computeAll(double[] seriesA, double[] seriesB, double[] seriesC) {
		//reset
		resetValues();
    
		//compute
		double inputZ = inputImpedance;
		double outputZ = outputImpedance;
		double gain = attenuation;

		//only solve when the denominator is not zero
		double denom = gain*gain*outputZ - 4.0 * inputZ;
		// When denom is zero the nominals stay at -1 from resetValues, so hasSolution() is false
		// afterwards.
		if (denom != 0.0) {
			//compute resistor values for that exact input/output impedance
			r1Nominal = ((gain - 4.0)*gain*outputZ + 4.0*inputZ)
						*inputZ/denom;

			r2Nominal = 4.0*gain*inputZ*outputZ/denom;
			double numer3 = gain*gain*outputZ + 4.0*(1.0-gain)*inputZ;
			r3Nominal = numer3*outputZ/denom;

			// A negative R1 or R3 means the requested ratio cannot be reached with these
			// impedances; all values go back to -1 so hasSolution() reports no solution. R2 is not
			// checked here.
			if (r1Nominal < 0.0 || r3Nominal < 0.0) {//negative resistors
				resetValues();
				return;
			}//end if negative resistors
		}//end if denominator is not zero

		//balanced: R1 and R3 are split across both legs
		switch (connection) {
		case Balanced:
			// The formulas give the total series resistance per side; the balanced layout puts
			// half in each leg, so the two R1 and two R3 resistors together equal the single-ended
			// value.
			r1Nominal *= 0.5;
			r3Nominal *= 0.5;
			break;
		default:
			break;
		}//end switch connection

		//sweep changed resistors
		sweepAll(seriesA, seriesB, seriesC);
	}//end computeAll

	@Override
	public final void setValue(String name, double value) throws CalcException {
		//validate
		if (value <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
					name));
		}//end if bad value

		switch (name) {
		case "R1":
			// Setting a value directly moves both the nominal and the swept value, so later sweep
			// range checks are measured from it.
			this.r1Nominal = r1 = value;
			break;
		case "R2":
			this.r2Nominal = r2 = value;
			break;
		case "R3":
			this.r3Nominal = r3 = value;
			break;
		default:;
		}//end switch name
	}//end setValue
    
	@Override
	public final void setSweep(String name, double value, 
							   double[] seriesA, double[] seriesB, double[] seriesC) 
							   throws CalcException {
		//check if value is valid
		if (value <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
					name, UnitFormatter.formatResistance(value)));
		}//end if bad value

		//check each value based on nominal with the sweep range
		switch (name) {
		case "R1":
			// A swept value must stay within ±20% of its nominal; for example a nominal of 100
			// allows 80..120.
			if (Math.abs((value / r1Nominal) - 1.0) > 0.2) {//out of range
				throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
						name, UnitFormatter.formatResistance(value)));
			}//end if out of sweep range
			this.r1 = value;
			break;
		case "R2":
			if (Math.abs((value / r2Nominal) - 1.0) > 0.2) {//out of range
				throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
						name, UnitFormatter.formatResistance(value)));
			}//end if out of sweep range
			r2 = value;
			break;
		case "R3":
			if (Math.abs((value / r3Nominal) - 1.0) > 0.2) {//out of range
				throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
						name, UnitFormatter.formatResistance(value)));
			}//end if out of sweep range
			this.r3 = value;
			break;
		default:;
		}//end switch name
	}//end setSweep
    
	@Override
	public final void sweepAll(double[] seriesA, double[] seriesB, double[] seriesC) {
		//pick nearest value
		r1 = ESeries.roundToNearest(r1Nominal, seriesA);
		r2 = ESeries.roundToNearest(r2Nominal, seriesA);
		r3 = ESeries.roundToNearest(r3Nominal, seriesA);
	}//end sweepAll
	

	@Override
	public final void loadProperties(ParamMap pm) throws CalcException {
		attenuation = pm.getDouble("Att");
		inputImpedance = pm.getDouble("In");
		outputImpedance = pm.getDouble("Out");
		connection = (ConnectionType)pm.getRaw("Conn");
	}//end loadProperties
    
	@Override
	public final Map mapValues(Object key, Object val) {
		Map result;
		if (key.equals("Att")) {//compute attenuation in dB
			result = new HashMap();
			try {
				double mult = UnitFormatter.parseValue(val.toString());
				// A ratio of zero or less has no dB value, so the paired field is cleared. The
				// same applies to unparsable text.
				if (mult > 0.0) {
					mult = UnitFormatter.voltageToDb(mult);
					result.put("AttDb", UnitFormatter.formatScientific(mult));
				} else {
					result.put("AttDb", "");
				}//end if valid
			} catch (NumberFormatException nfe) {
				result.put("AttDb", "");
			}//end try/catch
		} else if (key.equals("AttDb")) {//compute attenuation ratio
			result = new HashMap();
			try {
				double db = UnitFormatter.parseValue(val.toString());
				// Negative dB would mean gain, which is impossible for a passive raltatec, so
				// the ratio field is cleared.
				if (db >= 0.0) {
					db = UnitFormatter.dbVoltageRatio(db);
					result.put("Att", UnitFormatter.formatScientific(db));
				} else {
					result.put("Att", "");
				}//end if valid
			} catch (NumberFormatException nfe) {
				result.put("Att", "");
			}//end try/catch
		} else {//unsupported
			result = null;
		}//end if key

		return result;
	}//end mapValues
    
	private enum ConnectionType{
	    SingleEnded(R.string.AttInSE),
	    Balanced(R.string.AttInBal);
	    
	    private final String label;

		ConnectionType(int labelRes) {
			// The label is loaded once when the enum class initialises, so it will not follow a
			// later locale change.
			label = TheApp.loadString(labelRes);
		}//end constructor

		@Override
	    public final String toString() {
	        return label;
	    }//end toString
	};//end ConnectionType enum
	
}//end TRaltatecElement class
