/*
 * Designs a two-opamp differential driver. It picks R1, R2, R3 and Ro so the gain into a load of
 * Rout hits a target, while R3 = R2 / (1 - 2·Ro/Rout) keeps the output impedance from routOut
 * equal to Rout. loadProperties stores the inputs that computeAll reads. computeAll either derives
 * ideal values or searches the E24 series over windows of Ro and R2. Each part keeps an ideal
 * field and a series field, shared by every method. setValue, setSweep and simulate change one
 * part and recompute the others; runSweep fills the tuning table offered by getOutputs, and
 * getCircuit turns the current parts into a netlist for a frequency sweep.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Switch;
import app.stamp.Voltmeter;
import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/// Designer for a differential driver with active output termination.
/// Resistors: R1 (gain), R2, R3 and Ro on each side, U1 and U2 as the two opamps.
final class DiffDriverDesign extends CircuitElement implements Solver, Simulation {
   /**
    * Feeds gainBandwidth and is the sweep frequency in getCircuit; loadProperties replaces it,
    * falling back to 100 kHz.
    */
   private double freq = 100e3;    // user-specified frequency
   /**
    * -1 marks Ro as not chosen; routOut then returns it unchanged. After a series search ro holds
    * the series value while roIdeal keeps roSpec when one was given.
    */
   private double roIdeal = -1, ro = -1;      // value of the output termination resistor
   private double rfb;     // preferred value of R2
   /**
    * Zero or less means automatic: computeAll then searches Ro between 10% and 40% of Rout, and
    * getOutputs offers tuning. loadProperties rejects values of Rout/2 or more.
    */
   private double roSpec;  // if specified, design Ro resistors for this value
   /**
    * Exact solutions of the design equations; the listing methods report each beside its rounded
    * field, and sweepAll rebuilds the rounded fields from these.
    */
   private double r1Ideal = -1, r2Ideal = -1, r3Ideal = -1;
   /**
    * -1 means no solution; both gain helpers return -1 while r1 or r3 is not positive, which
    * listElements and gainSummary turn into an empty list or a no-solution text.
    */
   private double r1 = -1, r2 = -1, r3 = -1;
   /**
    * Read from the Gain property only; it enters the R1 denominator linearly and scales the
    * gain-bandwidth figure.
    */
   private double gain = 0;   // target gain
   /**
    * Load and target output impedance; Ro must stay below half of it, because 1 - 2·Ro/Rout is the
    * divisor that turns R2 into R3.
    */
   private double rout = 50;  // specified output impedance

   /**
    * Registers the user inputs with their label resources and default texts. Ro defaults to the
    * localized Auto text rather than a number; loadProperties reads Ro with a fallback of 0, and a
    * non-positive roSpec makes computeAll search Ro. Gain and GainDb are both listed but kept in
    * step by mapValues.
    */
   DiffDriverDesign(int startId) {
      super(DriverType.DiffInDiffOutActTermDriver, startId);
      AbstractMap pset = getPropertySet();
      pset.put("Gain", new Message(3, R.string.AmpInGain, "1", 1, 1e6));
      pset.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
      pset.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1000));
      pset.put("Ro", new Message(3, R.string.DrvInRo,
            TheApp.loadString(R.string.WzdInAuto), 0, 1000));
      pset.put("Rfb", new Message(3, R.string.DrvInRfb, "1000", 1, 100e3));
      pset.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e7));
   }

   // Solves R1 for the target gain from the current R2, R3 and Ro
   private void computeR1(double[] base) {
      // Example: gain 4, Rout 50, Ro 10, R2 1000, R3 1666.67 gives a denominator of -2656.67 +
      // 4·1343.33 = 2716.67 and R1 ≈ 3333333 / 2716.67 ≈ 1227. A low gain can make the denominator
      // negative, leaving r1Ideal negative.
      r1Ideal = 2 * r2 * r3 / (ro - r2 - r3 + gain * ((r3 - r2 + ro) * rout + 2 * r3 * ro) / rout);
      r1 = ESeries.roundToNearest(r1Ideal, base);
   }

   // Actual differential gain implemented by rounded values of R1/R2/R3 with rout.
   // Returns -1 on error or undefined value
   private double gainWithRout() {
      if (r1 <= 0 || r3 <= 0)
         return -1;
      // r32 is 2·R3 and r123 is R2 + R3 - Ro. With the example set from computeR1 (R1 1227) this
      // gives (2656.67·1227 + 1000·3333.33)·50 / (1227·(50·676.67 + 3333.33·10)) ≈ 4.0, the target
      // gain.
      double r32 = r3 + r3, r123 = r2 + r3 - ro;
      return ((r123 * r1 + r2 * r32) * rout) / (r1 * (rout * (r3 - r2 + ro) + r32 * ro));
   }

   // Differently from above, does not consider rout value
   private double gainIgnoringRout() {
      if (r1 <= 0 || r3 <= 0)
         return -1;
      // The same expression with Rout taken to infinity, the unloaded gain; for the example set it
      // is about 7.94, and every caller halves it.
      double r12 = r2 + r2, r123 = r2 + r3 - ro;
      return (r123 * r1 + r12 * r3) / (r1 * (r3 - r2 + ro));
   }

   /**
    * Builds a new list on each call, independent of the design values. Most lower-half lines
    * negate the y coordinates of their upper partner; the output wiring differs because each R3
    * runs to the opposite output.
    */
   static ArrayList schematicShapes() {
      ArrayList shapes = new ArrayList<>();
      // Opamps
      shapes.add(new CompositeShape(200, 175, Shape.opAmpFlipped, "U1", 80, -30, 70, -90));
      shapes.add(new CompositeShape(200, -75, Shape.opAmp, "U2", 80, -30, 70, -90));
      // R1 on left
      shapes.add(new CompositeShape(75, 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));
      // R2: top, bottom
      shapes.add(new CompositeShape(175, 50, Shape.resistorHorizontal, "R2", 60, 5, 90, 5));
      shapes.add(new CompositeShape(175, -50, Shape.resistorHorizontal, "R2", 60, -25, 90, -25));
      // R3: top, bottom
      shapes.add(new CompositeShape(325, 25, Shape.resistorHorizontal, "R3", 30, 20, 60, 20));
      shapes.add(new CompositeShape(325, -25, Shape.resistorHorizontal, "R3", 30, -35, 60, -35));
      // Ro (output term): top, bottom
      shapes.add(new CompositeShape(375, 150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
      shapes.add(new CompositeShape(375, -150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));

      // In pos, in neg
      shapes.add(new Line(new float[]{0, 150}, new float[]{150, 150}));
      shapes.add(new Line(new float[]{0, 150}, new float[]{-150, -150}));

      shapes.add(new Line(new float[]{75, 150}, new float[]{50, 50}));
      shapes.add(new Line(new float[]{75, 150}, new float[]{-50, -50}));
      shapes.add(new Line(new float[]{150, 150, 300}, new float[]{100, 25, 25}));
      shapes.add(new Line(new float[]{150, 150, 300}, new float[]{-100, -25, -25}));

      shapes.add(new Line(new float[]{250, 350, 350}, new float[]{50, 50, 150}));
      shapes.add(new Line(new float[]{250, 350, 350}, new float[]{-50, -50, -150}));
      // The lower R3 (y = -25) is routed up to the upper output along x = 450 and the upper R3 (y
      // = 25) down to the lower output along x = 475, so the two crossing wires stay apart; the
      // junctions at (450, 150) and (475, -150) mark where they join.
      shapes.add(new Line(new float[]{400, 450, 450}, new float[]{-25, -25, 150}));
      shapes.add(new Line(new float[]{400, 475, 475}, new float[]{25, 25, -150}));

      // Output
      shapes.add(new Line(new float[]{450, 525}, new float[]{150, 150}));
      shapes.add(new Line(new float[]{450, 525}, new float[]{-150, -150}));

      shapes.add(new Junction(150, 50));
      shapes.add(new Junction(150, -50));
      shapes.add(new Junction(350, 125));
      shapes.add(new Junction(350, -125));

      shapes.add(new Junction(450, 150));
      shapes.add(new Junction(475, -150));

      // Same ids as the text entries listProperties adds last.
      shapes.add(new TextLabel("G", 75, -225));
      shapes.add(new TextLabel("Rout", 75, -250));
      return shapes;
   }

   /**
    * Resets every result first so nothing from an earlier run survives; R2 starts at Rfb, or 10 kΩ
    * when Rfb is not positive.
    */
   @Override public void computeAll(double[] e24, double[] e12, double[] e6) {
      r1Ideal = r1 = -1;
      r2Ideal = rfb > 0 ? rfb : 10000;
      r2 = r2Ideal;
      r3Ideal = r3 = -1;
      roIdeal = roSpec > 0 ? roSpec : -1;
      ro = roIdeal;

      // A null e24 selects the ideal-only path.
      if (e24 == null) {
         // Ideal values only
         if (roSpec > 0) {
            // 1/(1 - 2·Ro/Rout) is the R3/R2 ratio that makes routOut equal Rout: Ro 10, Rout 50,
            // R2 1000 gives R3 1666.67 and routOut 20/(1 - 0.6) = 50.
            r3Ideal = r3 = r2 / (1 - ro * 2 / rout);
            computeR1(null);
            return;
         }
         // Try Ro from 10% to 40% of Rout until R1 has a solution
         for (double roFraction = 0.1; roFraction <= 0.4; roFraction += 0.1) {
            roIdeal = ro = roFraction * rout;
            r2 = r2Ideal;
            r3Ideal = r3 = r2Ideal / (1 - ro * 2 / rout);
            computeR1(null);
            if (r1Ideal > 0)
               break;
         }
         return;
      }

      // Search the series for the Ro, R2, R3, R1 set closest to the target gain
      double[] r3Options = new double[2], r1Options = new double[2];
      // R2 candidates cover about ±20% of Rfb: the iterator starts from 80% of Rfb and the inner
      // loop ends once a candidate reaches 120%.
      ESeries.ValueIterator r2It = ESeries.ceilingIterator(rfb * 0.8, e24);
      double maxR2 = rfb * 1.2;
      // Without roSpec, Ro is searched from 10% to 40% of Rout; with it, the window collapses to
      // that single value.
      double minRo = roSpec, maxRo;
      if (minRo <= 0) {
         minRo = rout * 0.1;
         maxRo = rout * 0.4;
      } else
         maxRo = minRo;
      ESeries.ValueIterator roIt = ESeries.ceilingIterator(minRo, e24);
      double firstRo = roIt.current();
      double bestError = Double.MAX_VALUE;
      // Raising maxRo to the iterator's first value makes the outer loop end once that value is
      // reached, even when a specified Ro lies between series values.
      if (maxRo < firstRo)
         maxRo = firstRo;
      double roVal;
      do {
         roVal = roIt.next();
         double r2Val;
         do {
            r2Val = r2It.next();
            // Same R3/R2 ratio as the ideal path, so each candidate keeps the output impedance
            // near Rout before rounding.
            double r3Target = r2Val / (1 - (roVal + roVal) / rout);
            // roundToNearestPair fills the options array with up to two series values around the target and
            // returns how many it wrote. The inner loops walk that count down to zero, which is
            // why they decrement before indexing.
            int nr3 = ESeries.roundToNearestPair(r3Target, e24, r3Options);
            do {
               nr3--;
               double r3Val = r3Options[nr3], r32 = r3Val + r3Val;
               double num = r2Val * r32;
               double sum = r3Val - r2Val + roVal;
               double r3ro = r32 * roVal;
               // Same equation as computeR1, with num = 2·R2·R3 and sum + r3ro/rout equal to (R3 -
               // R2 + Ro) + 2·R3·Ro/Rout.
               double r1Target = num / (roVal - r2Val - r3Val + gain * (sum + r3ro / rout));
               // A non-positive target means this R2, R3, Ro set cannot reach the gain, so the set
               // is skipped.
               if (r1Target > 0) {
                  int nr1 = ESeries.roundToNearestPair(r1Target, e24, r1Options);
                  do {
                     nr1--;
                     double r1Val = r1Options[nr1];
                     // Relative gain error, |G/gain - 1|, where G is the gainWithRout expression
                     // evaluated on the rounded candidates.
                     double error = Math.abs(((r2Val + r3Val - roVal) * r1Val + num) * rout /
                           ((rout * sum + r3ro) * r1Val) / gain - 1);
                     // The strict comparison keeps the first of equally good sets; the winner's
                     // unrounded R1 and R3 targets go to the ideal fields.
                     if (error < bestError) {
                        ro = roVal;
                        r1Ideal = r1Target;
                        r1 = r1Val;
                        r2 = r2Val;
                        r3Ideal = r3Target;
                        r3 = r3Val;
                        bestError = error;
                     }
                  } while (nr1 > 0);
               }
            } while (nr3 > 0);
         } while (r2Val < maxR2);
         // Restarts the R2 scan for the next Ro value.
         r2It.reset();
      } while (roVal < maxRo);
      // If no set ever won, ro is still its initial value, so roIdeal is -1 unless Ro was
      // specified.
      roIdeal = roSpec > 0 ? roSpec : ro;
      r2Ideal = r2;
   }

   /**
    * Returns fixed arrays of ones, two pairs and two singles, whatever the design state.
    */
   @Override public float[][] getPoints() {
      float[][] points = new float[4][];
      points[0] = new float[]{1, 1};
      points[1] = new float[]{1, 1};
      points[2] = new float[]{1};
      points[3] = new float[]{1};
      return points;
   }

   @Override public ArrayList listElements(boolean factorRout) {
      ArrayList<StringPair> outs = new ArrayList<>();
      // With factorRout the unloaded gain is halved; otherwise the gain into Rout is shown.
      double g2 = factorRout ? gainIgnoringRout() * 0.5 : gainWithRout();
      // No usable gain means no rows at all, not even the output impedance.
      if (g2 < 0)
         return outs;

      outs.add(new StringPair(TheApp.loadString(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g2),
                  UnitFormatter.formatDb(UnitFormatter.voltageToDb(g2)))));
      outs.add(new StringPair(TheApp.loadString(R.string.DrvRout),
            UnitFormatter.formatResistance(routOut())));
      // The gain-bandwidth row appears only in the unfactored listing.
      if (!factorRout)
         outs.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
               UnitFormatter.formatHertz(gainBandwidth())));
      return outs;
   }

   private double gainBandwidth() {
      // Built from the target gain, the frequency and the constant 200 only, so it does not change
      // with the chosen resistors.
      return CircuitElement.multiplyAll(gain, freq, 200);
   }

   private String gainSummary(boolean resolveNegatives) {
      // Same gain choice as listElements, but a failure becomes a no-solution text instead of an
      // empty list.
      double g2 = resolveNegatives ? gainIgnoringRout() * 0.5 : gainWithRout();
      if (g2 < 0)
         return TheApp.loadString(R.string.SchNoSolution);
      return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatScientific(g2),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(g2)));
   }

   @Override public ArrayList listChildren(boolean parallelConnection) {
      // The flag is ignored; the drawing is the same for every design.
      return schematicShapes();
   }

   @Override public ArrayList listProperties(boolean schematic) {
      ArrayList<Component> items = new ArrayList<>();
      // Type 1 entries carry both the ideal value and the value actually used.
      items.add(new Component(this, "R1", 1, r1Ideal, r1));
      items.add(new Component(this, "R2", 1, r2Ideal, r2));
      items.add(new Component(this, "R3", 1, r3Ideal, r3));
      items.add(new Component(this, "Ro", 1, roIdeal, ro));

      // The minimum gain-bandwidth detail is added only outside the schematic view; the U2 entry
      // repeats this.
      Component u1 = new Component(this, "U1", 47, TheApp.loadString(
            R.string.LblOA));
      if (!schematic)
         u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
               gainBandwidth()));
      items.add(u1);
      Component u2 = new Component(this, "U2", 47, TheApp.loadString(
            R.string.LblOA));
      if (!schematic)
         u2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
               gainBandwidth()));
      items.add(u2);
      // Text-only entries for the gain summary and output impedance, drawn at the schematic's G
      // and Rout labels.
      items.add(new Component(this, "G", -49, gainSummary(schematic)));
      items.add(new Component(this, "Rout", -49, TheApp.formatString(R.string.DrvSchRout1,
            UnitFormatter.formatResistance(routOut()))));
      return items;
   }

   /**
    * Rebuilds the same entries as listProperties for one id; G, Rout and any other id return null.
    */
   @Override public Component findProperty(String id, boolean schematic) {
      switch (id) {
      case "R1":
         return new Component(this, "R1", 1, r1Ideal, r1);
      case "R2":
         return new Component(this, "R2", 1, r2Ideal, r2);
      case "R3":
         return new Component(this, "R3", 1, r3Ideal, r3);
      case "Ro":
         return new Component(this, "Ro", 1, roIdeal, ro);
      case "U1": {
         Component u1 = new Component(this, "U1", 47, TheApp.loadString(
               R.string.LblOA));
         if (!schematic)
            u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
                  gainBandwidth()));
         return u1;
      }
      case "U2": {
         Component u2 = new Component(this, "U2", 47, TheApp.loadString(
               R.string.LblOA));
         if (!schematic)
            u2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
                  gainBandwidth()));
         return u2;
      }
      }
      return null;
   }

   // Rounds the ideal values to the series
   @Override public void sweepAll(double[] e24, double[] e12, double[] e6) {
      // Rounds each ideal value on its own, with no search, so the gain from the rounded set can
      // differ from the search result.
      r1 = ESeries.roundToNearest(r1Ideal, e24);
      r2 = ESeries.roundToNearest(r2Ideal, e24);
      r3 = ESeries.roundToNearest(r3Ideal, e24);
      ro = ESeries.roundToNearest(roIdeal, e24);
   }

   /**
    * Rejects zero and negative values for every id before the switch.
    */
   @Override public void setValue(String id, double value) throws CalcException {
      if (value <= 0)
         throw new CalcException(
               TheApp.formatString(R.string.SchExInvalidVal1, id));
      // Only the named part changes; nothing dependent is recomputed, and unknown ids are ignored.
      switch (id) {
      case "R1":
         r1Ideal = r1 = value;
         break;
      case "R2":
         r2Ideal = r2 = value;
         break;
      case "R3":
         r3Ideal = r3 = value;
         break;
      case "Ro":
         roIdeal = ro = value;
         break;
      }
   }

   @Override public void setSweep(String id, double value, double[] e24, double[] e12, double[] e6)
         throws CalcException {
      if (value <= 0)
         throw new CalcException(
               TheApp.formatString(R.string.SchExInvalidVal1, id));
      switch (id) {
      case "R1": {
         r1Ideal = r1 = value;
         // Solves R2 from a given R1 with Ro and Rout fixed; the local r2r3 is twice Rout.
         // Example: gain 4, Rout 50, Ro 10, R1 1227 gives gam 9, a 10, d ≈ 2113200 and n ≈ 50920.5
         // + 49080 ≈ 100000, so R2 ≈ 1000 and R3 ≈ 1666.7, matching the set computeR1 produced.
         double gam = gain + gain + 1;
         double r2r3 = rout + rout;
         double a = 1 + gam;
         double d = (gam * gam * value - a * r2r3) * ro * ro +
               (a * rout * rout - gam * r2r3 * value) * ro + rout * rout * value;
         double n = Math.sqrt(d * value) + (gam * ro - rout) * r1;
         r2 = ESeries.roundToNearest(r2Ideal = n / r2r3, e24);
         // The divisor 2·Rout - 4·Ro makes R3/R2 = 1/(1 - 2·Ro/Rout), the same ratio used
         // elsewhere.
         r3 = ESeries.roundToNearest(r3Ideal = n / (r2r3 - ro * 4), e24);
         break;
      }
      case "R2":
         r2 = r2Ideal = value;
         // Keeps R2 exact as entered and derives R3 from it, then R1 from the rounded R3.
         r3Ideal = r2 / (1 - 2 * ro / rout);
         r3 = ESeries.roundToNearest(r3Ideal, e24);
         computeR1(e24);
         break;
      case "R3":
         r3 = r3Ideal = value;
         // The inverse of the R2 case: R2 is derived from R3 and then rounded, while R3 stays as
         // entered.
         r2 = r2Ideal = value * (1 - 2 * ro / rout);
         r2 = ESeries.roundToNearest(r2Ideal, e24);
         computeR1(e24);
         break;
      case "Ro": {
         // At Ro = Rout/2 the divisor 1 - 2·Ro/Rout is zero, and above it R3 would turn negative.
         if (value >= 0.5 * rout)
            throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
                  UnitFormatter.formatResistance(rout * 0.5)));
         ro = roIdeal = value;
         // r3 briefly holds the ideal value before it is replaced by the rounded one.
         r3 = r3Ideal = r2 / (1 - 2 * ro / rout);
         r3 = ESeries.roundToNearest(r3Ideal, e24);
         computeR1(e24);
         break;
      }
      }
   }

   @Override public void loadProperties(ParamMap params) throws CalcException {
      // GainDb is never read; only Gain defines the target.
      gain = params.getDouble("Gain");
      rout = params.getDouble("Rout");
      // A missing or non-numeric Ro falls back to 0, meaning automatic.
      roSpec = params.getDoubleOr("Ro", 0);
      // The check runs after gain, rout and roSpec are stored, so a rejected input leaves them
      // replaced while rfb and freq keep their earlier values.
      if (roSpec >= 0.5 * rout)
         throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
               UnitFormatter.formatResistance(rout * 0.5)));
      rfb = params.getDouble("Rfb");
      freq = params.getDoubleOr("Freq", 100e3);
   }

   // value travels in two directions between dB and total gain
   @Override public Map mapValues(Object keyChanged, Object value) {
      // Returns the linked field's new text, or null for keys without a partner.
      if (keyChanged.equals("Gain")) {
         HashMap<String, Object> links = new HashMap<>();
         try {
            double gainValue = UnitFormatter.parseValue(value.toString());
            // A non-positive or unparsable gain has no dB value, so GainDb is blanked.
            if (gainValue > 0) {
               links.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gainValue)));
               return links;
            }
         } catch (NumberFormatException ignored) {
         }
         links.put("GainDb", "");
         return links;
      }
      else if (keyChanged.equals("GainDb")) {
         HashMap<String, Object> links = new HashMap<>();
         try {
            double db = UnitFormatter.parseValue(value.toString());
            // Any parsable dB value maps to a positive ratio; only a parse failure blanks Gain.
            links.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
         } catch (NumberFormatException ignored) {
            links.put("Gain", "");
         }
         return links;
      }
      return null;
   }

   @Override public Choice[] getOutputs() {
      // no tuning when Ro is specified
      if (roSpec > 0)
         return null;
      // Offers one tuning choice: the target text shows gain and Rout, the editable Ro field
      // starts at the current ro, and the four column headers match the row order from runSweep.
      return new Choice[]{new Choice(R.string.TuneLblGainOutImp,
            TheApp.loadString(R.string.TuneLblGainOutImp),
            TheApp.formatString(R.string.TuneTgtGainRout3, UnitFormatter.formatScientific(gain),
                  UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
                  UnitFormatter.formatResistance(rout)), "Ro", UnitFormatter.formatResistance(ro),
            OhmUnit.values(), new String[]{"Ro", "R2",
            TheApp.loadString(R.string.TuneHdrGain), TheApp.loadString(R.string.TuneHdrRo)})};
   }

   // Applies a chosen row (Ro, R2) of the tuning results
   @Override public void simulate(int choiceId, String[] values, double[] e24, double[] e12,
         double[] e6) throws CalcException {
      // Other choice ids are ignored.
      if (choiceId == R.string.TuneLblGainOutImp) {
         try {
            // values[0] and values[1] are the Ro and R2 columns of a runSweep row.
            ro = roIdeal = UnitFormatter.parseValue(values[0]);
            double r2Value = UnitFormatter.parseValue(values[1]);
            r2Ideal = r2Value;
            // R2 is kept exactly as given; only R3 and R1 are rounded.
            r2 = r2Value;
            r3 = ESeries.roundToNearest(r3Ideal = r2Value / (1 - (ro + ro) / rout), e24);
            computeR1(e24);
         } catch (NumberFormatException e) {
            throw new CalcException(e.getMessage());
         }
      }
   }

   @Override public Simulation.Sweep getCircuit() {
      ArrayList e = new ArrayList<>();
      // A 0.5 stamp drives nodes 2 and 3 as the two input halves against ground on node 1. The
      // opamp inputs are wired in the order (out, +, -) as given by the setNode indices.
      e.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
      // R1 links nodes 4 and 5; each side's R2 runs from node 4 or 5 to node 6 or 7.
      e.add(Resistor2.create(r1).setNode(0, 4).setNode(1, 5));
      e.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 6));
      e.add(Resistor2.create(r2).setNode(0, 5).setNode(1, 7));
      // The R3 pair crosses sides: node 4 goes to 9 and node 5 to 8, while Ro links 6 to 8 and 7
      // to 9.
      e.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 9));
      e.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 8));
      e.add(Resistor2.create(ro).setNode(0, 6).setNode(1, 8));
      e.add(Resistor2.create(ro).setNode(0, 7).setNode(1, 9));
      // The load Rout sits between node 8 and node 10, which the switch ties to node 8 or node 9.
      e.add(Resistor.ofResistance(rout).setNode(0, 8).setNode(1, 10));
      e.add(new Switch(1, 2).setNode(0, 10).setNode(1, 8).setNode(2, 9));
      e.add(new OpAmp(gainBandwidth()).setNode(2, 6).setNode(1, 2).setNode(0, 4));
      e.add(new OpAmp(gainBandwidth()).setNode(2, 7).setNode(1, 3).setNode(0, 5));
      e.add(new Ground().setNode(0, 1));
      // Reads the differential voltage between nodes 9 and 8.
      e.add(new Voltmeter().setNode(0, 9).setNode(1, 8));
      return Simulation.Sweep.createFrequencySweep(e, freq);
   }

   // Output impedance of the driver; Ro itself when it cannot be computed
   private double routOut() {
      // Example: Ro 10, R2 1000, R3 1666.67 gives 20 / (1 - 0.6) = 50. When R3 does not exceed R2,
      // or a part is unset, Ro itself is returned.
      double rOut = ro;
      if (ro >= 0 && r2 >= 0 && r3 > r2)
         rOut = (ro + ro) / (1 - r2 / r3);
      return rOut;
   }

   @Override public void runSweep(int choiceId, double target, double[] e24, double[] e12,
         double[] e6, Listener listener) {
      // Lists Ro, R2 and gain for R3 and R1 neighbors around the target Ro and the given R2
      if (choiceId == R.string.TuneLblGainOutImp) {
         // Emits every candidate row rather than the best one, leaving the choice to the user.
         double[] r1Options = new double[2], r3Options = new double[2];
         ESeries.ValueIterator r2It = ESeries.ceilingIterator(rfb * 0.8, e24);
         double maxR2 = rfb * 1.2;
         // Ro candidates run from the target up to twice it, capped at 40% of Rout.
         double maxRo = Math.min(target * 2, rout * 0.4);
         ESeries.ValueIterator roIt = ESeries.ceilingIterator(target, e24);
         // Rows are emitted while listener.isRunning() returns true, so the scan depends on that
         // return value.
         for (double roVal = roIt.next(); roVal <= maxRo && listener.isRunning(); roVal = roIt.next()) {
            double r2Val;
            do {
               r2Val = r2It.next();
               int nr3 = ESeries.roundToNearestPair(r2Val / (1 - 2 * roVal / rout), e24, r3Options);
               do {
                  nr3--;
                  double r3Val = r3Options[nr3], r32 = r3Val + r3Val;
                  double num = r2Val * r32;
                  double sum = r3Val - r2Val + roVal;
                  double r3ro = r32 * roVal;
                  double r1Target = num / (roVal - r2Val - r3Val + gain * (sum + r3ro / rout));
                  if (r1Target > 0) {
                     int nr1 = ESeries.roundToNearestPair(r1Target, e24, r1Options);
                     do {
                        nr1--;
                        double r1Val = r1Options[nr1];
                        // The gain actually reached by the rounded set into Rout, shown directly
                        // rather than as an error.
                        double gainGuess = ((r2Val + r3Val - roVal) * r1Val + num) * rout /
                              (r1Val * (rout * sum + r3ro));
                        // Same expression as routOut, applied to the candidate values.
                        double rsie = r3Val > r2Val ? (roVal + roVal) / (1 - r2Val / r3Val) : roVal;
                        // Column order is Ro, R2, gain, output impedance, matching the headers in
                        // getOutputs.
                        listener.onMessage(new String[]{UnitFormatter.formatResistance(roVal),
                              UnitFormatter.formatResistance(r2Val),
                              UnitFormatter.formatScientific(gainGuess),
                              UnitFormatter.formatResistance(rsie)});
                     } while (nr1 > 0);
                  }
               } while (nr3 > 0);
            } while (r2Val < maxR2);
            // Restarts the R2 scan for the next Ro candidate.
            r2It.reset();
         }
      }
   }
}
