/*
 * Designs a single op-amp transimpedance stage. The Gain property in volts per ampere becomes the
 * feedback resistor R1, and the Freq property sets the -3 dB corner from which C1 = 1/(2π·R1·f)
 * follows. loadProperties sets the gain, frequency and default noise band, computeAll rounds R1
 * and C1 to series values, and setValue and setSweep override parts or noise inputs within checked
 * limits. The listing methods report the transimpedance, the op-amp gain-bandwidth needed given
 * the input capacitance Cin, and a noise summary built from R1's thermal noise over Fmin to Fmax.
 */
package amplifier;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * R1 and C1 keep target and chosen values, while Cin, the noise density, band edges and
 * temperature are single values used as entered.
 */
final class TransimpedanceAmp extends CircuitElement
{
  private double r1Value;
  private double r1Solved;
  private double c1Value;
  private double c1Solved;
  /**
   * Has no rounded counterpart, so findProperty and listProperties report the same number as both
   * target and chosen value.
   */
  private double cinValue;

  /**
   * Target transimpedance in V/A, which is also the ideal R1 in ohms, while freq is the -3 dB
   * corner in hertz.
   */
  private double gain;
  private double freq;
  /**
   * Op-amp voltage noise density, band edges for the integrated noise, and temperature in degrees
   * Celsius.
   */
  private double noiseVoltage;
  private double fMin;
  private double fMax;
  private double temperature;

  TransimpedanceAmp(int label)
  {
    super(CurrentSourceType.TransimpedanceAmplifier, label);
    
    r1Value = -1;    // initially unsolved
    c1Value = -1;    // initially unsolved
    // Default input capacitance of 10 pF.
    cinValue = 1e-11;
    r1Solved = -1;   // initially unsolved
    c1Solved = -1;   // initially unsolved
    
    gain = 0;
    freq = 0;
    // Default noise density of 5 nV per root hertz, with 25 °C below.
    noiseVoltage = 5e-9;
    fMin = 0;      // set when the properties are loaded
    fMax = 0;      // set when the properties are loaded
    temperature = 25;
    
    AbstractMap<String,Message> titles = getPropertySet();
    // The default Gain text is the expression 4.8 V over 2.4 µA, which is 2 MΩ.
    titles.put("Gain", new Message(3, R.string.CurrRcvInGainVA, "4.8/2.4e-6", 0.001, 1e8));
    titles.put("Freq", new Message(3, R.string.CurrRcvInFreq3dB, "20k", 1, 1e12));
  }

