/*
 * Sizes the resistors of a switched-gain differential amplifier and reports the gains they give,
 * using two op-amps that share R2 feedback resistors and a set of R1.n gain branches.
 * loadProperties parses and sorts the target gains and allocates the resistor and gain arrays, so
 * it must run before any other method here. computeAll, setValue and setSweep then choose R2,
 * derive each R1.n through computeResistors, round to a series when one is given, and refresh the
 * achieved gains with computeGains and the source resistance with updateRs. The listing methods,
 * listChildren and getCircuit only read these shared fields to build property lists, a schematic
 * sized to the stage count, and a netlist for a frequency sweep.
 */
package amplifiers;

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

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Switch;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * Differential-input, differential-output amplifier with switched gains.
 *
 * Components: U<sub>1</sub>, U<sub>2</sub> &ndash; operational amplifiers;<br/>
 * R<sub>S</sub> &ndash; source resistors;<br/>
 * R<sub>2</sub> &ndash; feedback resistors;<br/>
 * R1.1 ... R<sub>1.n</sub> &ndash; gain resistors;<br/>
 * S1, S2, ... S<sub>n-1</sub> &ndash; (n-1) switches.
 *
 */
final class SwitchedGainAmplifier extends CircuitElement implements Simulation {


   /**
    * Switch types.
    */

   private enum SwitchPosition {

      /**
       * SideSw puts the switch in series with a single R1.n, so its branch is R1.n + Rsw; CenterSw
       * puts it between two equal halves, so the branch is 2·R1.n + Rsw, as computeGains,
       * computeResistors and getCircuit all assume.
       */
      SideSw (R.string.SwGainInSideSw),
      CenterSw (R.string.SwGainInCenterSw);

      private final String label;

      /**
       * The label is loaded once, when the enum constants are first initialised, and is not
       * reloaded afterwards.
       */
      SwitchPosition (int s) {
         label = TheApp.loadString(s);
      }

      /**
       * Returns the loaded text instead of the constant name, so anything that prints the value
       * shows that text.
       */
      @Override
      public final String toString () {
         return label;
      }

   }


   /**
    * Gain units.
    */

   private enum GainUnit {

      /**
       * Gains entered in dB are converted to V/V by dbVoltageRatio in loadProperties, and are
       * converted back by voltageToDb only in listElements; all arithmetic uses V/V.
       */
      VV (R.string.LblVV),
      dB (R.string.LblDb);

      private final String label;

      GainUnit (int s) {
         label = TheApp.loadString(s);
      }

      @Override
      public final String toString () {
         return label;
      }

   }


   /**
    * Upper bound on how many gain entries loadProperties accepts; more entries throw a
    * CalcException whose message includes this count.
    */
   private static final int maxGains = 256;


   /**
    * Schematic with a single center-switched stage.
    */

