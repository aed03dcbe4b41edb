/*
 * Designs and analyses a fully differential two-pole multiple-feedback high-pass stage built from
 * C1, C2, C3 (each used once per half), a single R1 spanning both halves and one R2 per half.
 * loadProperties stores gain, corner frequency and Q. computeAll, setValue, setSweep and simulate
 * then fill paired nominal and actual component fields, using designError to scan C3 and round R1
 * and R2 whenever value tables are given. The reporting, drawing and simulation methods read only
 * the actual values, through capacitanceSum and resonantProduct, the s and s² coefficients of the
 * denominator. loadProperties must run before any design method, because each one divides by
 * qSqrtRatio.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Fully differential two-pole multiple-feedback (MFB) high-pass filter stage.
 */
final class HighpassMfbFilter
extends FilterStage
implements Solver, Simulation {

   private static final double TWO_PI = 6.283185307179586;

   /** The corner frequency, in Hertz. */
   private double cornerFreq;

   /** Frequency scaling ratio derived from the target Q. */
   private double qSqrtRatio;

   /** The target Q. */
   private double qValue;

   /** The target gain through the passband. */
   private double gain;

   // The nominal and actual values of the resistors and capacitors in the circuit.
   private double c1Nominal = -1.0;
   private double c2Nominal = -1.0;
   private double c3Nominal = -1.0;
   private double r1Nominal = -1.0;
   private double r2Nominal = -1.0;

   /**
    * Actual values are the nominal ones rounded to the value tables, except for a part the user
    * fixed. Both sets stay at -1.0 until computeAll, setValue, setSweep or simulate assigns them.
    */
   private double c1Value = -1.0;
   private double c2Value = -1.0;
   private double c3Value = -1.0;
   private double r1Value = -1.0;
   private double r2Value = -1.0;


   /**
    * Only registers the input properties; no component value is computed until loadProperties and
    * computeAll run.
    */
   HighpassMfbFilter( int instanceNum ) {
      super (FilterType.HighpassTwoPoleMultipleFeedbackFullyDiff, instanceNum );

      final AbstractMap<String, Message> props = getPropertySet();
      // loadProperties later reads "Gain", "Freq" and "Q" by these keys; "GainDb" is registered
      // here but loadProperties does not read it.
      props.put( "Gain", new Message( 3, R.string.FltInGain, "1", 0.001, 1000.0) );
      props.put( "GainDb", new Message( 3, R.string.FltInGainDb, "0", -60.0, 60.0) );
      props.put( "Freq", new Message( 3, R.string.FltInCornerFreq, "1000", 1.0, 1e9) );
      props.put( "Q", new Message( 3, R.string.FltInQ, "0.7071", 0.5, 50.0) );
   } // ctor


   /**
    * Searches the capacitor series for C3 and rounds R1 and R2 accordingly, keeping the
    * combination with the smallest deviation from the target corner frequency and Q.
    *
    * @return The smallest deviation found.
    */
   private double designError( final double r1Factor, final double r2Factor, final double c3Factor, final double[] resistors, final double[] capacitors ) {
      // The target angular corner frequency 2π·cornerFreq is divided by qSqrtRatio, the same
      // scaling that computeAll, setSweep, simulate and runSweep apply.
      final double omegaCorner = cornerFreq * TWO_PI / qSqrtRatio;
      final double c1 = c1Value;
      final double c2 = c2Value;
      // C1/C2 + 1 is the same ratio that setSweep calls `ratio` and that equals gain + 1 when
      // C1/C2 = gain. feedbackP and preserveK weight the two paths that scale blends when C3
      // departs from c3Base.
      final double feedbackP = (c1 / c2 + 1.0) * c3Factor;
      final double preserveK = 1.0 / (c2 * omegaCorner);
      final double feedbackSum = feedbackP + preserveK;
      // c3Base is the C3 that the unrounded factors call for. The scan covers roughly 0.8·c3Base
      // up to the first series value at or past 20·c3Base, so a 10 nF base spans about 8 nF to 200
      // nF.
      final double c3Base = 1.0 / (omegaCorner * c3Factor);
      final double c3Stop = 20.0 * c3Base;
      // c1Value and c2Value must already be set by the caller, since every candidate below reads
      // them.
      final ESeries.ValueIterator c3Values = ESeries.floorIterator( c3Base * 0.8, capacitors );

      // Starting at Double.MAX_VALUE guarantees that the first candidate's error is accepted and
      // its parts are stored.
      double errorTotal = Double.MAX_VALUE;
      while ( true ) {
         final double c3 = c3Values.next();
         // When c3 equals c3Base, c3Ratio is 1 and scale is (feedbackP + preserveK)/feedbackSum =
         // 1, so r2Nom = 1/(ω·r2Factor) and r1Nom = 1/(ω·r1Factor). Other C3 values shift R1 and
         // R2 to compensate.
         final double c3Ratio = c3Base / c3;
         final double scale = (c3Ratio * feedbackP + preserveK) / feedbackSum;
         final double r2Nom = 1.0 / (omegaCorner * r2Factor / scale);
         final double r1Nom = 1.0 / (omegaCorner * r1Factor * scale / c3Ratio);
         // Rounding happens before the error is measured, so each candidate is judged on the parts
         // that would actually be fitted.
         final double r2 = ESeries.roundToNearest( r2Nom, resistors );
         final double r1 = ESeries.roundToNearest( r1Nom, resistors );

         // These use the same expressions as computePeakQ and computeQ: fCorner is
         // 1/(2π√(½·R1·R2·C2·C3)), and qFeed is Q rewritten in terms of square-root capacitor
         // ratios.
         final double fCorner = 1.0 / (Math.sqrt( 0.5 * r1 * r2 * c2Value * c3 ) * TWO_PI);
         final double qFeed = Math.sqrt( 2.0 * r2 / r1 ) / (c1Value / Math.sqrt( c2Value * c3 ) + Math.sqrt( c3 / c2Value ) + Math.sqrt( c2Value / c3 ));
         // The error sums the relative deviation of the −3 dB frequency from cornerFreq and the
         // relative deviation of Q from qValue. For example, 2 % off in frequency plus 1 % off in
         // Q gives 0.03.
         double error2 = Math.abs( fCorner / (cornerFreq * q3dBFactor( qFeed )) - 1.0 ) + Math.abs( qFeed / qValue - 1.0 );
         // With <=, a later C3 wins a tie. The fields hold the best candidate so far, which is why
         // callers snapshot them before calling again.
         if ( error2 <= errorTotal ) {
            r1Nominal = r1Nom;
            r2Nominal = r2Nom;
            r1Value = r1;
            r2Value = r2;
            c3Nominal = c3;
            c3Value = c3;
         } else {
            // A worse candidate leaves the stored parts alone and carries the previous best error
            // forward, so the value returned is always the minimum.
            error2 = errorTotal;
         }
         // The stop test comes after evaluation, so the first value at or above c3Stop is still
         // scored before the loop returns.
         if ( !(c3 < c3Stop) ) {
            return error2;
         }
         errorTotal = error2;
      }
   } // designError()


   /**
    * Builds the schematic drawing of this filter type.
    */
   static ArrayList buildSchematicShapes() {
      // Coordinates put the upper half at positive y and mirror it at negative y. Part names match
      // the keys that findProperty and listProperties use.
      final ArrayList<Object> shapes = new ArrayList<>();
      shapes.add( new CompositeShape( 300, 50f, Shape.fullyDiffAmp, "U1", 40f, -15f, 40f, -105f) );

      // C1, C2 and C3 each appear twice, once per half, under the same name, so a single value
      // drives both copies.
      shapes.add( new CompositeShape(  75,  150, Shape.capacitorHorizontal, "C1",   0f,  25f, 12f, -40f, 2) );
      shapes.add( new CompositeShape(  75, -150, Shape.capacitorHorizontal, "C1",   0f,  25f, 12f, -40f, 2) );
      shapes.add( new CompositeShape( 175,  150, Shape.capacitorHorizontal, "C2", -20f,  25f, 20f,  25f) );
      shapes.add( new CompositeShape( 175, -150, Shape.capacitorHorizontal, "C2", -20f, -40f, 20f, -40f) );
      shapes.add( new CompositeShape( 175,   50, Shape.capacitorHorizontal, "C3", -65f,  20f,-35f,   0f, 1) );
      shapes.add( new CompositeShape( 175,  -50, Shape.capacitorHorizontal, "C3", -65f, -20f,-35f, -40f, 1) );

      // R1 is drawn once between the two halves, while R2 is drawn twice.
      shapes.add( new CompositeShape( 150,   25, Shape.resistorHorizontal, "R1",  20f, -20f, 20f, -40f) );
      shapes.add( new CompositeShape( 250,  125, Shape.resistorHorizontal, "R2",  20f, -20f, 20f, -40f) );
      shapes.add( new CompositeShape( 250,  -75, Shape.resistorHorizontal, "R2",  20f, -20f, 20f, -40f) );

      // Each Line pairs an x array with a y array of the same length, and every wire has a
      // mirrored twin.
      shapes.add( new Line( new float[] { 0,  50}, new float[] {150, 150} ) );
      shapes.add( new Line( new float[] { 0,  50}, new float[] {-150,-150} ) );
      shapes.add( new Line( new float[] {125, 150, 150}, new float[] {150, 150, 50} ) );
      shapes.add( new Line( new float[] {125, 150, 150}, new float[] {-150,-150,-50} ) );
      shapes.add( new Line( new float[] {225, 250, 250}, new float[] {50, 50, 25} ) );
      shapes.add( new Line( new float[] {225, 250, 250}, new float[] {-50,-50,-25} ) );
      shapes.add( new Line( new float[] {225, 450}, new float[] {150, 150} ) );
      shapes.add( new Line( new float[] {225, 450}, new float[] {-150,-150} ) );
      shapes.add( new Line( new float[] {400, 400}, new float[] {25, 150} ) );
      shapes.add( new Line( new float[] {400, 400}, new float[] {-25, -150} ) );

      // Junction dots mark the nodes where three or more wires meet, in both halves.
      shapes.add( new Junction( 150,  150 ) );
      shapes.add( new Junction( 150, -150 ) );
      shapes.add( new Junction( 150,   50 ) );
      shapes.add( new Junction( 150,  -50 ) );
      shapes.add( new Junction( 250,  150 ) );
      shapes.add( new Junction( 250, -150 ) );
      shapes.add( new Junction( 250,   50 ) );
      shapes.add( new Junction( 250,  -50 ) );
      shapes.add( new Junction( 400,  150 ) );
      shapes.add( new Junction( 400, -150 ) );

      // These text labels carry the same names as the "G", "F", "Q" and "F3" components that
      // listProperties adds, which supply their text.
      shapes.add( new TextLabel( "G", 100, -225) );
      shapes.add( new TextLabel( "F", 100, -250) );
      shapes.add( new TextLabel( "Q", 100, -275) );
      shapes.add( new TextLabel( "F3", 100, -300) );

      return shapes;
   } // buildSchematicShapes()


   /**
    * Computes the minimum gain-bandwidth product required of the amplifier.
    */
   private double computeGbw() {
      // The same percentOf(gain, computePeakQ(), computeQ()) call appears in listProperties and
      // listElements, so all three report one figure.
      return percentOf( nominalGain(), computePeakQ(), computeQ() );
   } // computeGbw()


   /**
    * Return the Q of the filter built from the actual component values.
    */
   private double computeQ() {
      // Q is √b/a. For R1 = 2 kΩ, R2 = 1 kΩ and C1 = C2 = C3 = 10 nF, b = 1e-10 and a = 3e-5,
      // giving Q ≈ 0.333.
      return Math.sqrt( resonantProduct() ) / capacitanceSum();
   } // computeQ()


   /**
    * Computes the first-order coefficient of the denominator: R1/2 times the sum of the capacitances.
    */
   private double capacitanceSum() {
      // The factor 0.5 reflects R1 being one resistor shared across both halves, as in getCircuit.
      return 0.5 * r1Value * (c1Value + c2Value + c3Value);
   } // capacitanceSum()


   /**
    * Computes the second-order coefficient of the denominator.
    */
   private double resonantProduct() {
      // This is ½·R1·R2·C2·C3; C1 does not appear here. It feeds computePeakQ, computeQ and the
      // response helpers.
      return 0.5 * r1Value * r2Value * c2Value * c3Value;
   } // resonantProduct()


   @Override
   public final void simulate( final int selectId, final String[] target, final double[] resistors,
         final double[] capacitors, final double[] inductors ) throws CalcException {
      // Only the two choice ids offered by getOutputs are handled; any other id returns with
      // nothing changed.
      if ( selectId != R.string.TuneLblGain ) {
         if ( selectId == R.string.TuneLblQF ) {
            try {
               // For the Q/F choice, target[0] is the C3 entry, and setSweep recomputes R1 and R2
               // around it.
               final double c3New = UnitFormatter.parseValue( target[ 0 ] );
               setSweep( "C3", c3New, resistors, capacitors, inductors );

            } catch ( NumberFormatException cause ) {
               throw new CalcException( cause.getMessage());
            }
         }
      } else {
         try {
            // For the gain choice target[0] is C2 and target[1] is C1, matching the column order
            // given in getOutputs.
            c2Value = c2Nominal = UnitFormatter.parseValue( target[ 0 ] );
            c1Value = c1Nominal = UnitFormatter.parseValue( target[ 1 ] );

            // These are the same factor formulas as in computeAll's loop, with feedbackP,
            // feedbackR and feedbackD standing for r2Factor, c3Factor and r1Factor, passed to
            // designError in that order.
            final double omegaCorner = TWO_PI * cornerFreq / qSqrtRatio;
            final double qWeight = 1.0 / (omegaCorner * qValue);
            final double c2Factor = 1.0 / (omegaCorner * c2Nominal);
            final double feedbackP = qWeight / (c2Factor * 2.0);
            final double feedbackR = (qWeight / feedbackP - c2Factor) / (gain + 1.0);
            final double fWeight = 1.0 / (omegaCorner * omegaCorner);
            final double feedbackD = fWeight / ((2 * feedbackP * c2Factor) * feedbackR);

            // designError picks C3, R1 and R2 and stores them in the fields. It relies on C1 and
            // C2 having been set just above.
            designError( feedbackD, feedbackP, feedbackR, resistors, capacitors );

         } catch ( NumberFormatException cause ) {
            throw new CalcException(cause.getMessage());
         }
      }
   } // simulate()


   @Override
   public final Sweep getCircuit() {
      final ArrayList<Object> nodes = new ArrayList<>();

      // Node 1 is grounded below, and nodes 2 and 3 feed C1 of the upper and lower halves.
      nodes.add( (new ResistorStamp(0.5) ).setNode( 0, 1 ).setNode( 1, 3 ).setNode( 2, 2 ) );
      nodes.add( Capacitor.create(c1Value).setNode( 0, 2 ).setNode( 1, 4 ) );
      nodes.add( Capacitor.create(c2Value).setNode( 0, 4 ).setNode( 1, 8 ) );
      nodes.add( Capacitor.create(c3Value).setNode( 0, 4 ).setNode( 1, 6 ) );
      nodes.add( Capacitor.create(c1Value).setNode( 0, 3 ).setNode( 1, 5 ) );
      nodes.add( Capacitor.create(c2Value).setNode( 0, 5 ).setNode( 1, 9 ) );
      nodes.add( Capacitor.create(c3Value).setNode( 0, 5 ).setNode( 1, 7 ) );

      // R1 joins nodes 4 and 5, the C1/C2/C3 junctions of the two halves, matching the halved R1
      // in the coefficient helpers.
      nodes.add( Resistor2.create(r1Value).setNode( 0, 4 ).setNode( 1, 5 ) );
      nodes.add( Resistor2.create(r2Value).setNode( 0, 6 ).setNode( 1, 8 ) );
      nodes.add( Resistor2.create(r2Value).setNode( 0, 7 ).setNode( 1, 9 ) );

      // The amplifier's required bandwidth comes from computeGbw. Nodes 6 and 7 (C3 and R2 of each
      // half) connect to its pins 1 and 0, and nodes 8 and 9 close the C2 and R2 paths.
      nodes.add( (new OpAmpStamp( computeGbw() ) ).setNode( 3, 8 ).setNode( 2, 9 ).setNode( 1, 6 ).setNode( 0, 7 ) );
      nodes.add( (new Ground()).setNode( 0, 1 ) );
      // The meter reads between nodes 9 and 8, the two outputs, giving the differential response.
      nodes.add( (new Voltmeter()).setNode( 0, 9 ).setNode( 1, 8 ) );

      // getNominalValue comes from the base class and is passed on to the gain sweep.
      return Sweep.createGainSweep( nodes, getNominalValue() );
   } // getCircuit()


   @Override
   public final double[] getPhases( final double[] frequencies ) {
      // alpha is −½·R1·(C2+C3), beta equals resonantProduct, and gamma is C1/2.
      final double f = capacitanceSum();
      final double pair = resonantProduct();
      final double alpha = -(r1Value * 0.5 * (c2Value + c3Value));
      final double beta = r1Value * 0.5 * r2Value * c3Value * c2Value;
      final double gamma = c1Value * 0.5;

      final int last = frequencies.length;
      final double[] phases = new double[ last ];
      for ( int x = 0; x < last; ++x ) {
         // The input array holds frequencies in Hertz; each is converted here.
         final double ww = frequencies[ x ] * TWO_PI;       // frequency in Hertz to angular frequency
         final double ww2 = ww * ww;
         // Each entry is the modulus of (1 − b·ω² + j·a·ω) divided by the complex value built from
         // alpha·ω² and ω − beta·ω³, then scaled by 1/gamma. An empty input array yields an empty
         // result.
         phases[ x ] = (new Complex( 1.0 - pair * ww2, f * ww )).divide( alpha * ww2, ww - ww2 * beta * ww ).abs() / gamma;
      }

      return phases;
   } // getPhases()


   @Override
   public final Component findProperty(final String part, boolean isNominal ) {
      Component comp = null;

      // A name not listed here leaves comp null. The numeric codes are the same ones
      // listProperties uses for each part.
      switch( part ) {
         case "U1":
            comp = new Component( this, part, 47, TheApp.loadString( R.string.LblFDA ) )
                  .addDetail( TheApp.loadString( R.string.ICMinGBW ), UnitFormatter.formatHertz(computeGbw()) );
            break;

         case "C1":
            comp = new Component( this, part, 4, c1Nominal, c1Value );
            break;

         case "C2":
            comp = new Component( this, part, 4, c2Nominal, c2Value );
            break;

         case "C3":
            comp = new Component( this, part, 4, c3Nominal, c3Value );
            break;

         case "R1":
            comp = new Component( this, part, 1, r1Nominal, r1Value );
            break;

         case "R2":
            comp = new Component( this, part, 1, r2Nominal, r2Value );
            break;
      }

      return comp;
   } // findProperty()


   @Override
   public final ArrayList listProperties( final boolean isNominal ) {
      final ArrayList<Component> comps = new ArrayList<>();

      // Passive parts come first, each with its nominal and actual value, followed by U1 and the
      // four schematic labels.
      comps.add( new Component( this, "C1", 4, c1Nominal, c1Value ) );
      comps.add( new Component( this, "C2", 4, c2Nominal, c2Value ) );
      comps.add( new Component( this, "C3", 4, c3Nominal, c3Value ) );
      comps.add( new Component( this, "R1", 1, r1Nominal, r1Value ) );
      comps.add( new Component( this, "R2", 1, r2Nominal, r2Value ) );

      {
         // Gain, the computePeakQ frequency and Q are computed once and shared by the GBW detail
         // and the labels.
         final double gain = nominalGain();
         final double pQ = computePeakQ();
         final double q = computeQ();

         final double minGbw = percentOf( gain, pQ, q );

         comps.add( new Component( this, "U1", 47, TheApp.loadString( R.string.LblFDA ) )
                     .addDetail( TheApp.loadString( R.string.ICMinGBW ), UnitFormatter.formatHertz( minGbw ) ) );

         // These four entries fill the "G", "F", "Q" and "F3" text labels placed by
         // buildSchematicShapes.
         comps.add( new Component( this, "G", -49, gainLabel( gain ) ) );
         comps.add( new Component( this, "F", -49, cutoffFreqLabel( pQ ) ) );
         comps.add( new Component( this, "Q", -49, qLabel( q ) ) );
         comps.add( new Component( this, "F3", -49, lowFreq3dBLabel( pQ, q ) ) );
      }

      return comps;
   } // listProperties()


   @Override
   public final float[][] getPoints() {
      // The result is a constant jagged array that does not depend on component values.
      return new float[][] {{ 1, 1 }, { 1 }, { 1 }};
   } // getPoints()


   @Override
   public final ArrayList listElements( boolean test ) {
      final ArrayList<StringPair> elements = new ArrayList<>();

      // fc here is computePeakQ's undamped natural frequency, 1/(2π√b), which is shown as the
      // cutoff frequency. With b = 1e-10 it is about 15.9 kHz.
      final double gain = nominalGain();
      final double fc = computePeakQ();
      final double q = computeQ();
      elements.add( new StringPair( TheApp.loadString( R.string.SchGain ), TheApp.formatString(
            R.string.SchGain2, UnitFormatter.formatScientific( gain ), UnitFormatter.formatDb( UnitFormatter.voltageToDb( gain ) ) )) );
      elements.add( new StringPair( TheApp.loadString( R.string.FltCutoffFreq ), UnitFormatter.formatHertz( fc ) ) );
      // The −3 dB frequency divides fc by q3dBFactor(q), the same correction that designError
      // applies.
      elements.add( new StringPair( TheApp.loadString( R.string.FltFreq3dB ), UnitFormatter.formatHertz( fc / q3dBFactor( q ) ) ) );
      elements.add( new StringPair( TheApp.loadString( R.string.FltQ ), UnitFormatter.formatScientific( q ) ) );

      // A second-order response peaks only when Q exceeds 1/√2, so the peaking rows appear only
      // for such Q values.
      if ( q > FilterStage.INV_SQRT2 ) {
         final double dampingFactor = dampedFreqScale( q );
         elements.add( new StringPair( TheApp.loadString( R.string.FltBeta ), TheApp.formatString(
               R.string.SchVal2, UnitFormatter.formatScientific( dampingFactor ), UnitFormatter.formatDb( UnitFormatter.voltageToDb( dampingFactor ) ) )) );
         // The peak gain is the passband gain multiplied by the damping factor of this Q.
         final double maxGain = dampingFactor * gain;
         elements.add( new StringPair( TheApp.loadString( R.string.FltGainBeta ), TheApp.formatString(
               R.string.SchGain2, UnitFormatter.formatScientific( maxGain ), UnitFormatter.formatDb( UnitFormatter.voltageToDb( maxGain ) ) )) );
         elements.add( new StringPair( TheApp.loadString( R.string.FltPeakFreq ), UnitFormatter.formatHertz( fc / resonantFreqRatio( q ) ) ) );
      }

      // The GBW row is last and uses the same percentOf call as computeGbw.
      elements.add( new StringPair( TheApp.loadString( R.string.FltGBW ),
            UnitFormatter.formatHertz( percentOf( gain, fc, q )) ) );
      return elements;
   } // listElements()


   @Override
   final double nominalGain() {
      // The passband gain magnitude is C1/C2. computeAll chooses C1 = gain·C2, so this returns the
      // target gain for unrounded parts.
      return c1Value / c2Value;
   } // nominalGain()


   /**
    * {@inheritDoc}
    */
   @Override
   public final ArrayList listChildren(boolean forSave ) {
      // The drawing depends only on the circuit type, so a freshly built static list is returned
      // whatever forSave is.
      return buildSchematicShapes();
   } // listChildren()


   /**
    * Computes the nominal component values; with value tables, searches the capacitor ratios
    * for C1 and C2 and keeps the design with the smallest deviation.
    *
    * @param resistors  The array of available resistor values.
    * @param capacitors The array of available capacitor values.
    * @param inductors  The array of available inductor values.
    */
   @Override
   public final void computeAll( final double[] resistors, final double[] capacitors,
         final double[] inductors ) {
      // Both branches share the scaled corner ω, qWeight = 1/(Q·ω) and fWeight = 1/ω².
      final double omegaCorner = TWO_PI * cornerFreq / qSqrtRatio;
      final double qWeight = 1.0 / (qValue * omegaCorner);
      final double fWeight = 1.0 / (omegaCorner * omegaCorner);

      // Without both tables, the closed-form design is used, and keepC2 comes from
      // defaultStep(cornerFreq).
      if (( resistors == null )||( capacitors == null )) {
         final double keepC2 = CircuitElement.defaultStep( cornerFreq );
         final double qWeightSq = qWeight * qWeight;
         // Substituting feedbackFactor shows that 4·fWeight·keepC2·(gain+1) equals
         // feedbackFactor·qWeight².
         final double feedbackFactor = keepC2 * 4.0 * fWeight * (gain + 1.0) / qWeightSq;
         final double feedbackQ = qWeight * feedbackFactor;
         // Given that identity, constantK is qWeight²·feedbackFactor² minus the same product, so
         // it is zero apart from rounding. Either branch then gives feedbackR ≈
         // qWeight/(2·keepC2), and the abs calls absorb rounding of either sign.
         final double constantK = feedbackQ * qWeight * feedbackFactor - 4.0 * fWeight * feedbackFactor * keepC2 * (gain + 1.0);
         final double feedbackR = ((constantK >= 0.0)
                                        ? Math.abs( feedbackQ - Math.sqrt( constantK ) )
                                        : Math.sqrt( qWeightSq * feedbackFactor * feedbackFactor + Math.abs( constantK ) ))
                                  / (feedbackFactor * 2.0 * keepC2);

         // C1 = gain/(ω·feedbackR) and C2 = 1/(ω·feedbackR), so C1/C2 equals the requested gain
         // exactly.
         c1Nominal = 1.0 / (omegaCorner * (feedbackR / gain));
         c2Nominal = 1.0 / (omegaCorner * feedbackR);
         c3Nominal = 1.0 / (omegaCorner * (fWeight / (feedbackFactor * keepC2 * feedbackR)));
         r1Nominal = 2.0 / (omegaCorner * feedbackFactor);
         r2Nominal = 1.0 / (omegaCorner * keepC2);

         // The actual values come from rounding these nominals with the same tables, which in this
         // branch may be null.
         sweepAll( resistors, capacitors, inductors );
      } else {
         // designError overwrites the component fields on every call, so the best design is kept
         // in these locals and restored after the loop.
         double bestError = Double.MAX_VALUE;
         double c1NominalBest = 0.0;
         double c2NominalBest = 0.0;
         double c3NominalBest = 0.0;
         double r1NominalBest = 0.0;
         double r2NominalBest = 0.0;
         double c1ValueBest = 0.0;
         double c2ValueBest = 0.0;
         double c3ValueBest = 0.0;
         double r1ValueBest = 0.0;
         double r2ValueBest = 0.0;

         // closestRatios supplies candidate capacitor pairs for the gain ratio, and each candidate
         // is tried in turn.
         final ArrayList<Quad> cRatios = CircuitElement.closestRatios( gain, CircuitElement.defaultStep( cornerFreq ) * 0.1, capacitors );
         for( Quad rval: cRatios ) {
            // For each candidate, C2 uses yMin as both nominal and actual value, while C1 takes
            // xMin as nominal and xMax as actual.
            final double c2 = rval.yMin;
            c2Nominal = c2;
            c2Value = c2;
            c1Nominal = rval.xMin;
            c1Value = rval.xMax;

            // With c2Factor = 1/(ω·C2), r2Factor = qWeight/(2·c2Factor) and c3Factor =
            // (qWeight/r2Factor − c2Factor)/(gain+1), matching simulate and setSweep.
            final double c2Factor = 1.0 / (c2 * omegaCorner);
            final double r2Factor = qWeight / (c2Factor * 2.0);
            final double c3Factor = (qWeight / r2Factor - c2Factor) / (gain + 1.0);
            final double r1Factor = fWeight / (r2Factor * 2.0 * c2Factor * c3Factor);

            final double error = designError( r1Factor, r2Factor, c3Factor, resistors, capacitors );
            // With strict <, the earliest candidate wins a tie in error.
            if ( error < bestError ) {
               c1NominalBest = c1Nominal;
               c2NominalBest = c2Nominal;
               c3NominalBest = c3Nominal;
               c1ValueBest = c1Value;
               c2ValueBest = c2Value;
               c3ValueBest = c3Value;
               r1NominalBest = r1Nominal;
               r1ValueBest = r1Value;
               r2NominalBest = r2Nominal;
               r2ValueBest = r2Value;
               bestError = error;
            }
         }

         // If closestRatios returns no candidate, every field is set to the 0.0 starting value of
         // the locals.
         c1Nominal = c1NominalBest;
         c2Nominal = c2NominalBest;
         c3Nominal = c3NominalBest;
         c1Value = c1ValueBest;
         c2Value = c2ValueBest;
         c3Value = c3ValueBest;
         r1Nominal = r1NominalBest;
         r1Value = r1ValueBest;
         r2Nominal = r2NominalBest;
         r2Value = r2ValueBest;
      }
   } // computeAll()


   @Override
   public final void setValue( final String componentName, final double value )
   throws CalcException {
      // Zero and negative values are rejected before any field changes.
      if ( value <= 0.0 ) {
         throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, componentName ) );
      }

      // Only the named part changes, both nominal and actual. The other parts are not recomputed,
      // and an unrecognised name changes nothing.
      switch ( componentName ) {
         case "C1":
            c1Value = c1Nominal = value;
            break;

         case "C2":
            c2Value = c2Nominal = value;
            break;

         case "C3":
            c3Value = c3Nominal = value;
            break;

         case "R1":
            r1Value = r1Nominal = value;
            break;

         case "R2":
            r2Value = r2Nominal = value;
            break;
      }
   } // setValue()


   @Override
   final double computePeakQ() {
      return 1.0 / (TWO_PI * Math.sqrt( resonantProduct() ));
   } // computePeakQ()


   /**
    * Sets the named component to the given nominal value and recomputes the other components
    * from it; the other actual values are rounded to the given value tables.
    *
    * @param changeValue The new (nominal) value of the component; must be greater than 0.0.
    */
   @Override
   public final void setSweep( final String unknownName, final double changeValue,
         final double[] resistors, final double[] capacitors, final double[] inductors )
   throws CalcException {
      // The check runs first, so a rejected value leaves every field untouched.
      if ( changeValue <= 0.0 ) {
         throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, unknownName ) );
      }

      // These share the ω, qWeight and fWeight derivation with computeAll.
      final double omegaCorner = cornerFreq * TWO_PI / qSqrtRatio;
      final double qWeight = 1.0 / (qValue * omegaCorner);
      final double fWeight = 1.0 / (omegaCorner * omegaCorner);

      switch ( unknownName ) {
         case "C1": {
            // gainFactor is gain/(ω·C1), so c2Nominal works out to C1/gain. For example, C1 = 20
            // nF at gain 2 gives C2 = 10 nF.
            final double gainFactor = 1.0 / (omegaCorner * changeValue) * gain;
            final double feedbackP = qWeight / (gainFactor * 2.0);
            final double feedbackR = (qWeight / feedbackP - gainFactor) / (gain + 1.0);
            final double feedbackD = fWeight / ((2 * feedbackP * gainFactor) * feedbackR);

            c1Nominal = changeValue;
            c2Nominal = 1.0 / (gainFactor * omegaCorner);
            c3Nominal = 1.0 / (omegaCorner * feedbackR);
            r1Nominal = 1.0 / (omegaCorner * feedbackD);
            r2Nominal = 1.0 / (omegaCorner * feedbackP);

            // With both tables present, designError picks C3, R1 and R2 and the method returns
            // early, skipping the common rounding at the end.
            if ((resistors != null) && (capacitors != null)) {
               c1Value = changeValue;
               c2Value = ESeries.roundToNearest( c2Nominal, capacitors );
               designError( feedbackD, feedbackP, feedbackR, resistors, capacitors );
               return;
            }
            break;
         }

         case "C2": {
            // keepC1 is 1/(ω·C2), and c1Nominal works out to gain·C2.
            final double keepC1 = 1.0 / (omegaCorner * changeValue);
            final double feedbackP = qWeight / (keepC1 * 2.0);
            final double feedbackR = (qWeight / feedbackP - keepC1) / (gain + 1.0);
            final double feedbackD = fWeight / ((2 * feedbackP * keepC1) * feedbackR);

            c1Nominal = 1.0 / (keepC1 / gain * omegaCorner);
            c2Nominal = changeValue;
            c3Nominal = 1.0 / (omegaCorner * feedbackR);
            r1Nominal = 1.0 / (omegaCorner * feedbackD);
            r2Nominal = 1.0 / (omegaCorner * feedbackP);

            if ((resistors != null) && (capacitors != null)) {
               c1Value = ESeries.roundToNearest( c1Nominal, capacitors );
               c2Value = c2Nominal;
               designError( feedbackD, feedbackP, feedbackR, resistors, capacitors );
               return;
            }
            break;
         }

         case "C3": {
            // These cases read the current actual C1 and C2. ratio = c2Factor/c1Factor + 1 reduces
            // to C1/C2 + 1.
            final double c1Factor = 1.0 / (c1Value * omegaCorner);
            final double c2Factor = 1.0 / (c2Value * omegaCorner);
            final double feedbackP = qWeight / (c2Factor * 2.0);
            final double ratio = c2Factor / c1Factor + 1.0;
            final double feedbackR = (qWeight / feedbackP - c2Factor) / ratio;
            final double feedbackK = 1.0 / (omegaCorner * changeValue * feedbackR);
            final double scale = (feedbackK * feedbackR * ratio + c2Factor) / (feedbackR + c2Factor + feedbackR * c2Factor / c1Factor);

            c3Nominal = changeValue;
            // Only C3, R1 and R2 get new nominals; C1 and C2 keep theirs and are re-rounded below.
            r1Nominal = 2.0 / (fWeight / (feedbackP * c2Factor * feedbackR) * scale / feedbackK * omegaCorner);
            r2Nominal = 1.0 / (omegaCorner * (feedbackP / scale));
            break;
         }

         case "R1": {
            // A fixed R1 needs feedbackR1 > 0 to yield a positive C3. Otherwise the exception
            // reports the limiting resistance, computed from Q, C1, C2 and ω.
            final double c1Factor = 1.0 / (c1Value * omegaCorner);
            final double c2Factor = 1.0 / (c2Value * omegaCorner);
            final double feedbackP = qWeight / (c2Factor * 2.0);
            final double feedbackR = (qWeight / feedbackP - c2Factor) / (c2Factor / c1Factor + 1.0);
            final double feedbackR21 = 2.0 / (omegaCorner * changeValue * (fWeight / (feedbackP * c2Factor * feedbackR)));
            final double feedbackR1 = feedbackR21 + (feedbackR21 - 1.0) * feedbackR * (1.0 / c2Factor + 1.0 / c1Factor);
            if (feedbackR1 <= 0.0) {
               throw new CalcException( TheApp.formatString(R.string.SchExMustLessThan1,
                                                            UnitFormatter.formatResistance( (qWeight + qWeight) / ((c1Value + c2Value) * fWeight * omegaCorner * omegaCorner) ) ));
            }

            c3Nominal = 1.0 / (feedbackR / feedbackR1 * omegaCorner);
            r1Nominal = changeValue;
            r2Nominal = 1.0 / (omegaCorner * (feedbackP * feedbackR1 / feedbackR21));
            break;
         }

         case "R2": {
            final double c1Factor = 1.0 / (c1Value * omegaCorner);
            final double c2Factor = 1.0 / (c2Value * omegaCorner);
            final double feedbackP = qWeight / (c2Factor * 2.0);
            final double ratio = c2Factor / c1Factor + 1.0;
            final double feedbackR = (qWeight / feedbackP - c2Factor) / ratio;
            final double feedbackD = fWeight / (feedbackP * c2Factor * feedbackR);
            final double scaledR2 = feedbackP * (omegaCorner * changeValue);
            final double maxQ = (c2Factor * scaledR2 - c2Factor) / (ratio * feedbackR) + scaledR2;
            // A non-positive maxQ would give a negative or infinite C3, so the minimum R2 is
            // reported instead.
            if (maxQ <= 0.0) {
               throw new CalcException( TheApp.formatString(R.string.SchExMustGreaterThan1,
                                                            UnitFormatter.formatResistance( 1.0 / (c2Value * qWeight * omegaCorner * omegaCorner) ) ));
            }

            c3Nominal = 1.0 / (feedbackR * maxQ * omegaCorner);
            r1Nominal = 2.0 / (omegaCorner * (feedbackD * scaledR2 / maxQ));
            r2Nominal = changeValue;
            break;
         }

         // For an unknown name, no nominal changes, but the rounding below still refreshes all
         // five actual values.
         default:
            break;
      }

      // The part that was set keeps its exact value, and every other part is rounded from its
      // nominal.
      c1Value = ("C1".equals( unknownName )) ? c1Nominal : ESeries.roundToNearest( c1Nominal, capacitors );
      c2Value = ("C2".equals( unknownName )) ? c2Nominal : ESeries.roundToNearest( c2Nominal, capacitors );
      c3Value = ("C3".equals( unknownName )) ? c3Nominal : ESeries.roundToNearest( c3Nominal, capacitors );
      r1Value = ("R1".equals( unknownName )) ? r1Nominal : ESeries.roundToNearest( r1Nominal, resistors );
      r2Value = ("R2".equals( unknownName )) ? r2Nominal : ESeries.roundToNearest( r2Nominal, resistors );
   } // setSweep()


   /**
    * Rounds the nominal values of all of the components to the closest values in the given arrays.
    *
    * @param resistors The array of available resistor values.
    * @param capacitors The array of available capacitor values.
    * @param inductors The array of available inductor values.
    */
   @Override
   public final void sweepAll( final double[] resistors, final double[] capacitors,
         final double[] inductors ) {
      // Every actual value is overwritten, including any set exactly through setValue.
      c1Value = ESeries.roundToNearest( c1Nominal, capacitors );
      c2Value = ESeries.roundToNearest( c2Nominal, capacitors );
      c3Value = ESeries.roundToNearest( c3Nominal, capacitors );
      r1Value = ESeries.roundToNearest( r1Nominal, resistors );
      r2Value = ESeries.roundToNearest( r2Nominal, resistors );
   } // sweepAll()


   @Override
   public final void loadProperties( final ParamMap entries ) throws CalcException {
      // Must run before any design or sweep method; until it does, qSqrtRatio stays 0 and ω
      // becomes infinite.
      this.gain = entries.getDouble("Gain");
      this.cornerFreq = entries.getDouble( "Freq" );
      this.qValue = entries.getDouble( "Q" );
      // qSqrtRatio scales the corner used by every design method, and it depends only on Q.
      this.qSqrtRatio = EllipticCoefficients.squareRootRatio( qValue );
   } // loadProperties()


   @Override
   public final Choice[] getOutputs() {
      // The column headers fix the meaning of each value: simulate reads target[0] as C2 and
      // target[1] as C1 for gain, and runSweep reports C3, Q and F3dB in that order.
      final FaradUnit[] units = FaradUnit.values();
      return new Choice[] {
            new Choice(R.string.TuneLblGain,
                  TheApp.loadString( R.string.TuneLblGain ), TheApp.formatString( R.string.TuneTgtGain2,
                  UnitFormatter.formatScientific( gain ), UnitFormatter.formatDb( UnitFormatter.voltageToDb( gain ) ) ),
                  "C2", UnitFormatter.formatFarad(c2Value), units,
                  new String[]{ "C2", "C1", TheApp.loadString( R.string.TuneHdrDev ) } ),
            new Choice( R.string.TuneLblQF,
                  TheApp.loadString( R.string.TuneLblQF ), TheApp.formatString( R.string.TuneTgtQF3db2,
                  UnitFormatter.formatScientific( qValue ), UnitFormatter.formatHertz( cornerFreq ) ),
                  "C3", UnitFormatter.formatFarad(c3Value), units,
                  new String[]{ "C3", TheApp.loadString( R.string.TuneHdrQ ), TheApp.loadString( R.string.TuneHdrF3db ) } ) };
   } // getOutputs()


   /**
    * Steps the tuned component through the capacitor values from {@code start} and reports the
    * resulting values to the responder.
    */
   @Override
   public final void runSweep( final int selectId, final double start, final double[] resistors,
         final double[] capacitors, final double[] inductors, final Listener responder ) {
      // For the Q/F choice, C3 is stepped and rounded R1 and R2 are derived using the same scaling
      // as designError. For the gain choice, the work is left to CircuitElement.reportSweep.
      if ( selectId != R.string.TuneLblGain ) {
         if ( selectId == R.string.TuneLblQF ) {
            final double omegaCorner = cornerFreq * TWO_PI / qSqrtRatio;
            final double qWeight = 1.0 / (qValue * omegaCorner);
            final double c2Factor = 1.0 / (c2Nominal * omegaCorner);
            final double feedbackP = qWeight / (c2Factor * 2.0);
            final double feedbackR = (qWeight / feedbackP - c2Factor) / (gain + 1.0);
            final double feedbackD = 1.0 / (omegaCorner * omegaCorner) / (feedbackP * 2.0 * c2Factor * feedbackR);
            final double c1 = c1Value;
            final double c2 = c2Value;
            // These mirror designError's feedbackP, preserveK, feedbackSum and c3Base, rebuilt
            // from c2Nominal and the current actual C1 and C2.
            final double c3Weight = (c1 / c2 + 1.0) * feedbackR;
            final double preserveK = 1.0 / (c2 * omegaCorner);
            final double weightSum = c3Weight + preserveK;
            final double c3Base = 1.0 / (feedbackR * omegaCorner);
            // The do-while reports at least the first value. The sweep stops at the end of the
            // table or when the responder stops running.
            final ESeries.ValueIterator c3Values = ESeries.ceilingIterator( start, capacitors );
            do {
               final double c3 = c3Values.current();
               final double c3Ratio = c3Base / c3;
               final double scale = (c3Ratio * c3Weight + preserveK) / weightSum;
               final double r2 = ESeries.roundToNearest( 1.0 / (omegaCorner * feedbackP / scale), resistors );
               final double r1 = ESeries.roundToNearest( 1.0 / (omegaCorner * feedbackD * scale / c3Ratio), resistors );
               final double fCorner = 1.0 / (Math.sqrt( 0.5 * r1 * r2 * c2Value * c3 ) * TWO_PI);
               final double q = Math.sqrt( r2 * 2.0 / r1 )
                     / (c1Value / Math.sqrt( c2Value * c3 ) + Math.sqrt( c3 / c2Value ) + Math.sqrt( c2Value / c3 ));
               // Each message holds one row in the column order getOutputs declares: C3, resulting
               // Q and −3 dB frequency.
               responder.onMessage( new String[] {
                     UnitFormatter.formatFarad( c3 ), UnitFormatter.formatScientific( q ),
                     UnitFormatter.formatHertz( fCorner / q3dBFactor( q ) ) } );
            } while ( c3Values.hasNext() && responder.isRunning() );
         }
      } else {
         // The gain sweep covers one decade, from start to 10·start.
         CircuitElement.reportSweep( responder, gain, start, 10.0 * start, UnitFormatter::formatFarad, capacitors );
      }
   } // runSweep()


   @Override
   public final Complex[] getComplexResponses( final int probeNumber, final double[] freqs ) {
      // The gain is negated because the stage inverts in its passband. The response uses the same
      // a and b coefficients as computeQ.
      final double gainNeg = -nominalGain();
      final double sum = capacitanceSum();
      return highPassComplexResponse( freqs, gainNeg, resonantProduct(), sum );
   } // getComplexResponses()


   @Override
   public final MutableValue[] getSamples( final int probeNumber, final double from, final double to, final int steps ) {
      final double gainNeg = -nominalGain();
      final double sum = capacitanceSum();
      // The step response is built from the same negated gain and coefficients as
      // getComplexResponses.
      return dampedStepPoints( from, to, steps, gainNeg, resonantProduct(), sum );
   } // getSamples()


   @Override
   public final double[] getMagnitudes( final int probeNumber, final double[] freqs ) {
      final double sum = capacitanceSum();
      // Unlike the two methods above, no gain is passed here, only the a and b coefficients.
      return resonantMagnitude( freqs, resonantProduct(), sum );
   } // getMagnitudes

} // HighpassMfbFilter
