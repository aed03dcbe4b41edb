/*
 * Designs and analyses a three-pole active highpass stage: three series capacitors, three
 * resistors and an op-amp whose gain is set by the R4/R5 divider. loadProperties turns the user's
 * corner frequency, response type and ripple into a first-order corner cutoffFreqHz and a
 * second-order section at freqInput/normalizer with qFactor. computeAll, setSweep, simulate and
 * runSweep expand these into target coefficients of 1 + k1 s + k2 s^2 + k3 s^3, then use a Newton
 * solver on residualsA or residualsB to find the free parts. Each part keeps an exact nominal
 * value and a working value rounded to a preferred-value series. The analysis methods read the
 * working values through coeffA, coeffB and coeffC, so they reflect whichever design step last set
 * the fields.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.NewtonSolver;
import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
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

public class HighpassThreePoleSallenKeyFilter extends FilterStage implements Solver, Simulation
{
   /**
    * Design targets come from loadProperties. Each part has a nominal value, which is exact from
    * the solver or the user, and a working value rounded to the series. An r4 of zero or less
    * makes coeffA, coeffB and nominalGain drop the R5/R4 term.
    */
   private double
      cutoffFreqHz = 0., freqInput = 0., qFactor = 0., gain = 0., normalizer = 0.,
      r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1, r5Nominal = -1,
      c1Nominal = -1, c2Nominal = -1, c3Nominal = -1,
      r1 = -1, r2 = -1, r3 = -1, r4 = -1, r5 = -1, c1 = -1, c2 = -1, c3 = -1;

   HighpassThreePoleSallenKeyFilter(int index)
   {
      super(FilterType.HighpassThreePoleSallenKey, index);

      AbstractMap
         properties = getPropertySet();

      // These keys are the ones loadProperties reads back: Gain, Freq, T and RdB. GainDb is
      // registered next to Gain.
      properties.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1e3));
      properties.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
      properties.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
      properties.put("T", new Message(5, R.string.ImpMatchInType, FilterResponse.Butterworth, FilterResponse.values()));
      properties.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3.0));
   }

   // Coefficient of s in the denominator
   private double coeffA()
   {
      // With equal capacitors C and no divider this is 2C·R1 + 2C·R3. For example, C = 10 nF and
      // R1 = R3 = 10 kΩ give 2e-4 + 2e-4 = 4e-4 s.
      double
         _a = (c1 + c2) * r1 + (c2 + c3) * r3;
      // The R5/R4 term is subtracted only when R4 is positive. The default r4 = -1 set by
      // computeAll therefore yields the unity-gain polynomial.
      return r4 > 0 ? _a - c3 * r2 * r5 / r4 : _a;
   }

   // Coefficient of s^2 in the denominator
   private double coeffB()
   {
      double
         _b = c1 * c2 * r1 * r3 + r3 * c3 * ((c1 + c2) * r1 + c2 * r2);
      // The divider term appears here as it does in coeffA. A larger R5/R4 lowers both the s and
      // s^2 coefficients.
      return r4 > 0 ? _b - c3 * (c1 + c2) * r1 * r2 * r5 / r4 : _b;
   }

   // Coefficient of s^3 in the denominator
   private double coeffC() {
      // R4 and R5 do not enter the s^3 term, so changing the gain moves only the lower
      // coefficients.
      return c1 * c2 * c3 * r1 * r2 * r3;
   }

   // Residuals of the denominator coefficients for the capacitors in args, given R1 = k1, R3 = k2,
   // R2 = k3, R5/R4 = k4 and the target coefficients k5..k7
   private static void residualsA(double k1, double k2, double k3, double k4, double k5, double k6,
      double k7, double[] args, double[] results)
   {
      double
         c1 = args[0], c2 = args[1], c3 = args[2];

      // Each result is zero when the capacitors reproduce coeffA, coeffB and coeffC for the fixed
      // resistors. The parameter order k1 = R1, k2 = R3, k3 = R2 is why residualFnR passes r3
      // before r2.
      results[0] = k1 * (c1 + c2) + k2 * (c2 + c3) - k3 * c3 * k4 - k5;
      results[1] = c1 * c2 * k1 * k2 + ((c2 * k3 + (c1 + c2) * k1) * k2 - (c1 + c2) * k1 * k3 * k4)
         * c3 - k6;
      results[2] = c1 * c2 * c3 * k1 * k3 * k2 - k7;
   }

   // Residuals of the denominator coefficients for the resistors in args, given C1 = k1, C2 = k2,
   // C3 = k3, R5/R4 = k4 and the target coefficients k5..k7
   private static void residualsB(double k1, double k2, double k3, double k4, double k5, double k6,
      double k7, double[] args, double[] results)
   {
      double
         r1 = args[0], r2 = args[1], r3 = args[2];

      // This has the same form as residualsA, but the capacitors are fixed and the three resistors
      // are the unknowns, so a solve yields R1, R2 and R3 in args order.
      results[0] = r1 * (k1 + k2) + r3 * (k2 + k3) - r2 * k3 * k4 - k5;
      results[1] = k1 * k2 * r1 * r3 + k3 * ((k2 * r2 + (k1 + k2) * r1) * r3
         - (k1 + k2) * r1 * r2 * k4) - k6;
      results[2] = r1 * r2 * r3 * (k1 * k2 * k3) - k7;
   }

   /**
    * Builds the schematic drawing. The part names given to CompositeShape are the keys
    * findProperty answers. The text labels G, F, Q and F3 are the keys listProperties fills with
    * response data.
    */
   static ArrayList layoutItems()
   {
      ArrayList
         result = new ArrayList();

      result.add(new CompositeShape(400, 175, Shape.opAmpFlipped, "U1", 50, -10, 50, -100));
      result.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", -15, -40, -35, -60));
      result.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C2", -15, -40, -35, -60));
      result.add(new CompositeShape(250, 150, Shape.capacitorHorizontal, "C3", -10, -40, -30, -60));
      result.add(new CompositeShape(125, 25, Shape.resistorVertical, "R1", -50, -20, -20, -40, 1));
      result.add(new CompositeShape(300, 25, Shape.resistorVertical, "R2", -50, -20, -20, -40, 1));
      result.add(new CompositeShape(300, 200, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
      result.add(new CompositeShape(350, 25, Shape.resistorVertical, "R4", 20, -20, 20, -40));
      result.add(new CompositeShape(475, 50, Shape.resistorHorizontal, "R5", 0, -35, 0, -55));
      // The ground symbols sit under R1, R2 and R4, matching the ends of those resistors that
      // getCircuit ties to node 1.
      result.add(new CompositeShape(125, -50, Shape.ground));
      result.add(new CompositeShape(300, -50, Shape.ground));
      result.add(new CompositeShape(350, -50, Shape.ground));
      result.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      result.add(new Line(new float[] {125, 125, 150}, new float[] {50, 150, 150}));
      result.add(new Line(new float[] {225, 225, 275}, new float[] {150, 200, 200}));
      result.add(new Line(new float[] {300, 300, 375}, new float[] {50, 150, 150}));
      result.add(new Line(new float[] {350, 350, 450}, new float[] {100, 50, 50}));
      result.add(new Line(new float[] {375, 550, 550}, new float[] {200, 200, 50}));
      result.add(new Line(new float[] {550, 600}, new float[] {150, 150}));
      result.add(new Junction(125, 150));
      result.add(new Junction(225, 150));
      result.add(new Junction(300, 150));
      result.add(new Junction(350, 50));
      result.add(new Junction(550, 150));
      result.add(new Junction(550, 125));
      result.add(new TextLabel("G", 125, -125));
      result.add(new TextLabel("F", 125, -150));
      result.add(new TextLabel("Q", 125, -175));
      result.add(new TextLabel("F3", 125, -200));
      return result;
   }

   private NewtonSolver.MultiFunction residualFnR(double coeffA, double coeffB, double coeffC,
      double r1, double r2, double r3)
   {
      // k0 is read once, when the function is built, so the solve uses the divider ratio of that
      // moment. With computeAll's unity defaults, r4 = -1 and r5 = 0, it is zero.
      double
         k0 = r5 / r4;

      // The unknowns in args are the three capacitors, and the resistors are reordered to fit
      // residualsA.
      return (args, results) -> residualsA(r1, r3, r2, k0, coeffA, coeffB, coeffC, args, results);
   }

   private NewtonSolver.MultiFunction residualFnC(double coeffA, double coeffB, double coeffC,
      double c1, double c2, double c3)
   {
      double
         k0 = r5 / r4;

      // Here the capacitors are held fixed and the unknowns in args are R1, R2 and R3.
      return (args, results) -> residualsB(c1, c2, c3, k0, coeffA, coeffB, coeffC, args, results);
   }

   private double computeGbw()
   {
      // Splits the working-value polynomial into sections. The op-amp is then rated from the
      // nominal gain and the second section.
      PoleSet
         set = cubicSections(coeffA(), coeffB(), coeffC());

      return gbwFromPoly(nominalGain(), set);
   }

   private double gbwFromPoly(double gain, PoleSet set)
   {
      // Index 1 is the second-order section and index 0 the first-order corner, as listElements
      // labels them.
      return percentOf(gain, set.frequencies[1], set.qFactors[1]);
   }

   @Override
   public final void simulate(int step, String[] props, double[] rNorms, double[] cNorms,
      double[] lNorms) throws CalcException
   {
      // Step 1 only reads the divider resistors, and only when the stage has gain. With gain at or
      // below 1, props is ignored and the unity-gain defaults stay.
      if (step == 1)
      {
         try
         {
            if (gain > 1)
            {
               // At this step props[0] and props[1] carry R4 and R5 in that order.
               r4 = r4Nominal = UnitFormatter.parseValue(props[0]); // "R4"
               r5 = r5Nominal = UnitFormatter.parseValue(props[1]); // "R5"
            }
         }
         catch (NumberFormatException exc)
         {
            throw new CalcException(exc.getMessage());
         }
         return;
      }

      if (step == 2)
      {
         // The targets come from expanding (1 + w0 s)(1 + w1 s + w2 s^2). Take F1 = F2 = 1 kHz and
         // Q = 1: then w0 = w1 = 1.5915e-4 and w2 = 2.533e-8. That gives k1 = 3.183e-4, k2 =
         // 5.066e-8, k3 = 4.031e-12, and TOL = 4.03e-15.
         double
            omegaC, w = freqInput * 2 * Math.PI / normalizer,
            w0 = 1 / (cutoffFreqHz * 2 * Math.PI), w1 = 1 / (qFactor * w),
            w2 = 1 / (w * w), k1 = w0 + w1, k2 = w1 * w0 + w2, k3 = w2 * w0,
            TOL = Math.min(Math.min(k1, k2), k3) / 1000.;

         try
         {
            // At step 2, props[0] is one capacitor value shared by all three capacitors.
            omegaC = UnitFormatter.parseValue(props[0]); // "C"

            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, omegaC, omegaC, omegaC);

            // The resistor unknowns start at 1 MΩ each.
            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);

            double r1 = res[0], r2 = res[1], r3 = res[2];

            // A solution with any non-positive resistor is dropped, as is any solver exception
            // below, and the previous design stays in place.
            if (r1 > 0 && r2 > 0 && r3 > 0)
            {
               c1Nominal = c2Nominal = c3Nominal = c1 = c2 = c3 = omegaC;
               r1Nominal = r1;
               r2Nominal = r2;
               r3Nominal = r3;
               this.r1 = ESeries.roundToNearest(r1, rNorms);
               this.r2 = ESeries.roundToNearest(r2, rNorms);
               this.r3 = ESeries.roundToNearest(r3, rNorms);
            }
         }
         catch (Exception exc)
         {
         }
      }
   }

   @Override
   public final Simulation.Sweep getCircuit()
   {
      ArrayList
         fwd = new ArrayList();

      // Node 1 is ground. The sweep source drives node 2 and the voltmeter reads node 7, so the
      // gain sweep runs from input to output.
      fwd.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
      fwd.add(Resistor2.create(r1).setNode(0, 1).setNode(1, 3)); // R1
      fwd.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 5)); // R2
      // R3 feeds back from the output, node 7, to the C2/C3 junction, node 4.
      fwd.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 7)); // R3
      // R4 and R5 form the divider from ground through node 6 to the output.
      fwd.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 6)); // R4
      fwd.add(Resistor2.create(r5).setNode(0, 6).setNode(1, 7)); // R5
      fwd.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 3)); // C1
      fwd.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4)); // C2
      fwd.add(Capacitor.create(c3).setNode(0, 4).setNode(1, 5)); // C3
      // The op-amp joins node 7, node 5 (the C3/R2 junction) and node 6 (the divider tap). Its GBW
      // is the same value findProperty reports for U1.
      fwd.add(new OpAmp(computeGbw()).setNode(2, 7).setNode(1, 5).setNode(0, 6));
      fwd.add(new Ground().setNode(0, 1));
      fwd.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
      return Simulation.Sweep.createGainSweep(fwd, getNominalValue());
   }

   @Override
   public final double[] getPhases(double[] freqs)
   {
      double[]
         result = new double[freqs.length];
      double
         gain, a, b, c, r1, r2, r3, c1, c2, c3, reDk, imDk;
      Complex
         nn;

      a = coeffA();
      b = coeffB();
      c = coeffC();
      gain = 0;
      // This local gain is only the R5/R4 ratio, zero without a positive R4, and it hides the
      // field of the same name.
      if (r4 > 0)
         gain = r5 / r4;

      c1 = this.c1;
      c2 = this.c2;
      c3 = this.c3;
      r1 = this.r1;
      r2 = this.r2;
      r3 = this.r3;
      // reDk and imDk depend only on the parts, so they are computed once, outside the frequency
      // loop.
      reDk = -((c1 * c2 * (r1 + r3) + c1 * c3 * (r3 - r2 * gain)));
      imDk = c2 * c1 * c3 * (r3 * (r1 + r2) - r1 * r2 * gain);

      for (int i = 0; i < result.length; i++)
      {
         double
            freq = freqs[i] * 2 * Math.PI, freq2 = freq * freq;

         // At s = jω the denominator 1 + a s + b s^2 + c s^3 has real part 1 - bω² and imaginary
         // part ω(a - cω²). For example, ω = 1e4, a = 4e-4, b = 1e-8 and c = 1e-12 give 0 and 3.
         nn = new Complex(1 - b * freq2, freq * (a - c * freq2)); // denominator
         nn = nn.divide(reDk * freq2, freq * (c1 - freq2 * imDk));
         // Each entry is the modulus of the quotient at that frequency.
         result[i] = nn.abs();
      }
      return result;
   }

   @Override
   public final Component findProperty(String propName, boolean simulator)
   {
      Component
         result;

      // A name not listed here returns null.
      switch (propName)
      {
      case "R1":
         // Each part reports both its nominal value and its working value.
         result = new Component(this, propName, 1, r1Nominal, r1);
         break;
      case "R2":
         result = new Component(this, propName, 1, r2Nominal, r2);
         break;
      case "R3":
         result = new Component(this, propName, 1, r3Nominal, r3);
         break;
      case "R4":
         result = new Component(this, propName, 1, r4Nominal, r4);
         break;
      case "R5":
         result = new Component(this, propName, 1, r5Nominal, r5);
         break;
      case "C1":
         result = new Component(this, propName, 4, c1Nominal, c1);
         break;
      case "C2":
         result = new Component(this, propName, 4, c2Nominal, c2);
         break;
      case "C3":
         result = new Component(this, propName, 4, c3Nominal, c3);
         break;
      case "U1":
         // U1 has no value of its own. It carries the GBW from computeGbw as a detail.
         result = new Component(this, propName, 47, TheApp.loadString(R.string.LblOA))
            .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
         break;
      default:
         return null;
      }
      return result;
   }

   @Override
   public final ArrayList listProperties(boolean simulator)
   {
      ArrayList
         result = new ArrayList();
      double
         peakGain, a, b, c, gbw;
      PoleSet
         z;

      // Components
      result.add(new Component(this, "C1", 4, c1Nominal, c1));
      result.add(new Component(this, "C2", 4, c2Nominal, c2));
      result.add(new Component(this, "C3", 4, c3Nominal, c3));
      result.add(new Component(this, "R1", 1, r1Nominal, r1));
      result.add(new Component(this, "R2", 1, r2Nominal, r2));
      result.add(new Component(this, "R3", 1, r3Nominal, r3));
      result.add(new Component(this, "R4", 1, r4Nominal, r4));
      result.add(new Component(this, "R5", 1, r5Nominal, r5));

      // The pole set is computed once and shared by the GBW, F and Q rows, so these rows agree
      // with each other.
      peakGain = nominalGain();
      a = coeffA();
      b = coeffB();
      c = coeffC();
      z = cubicSections(a, b, c);
      gbw = gbwFromPoly(peakGain, z);
      result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
         .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));

      // Response characteristics
      result.add(new Component(this, "G", -49, gainLabel(peakGain)));
      // F and Q give the first section first and the second section after it.
      result.add(new Component(this, "F", -49,
         TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(z.frequencies[0]),
            UnitFormatter.formatHertz(z.frequencies[1]))));
      result.add(new Component(this, "Q", -49,
         TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatScientific(z.qFactors[0]),
            UnitFormatter.formatScientific(z.qFactors[1]))));
      // integratedPeriod receives the raw coefficients rather than the pole set.
      result.add(new Component(this, "F3", -49,
         TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(integratedPeriod(a, b, c)))));
      return result;
   }

   @Override
   public final float[][] getPoints()
   {
      return new float[][] {{1, 1}, {1}, {1}, {1}};
   }

   @Override
   public ArrayList listElements(boolean simulator)
   {
      PoleSet
         z;
      ArrayList
         result = new ArrayList();
      double
         peakGain, a, b, c, fCut3, freq2, gbw;
      StringPair
         sp;

      peakGain = nominalGain();
      a = coeffA();
      b = coeffB();
      c = coeffC();
      z = cubicSections(a, b, c);

      // Gain is shown both as a ratio and in dB.
      result.add(new StringPair(TheApp.loadString(R.string.SchGain),
         TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(peakGain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain)))));
      // The rows follow cubicSections' order: F and Q of the first section, then F and Q of the
      // second.
      result.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"),
         UnitFormatter.formatHertz(z.frequencies[0])));
      result.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(z.qFactors[0])));
      result.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"),
         UnitFormatter.formatHertz(freq2 = z.frequencies[1])));
      result.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(z.qFactors[1])));
      fCut3 = integratedPeriod(a, b, c);

      result.add(sp = new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(fCut3)));
      result.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gbw = gbwFromPoly(peakGain, z))));
      return result;
   }

   @Override
   final double nominalGain()
   {
      // This is the non-inverting divider gain 1 + R5/R4; for example, R4 = 1 kΩ and R5 = 2.2 kΩ
      // give 3.2. Without a positive R4 the stage has unity gain.
      return r4 > 0 ? r5 / r4 + 1 : 1;
   }

   @Override
   public final ArrayList listChildren(boolean simulator)
   {
      // Each call builds a new drawing list.
      return layoutItems();
   }

   @Override
   public final void computeAll(double[] rNorms, double[] cNorms, double[] lNorms)
   {
      // Determine gain
      r4Nominal = r4 = -1;
      // Start from unity gain: r4 = -1 disables the R5/R4 terms, and r5 = 0 keeps k0 at zero in
      // the residuals.
      r5Nominal = r5 = 0;
      if (gain > 1)
      {
         // With gain, R4 starts at 1 kΩ and R5 at (gain - 1)·1 kΩ. A gain of 3 gives an R5 of 2 kΩ
         // before rounding.
         r4Nominal = r4 = 1e3;
         r5 = ESeries.roundToNearest(r5Nominal = (gain - 1) * 1e3, rNorms);
         if (rNorms != null)
         {
            // When a resistor series is given, the first ratio match for gain - 1 replaces both
            // values, so R4 need not stay at 1 kΩ.
            Quad
               bestRatio = (Quad) CircuitElement.closestRatios(gain - 1, 1e3, rNorms).get(0);
            r4Nominal = r4 = bestRatio.yMin;
            r5Nominal = bestRatio.xMin;
            r5 = bestRatio.xMax;
         }
      }

      // Determine normalized coefficients
      double
         k0, w = freqInput * 2 * Math.PI / normalizer,
         w0 = 1 / (cutoffFreqHz * 2 * Math.PI), w1 = 1 / (qFactor * w),
         w2 = 1 / (w * w), k1 = w0 + w1, k2 = w1 * w0 + w2, k3 = w2 * w0,
         TOL = Math.min(Math.min(k1, k2), k3) / 1000.; // Convergence condition

      // Find a solution
      double
         omegaC = CircuitElement.defaultStep(freqInput);

      // The default step for the input frequency seeds all three equal capacitors. It is the final
      // capacitor value when a series is missing, and the starting point of the series search
      // otherwise.
      c1 = c2 = c3 = c1Nominal = c2Nominal = c3Nominal = omegaC;
      // Without both series, one exact solve is made. sweepAll then rounds whatever nominal values
      // result, including the seed if the solve threw.
      if (rNorms == null || cNorms == null)
      {
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, omegaC, omegaC, omegaC);

            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);
            r1 = r1Nominal = res[0];
            r2 = r2Nominal = res[1];
            r3 = r3Nominal = res[2];
         }
         catch (Exception exc)
         {
         }
         sweepAll(rNorms, cNorms, lNorms);
         return;
      }

      // Find best member of series cNorms with nice rNorms
      double
         bestErr = Double.MAX_VALUE, r1P, r2P, r3P, r1R, r2R, r3R, k, kr1, cr2, cSq, err;
      double[]
         res = new double[3];

      // k0 stays fixed for the whole search because R4 and R5 are already chosen above.
      k0 = r5 / r4;
      // The search starts at the series value floorIterator gives for the seed and keeps going
      // while hasPrevious reports true.
      ESeries.ValueIterator
         itr = ESeries.floorIterator(omegaC, cNorms);
      do
      {
         omegaC = itr.current();
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, omegaC, omegaC, omegaC);

            // Each candidate restarts from 1 MΩ, so a poor solve for one capacitor does not seed
            // the next.
            res[0] = res[1] = res[2] = 1e6;
            NewtonSolver.solve(funcs, res, TOL, 100);
            r1P = res[0];
            r2P = res[1];
            r3P = res[2];

            // A non-positive resistor ends the whole method, not just this candidate, and keeps
            // the best design found so far.
            if (r1P <= 0 || r2P <= 0 || r3P <= 0)
               return;

            r1R = ESeries.roundToNearest(r1P, rNorms);
            r2R = ESeries.roundToNearest(r2P, rNorms);
            r3R = ESeries.roundToNearest(r3P, rNorms);

            // Evaluate the solution as the sum of the relative coefficient errors
            k = 2 * omegaC;
            kr1 = k * r1R;
            cr2 = omegaC * r2R;
            cSq = omegaC * omegaC;
            // This sums the relative errors of the three equal-capacitor coefficients, built from
            // rounded resistors, against k1, k2 and k3. Coefficient errors of +1%, -2% and +0.5%
            // give 0.035.
            err = Math.abs((kr1 + k * r3R - cr2 * k0) / k1 - 1)
               + Math.abs((cSq * r1R * r3R + omegaC * ((kr1 + cr2) * r3R - kr1 * r2R * k0)) / k2 - 1)
               + Math.abs(cSq * omegaC * r1R * r2R * r3R / k3 - 1);

            // Only a strictly smaller error wins, so among equal candidates the earliest is kept,
            // and a NaN error also fails. In a do-while, continue still runs the hasPrevious test.
            if (!(err < bestErr))
               continue;
         }
         catch (Exception exc)
         {
            continue;
         }
         c1Nominal = c2Nominal = c3Nominal = c1 = c2 = c3 = omegaC;
         // The nominal resistors stay unrounded so that sweepAll can round them again against
         // another series.
         r1Nominal = r1P;
         r2Nominal = r2P;
         r3Nominal = r3P;
         r1 = r1R;
         r2 = r2R;
         r3 = r3R;
         bestErr = err;
      }
      while (itr.hasPrevious());
   }

   @Override
   public final void setValue(String propName, double propValue) throws CalcException
   {
      switch (propName)
      {
      case "R4":
         // A zero for R4 is ignored and leaves the previous value. Any R4 at or below zero makes
         // coeffA, coeffB and nominalGain treat the stage as having no divider.
         if (propValue != 0)
            r4 = r4Nominal = propValue;
         break;

      case "R5":
         // R5 may be zero, which makes nominalGain return exactly 1.
         if (propValue < 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));
         r5 = r5Nominal = propValue;
         break;
      default:
         // Every other name must be positive. A positive value for a name not listed below changes
         // nothing.
         if (propValue <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));
         switch (propName)
         {
         case "R1":
            r1 = r1Nominal = propValue;
            break;
         case "R2":
            r2 = r2Nominal = propValue;
            break;
         case "R3":
            r3 = r3Nominal = propValue;
            break;
         case "C1":
            c1 = c1Nominal = propValue;
            break;
         case "C2":
            c2 = c2Nominal = propValue;
            break;
         case "C3":
            c3 = c3Nominal = propValue;
            break;
         }
      }
   }

   @Override
   final double computePeakQ()
   {
      PoleSet
         set = cubicSections(coeffA(), coeffB(), coeffC());

      // This returns the second section's frequency from the pole set of the working values.
      return set.frequencies[1];
   }

   @Override
   public final void setSweep(String propName, double propValue, double[] rNorms, double[] cNorms,
      double[] lNorms) throws CalcException
   {
      // Every swept value must be positive, R4 and R5 included.
      if (propValue <= 0)
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

      // The target coefficients are the same as in computeAll. omegaC only holds the first solved
      // value for the sign check.
      double
         omegaC = 0., w = freqInput * 2 * Math.PI / normalizer,
         w0 = 1 / (cutoffFreqHz * 2 * Math.PI), w1 = 1 / (qFactor * w),
         w2 = 1 / (w * w), k1 = w0 + w1, k2 = w1 * w0 + w2, k3 = w2 * w0,
         TOL = Math.min(Math.min(k1, k2), k3) / 1000;

      switch (propName)
      {
      case "R1":
         try
         {
            // The swept R1 is held together with the current R2 and R3, and all three capacitors
            // are solved for, each starting at 1 F.
            NewtonSolver.MultiFunction
               funcs = residualFnR(k1, k2, k3, propValue, r2, r3);
            double[]
               res = {1, 1, 1};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            // This CalcException is caught just below and rethrown with the same message, so every
            // failure reports SchNoSolution.
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            // Fields change only after a positive solution, so a failed sweep leaves the design as
            // it was.
            r1Nominal = r1 = propValue;
            c1Nominal = res[0];
            c2Nominal = res[1];
            c3Nominal = res[2];
            c1 = ESeries.roundToNearest(c1Nominal, cNorms);
            c2 = ESeries.roundToNearest(c2Nominal, cNorms);
            c3 = ESeries.roundToNearest(c3Nominal, cNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
         break;

      case "R2":
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnR(k1, k2, k3, r1, propValue, r3);
            double[]
               res = {1, 1, 1};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            r2Nominal = r2 = propValue;
            c1Nominal = res[0];
            c2Nominal = res[1];
            c3Nominal = res[2];
            c1 = ESeries.roundToNearest(c1Nominal, cNorms);
            c2 = ESeries.roundToNearest(c2Nominal, cNorms);
            c3 = ESeries.roundToNearest(c3Nominal, cNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
         break;

      case "R3":
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnR(k1, k2, k3, r1, r2, propValue);
            double[]
               res = {1, 1, 1};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            r3Nominal = r3 = propValue;
            c1Nominal = res[0];
            c2Nominal = res[1];
            c3Nominal = res[2];
            c1 = ESeries.roundToNearest(c1Nominal, cNorms);
            c2 = ESeries.roundToNearest(c2Nominal, cNorms);
            c3 = ESeries.roundToNearest(c3Nominal, cNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
         break;

      case "C1":
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, propValue, c2, c3);
            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            c1Nominal = c1 = propValue;
            r1Nominal = res[0];
            r2Nominal = res[1];
            r3Nominal = res[2];
            r1 = ESeries.roundToNearest(r1Nominal, rNorms);
            r2 = ESeries.roundToNearest(r2Nominal, rNorms);
            r3 = ESeries.roundToNearest(r3Nominal, rNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
         break;

      case "C2":
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, c1, propValue, c3);
            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            c2Nominal = c2 = propValue;
            r1Nominal = res[0];
            r2Nominal = res[1];
            r3Nominal = res[2];
            r1 = ESeries.roundToNearest(r1Nominal, rNorms);
            r2 = ESeries.roundToNearest(r2Nominal, rNorms);
            r3 = ESeries.roundToNearest(r3Nominal, rNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
         break;

      case "C3":
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, c1, c2, propValue);
            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);
            omegaC = res[0];
            if (omegaC <= 0 || res[1] <= 0 || res[2] <= 0)
               throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
            c3Nominal = c3 = propValue;
            r1Nominal = res[0];
            r2Nominal = res[1];
            r3Nominal = res[2];
            r1 = ESeries.roundToNearest(r1Nominal, rNorms);
            r2 = ESeries.roundToNearest(r2Nominal, rNorms);
            r3 = ESeries.roundToNearest(r3Nominal, rNorms);
         }
         catch (Exception exc)
         {
            throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
         }
      break;

      case "R4":
         if (gain > 1)
         {
            // Sweeping R4 keeps the gain by deriving R5 = (gain - 1)·R4. A gain of 3 and R4 = 4.7
            // kΩ give a nominal R5 of 9.4 kΩ.
            r4 = r4Nominal = propValue;
            r5 = ESeries.roundToNearest(r5Nominal = (gain - 1) * propValue, rNorms);
            return;
         }
         break;

      case "R5":
         if (gain > 1)
         {
            // Sweeping R5 derives R4 = R5/(gain - 1). With gain at or below 1, neither R4 nor R5
            // changes.
            r5 = r5Nominal = propValue;
            r4 = ESeries.roundToNearest(r4Nominal = propValue / (gain - 1), rNorms);
            return;
         }
         break;
      }
   }

   @Override
   public final void sweepAll(double[] rNorms, double[] cNorms, double[] lNorms)
   {
      // Working values are always rederived from the nominals, so switching series never stacks
      // one rounding on another.
      c1 = ESeries.roundToNearest(c1Nominal, cNorms);
      c2 = ESeries.roundToNearest(c2Nominal, cNorms);
      c3 = ESeries.roundToNearest(c3Nominal, cNorms);
      r1 = ESeries.roundToNearest(r1Nominal, rNorms);
      r2 = ESeries.roundToNearest(r2Nominal, rNorms);
      r3 = ESeries.roundToNearest(r3Nominal, rNorms);
      r4 = ESeries.roundToNearest(r4Nominal, rNorms);
      r5 = ESeries.roundToNearest(r5Nominal, rNorms);
   }

   @Override
   public final void loadProperties(ParamMap paramMap) throws CalcException
   {
      FilterResponse
         t;
      EllipticCoefficients
         c;

      gain = paramMap.getDouble("Gain");

      double
         r = paramMap.getDouble("Freq"), rD = paramMap.getDouble("RdB");

      t = (FilterResponse) paramMap.getRaw("T");
      // The first-order corner is Freq divided by the magnitude of the first pole of the order-3
      // response. If that magnitude is 1, the corner equals Freq.
      cutoffFreqHz = r / EllipticCoefficients.pole(t, 3, 1, rD).magnitude();
      // The second pole supplies qFactor and normalizer. The second section's frequency is later
      // taken as freqInput/normalizer.
      c = EllipticCoefficients.pole(t, 3, 2, rD);
      qFactor = c.qFactor();
      normalizer = c.magnitude();
      freqInput = paramMap.getDouble("Freq");

      // Return F and Q values for computed elements
      paramMap.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"),
         UnitFormatter.formatHertz(cutoffFreqHz)));
      // Q1 is reported as the fixed text 0.5, not as a computed value.
      paramMap.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
      paramMap.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"),
         UnitFormatter.formatHertz(freqInput / normalizer)));
      paramMap.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(qFactor)));
      // The attenuation figure is computed from the order, the gain, the response type and the
      // ripple.
      paramMap.put("Att", new Message(-1, R.string.FltInAtt, UnitFormatter.formatDb(ripplePeakDb(3, gain, t, rD))));
   }

   @Override
   public final Choice[] getOutputs()
   {
      // The tuning choice groups C1, C2 and C3, matching the equal capacitors that runSweep steps
      // through. Its four headers match the four strings runSweep reports.
      Choice
         qChoice = new Choice(2, TheApp.loadString(R.string.TuneLblQF),
            TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(cutoffFreqHz),
               UnitFormatter.formatScientific(qFactor), UnitFormatter.formatHertz(freqInput / normalizer)), "C1,C2,C3",
            UnitFormatter.formatFarad(c1), FaradUnit.values(), new String[] {"C1,C2,C3",
               TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.loadString(R.string.TuneHdrQ),
               TheApp.formatString(R.string.TuneHdrF1, "2")});

      // The gain choice comes first and appears only when gain exceeds 1, since otherwise there is
      // no divider to tune.
      if (gain > 1)
         return new Choice[]{
            new Choice(1, TheApp.loadString(R.string.TuneLblGain),
               TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                  UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "R4", UnitFormatter.formatResistance(r4),
               OhmUnit.values(), new String[] {"R4", "R5", TheApp.loadString(R.string.TuneHdrDev)}),
            qChoice
         };
      return new Choice[] {qChoice};
   }

   @Override
   public final void runSweep(int step, double target, double[] rNorms, double[] cNorms,
      double[] lNorms, Solver.Listener listener)
   {
      double
         k = gain, k1, k2, k3, k0, r1, r2, r3,
         w0, w1, w2, w, TOL,
         omegaC, kr1, cr2, cSq;

      if (step == 1) // Select R4
      {
         // Step 1 reports R4 candidates from target to 10·target for the ratio gain - 1.
         CircuitElement.reportSweep(listener, k - 1, target, 10 * target, UnitFormatter::formatResistance, rNorms);
         return;
      }

      if (step != 2)
         return;

      // Report the sections' F and Q for each capacitor value of the series
      w = freqInput * 2 * Math.PI / this.normalizer;
      // These target coefficients are the same as in computeAll.
      w0 = 1 / (cutoffFreqHz * 2 * Math.PI);
      w1 = 1 / (qFactor * w);
      w2 = 1 / (w * w);
      k1 = w0 + w1;
      k2 = w1 * w0 + w2;
      k3 = w2 * w0;
      TOL = Math.min(Math.min(k1, k2), k3) / 1000; // Convergence condition

      // k0 uses the current divider, so step 1's choice must already be stored for step 2 to
      // reflect it.
      k0 = r5 / r4;
      ESeries.ValueIterator
         itr = ESeries.floorIterator(target, cNorms);
      // The local r1, r2 and r3 hide the fields, so reporting never changes the stored design.
      while (true)
      {
         omegaC = itr.current();
         try
         {
            NewtonSolver.MultiFunction
               funcs = residualFnC(k1, k2, k3, omegaC, omegaC, omegaC);

            double
               res[] = {1e6, 1e6, 1e6};

            NewtonSolver.solve(funcs, res, TOL, 100);
            r1 = res[0];
            r2 = res[1];
            r3 = res[2];
            if (r1 > 0 && r2 > 0 && r3 > 0)
            {
               r1 = ESeries.roundToNearest(r1, rNorms);
               r2 = ESeries.roundToNearest(r2, rNorms);
               r3 = ESeries.roundToNearest(r3, rNorms);

               k = 2 * omegaC;
               kr1 = k * r1;
               cr2 = omegaC * r2;
               cSq = omegaC * omegaC;
               // The coefficients are rebuilt from rounded resistors with equal capacitors, so the
               // reported F and Q include the rounding error.
               PoleSet
                  z = cubicSections(k * r3 + kr1 - cr2 * k0,
                     cSq * r1 * r3 + ((kr1 + cr2) * r3 - kr1 * r2 * k0) * omegaC,
                     cSq * omegaC * r1 * r2 * r3);

               // Reports the capacitor, F1, the Q of the second section and F2, in the header
               // order set by getOutputs.
               listener.onMessage(new String[] {
                  UnitFormatter.formatFarad(omegaC),
                  UnitFormatter.formatHertz(z.frequencies[0]),
                  UnitFormatter.formatScientific(z.qFactors[1]),
                  UnitFormatter.formatHertz(z.frequencies[1])});
            }
         }
         catch (Exception exc)
         {
         }
         // The loop ends when the series runs out or the listener stops. Solver failures just move
         // on to the next value.
         if (!itr.hasNext() || !listener.isRunning())
            return;
      }
   }

   @Override
   public final Complex[] getComplexResponses(int step, double[] freqs)
   {
      double
         gain = nominalGain(),
         a = coeffA(),
         b = coeffB(),
         c = coeffC();

      // The coefficients are passed with the highest power first.
      return secondOrderComplexResponse(freqs, gain, c, b, a);
   }

   @Override
   public final MutableValue[] getSamples(int step, double startT, double stopT, int count)
   {
      double
         k = nominalGain(),
         a = coeffA(),
         b = coeffB(),
         c = coeffC();

      // The same coefficient order is used here, with the nominal gain passed as k.
      return thirdOrderStepPoints(startT, stopT, count, k, c, b, a);
   }

   @Override
   public final double[] getMagnitudes(int step, double[] freqs)
   {
      double
         a = coeffA(),
         b = coeffB(),
         c = coeffC();

      // Unlike the other two responses, no gain is passed here.
      return biquadMagnitude(freqs, c, b, a);
   }
}