  /**
   * listChildren appends labels to the returned list, so a new list is built on each call.
   */
  static ArrayList buildLayout()
  {
    ArrayList shapes = new ArrayList<>();
    shapes.add(new CompositeShape(225, 50, Shape.opAmp, "U1", 40, -10, 40, -100));
    shapes.add(new CompositeShape(75, 25, Shape.capacitorVertical, "Cin", 5, 0, 5, -40));
    shapes.add(new CompositeShape(300, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    shapes.add(new CompositeShape(200, 100, Shape.capacitorHorizontal, "C1", 0, 25, -10, -40));
    shapes.add(new CompositeShape(75, -25, Shape.ground));
    shapes.add(new CompositeShape(175, -25, Shape.ground));
    shapes.add(new TextLabel(150, -15, TheApp.loadString(R.string.SchVref)));
    shapes.add(new Line(new float[]{0, 275}, new float[]{150, 150}));
    shapes.add(new Line(new float[]{75, 75}, new float[]{50, 150}));
    shapes.add(new Line(new float[]{175, 175}, new float[]{25, 150}));
    shapes.add(new Line(new float[]{250, 375}, new float[]{100, 100}));
    shapes.add(new Line(new float[]{375, 375, 450}, new float[]{0, 150, 150}));

    shapes.add(new Junction(75, 150));
    shapes.add(new Junction(175, 100));
    shapes.add(new Junction(175, 150));
    shapes.add(new Junction(375, 100));
    shapes.add(new Junction(375, 150));
    
    return shapes;
  }

  /**
   * Once C1 exists, the needed bandwidth is (Cin + C1)/(2π·R1·C1²). For example, Cin = 10 pF, C1 =
   * 3.9 pF and R1 = 2 MΩ give 13.9e-12/1.911e-16 ≈ 72.7 kHz.
   */
  private double minGbw()
  {
    // A negative Cin counts as zero.
    double cf = (cinValue < 0) ? 0 : cinValue;
    // Until a positive C1 exists (c1Solved starts at -1), the simpler gain, freq and ×100 estimate
    // via multiplyAll is used.
    if (c1Solved > 0)
    {
      // note: Cin is not necessarily zero in this math
      return (cf + c1Solved) / (2 * Math.PI * r1Solved * c1Solved * c1Solved);
    }
    return multiplyAll(gain, freq, 100);
  }
  
  // noise crossover frequency, zero without input capacitance
  private double noiseFreq()
  {
    // R1's thermal noise current equals the current Vn drives through Cin, 2π·f·Vn·Cin, at the
    // returned frequency.
    return (cinValue > 0) ? Math.sqrt(UnitFormatter.thermalNoiseCurrentSquared(r1Solved, temperature))
        / (2 * Math.PI * noiseVoltage * cinValue) : 0;
  }

  private double getR1Solved()
  {
    return r1Solved;
  }

  private double errorNoise()
  {
    // Scales R1's thermal noise density by the square root of (fMax − fMin)·π/2. The default band
    // for 20 kHz, 0.2 Hz to 20 kHz, gives a multiplier of about 177.
    return Math.sqrt(UnitFormatter.thermalNoiseVoltageSquared(r1Solved, temperature)) * Math.sqrt((fMax - fMin) * 0.5 * Math.PI);
  }

  /**
   * Exposes the noise inputs Vn, Fmin, Fmax and T next to the parts so they can be edited the same
   * way, and unknown names give null.
   */
  @Override
  public final Component findProperty(String property, boolean isOpamp)
  {
    switch (property)
    {
      case "R1":
        return new Component(this, property, 1, r1Value, r1Solved);

      case "C1":
        return new Component(this, property, 4, c1Value, c1Solved);

      case "Cin":
        return new Component(this, property, 4, cinValue, cinValue);

      case "U1":
        Component u1Component = new Component(this, property, 47, TheApp.loadString(R.string.LblOA));
        if (!isOpamp)
        {
          u1Component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
        }
        return u1Component;
        
      case "Vn":
        return new Component(this, property, -21, noiseVoltage, noiseVoltage);

      case "Fmin":
        return new Component(this, property, -18, fMin, fMin);
        
      case "Fmax":
        return new Component(this, property, -18, fMax, fMax);
        
      case "T":
        return new Component(this, property, -15, temperature, temperature);
        
      default:
        return null;
    }
  }

  /**
   * Parts come first, then text lines whose names (G, Vn, Fmin, Fmax, T, Ern, Fx) match the labels
   * listChildren draws.
   */
  @Override
  public final ArrayList<Component> listProperties(boolean isOpamp)
  {
    ArrayList<Component> comps = new ArrayList<>();
    Component rf = new Component(this, "R1", 1, r1Value, r1Solved);
    comps.add(rf);
    Component cf = new Component(this, "C1", 4, c1Value, c1Solved);
    comps.add(cf);
    Component cin = new Component(this, "Cin", 4, cinValue, cinValue);
    comps.add(cin);
    
    Component comp3 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
    if (!isOpamp)
    {
      comp3.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
    }
    comps.add(comp3);
    
    // Shows the chosen R1 as the gain, since ohms equal V/A for this stage.
    String s = TheApp.formatString(R.string.CurrSchGainVA1, UnitFormatter.formatScientific(getR1Solved()));
    comps.add(new Component(this, "G", -49, s));
    
    s = TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(noiseVoltage));
    comps.add(new Component(this, "Vn", -49, s));
    
    s = TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin));
    comps.add(new Component(this, "Fmin", -49, s));
    
