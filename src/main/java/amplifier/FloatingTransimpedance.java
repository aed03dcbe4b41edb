/*
 * Sizes and describes a transimpedance stage built from three op-amps, U1 and U2 around the input
 * and U3 after them, with resistors R1 to R4 each drawn twice. Every resistor has an A value, the
 * computed target, and a B value, the one actually used. B is either a series value or a copy of
 * A, and all derived figures (gain, GBW, output voltage and current) read only the B values.
 * loadProperties must run before computeAll, because computeAll sizes the resistors from gain.
 * computeAll then sets every resistor, and setValue, setSweep and sweepAll adjust them afterwards.
 * buildLayout supplies the fixed drawing, and listChildren extends it with labels.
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

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class FloatingTransimpedance extends CircuitElement {
   /**
    * gain is the target transimpedance in ohms (V/A) and frequency feeds the GBW figures, both
    * filled by loadProperties. vin and iin are the test input voltage and current read by
    * outputVoltage, gainU12 and outputNoise.
    */
   private double gain = 0.0;
   private double frequency = 0.0;
   private double vin = 0.0;
   private double iin = 0.0;

   /**
    * Resistors stay at -1 until computeAll runs. Each A field holds the target, and each B field
    * holds the value used in every formula, which equals A unless a series search or rounding made
    * it differ.
    */
   private double r1A = -1.0;
   private double r2A = -1.0;
   private double r3A = -1.0;
   private double r4A = -1.0;
   private double r1B = -1.0;
   private double r2B = -1.0;
   private double r3B = -1.0;
   private double r4B = -1.0;

   /**
    * Registers the Gain and Freq entries under the keys that loadProperties later reads.
    */
   FloatingTransimpedance(int id) {
      super(CurrentSourceType.FloatingInTransimpedanceAmplifier, id);

      final AbstractMap prop = this.getPropertySet();
      prop.put("Gain", new Message(3, R.string.CurrRcvInGainVA, "1000", 1.0E-3, 1.0E8));
      prop.put("Freq", new Message(3, R.string.AmpInFreq, "1000", 1.0, 1.0E9));
   }

   /**
    * Builds a new list on each call with the fixed drawing: three op-amps, R1 to R4 each placed
    * once above and once below y = 0, one ground, the wires, the junction dots and an arrowed line
    * at x = 25 from y -125 to 125. Because the list is new, listChildren can append to it without
    * changing what getEntries returns.
    */
   static ArrayList buildLayout() {
      ArrayList sh = new ArrayList();

      sh.add(new CompositeShape(100.0F, 175.0F, Shape.opAmpFlipped, "U1", 40.0F, -10.0F, 80.0F, -10.0F));
      sh.add(new CompositeShape(100.0F, -75.0F, Shape.opAmp, "U2", 40.0F, -100.0F, 80.0F, -100.0F));
      sh.add(new CompositeShape(475.0F, 50.0F, Shape.opAmp, "U3", 40.0F, -10.0F, 40.0F, -100.0F));

      sh.add(new CompositeShape(75.0F, 200.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 30.0F, 20.0F));
      sh.add(new CompositeShape(75.0F, -200.0F, Shape.resistorHorizontal, "R1", 0.0F, -35.0F, 30.0F, -35.0F));
      sh.add(new CompositeShape(175.0F, 50.0F, Shape.resistorHorizontal, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
      sh.add(new CompositeShape(175.0F, -50.0F, Shape.resistorHorizontal, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
      sh.add(new CompositeShape(350.0F, 150.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
      sh.add(new CompositeShape(350.0F, -125.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
      sh.add(new CompositeShape(450.0F, 150.0F, Shape.resistorHorizontal, "R4", 0.0F, 20.0F, 0.0F, -35.0F));
      sh.add(new CompositeShape(450.0F, -125.0F, Shape.resistorHorizontal, "R4", 0.0F, 20.0F, 0.0F, -35.0F));

      sh.add(new CompositeShape(525.0F, -125.0F, Shape.groundHorizontalReversed));

      sh.add(new Line(new float[]{0.0F, 50.0F, 50.0F}, new float[]{150.0F, 150.0F, 200.0F}));
      sh.add(new Line(new float[]{0.0F, 50.0F, 50.0F}, new float[]{-150.0F, -150.0F, -200.0F}));
      sh.add(new Line(new float[]{150.0F, 275.0F, 275.0F}, new float[]{200.0F, 200.0F, -125.0F}));
      sh.add(new Line(new float[]{150.0F, 300.0F, 300.0F}, new float[]{-200.0F, -200.0F, 150.0F}));

      sh.add(new Line(new float[]{50.0F, 50.0F}, new float[]{-100.0F, 100.0F}));
      sh.add(new Line(new float[]{50.0F, 150.0F}, new float[]{50.0F, 50.0F}));
      sh.add(new Line(new float[]{50.0F, 150.0F}, new float[]{-50.0F, -50.0F}));
      sh.add(new Line(new float[]{250.0F, 250.0F, 325.0F}, new float[]{50.0F, 150.0F, 150.0F}));
      sh.add(new Line(new float[]{250.0F, 250.0F, 325.0F}, new float[]{-50.0F, -125.0F, -125.0F}));
      sh.add(new Line(new float[]{425.0F, 425.0F}, new float[]{25.0F, 150.0F}));
      sh.add(new Line(new float[]{425.0F, 425.0F}, new float[]{-25.0F, -125.0F}));
      sh.add(new Line(new float[]{525.0F, 675.0F}, new float[]{150.0F, 150.0F}));
      sh.add(new Line(new float[]{625.0F, 625.0F}, new float[]{0.0F, 150.0F}));

      sh.add(new Junction(50.0F, 150.0F));
      sh.add(new Junction(50.0F, 50.0F));
      sh.add(new Junction(50.0F, -50.0F));
      sh.add(new Junction(50.0F, -150.0F));
      sh.add(new Junction(250.0F, 125.0F));
      sh.add(new Junction(250.0F, -125.0F));
      sh.add(new Junction(275.0F, -125.0F));
      sh.add(new Junction(300.0F, 150.0F));
      sh.add(new Junction(425.0F, 150.0F));
      sh.add(new Junction(425.0F, -125.0F));
      sh.add(new Junction(625.0F, 150.0F));
      sh.add(new ArrowedLine(Shape.colorGrid, new float[]{25.0F, 25.0F}, new float[]{-125.0F, 125.0F}).withArrows(2, 2));

      return sh;
   }

   /**
    * Passes gainU12, the frequency and a factor 100 to multiplyAll. minGbwU3 does the same with
    * gainU3.
    */
   private double minGbwU12() {
      return CircuitElement.multiplyAll(gainU12(), frequency, 100.0);
   }

   private double minGbwU3() {
      return CircuitElement.multiplyAll(gainU3(), frequency, 100.0);
   }

   /**
    * Computes 1 + R1·Iin/Vin. With the values set by loadProperties (Vin 1 V, Iin 1 mA) and R1 =
    * 1000 ohms this is 1 + 1 = 2.
    */
   private double gainU12() {
      return r1B * iin / vin + 1;
   }

   /**
    * Ratio R4/R3, which is 1 when the two are equal.
    */
   private double gainU3() {
      return r4B / r3B;
   }

   /**
    * Sums three currents: Vout through R3 in series with R4, Vout - Vin through R2, and Vout
    * through R1. With Vout 2 V, Vin 1 V and all resistors at 1000 ohms it gives 0.001 + 0.001 +
    * 0.002 = 0.004 A.
    */
   private double outputNoise(final double Vout) {
      return Vout / (r3B + r4B) + (Vout - vin) / r2B + Vout / r1B;
   }

   /**
    * Transimpedance 2·R1·R4/R3. With all four at 1000 ohms it gives 2000, the value computeAll
    * tests against: below it R3 must exceed R4 while R1 stays 1000, and above it R4 must exceed
    * R3.
    */
   private double gainStage() {
      return r1B * 2.0 * r4B / r3B;
   }

   /**
    * Vout = Vin + R1·Iin, which is 1 + 1000·0.001 = 2 V with the loaded defaults.
    */
   private double outputVoltage() {
      return vin + r1B * iin;
   }

   /**
    * Gain is read with getDouble, and Freq falls back to 1000. vin and iin are reset to 1 V and 1
    * mA on every load, replacing any values given earlier through setValue or setSweep.
    */
   @Override
   public final void loadProperties(final ParamMap prop) throws CalcException {
      gain = prop.getDouble("Gain");
      frequency = prop.getDoubleOr("Freq", 1000.0);

      vin = 1.0;
      iin = 1.0e-3;
   }

   /**
    * The transimpedance line is always listed, and the two GBW lines only when simple is false.
    */
   @Override
   public final ArrayList listElements(boolean simple) {
      final ArrayList text = new ArrayList();

      text.add(new StringPair(TheApp.loadString(R.string.CurrRcvTransimpedance), TheApp.formatString(R.string.SchGainVA1, UnitFormatter.formatScientific(gainStage()))));
      if (!simple) {
         text.add(new StringPair("U1, U2 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGbwU12())));
         text.add(new StringPair("U3 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGbwU3())));
      }
      return text;
   }

   /**
    * Adds the G label and a tertiary-colored box from x 60 to 615 and y 240 to 350 holding the
    * GBW, VA, Iin and Vin labels. These names match the text entries that listProperties returns.
    */
   @Override
   public final ArrayList listChildren(boolean simple) {
      ArrayList sh = buildLayout();

      sh.add(new TextLabel("G", 200.0F, -275.0F));

      sh.add(new Line(Shape.colorTertiary, 0.1F,
            new float[]{60.0F, 60.0F, 615.0F, 615.0F, 60.0F},
            new float[]{240.0F, 350.0F, 350.0F, 240.0F, 240.0F}));

      sh.add(new TextLabel("GBW", 75.0F, 250.0F));
      sh.add(new TextLabel("VA", 75.0F, 275.0F));
      sh.add(new TextLabel("Iin", 75.0F, 300.0F));
      sh.add(new TextLabel("Vin", 75.0F, 325.0F));
      return sh;
   }

   @Override
   public final void computeAll(final double[] setE24, final double[] setE96, final double[] setE192) {
      // Every resistor starts at 1000 ohms. R2 is never changed below, and each branch leaves at
      // this value any resistor it does not fit.
      r1A = r1B = 1000.0;
      r2A = r2B = 1000.0;
      r3A = r3B = 1000.0;
      r4A = r4B = 1000.0;

      // The split at 2000, the gain of the all-1000 start, picks the resistor that is solved from
      // gainStage: R3 below it, R4 at or above it.
      if (gain < 2000.0) {
         if (setE24 != null) {
            // choose R1 and R4 from the series and fit R3
            double deltaMax = Double.MAX_VALUE;

            // Both iterators are created at 1000, and it4 is reset after each inner pass so every
            // R1 is tried with every R4. current() is read before each hasNext() call, so the
            // starting value is evaluated too.
            final ESeries.ValueIterator it1 = ESeries.ceilingIterator(1000.0, setE24);
            final ESeries.ValueIterator it4 = ESeries.ceilingIterator(1000.0, setE24);
            final double[] bracketValues = new double[2];

            do {
               final double value1 = it1.current();

               do {
                  final double value4 = it4.current();
                  // Solves gainStage for R3. For gain 1000 and R1 = R4 = 1000 this is
                  // 2·1000·1000/1000 = 2000 ohms.
                  final double value3Spec = 2.0 * value1 * value4 / gain;

                  // check the series values next to the target value
                  int i = ESeries.roundToNearestPair(value3Spec, setE24, bracketValues);
                  // roundToNearestPair returns how many neighbours it filled, either 1 or 2, and the
                  // pre-decrement reads them from the last one down to index 0.
                  do {
                     final double value3 = bracketValues[--i];
                     // Relative error of the series value against the target. The strict < keeps
                     // the first combination found when errors tie. r3A keeps the unrounded
                     // target, and r3B gets the series value.
                     final double gainDelta = Math.abs(value3 - value3Spec) / value3Spec;
                     if (gainDelta < deltaMax) {
                        // store result
                        deltaMax = gainDelta;
                        r1A = value1;
                        r1B = value1;
                        r4A = value4;
                        r4B = value4;
                        r3A = value3Spec;
                        r3B = value3;
                     }
                  } while (i > 0);
               } while (it4.hasNext());
               it4.reset();
            } while (it1.hasNext());
         } else {
            // Without a series, R1 and R4 stay at 1000 and R3 is solved exactly; for example, gain
            // 500 gives 2·10^6/500 = 4000 ohms. r3B copies it so the formulas use the same value.
            r3A = 2.0 * 1000.0 * 1000.0 / gain;
            r3B = r3A;
         }
      } else if (setE24 != null) {
         // choose R1 and R3 from the series and fit R4
         double deltaMax = Double.MAX_VALUE;

         final ESeries.ValueIterator it1 = ESeries.ceilingIterator(1000.0, setE24);
         final ESeries.ValueIterator it3 = ESeries.ceilingIterator(1000.0, setE24);
         final double[] bracketValues = new double[2];

         do {
            final double value1 = it1.current();

            do {
               final double value3 = it3.current();
               // Solves gainStage for R4. Gain 10000 with R1 = R3 = 1000 gives 10000·1000/2000 =
               // 5000 ohms.
               final double value4Spec = gain * value3 / (2.0 * value1);

               // check the series values next to the target value
               int i = ESeries.roundToNearestPair(value4Spec, setE24, bracketValues);
               do {
                  final double value4 = bracketValues[--i];
                  final double gainDelta = Math.abs(value4 - value4Spec) / value4Spec;
                  if (gainDelta < deltaMax) {
                     // store result
                     deltaMax = gainDelta;
                     r1A = value1;
                     r1B = value1;
                     r3A = value3;
                     r3B = value3;
                     r4A = value4Spec;
                     // r4A keeps the exact target and r4B the series value, mirroring the R3
                     // search above.
                     r4B = value4;
                  }
               } while (i > 0);
            } while (it3.hasNext());
            // Restarts R3 so the next R1 is paired with every series value again.
            it3.reset();
         } while (it1.hasNext());
      } else {
         // just set one resistor
         r1A = gain / 2.0;
         r1B = r1A;
      }
   }

   /**
    * Values at or below zero are rejected before the switch. A resistor name sets A and B
    * together, so the value is used exactly as entered. No other resistor is refitted, so
    * gainStage follows the new value, and a name outside the switch leaves the state unchanged.
    */
   @Override
   public final void setValue(String el, double value) throws CalcException {
      // verify input
      if (value <= 0.0) {
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, el));
      }

      switch (el) {
         case "Vin":
            vin = value;
            break;
         case "Iin":
            iin = value;
            break;
         case "R1":
            r1A = r1B = value;
            break;
         case "R2":
            r2A = r2B = value;
            break;
         case "R3":
            r3A = r3B = value;
            break;
         case "R4":
            r4A = r4B = value;
            break;
      }
   }

   /**
    * Works like setValue, but after a change to R1, R3 or R4 the other resistors are refitted so
    * gainStage returns to the gain target. R2, Vin and Iin are set as given.
    */
   @Override
   public final void setSweep(String el, double value, final double[] setE24, final double[] setE96, final double[] setE192) throws CalcException {
      // verify input
      if (value <= 0.0) {
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, el));
      }

      switch (el) {
         case "R1": {
            r1B = r1A = value;

            // try to reach the necessary gain
            double deltaMax = Double.MAX_VALUE;

            // With R1 fixed, gain < 2·R1 means R4/R3 < 1, so R3 is fitted against R4; otherwise R4
            // is fitted against R3. For example, R1 = 2000 with gain 1000 takes this branch and,
            // without a series, gives R3 = 2·2000·1000/1000 = 4000 with R4 = 1000.
            if (gain < 2.0 * r1A) {
               if (setE24 == null) {
                  r3B = r3A = 2.0 * r1A * 1000.0 / gain;
                  r4A = 1000.0;
                  r4B = 1000.0;
               } else {
                  final ESeries.ValueIterator it4 = ESeries.ceilingIterator(1000.0, setE24);
                  final double[] bracketValues = new double[2];

                  do {
                     final double value4 = it4.current();
                     final double value3Spec = 2.0 * r1A * value4 / gain;

                     // check the series values next to the target value
                     int i = ESeries.roundToNearestPair(value3Spec, setE24, bracketValues);
                     do {
                        final double value3 = bracketValues[--i];
                        // Here candidates are ranked by the absolute difference in ohms rather
                        // than the relative error used in computeAll. deltaMax is shared by the
                        // whole loop over R4.
                        final double gainDelta = Math.abs(value3 - value3Spec);
                        if (gainDelta < deltaMax) {
                           // store result
                           deltaMax = gainDelta;
                           r4A = value4;
                           r4B = value4;
                           r3A = value3Spec;
                           r3B = value3;
                        }
                     } while (i > 0);
                  } while (it4.hasNext());
               }
            } else {
               if (setE24 == null) {
                  r3A = 1000.0;
                  r3B = 1000.0;
                  // R3 stays 1000 and R4 is solved exactly. R1 = 1000 and gain 5000 give
                  // 5000·1000/2000 = 2500 ohms.
                  r4A = gain * 1000.0 / (2.0 * r1A);
                  r4B = r4A;
               } else {
                  final ESeries.ValueIterator it3 = ESeries.ceilingIterator(1000.0, setE24);
                  final double[] bracketValues = new double[2];

                  do {
                     final double value3 = it3.current();
                     final double value4Spec = gain * value3 / (2.0 * r1A);

                     // check the series values next to the target value
                     int i = ESeries.roundToNearestPair(value4Spec, setE24, bracketValues);
                     do {
                        final double value4 = bracketValues[--i];
                        final double gainDelta = Math.abs(value4 - value4Spec);
                        if (gainDelta < deltaMax) {
                           // store result
                           deltaMax = gainDelta;
                           r3A = value3;
                           r3B = value3;
                           r4A = value4Spec;
                           r4B = value4;
                        }
                     } while (i > 0);
                  } while (it3.hasNext());
               }
            }

            break;
         }
         case "R2":
            r2A = r2B = value;
            break;
         case "R3":
            r3B = r3A = value;
            // R3 is taken as given, R4 is solved against the current r1B, and the result is
            // rounded to the series for r4B. The R4 case does the same for R3.
            r4A = gain * value / (2.0 * r1B);
            r4B = ESeries.roundToNearest(r4A, setE24);
            break;
         case "R4":
            r4B = r4A = value;
            r3A = 2.0 * r1B * value / gain;
            r3B = ESeries.roundToNearest(r3A, setE24);
            break;
         case "Vin":
            vin = value;
            break;
         case "Iin":
            iin = value;
            break;
      }
   }

   /**
    * Replaces every B value by rounding its A target to the series, overriding the B values picked
    * by the searches in computeAll or setSweep.
    */
   @Override
   public final void sweepAll(final double[] setE24, final double[] setE96, final double[] setE192) {
      r1B = ESeries.roundToNearest(r1A, setE24);
      r2B = ESeries.roundToNearest(r2A, setE24);
      r3B = ESeries.roundToNearest(r3A, setE24);
      r4B = ESeries.roundToNearest(r4A, setE24);
   }

   /**
    * Returns a Component for one drawn element name, or null for any name not listed. U1 and U2
    * share the GBW from gainU12, while U3 uses gainU3.
    */
   @Override
   public final Component findProperty(String el, boolean simple) {

      switch (el) {
         case "U1":
         case "U2": {
            final Component amp = new Component(this, el, 47, TheApp.loadString(R.string.LblOA));

            if (!simple) {
               amp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU12()));
            }
            return amp;
         }
         case "U3": {
            final Component amp = new Component(this, el, 47, TheApp.loadString(R.string.LblOA));

            if (!simple) {
               amp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU3()));
            }
            return amp;
         }
         case "Vin": {
            final double value = vin;
            return new Component(this, el, -11, value, value);
         }
         case "Iin": {
            return new Component(this, el, -12, iin, iin);
         }
         case "R1": {
            return new Component(this, el, 1, r1A, r1B);
         }
         case "R2": {
            return new Component(this, el, 1, r2A, r2B);
         }
         case "R3": {
            return new Component(this, el, 1, r3A, r3B);
         }
         case "R4": {
            return new Component(this, el, 1, r4A, r4B);
         }
      }
      return null;
   }

   @Override
   public final ArrayList listProperties(boolean simple) {
      final ArrayList values = new ArrayList();

      values.add(new Component(this, "R1", 1, r1A, r1B));
      values.add(new Component(this, "R2", 1, r2A, r2B));
      values.add(new Component(this, "R3", 1, r3A, r3B));
      values.add(new Component(this, "R4", 1, r4A, r4B));

      // Computed once and reused for U1, U2 and the GBW text entry.
      final double minGbwU12 = minGbwU12();

      final Component amp1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
      if (!simple) {
         amp1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU12));
      }
      values.add(amp1);

      final Component amp2 = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
      if (!simple) {
         amp2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU12));
      }
      values.add(amp2);

      final Component amp3 = new Component(this, "U3", 47, TheApp.loadString(R.string.LblOA));
      if (!simple) {
         amp3.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU3()));
      }
      values.add(amp3);

      // The text entries keyed G, Vin, Iin, GBW and VA match the labels that listChildren places
      // in the box.
      values.add(new Component(this, "G", -49, TheApp.formatString(R.string.CurrSchGainVA1, UnitFormatter.formatScientific(gainStage()))));
      values.add(new Component(this, "Vin", -49, TheApp.formatString(R.string.CurrSchVin1, UnitFormatter.formatVolt(vin))));
      values.add(new Component(this, "Iin", -49, TheApp.formatString(R.string.CurrSchIin1, UnitFormatter.formatAmpere(iin))));
      values.add(new Component(this, "GBW", -49, TheApp.formatString(R.string.CurrSchU12GBW1, UnitFormatter.formatHertz(minGbwU12))));

      // The VA entry shows Vout from outputVoltage together with the current that outputNoise
      // derives from it.
      final double Vout = outputVoltage();
      values.add(new Component(this, "VA", -49, TheApp.formatString(R.string.CurrSchU12VA2, UnitFormatter.formatVolt(Vout), UnitFormatter.formatAmpere(outputNoise(Vout)))));

      return values;
   }
}