   static ArrayList buildFullSchematic () {
      // Draws a complete schematic with fixed coordinates and a single center-switched stage (R1.2
      // halves around S1), whereas listChildren assembles the base schematic with any number of
      // stages.
      ArrayList list = new ArrayList();

      list.add(new CompositeShape(200, 225, Shape.opAmp, "U1", 40, -10, 80, -10));
      list.add(new CompositeShape(200, -125, Shape.opAmpMirrored, "U2", 40, -100, 80, -100));

      // Rs.

      list.add(new CompositeShape(75, 200, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
      list.add(new CompositeShape(75, -200, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
      list.add(new CompositeShape(75, 125, Shape.resistorVertical, "R1.2", 20, -20, 20, -40));
      list.add(new CompositeShape(75, 25, Shape.switchVertical, "S1", 20, -20, 20, -40));
      list.add(new CompositeShape(75, -75, Shape.resistorVertical, "R1.2", 20, -20, 20, -40));

      list.add(new CompositeShape(150, 25, Shape.resistorVertical, "R1.1", 20, -20, 20, -40));

      // R2.
      list.add(new CompositeShape(275, 100, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
      list.add(new CompositeShape(275, -100, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));

      // Input lines.
      list.add(new Line(new float[]{0, 50}, new float[]{200, 200}));
      list.add(new Line(new float[]{0, 50}, new float[]{-200, -200}));

      // Rs, R1.1, and the switch.
      list.add(new Line(new float[]{75, 75}, new float[]{-25, -50}));
      list.add(new Line(new float[]{75, 150, 150}, new float[]{150, 150, 50}));
      list.add(new Line(new float[]{150, 250}, new float[]{100, 100}));

      list.add(new Line(new float[]{75, 150, 150}, new float[]{-150, -150, -50}));
      list.add(new Line(new float[]{150, 250}, new float[]{-100, -100}));

      list.add(new Line(new float[]{350, 350, 400}, new float[]{100, 200, 200}));
      list.add(new Line(new float[]{350, 350, 400}, new float[]{-100, -200, -200}));

      // Junctions.
      list.add(new Junction(150, 150));
      list.add(new Junction(150, 100));
      list.add(new Junction(150, -100));
      list.add(new Junction(150, -150));
      list.add(new Junction(350, 175));
      list.add(new Junction(350, -175));

      return list;
   }


   /**
    * Stage with the switch between two halves of R1.n.
    */

   private static ArrayList buildCenterStage (int n) {
      // Shapes are placed around x = 0, and listChildren shifts them into their column; n is the
      // 1-based stage number, so the switch is labelled S(n−1).
      String k = Integer.toString(n);
      ArrayList list = new ArrayList();

      list.add(new CompositeShape(0, 125, Shape.resistorVertical, "R1." + k, 15, -50, 5, -70));
      list.add(new CompositeShape(0, 25, Shape.switchVertical, "S" + (n-1), 10, -20, 10, -40));
      list.add(new CompositeShape(0, -75, Shape.resistorVertical, "R1." + k, 15, -50, 5, -70));

      list.add(new Line(new float[]{0, 0}, new float[]{-25, -50}));
      list.add(new Line(new float[]{0, 75}, new float[]{150, 150}));
      list.add(new Line(new float[]{0, 75}, new float[]{-150, -150}));

      // Junctions.
      list.add(new Junction(75, 150));
      list.add(new Junction(75, -150));

      // Stage labels.
      float y = 0;
      // Stages sit 75 units apart, so even-numbered stages move their gain labels 50 units further
      // down; neighbouring labels then alternate between two rows instead of overlapping.
      if ((n & 0x1) == 0) {
         y -= 50;
      }

      list.add(new TextLabel("Gvv" + k, 0, -275 + y));
      list.add(new TextLabel("GdB" + k, 0, -300 + y));

      return list;
   }


   /**
    * Stage with the switch on one side of R1.n.
    */

   private static ArrayList buildSideStage (int n) {
      // Same layout contract as buildCenterStage, but with a single R1.n in series below the
      // switch.
      String k = Integer.toString(n);
      ArrayList list = new ArrayList();

      list.add(new CompositeShape(0, 100, Shape.switchVertical, "S" + (n-1), 10, -20, 10, -40));
      list.add(new CompositeShape(0, 25, Shape.resistorVertical, "R1." + k, 10, -75, 10, -95));

      list.add(new Line(new float[]{0, 0, 75}, new float[]{125, 150, 150}));
      list.add(new Line(new float[]{0, 0, 75}, new float[]{-50, -150, -150}));

      // Junctions.
      list.add(new Junction(75, 150));
      list.add(new Junction(75, -150));

      // Stage labels.
      float y = 0;
      if ((n & 0x1) == 0) {
         y -= 50;
      }

      list.add(new TextLabel("Gvv" + k, 0, -275 + y));
      list.add(new TextLabel("GdB" + k, 0, -300 + y));

      return list;
   }


   /**
    * Fixed part of the schematic, without the switched stages.
    */

   private static ArrayList buildBaseSchematic () {
      // Holds only the op-amps, Rs, R2, R1.1 and their wiring; the input lines are left out
      // because listChildren adds them after shifting, so that they reach back to x = 0.
      ArrayList list = new ArrayList();

      list.add(new CompositeShape(200, 225, Shape.opAmp, "U1", 40, -10, 80, -10));
      list.add(new CompositeShape(200, -125, Shape.opAmpMirrored, "U2", 40, -100, 80, -100));

      // Rs.
      list.add(new CompositeShape(75, 200, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
      list.add(new CompositeShape(75, -200, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
      list.add(new CompositeShape(150, 25, Shape.resistorVertical, "R1.1", 20, -20, 20, -40));

      // R2.
      list.add(new CompositeShape(275, 100, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
      list.add(new CompositeShape(275, -100, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));

      // Rs, R1.1 and branching.
      list.add(new Line(new float[]{150, 150}, new float[]{150, 50}));
      list.add(new Line(new float[]{150, 250}, new float[]{100, 100}));

      list.add(new Line(new float[]{150, 150}, new float[]{-150, -50}));
      list.add(new Line(new float[]{150, 250}, new float[]{-100, -100}));

      list.add(new Line(new float[]{350, 350, 400}, new float[]{100, 200, 200}));
      list.add(new Line(new float[]{350, 350, 400}, new float[]{-100, -200, -200}));

      // Junctions.
      list.add(new Junction(150, 100));
      list.add(new Junction(150, -100));
      list.add(new Junction(350, 175));
      list.add(new Junction(350, -175));

      // Gain labels for stage 1, which never has a switch and is always drawn.
      list.add(new TextLabel("Gvv1", 150, -275));
      list.add(new TextLabel("GdB1", 150, -300));

      return list;
   }


   /**
    * Input properties.
    */

   private SwitchPosition switchPosition = SwitchPosition.SideSw;
   /**
    * Resistance of a closed switch in ohms, added to every switched branch (indices 1 and up) but
    * never to R1.1.
    */
   private double switchResistance = 0;
   private GainUnit gainUnit = GainUnit.VV;
   /**
    * Target gains in V/V, sorted ascending by loadProperties; index 0 belongs to R1.1 and each
    * later index to one switched stage.
    */
   private double[] gains = null;

   private double freq = 100e+3;
   /**
    * Index into gains of the base gain, or −1 when the entered base gain matches no target
    * exactly; this selects the error measure in computeAll and the Rs formula in updateRs.
    */
   private int baseIndex = -1;


   /**
    * Solved values: gain and R1.n resistors.
    */

   private double[] resistorValues = null, roundedResistors = null, gainValues = null;


   /**
    * Solved values of R2 and Rs.
    */

   private double r2Input = -1;
   /**
    * R2 used in all calculations (rounded to the series when one is given), while r2Input keeps
    * the value before rounding or as entered.
    */
   private double r2Solved = -1;
   private double rsValue = -1;


   /**
    * Registers the editable inputs with their defaults: a side switch, 60 Ω switch resistance,
    * gains in dB, target gains 0 3 6 9, a base gain of 6, and 100 kHz.
    */
   SwitchedGainAmplifier (int p) {
      super(AmplifierType.SwGainDiffInDiffOutAmplifier, p);


      AbstractMap map = getPropertySet();

      // Choice properties pass the full enum value list, so the stored object is an enum constant,
      // which loadProperties casts back.
      map.put("Sw", new Message(5, R.string.SwGainInSwitch, SwitchPosition.SideSw, SwitchPosition.values()));
      map.put("SwR", new Message(3, R.string.SwGainInSwR, "60", 0, 1e+3));
      map.put("Unit", new Message(5, R.string.AmpInGainUnit, GainUnit.dB, GainUnit.values()));

      map.put("Base", new Message(3, R.string.AmpInBase, "6", -1e+3, 1e+6));
      map.put("Gains", new Message(1, R.string.AmpInGains, "0 3 6 9"));
      map.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e+12));
   }


   /**
    * Calculates all gains for given value of R2.
    */

   private void computeGains (double r2) {
      // Uses the rounded resistors, so the results are the gains the chosen parts actually give;
      // each stage gain is 2·R2 / R + 1, where R is the switched branch in parallel with R1.1.
      double gain;

      // The 1st stage gain.

      double v = roundedResistors[0];
      // A non-positive R1.1 (−1 from computeResistors when the lowest gain is 1, or a negative
      // value from setValue) counts as absent, so the else branch sets gain 1 and leaves the
      // branches unparalleled.
      if (v > 0) {
         gainValues[0] = 2 * r2 / v + 1;

         // Others.
         int n = 0;

         switch (switchPosition) {
         case SideSw:


            for (n = 1; n < gains.length; n++) {
               gain = roundedResistors[n] + switchResistance;
               // Example: R2 = 10k, R1.1 = 20k, R1.2 = 20k and Rsw = 0 give 20k‖20k = 10k, so G2 =
               // 2·10k/10k + 1 = 3, while G1 = 2·10k/20k + 1 = 2.
               gainValues[n] = 2 * r2 / (gain * v / (gain + v)) + 1;
            }

            break;

         case CenterSw:

            for (n = 1; n < gains.length; n++) {
               gain = 2 * roundedResistors[n] + switchResistance;
               gainValues[n] = 2 * r2 / (gain * v / (gain + v)) + 1;
            }

            break;
         }
      } else
      {

         // The 1st gain is 1 and R1.1 is deleted.
         gainValues[0] = 1;

         // Others.
         int n = 0;

         switch (switchPosition) {
         case SideSw:


            for (n = 1; n < gains.length; n++) {
               // Without R1.1 the branch alone sets the gain, so v is reused here as the branch
               // resistance.
               v = roundedResistors[n] + switchResistance;
               gainValues[n] = 2 * r2 / v + 1;
            }

            break;

         case CenterSw:

            for (n = 1; n < gains.length; n++) {
               v = 2 * roundedResistors[n] + switchResistance;
               gainValues[n] = 2 * r2 / v + 1;
            }

            break;
         }
      }
   }


   /**
    * Calculates resistors for set gains and fixed value of R2.<br/>
    * The lowest gain corresponds to the largest R1.n.
    */

   private void computeResistors (double r2, double[] r1) {
      // Inverse of computeGains: writes into r1 (resistorValues or roundedResistors) the
      // resistances that give each target gain exactly for this R2.
      double a, b, c;

      // 1st resistor.

      r1[0] = -1;

      // R1.1 = 2·R2/(G1 − 1). A lowest gain of exactly 1 needs an infinite R1.1, so it is marked
      // −1, which the else branch and computeGains read as absent.
      if ((gains[0] > 1)) {
         a = 2 * r2;
         r1[0] = a / (gains[0] - 1);
      }

      // The 1st solved gain > 1?
      a = r1[0];

      // Example: R2 = 1k with gains 2 and 3 gives a = 2k and b = 1k, so R1.2 = 1k·2k/(2k − 1k) − 0
      // = 2k, and 2k‖2k = 1k gives gain 3.
      if (a >= 0) {
         // The 1st solved gain > 1.

         // Others.
         int n = 0;

         switch (switchPosition) {
         case SideSw:

            for (n = 1; n < gains.length; n++) {
               // The target resistance 2·R2/(Gn − 1) is combined with R1.1 by the parallel
               // formula, and the switch resistance is then subtracted. When a gain equals the
               // first one, a − b can be zero and the result becomes infinite.
               b = 2 * r2 / (gains[n] - 1);
               r1[n] = b * a / (a - b) - switchResistance;
            }


            break;

         case CenterSw:

            for (n = 1; n < gains.length; n++) {
               c = 2 * r2 / (gains[n] - 1);
               // A center switch splits the required branch into two equal halves around the
               // switch, so the switch resistance is removed before halving.
               r1[n] = (c * a / (a - c) - switchResistance) * 0.5;
            }

            break;

         }
      } else {
         // The 1st solved gain is 1, R1.1 is disabled.

         // Others.
         int n = 0;

         switch (switchPosition) {
         case SideSw:

            for (n = 1; n < gains.length; n++) {
               // With R1.1 absent, each branch alone must equal 2·R2/(Gn − 1), minus the switch
               // resistance in series with it.
               b = 2 * r2 / (gains[n] - 1) - switchResistance;
               r1[n] = b;
            }


            break;

         case CenterSw:

            for (n = 1; n < gains.length; n++) {
               c = 2 * r2 / (gains[n] - 1) - switchResistance;
               r1[n] = 0.5 * c;
            }

            break;
         }

      }
   }


   /**
    * Resistance of the source: that of the base stage, or the mean of the lowest
    * and highest gain stages when no base gain is set.
    */

   private void updateRs () {
      // Reads resistorValues and r2Solved, so it must run after these are set; computeAll,
      // setSweep and the R1.n and R2 paths of setSweep all call it last.
      if (baseIndex >= 0) {
         rsValue = computeStageResistance(baseIndex);
      } else {
         rsValue = 0.5 * (computeStageResistance(0) + computeStageResistance(gains.length - 1));
      }
   }


   /**
    * Resistance of the n-th stage's R1 branch in parallel with R2.
    */

   private double computeStageResistance (int n) {
      // Only the selected branch is combined with R2; R1.1 is not added in parallel for stages
      // above 1.
      double g, rs;

      g = resistorValues[n];

      // A non-positive value means the resistor is absent, which leaves R2 alone.
      if (g > 0) {

         switch (switchPosition) {
         case CenterSw:
            if (n > 0) {
               g += g;
            }
            break;

         case SideSw:
         }

         // Applied after the doubling, so a center branch becomes 2·R1.n + Rsw, which matches
         // getCircuit.
         if (n > 0) {
            g = g + switchResistance;
         }

         // Example: a branch of 2k with R2 = 1k gives 2k·1k/3k ≈ 667 Ω.
         rs = g * r2Solved / (g + r2Solved);
      } else {
         rs = r2Solved;
      }

      return rs;
   }


   @Override
   public final Sweep getCircuit () {
      // Builds the netlist from rounded values and r2Solved: R1.1 joins nodes 4 and 5, R2 runs 4–6
      // and 5–7, and the voltmeter reads between nodes 7 and 6.
      ArrayList list = new ArrayList();

      double gb = computeGbw();

      // Numeric node arguments are taken as given; node 1 is the one tied to Ground below.
      list.add((new ResistorStamp(0.5)).setNode(0, 1).setNode(1, 3).setNode(2, 2));

      // R1.1.
      list.add(Resistor2.create(roundedResistors[0]).setNode(0, 4).setNode(1, 5));

      int n;
      int k;
      double v;

      // Switched stages use nodes from 8 on.
      switch (switchPosition) {
      // Each switched stage n gets its own middle node n + 7, starting at 8, so it cannot collide
      // with nodes 1–7; the branch resistor runs from node 5 to that node, and the switch joins it
      // to nodes 5 and 4.
      case SideSw:

         k = gainValues.length;

         for (n = 1; n < k; n++) {
            v = roundedResistors[n] + switchResistance;
            list.add(Resistor2.create(v).setNode(0, 5).setNode(1, n + 7));
            list.add((new Switch(1, 2)).setNode(0, n + 7).setNode(1, 5).setNode(2, 4));
         }

         break;

      case CenterSw:

         k = gainValues.length;

         for (n = 1; n < k; n++) {
            v = roundedResistors[n];
            // Same total as computeGains uses for a center switch: both halves plus the switch
            // resistance.
            v = v + v + switchResistance;
            list.add(Resistor2.create(v).setNode(0, 5).setNode(1, n + 7));
            list.add((new Switch(1, 2)).setNode(0, n + 7).setNode(1, 5).setNode(2, 4));
         }

         break;

      }

      // R2 and op-amps.
      list.add(Resistor2.create(r2Solved).setNode(0, 4).setNode(1, 6));
      list.add(Resistor2.create(r2Solved).setNode(0, 5).setNode(1, 7));

      // Both op-amps get the same gain-bandwidth from computeGbw, which is set by the highest
      // target gain.
      list.add((new OpAmp(gb)).setNode(2, 6).setNode(1, 2).setNode(0, 4));
      list.add((new OpAmp(gb)).setNode(2, 7).setNode(1, 3).setNode(0, 5));

      list.add((new Ground()).setNode(0, 1));

      list.add((new Voltmeter()).setNode(0, 7).setNode(1, 6));

      // The sweep is created at the single design frequency freq.
      return Sweep.createFrequencySweepWithFlag(list, freq, false);
   }


   @Override
   public final Component findProperty (String tag, boolean editing) {
      // Tags R1.1, R1.2, … map to index n − 1; text that does not parse as a number after "R1."
      // gives null instead of an exception.
      if (tag.startsWith("R1.")) {
         int n;

         try {
            String k = tag.substring(3);
            n = Integer.parseInt(k) - 1;
         } catch (NumberFormatException e) {
            return null;
         }

         // Indices beyond the gain count give null.
         if (n >= resistorValues.length) {
            return null;
         }

         return new Component(this, tag, 1, resistorValues[n], roundedResistors[n]);
      }

      Component comp;

      switch (tag) {
      case "R2":
         return new Component(this, tag, 1, r2Input, r2Solved);

      case "Rs":

         // Rs has no separate rounded value, so the same number is passed twice.
         return new Component(this, tag, 1, rsValue, rsValue);

      case "U1":
      case "U2":

         String s = TheApp.loadString(R.string.LblOA);
         comp = new Component(this, tag, 47, s);

         if (!editing) {
            comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
         }

         break;

      default:
         comp = null;
      }

      return comp;
   }


   @Override
   public final ArrayList listProperties (boolean editing) {
      // Order: R2, Rs, then for each stage its resistor, a switch-resistance text and its gain in
      // dB and V/V, and last the two op-amps; tags match the labels placed by the schematic
      // builders.
      ArrayList list = new ArrayList();
      Component comp;

      // Rs, R2.

      double v = r2Input;
      double w = r2Solved;

      comp = new Component(this, "R2", 1, v, w);
      list.add(comp);

      v = rsValue;
      comp = new Component(this, "Rs", 1, v, v);
      list.add(comp);

      // R1.n, and the switch.

      for (int n = 0; n < resistorValues.length; n++) {
         String k = Integer.toString(n + 1);
         String tag = "R1." + k;

         v = resistorValues[n];
         w = roundedResistors[n];

         comp = new Component(this, tag, 1, v, w);
         list.add(comp);

         // Switch resistance and stage gains as text.

         tag = "S" + k;
         // Every stage reports the same switch resistance, since one value applies to all
         // switches.
         String s = UnitFormatter.formatResistanceNoUnit(switchResistance);

         comp = new Component(this, tag, -49, s);
         list.add(comp);

         tag = "GdB" + k;
         s = UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainValues[n]));
         comp = new Component(this, tag, -49, s);
         list.add(comp);

         tag = "Gvv" + k;
         s = UnitFormatter.formatScientific(gainValues[n]);
         comp = new Component(this, tag, -49, s);
         list.add(comp);
      }

      String s = TheApp.loadString(R.string.LblOA);
      comp = new Component(this, "U1", 47, s);

      if (!editing) {
         comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
      }

      list.add(comp);

      s = TheApp.loadString(R.string.LblOA);
      comp = new Component(this, "U2", 47, s);

      if (!editing) {
         comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
      }

      list.add(comp);

      return list;
   }


   @Override
   public final float[][] getPoints () {
      float[][] c = new float[][]{{1, 0.5f}, {1}, {1}, {1}, {1}};

      return c;

   }


   @Override
   public final ArrayList listElements (boolean editing) {
      ArrayList list = new ArrayList();

      // Shows the achieved gains (gainValues), not the targets, in the unit the user chose.
      final int n = gains.length;
      StringBuilder b = new StringBuilder();
      double gain;

      for (int k = 0; k < n; k++) {
         gain = gainValues[k];

         switch (gainUnit) {
         case VV:
            break;

         case dB:
            gain = UnitFormatter.voltageToDb(gain);
            break;
         }

         b.append(UnitFormatter.formatScientific(gain)).append(" ");
      }

      // Drops the trailing space; loadProperties guarantees at least one gain, so the builder is
      // never empty here.
      String s = b.substring(0, b.length() - 1);

      list.add(new StringPair(TheApp.loadString(R.string.AmpGains) + ", " + gainUnit, s));

      if (!editing) {
         list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(computeGbw())));
      }

      return list;
   }


   @Override
   public final ArrayList listChildren (boolean editing) {
      // Each extra stage is built with its 1-based number k = n + 1 and shifted into its column
      // before being added.
      ArrayList list = buildBaseSchematic();

      // Each further stage is placed 75 units to the left of the previous one.

      float x;

      // Stage 2 starts at x = 75, left of R1.1 at x = 150; each further stage moves 75 units
      // further left.
      x = 75;

      int n;
      final int nm = gains.length;
      ArrayList temp;

      for (n = 1; n < nm; n++) {
         int k = n + 1;

         switch (switchPosition) {
         case SideSw:
            temp = buildSideStage(k);
            break;

         case CenterSw:
            temp = buildCenterStage(k);
            break;

         default:
            temp = buildSideStage(k);
            break;
         }

         for (Object shape: temp) {
            Shape s = (Shape) shape;
            s.shift(x, 0);
            list.add(s);
         }

         x = x - 75;
      }

      // If the R1-related part goes out of the box, then shift it to the right.

      x = x + 25;

      // Example: four gains leave x = 75 − 3·75 = −150, and −150 + 25 = −125, so every shape moves
      // right by 125; with one or two gains x stays at 0 or above and nothing moves.
      n = 0;
      if (x < 0) {
         n = -(int) x;
      }

      // Shifts the whole drawing, base included, so stages keep their positions relative to R1.1.
      for (Object shape: list) {
         Shape s = (Shape) shape;
         s.shift(n, 0);
      }

      // Input lines.

      list.add(new Line(new float[]{0, 50 + n}, new float[]{200, 200}));
      // Added after the shift, so each line starts at x = 0 and stretches to meet the shifted Rs.
      list.add(new Line(new float[]{0, 50 + n}, new float[]{-200, -200}));

      return list;
   }


   /**
    * Computes required GBW for gains.
    */

   private double computeGbw () {

      // Assumes ascending gains.
      double gainMax = gains[gains.length - 1];

      // Relies on loadProperties having sorted gains ascending, so the last entry is the largest;
      // multiplyAll combines it with freq and the factor 100.
      gainMax = CircuitElement.multiplyAll(gainMax, freq, 100);

      return gainMax;
   }


   @Override
   public final void computeAll (double[] series, double[] alpha, double[] beta) {
      // alpha and beta are not read; series is null when exact values are wanted.
      double r2Start, gainLimit;

      // The starting R2 candidate. It only grows when the switch
      // resistance is non-zero.
      r2Start = 1e+3;

      // With switch resistance Rsw, no branch can be below Rsw, so the highest reachable gain is
      // 2·R2/Rsw + 1.
      if (switchResistance > 0) {
         while (true) {
            // Example: Rsw = 60 and a top gain of 100: R2 = 1k reaches only 34.3, and R2 = 10k
            // reaches 334.3, so the loop stops at 10k; the loop always ends, because R2 grows
            // tenfold each pass.
            gainLimit = 2 * r2Start / switchResistance + 1;
            if (gainLimit >= gains[gains.length - 1]) {
               break;
            } else {
               r2Start = r2Start * 10;
            }
         }
      }

      // Without a series, R2 is the start candidate, and resistors are exact and identical in both
      // arrays.
      if (series == null) {
         r2Input = r2Start;
         r2Solved = r2Input;

         computeResistors(r2Solved, resistorValues);

         System.arraycopy(resistorValues, 0, roundedResistors, 0, resistorValues.length);
      } else {
         // Tries each series value from the first at or above r2Start until the iterator ends,
         // keeping the R2 whose rounded resistors give gains closest to the targets.
         ESeries.ValueIterator iter = ESeries.ceilingIterator(r2Start, series);
         double d, dMax = Double.MAX_VALUE;
         double v;

         while (true) {
            v = iter.current();
            // Candidate resistors are written straight into roundedResistors and rounded in place,
            // so computeGains sees the parts that R2 would use.
            computeResistors(v, roundedResistors);

            for (int n = 0; n < roundedResistors.length; n++) {
               roundedResistors[n] = ESeries.roundToNearest(roundedResistors[n], series);
            }

            computeGains(v);

            // See if the gain + resistor set is closer to the desired one.

            int n;

            if (baseIndex < 0) {
               d = 0;

               for (n = 0; n < gains.length; n++) {
                  // Sum of relative errors; for example targets 2 and 3 achieved as 2.02 and 2.97
                  // give about 0.0099 + 0.0101 = 0.02.
                  d = d + Math.abs(gains[n] / gainValues[n] - 1);
               }
            } else {
               n = baseIndex;
               d = Math.abs(gains[n] - gainValues[n]);
            }

            // The strict comparison keeps the earliest, lowest R2 when two candidates score the
            // same.
            if (d < dMax) {
               r2Solved = v;
               dMax = d;
            }

            if (!iter.hasNext()) {
               break;
            }
         }

         r2Input = r2Solved;

         // The loop left roundedResistors holding the last candidate's values, so both arrays are
         // recomputed here for the chosen R2.
         computeResistors(r2Input, resistorValues);

         for (int n = 0; n < roundedResistors.length; n++) {
            roundedResistors[n] = ESeries.roundToNearest(resistorValues[n], series);
         }
      }

      // Gains and Rs are refreshed from the final arrays on both paths.
      computeGains(r2Solved);
      updateRs();
   }


   @Override
   public final void sweepAll (double[] series, double[] alpha, double[] beta) {
      // A sweep recomputes the full design, the same as computeAll.
      computeAll(series, alpha, beta);
   }


   @Override
   public final void setValue (String tag, double value) throws CalcException {
      // Keeps R2 and all other resistors fixed and only recomputes the gains, so editing one part
      // shows its effect; Rs is stored without affecting anything else.
      int n;

      if (tag.startsWith("R1.")) {

         int k;

         try {
            String s = tag.substring(3);
            k = Integer.parseInt(s) - 1;
         } catch (NumberFormatException e) {
            k = -1;
         }

         n = k;

         if ((k >= 0) && (k < resistorValues.length)) {
            // Zero is always rejected, and a negative value is rejected except for R1.1, where it
            // removes R1.1 (computeGains then treats it as absent). An index outside the stage
            // range, or text that does not parse, is ignored silently.
            if ((value == 0) || (value < 0) && (k > 0)) {
               throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
            }

            resistorValues[n] = value;
            roundedResistors[n] = value;

            computeGains(r2Solved);
         }
      } else {
         // Checked before the tag switch, so a negative value throws even for tags that the switch
         // then ignores.
         if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
         }

         switch (tag) {

         case "R2":

            r2Input = value;
            r2Solved = value;

            computeGains(r2Input);
            break;

         case "Rs":
            rsValue = value;
            break;
         }
      }
   }


   @Override
   public final void setSweep (String tag, double value, double[] series, double[] alpha, double[] beta) throws CalcException {
      // Unlike setValue, setting one resistor here re-solves R2 and the remaining resistors around
      // it.
      int n;

      if (value < 0) {
         String s = TheApp.formatString(R.string.SchExInvalidVal1, tag);
         throw new CalcException(s);
      }

      switch (tag) {
      case "Rs":
         rsValue = value;

         // With a base gain, R2 follows from Rs.
         if ((value > 0) && (baseIndex >= 0)) {
            // Base stage index 0 gives Rs = R1.1‖R2 with R1.1 = 2·R2/(G − 1), which simplifies to
            // 2·R2/(G + 1), so R2 = Rs·(G + 1)/2; for example Rs = 1k and G = 3 give R2 = 2k.
            r2Input = value * (gains[baseIndex] + 1) / 2;
            // The rest of this branch uses the rounded R2, while r2Input keeps the unrounded
            // value.
            r2Solved = ESeries.roundToNearest(r2Input, series);

            computeResistors(r2Solved, resistorValues);

            for (n = 0; n < resistorValues.length; n++) {
               roundedResistors[n] = ESeries.roundToNearest(resistorValues[n], series);
            }

            computeGains(r2Solved);
         }

         break;

      default:
         if (value <= 0) {
            String s = TheApp.formatString(R.string.SchExInvalidVal1, tag);
            throw new CalcException(s);
         }

         if (tag.startsWith("R1.")) {
            try {
               String k = tag.substring(3);
               n = Integer.parseInt(k) - 1;
            } catch (NumberFormatException e) {
               return;
            }

            // Out-of-range or unparsable R1 tags are ignored rather than reported.
            if (n < 0 || n >= gains.length) {
               return;
            }

            double v, z, gainMax = gains[n] - 1;
            if (gainMax > 0) {
               z = value;

               switch (switchPosition) {
               case CenterSw:
                  if (n > 0) {
                     z += z;
                  }
                  break;
               }

               // Solves Gn = 2·R2/(z + Rsw) + 1 for R2, with z = 2·R1.n for a centre switch.
               // R1.1 has no switch, so z = R1.1 and Rsw is not added for it.
               // Example: Gn = 11, R1.n = 1k and Rsw = 0 give R2 = 5k. A stage gain of 1 leaves
               // everything unchanged.
               v = 0.5 * gainMax * (z + (n > 0 ? switchResistance : 0));

               r2Input = v;
               r2Solved = ESeries.roundToNearest(v, series);

               // Every resistor is re-solved for the rounded R2; the edited one is then
               // overwritten by the exact entered value, so its own gain can differ slightly from
               // the target.
               computeResistors(r2Solved, resistorValues);

               for (int i = 0; i < resistorValues.length; i++) {
                  roundedResistors[i] = ESeries.roundToNearest(resistorValues[i], series);
               }

               resistorValues[n] = value;
               roundedResistors[n] = value;

               computeGains(r2Solved);
               updateRs();
            }
         } else if (tag.equals("R2")) {
            // With a single gain there are no switches, so this check applies only when switched
            // stages exist.
            if (switchResistance > 0 && gains.length > 1) {
               double v = 2 * value / switchResistance + 1;

               if (v < gains[gains.length - 1]) {
                  // Smallest R2 that still reaches the top gain through a branch of Rsw alone; for
                  // example a top gain of 101 and Rsw = 60 give 0.5·100·60 = 3k.
                  v = 0.5 * (gains[gains.length - 1] - 1) * switchResistance;

                  String s = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(v));

                  throw new CalcException(s);
               }
            }

            // The entered R2 is kept exactly rather than rounded; only the derived R1.n values are
            // rounded to the series.
            r2Input = value;
            r2Solved = value;

            computeResistors(r2Input, resistorValues);

            for (n = 0; n < resistorValues.length; n++) {
               roundedResistors[n] = ESeries.roundToNearest(resistorValues[n], series);
            }

            computeGains(r2Solved);
            updateRs();
         }

         break;
      }
   }


   @Override
   public final void loadProperties (ParamMap map) {
      try {
         double v;

         // The enum properties are stored as enum constants, so they are cast back directly.
         switchPosition = (SwitchPosition) map.getRaw("Sw");
         this.switchResistance = map.getDouble("SwR");
         this.gainUnit = (GainUnit) map.getRaw("Unit");

         this.freq = map.getDoubleOr("Freq", 100e+3);

         // Gains.

         String s = map.getText("Gains", "");
         // Entries are separated by single spaces or newlines; empty text yields one empty token,
         // which the next check rejects.
         String[] ss = s.split("[ \n]");

         // The first token is tested for emptiness explicitly, so leading whitespace or blank
         // input is reported as a wrong gain count.
         if ((ss.length < 1) || (ss.length > maxGains) || (ss[0].isEmpty())) {
            throw new CalcException(TheApp.formatString(R.string.SwNonInvExGainCount1, Integer.toString(maxGains)));
         }

         gains = new double[ss.length];

         try {
            for (int n = 0; n < ss.length; n++) {
               v = UnitFormatter.parseValue(ss[n]);

               switch (gainUnit) {
               case VV:
                  break;

               case dB:
                  v = UnitFormatter.dbVoltageRatio(v);
                  break;
               }

               // Checked after the dB conversion, so the range is always 1 to 1e6 in V/V; a gain
               // below 1 cannot be built with this circuit.
               if ((v < 1) || (v > 1e+6)) {
                  throw new CalcException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1, ss[n]));
               } else {
                  gains[n] = v;
               }
            }
         } catch (NumberFormatException e) {
            throw new CalcException(e.getMessage());
         }

         // Sorting makes index 0 the lowest gain (the largest R1) and the last index the highest,
         // which computeGbw, computeAll and the R2 check in setSweep depend on.
         Arrays.sort(gains);

         baseIndex = -1;

         // The base gain goes through the same unit conversion as the targets, so an exact double
         // comparison can match it.
         double gain = map.getDoubleOr("Base", -1);

         switch (gainUnit) {
         case VV:
            break;

         case dB:
            gain = UnitFormatter.dbVoltageRatio(gain);
            break;
         }

         // Searches from the top, so with duplicate gains the highest matching index becomes the
         // base; no match leaves baseIndex at −1.
         for (int n = ss.length - 1; n >= 0; n--) {
            if (gains[n] == gain) {
               baseIndex = n;
               break;
            }
         }

         // Fresh arrays sized to the new gain count replace the old ones, so earlier results are
         // discarded until computeAll or a setter runs.
         resistorValues = new double[gains.length];
         roundedResistors = new double[gains.length];
         gainValues = new double[gains.length];
      } catch (CalcException e) {
         // loadProperties declares no checked exceptions, so the CalcException is rethrown through
         // sneakyThrow unchanged.
         throw sneakyThrow(e);
      }
   }


   /**
    * Rethrows a checked exception without declaring it.
    */

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T {
      // The cast to the type parameter is unchecked and erased at runtime, so the original
      // exception object propagates without wrapping; the declared return type lets callers write
      // throw, so the compiler sees the path end.
      throw (T) t;
   }


}