    s = TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax));
    comps.add(new Component(this, "Fmax", -49, s));
    
    s = TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature));
    comps.add(new Component(this, "T", -49, s));

    double ern = errorNoise();
    // The integrated noise is shown both in volts and in dBu.
    s = TheApp.formatString(R.string.AmpSchRTN2, UnitFormatter.formatVolt(ern), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(ern)));
    comps.add(new Component(this, "Ern", -49, s));

    s = TheApp.formatString(R.string.AmpSchFx1, UnitFormatter.formatHertz(noiseFreq()));
    comps.add(new Component(this, "Fx", -49, s));

    return comps;
  }

  @Override
  public final ArrayList<StringPair> listElements(boolean isOpamp)
  {
    ArrayList<StringPair> strings = new ArrayList<>();
    String s = TheApp.formatString(R.string.SchGainVA1, UnitFormatter.formatScientific(getR1Solved()));
    strings.add(new StringPair(TheApp.loadString(R.string.CurrRcvTransimpedance), s));
    if (!isOpamp)
    {
      strings.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGbw())));
    }
    return strings;
  }

  @Override
  public final ArrayList listChildren(boolean isOpamp)
  {
    // Adds the gain label and a tertiary-colour box from (10,190) to (440,350) whose six text
    // rows, 25 units apart, match the listProperties names.
    ArrayList shapes = buildLayout();
    shapes.add(new TextLabel("G", 75, -100));
    
    shapes.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10, 10, 440, 440, 10}, new float[]{190, 350, 350, 190, 190}));
    shapes.add(new TextLabel("Fx", 20, 200));
    shapes.add(new TextLabel("Ern", 20, 225));
    shapes.add(new TextLabel("Fmax", 20, 250));
    shapes.add(new TextLabel("Fmin", 20, 275));
    shapes.add(new TextLabel("T", 20, 300));
    shapes.add(new TextLabel("Vn", 20, 325));    
    
    return shapes;
  }

  /**
   * otherSeriesFloor rounds capacitors. For example, R1 = 2 MΩ and freq = 20 kHz give C1 =
   * 1/(2π·2e6·2e4) ≈ 3.98 pF before rounding down.
   */
  @Override
  public final void computeAll(double[] firstSeriesFloor, double[] otherSeriesFloor, double[] unused)
  {
    // Solve for the feedback capacitor C1 that will give the specified -3 dB frequency.
    r1Value = gain;                                                      // this is the design goal resistance (not standard values)
    r1Solved = ESeries.roundToNearest(r1Value, firstSeriesFloor);        // round to nearest resistor
    c1Value = 1 / (2 * Math.PI * r1Solved * freq);                       // this is the ideal capacitance for the frequency (not standard values)
    // Rounding C1 down keeps the actual corner 1/(2π·R1·C1) at or above freq.
    c1Solved = ESeries.floorValue(c1Value, otherSeriesFloor);            // round down to a standard capacitor
  }
  
  @Override
  public final void setValue(String property, double value) throws CalcException
  {
    switch (property)
    {
      case "Vn":
        if (value < 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        noiseVoltage = value;
        return;

      case "Fmin":
        if (value < 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        // Fmin is checked against the current fMax, so moving the band upward needs Fmax set
        // first. For example, with fMax at 20 kHz, an Fmin of 25 kHz is rejected.
        if (value >= fMax)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
        }
        fMin = value;
        return;
        
      case "Fmax":
        if (value <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        if (value <= fMin)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
        }
        fMax = value;
        return;
        
      case "T":
        // -273.15 °C is absolute zero, below which the thermal noise terms have no meaning.
        if (value <= -273.15)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
        }
        temperature = value;
        return;
      
      case "Cin":
        if (value <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        cinValue = value;
        return;
        
      case "R1":
        if (value <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        r1Value = value;
        r1Solved = value;
        return;
        
      case "C1":
        if (value <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        c1Value = value;
        c1Solved = value;
        return;

      default:
        // Unknown names still get the positivity check but store nothing.
        if (value <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        return;
    } 
  }
  
  /**
   * The first switch handles the noise inputs and Cin exactly as setValue does and returns, so
   * only other names reach the positivity check and the R1 and C1 logic.
   */
  @Override
  public final void setSweep(String property, double newValue, double[] firstSeriesFloor, double[] otherseriesFloor, double[] unused) throws CalcException
  {
    switch (property)
    {
      case "Vn":
        if (newValue < 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        noiseVoltage = newValue;
        return;

      case "Fmin":
        if (newValue < 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        if (newValue >= fMax)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
        }
        fMin = newValue;
        return;
        
      case "Fmax":
        if (newValue <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        if (newValue <= fMin)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
        }
        fMax = newValue;
        return;
        
      case "T":
        if (newValue <= -273.15)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
        }
        temperature = newValue;
        return;
        
      case "Cin":
        if (newValue <= 0)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        cinValue = newValue;
        return;
    }      

    if (newValue <= 0)
    {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
    }

    switch (property)
    {
      case "R1":
        // Limits R1 to ±20% of the design gain. With a gain of 2 MΩ, values from 1.6 MΩ to 2.4 MΩ
        // are accepted.
        if (newValue < 0.8 * gain)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, property, UnitFormatter.formatScientific(newValue)));
        }

        if (newValue > gain * 1.2)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, property, UnitFormatter.formatScientific(newValue)));
        }
        
        // Adjust R1, calculate new C1 for the -3 dB frequency.
        r1Value = newValue;
        r1Solved = newValue;
        // Re-derives C1 from the new R1 to hold the -3 dB corner at freq.
        c1Value = 1 / (2 * Math.PI * r1Value * freq);
        c1Solved = ESeries.floorValue(c1Value, otherseriesFloor);
        break;

      case "C1":
        // maxC puts the corner exactly at freq with the chosen R1, and a larger C1 would lower it.
        // For example, R1 = 2 MΩ and 20 kHz give about 3.98 pF.
        double maxC = 1 / (2 * Math.PI * r1Solved * freq);
        if (newValue > maxC)
        {
          throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(maxC)));
        }

        c1Value = newValue;
        c1Solved = newValue;
        break;
    }
  }
  
  @Override
  public final void sweepAll(double[] firstSeriesFloor, double[] otherseriesFloor, double[] unused)
  {
    // Re-rounds the stored targets without re-deriving C1 from R1, so the corner follows the last
    // c1Value.
    r1Solved = ESeries.roundToNearest(r1Value, firstSeriesFloor);
    // C1 is rounded down with the other series table, as in computeAll for capacitors.
    c1Solved = ESeries.floorValue(c1Value, otherseriesFloor);
  }

  @Override
  public final void loadProperties(ParamMap map) throws CalcException
  {
    // Loading resets the noise band to freq/100000 through freq, discarding any Fmin or Fmax set
    // earlier. For example, 100 kHz gives 1 Hz to 100 kHz.
    gain = map.getDouble("Gain");
    freq = map.getDoubleOr("Freq", 100000.0);
    fMin = freq / 100000.0;
    fMax = freq;
  }
}
