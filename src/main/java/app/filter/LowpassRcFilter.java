/*
 * Sizes and analyses a first-order RC lowpass stage in a single-ended or a differential form.
 * loadProperties reads the topology, the target corner frequency and the load Rin. computeAll,
 * setValue or setSweep then fill the nominal R1, C1 and C2 fields and their effective twins, which
 * are rounded to E-series values. Every analysis (gain, time constant, responses, netlist,
 * property list) reads the effective values. The target time constant is 1/(2πf), and each sizing
 * step solves C·(R parallel Rin) = that constant, where R is R1 single-ended or 2·R1 differential,
 * and C is C1 or the equivalent C1 + C2/2.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.ResistorStamp;
import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;

final
class
LowpassRcFilter
   extends FilterStage
implements Simulation
{
/*...............................................................................................*/

private enum Topology2
{
/**
 * Each constant loads its display text from string resources when the enum is initialised, and
 * toString returns that text, so choice lists show it.
 */
SingleEnded(R.string.FltTpgLPSingleEndedRC),
Differential(R.string.FltTpgLPDiffRC);

private final String label;

@      Override
public final String
toString()
{ return this.label;
  }


private
Topology2
(int resid)
{ this.label = TheApp.loadString(resid);
  }

}



/*...............................................................................................*/
/**
 Frequency
  */

private double
Freq=0.00
  ;
/**
 Topology
  */

private Topology2
T=null
  ;
/**
 Rin
  */

private double
Rin=-1.00
  ;
/**
 Nominal value of R1
  */

private double
R1=-1.00
  ;
/**
 Nominal value of C1
  */

private double
C1=-1.00
  ;
/**
 Nominal value of C2
  */

private double
C2=-1.00
  ;
/**
 Effective value of R1
  */

private double
R1Eff=-1.00
  ;
/**
 Effective value of C1
  */

private double
C1Eff=-1.00
  ;
/**
 Effective value of C2
  */

private double
C2Eff=-1.00
  ;
/**
 Constructor to create default instance.
  */

LowpassRcFilter
(int nodeId)
{
// Registers the three inputs that loadProperties later reads back under the same keys T, Freq and
// Rin, with defaults single-ended, "150000" and "13K".
super(FilterType2.LowpassOnePoleRC, nodeId);

var pset=this.getPropertySet();
pset.put("T", new Message(5,
  R.string.FltTopology,
  Topology2.SingleEnded, Topology2.values()));

pset.put("Freq", new Message(3,
  R.string.FltInCornerFreq, "150000", 1.0, 1E09));

pset.put("Rin", new Message(3,
  R.string.FltInRin, "13K", 1.0, 1E12));
}

/*...............................................................................................*/

   static
ArrayList<Shape>
buildSingleEndedLayout
()
{
// Junctions at x=150 and x=275 mark where C1 and Rin tap the output rail at y=150; the "G" and "F"
// labels use the same keys as the gain and cutoff entries at the end of listProperties.
var parts=new ArrayList<Shape>();
parts.add(new CompositeShape
  (75.00f, 150.00f, Shape.resistorHorizontal, "R1",
  0.00f, 20.00f, 0.00f, -35.00f));

parts.add(new CompositeShape
  (150.00f, 50.00f, Shape.capacitorVertical, "C1",
  10.00f, 0.00f, 10.00f, -40.00f));
  
parts.add(new CompositeShape
  (275.00f, 75.00f, Shape.resistorVertical, "Rin",
  20.00f, -20.00f, 20.00f, -40.00f));

parts.add(new CompositeShape
  (150.00f, 0.00f, Shape.ground));

parts.add(new CompositeShape
  (275.00f, 0.00f, Shape.ground));

parts.add(new Line
  (new float []{0.00f, 50.00f}, new float []{150.00f, 150.00f}));

parts.add(new Line
  (new float []{150.00f, 150.00f, 375.00f}, new float []{75.00f, 150.00f, 150.00f}));

parts.add(new Line
  (new float []{275.00f, 275.00f}, new float []{100.00f, 150.00f}));

parts.add(new Junction
  (150.00f, 150.00f));

parts.add(new Junction
  (275.00f, 150.00f));

parts.add(new TextLabel
  ("G", 50.00f, -75.00f));

parts.add(new TextLabel
  ("F", 50.00f, -100.00f));

return parts;
}



private static
ArrayList<Shape>
buildDifferentialLayout
()
{
// Mirrors the single-ended drawing with a second R1 on a rail at y=-150; C1 spans both rails, each
// C2 runs from a rail to the ground junction at (250,0), and the extra "C" and "R" labels match
// the differential-only entries of listProperties.
var parts=new ArrayList<Shape>();
parts.add(new CompositeShape
  (75.00f, 150.00f, Shape.resistorHorizontal, "R1",
  0.00f, 20.00f, 0.00f, -35.00f));

parts.add(new CompositeShape
  (75.00f, -150.00f, Shape.resistorHorizontal, "R1",
  0.00f, 20.00f, 0.00f, -35.00f));

parts.add(new CompositeShape
  (150.00f, 25.00f, Shape.capacitorVertical, "C1",
  10.00f, 0.00f, 10.00f, -40.00f));

parts.add(new CompositeShape
  (250.00f, 125.00f, Shape.capacitorVertical, "C2",
  10.00f, 0.00f, 10.00f, -40.00f));

parts.add(new CompositeShape
  (250.00f, -100.00f, Shape.capacitorVertical, "C2",
  10.00f, 0.00f, 10.00f, -40.00f));

parts.add(new CompositeShape
  (350.00f, 25.00f, Shape.resistorVertical, "Rin",
  20.00f, -20.00f, 20.00f, -40.00f));

parts.add(new CompositeShape
  (250.00f, 0.00f, Shape.ground));

parts.add(new Line
  (new float []{0.00f, 50.00f}, new float []{150.00f, 150.00f}));

parts.add(new Line
  (new float []{0.00f, 50.00f}, new float []{-150.00f, -150.00f}));

parts.add(new Line
  (new float []{150.00f, 150.00f, 450.00f}, new float []{50.00f, 150.00f, 150.00f}));

parts.add(new Line
  (new float []{150.00f, 150.00f, 450.00f}, new float []{-25.00f, -150.00f, -150.00f}));

parts.add(new Line
  (new float []{250.00f, 250.00f}, new float []{75.00f, -75.00f}));

parts.add(new Line
  (new float []{350.00f, 350.00f}, new float []{50.00f, 150.00f}));

parts.add(new Line
  (new float []{350.00f, 350.00f}, new float []{-50.00f, -150.00f}));

parts.add(new Junction(150.00f, 150.00f));
parts.add(new Junction(150.00f, -150.00f));
parts.add(new Junction(250.00f, 150.00f));
parts.add(new Junction(250.00f, 0.00f));
parts.add(new Junction(250.00f, -150.00f));
parts.add(new Junction(350.00f, 150.00f));
parts.add(new Junction(350.00f, -150.00f));

parts.add(new TextLabel("C", 150.00f, 160.00f));
parts.add(new TextLabel("R", 150.00f, -175.00f));
parts.add(new TextLabel("G", 75.00f, -225.00f));
parts.add(new TextLabel("F", 75.00f, -250.00f));

return parts;
}

/*...............................................................................................*/

  private
  double  // Time constant of the differential stage
diffTimeConstant
()
{
// Equals (C1 + C2/2)·(2·R1 parallel Rin); each C2 goes from an output to ground, so across the two
// outputs the pair acts as C2/2.
return (this.C1Eff + this.C1Eff + this.C2Eff) * this.R1Eff * this.Rin
  / (this.Rin + this.R1Eff + this.R1Eff);
}

/*...............................................................................................*/

  private
  double  // Time constant of the single-ended stage
singleEndedTimeConstant
()
{
// Example: R1 = 1300 Ω, Rin = 13 kΩ and C1 = 898 pF give about 1.061 µs, which is a 150 kHz
// corner.
return this.C1Eff * this.R1Eff * this.Rin / (this.Rin + this.R1Eff);
}

/*...............................................................................................*/

private
void
buildAndGetDiffC1
(double []  // Available E-series resistor values in Ohm
preferredR
, double []  // Available E-series capacitor values in Farad
preferredC
)
{
var Tact = 1.0/(this.Freq * (2.0*Math.PI));  // Target time constant

// Without a resistor series the stage is sized analytically and R1 is not rounded. Example at 13
// kΩ and 150 kHz: Tact ≈ 1.061 µs, the series total is 1300 Ω, the parallel value is 1181.8 Ω, so
// C ≈ 898 pF, split into C1 ≈ 876 pF and C2 ≈ 43.8 pF, with R1 = 650 Ω per leg.
if ( preferredR == null )
{
  // Assume 2*R1 = Rin / 10 ...
  var R1=0.10*this.Rin;
  var C = Tact * (R1+this.Rin)/(this.Rin * R1);
  
  // Split the capacitance 20:1 into C1 and C2 ...
  var C1 = this.C1 = 40.0*C/41.0;
  // 40/41 plus half of 2/41 returns exactly C, so the equivalent capacitance is kept before
  // rounding.
  this.C2 = 2.0*C/41.0;
  
  this.R1 = R1/2.0;
  this.C1Eff = ESeries.roundToNearest(C1, preferredC);
  this.C2Eff = ESeries.roundToNearest(this.C2, preferredC);
  this.R1Eff = this.R1;
  return; }

// R1 candidates start at the first series value at or above Rin/100. Each candidate is scored by
// how far its rounded capacitors miss the target time constant, and the first best candidate is
// held in locals.
var r1seq = ESeries.ceilingIterator(this.Rin / 100.0, preferredR);
var Cm = Double.MAX_VALUE;  // Smallest deviation from the target time constant
var R1act=0.00;
var C1act=0.00;
var C1tmp=0.00;
var C2act=0.00;
var C2tmp=0.00;
do {
  var R1tmp = r1seq.current();
  var R2 = R1tmp + R1tmp;
  var Rin = this.Rin;
  var Rall = (R2 + Rin) / (R2 * Rin);
  // fitDiffCapacitors overwrites the C1/C2 fields on every pass, so the fields serve only as
  // scratch here, and the winning set is restored after the loop.
  fitDiffCapacitors(Tact * Rall, preferredC);
  // Rall is the conductance of 2·R1 parallel Rin, so dividing the achieved equivalent capacitance
  // by it gives the achieved time constant.
  var Cd = Math.abs((this.C1Eff + this.C2Eff * 0.5) / Rall - Tact);
  if ( Cd < Cm )
  { C1act = this.C1;
    C1tmp = this.C1Eff;
    C2act = this.C2;
    C2tmp = this.C2Eff;
    Cm = Cd;
    R1act = R1tmp;
    }
  } while ( r1seq.hasNext() );

// Writes back the best candidate, replacing whatever the last fitDiffCapacitors call left in the
// fields.
this.R1Eff = R1act;
this.R1 = R1act;
this.C1 = C1act;
this.C1Eff = C1tmp;
this.C2 = C2act;
this.C2Eff = C2tmp;
}

/*...............................................................................................*/

private
void
fitDiffCapacitors
(double  // Equivalent capacitance C1 + C2/2 to reach
Cact
, double []  preferredC
)
{
// Walk C1 down from the equivalent capacitance to half of it, pick the C2 neighbours
// closest to the target; ties prefer C1 near 10*C2.
var c1seq = ESeries.floorIterator(Cact, preferredC);
// The loop processes the first C1 value at or below half the target and then stops, which keeps
// C2need = 2·(Cact − C1) near or below Cact.
var Cend = Cact * 0.5;
var neighbours = new double[2];
var Cm = Double.MAX_VALUE;
var Rm = Double.MAX_VALUE;
double C1tmp;
do {
  C1tmp = c1seq.previous();
  // C2need makes C1 + C2need/2 equal Cact exactly. When C1 equals Cact, C2need is zero, the ratio
  // becomes infinite and the candidate is skipped.
  var C2need = 2.0 * (Cact - C1tmp);
  if ( C1tmp / C2need <= 100.0 )
  {
    // n is the number of neighbour values written into the array; the inner loop visits them from
    // the last one down to the first.
    int n = ESeries.roundToNearestPair(C2need, preferredC, neighbours);
    do {
      n--;
      var C2tmp = neighbours[n];
      var Cd = Math.abs(C1tmp + C2tmp * 0.5 - Cact);
      // A strictly smaller miss takes over and resets the tie-breaker to |C1 − 10·C2|. An equal
      // miss wins only if it puts C1 closer to ten times C2. C2 keeps the exact need, while C2Eff
      // holds the series value.
      if ( Cd <= Cm )
      {
        if ( Cd < Cm )
        { this.C1 = C1tmp;
          this.C1Eff = C1tmp;
          this.C2 = C2need;
          this.C2Eff = C2tmp;
          Rm = Math.abs(C1tmp - C2tmp * 10.0);
          Cm = Cd; }
        else
        { var Rd = Math.abs(C1tmp - 10.0 * C2tmp);
          if ( Rd < Rm )
          { this.C1 = C1tmp;
            this.C1Eff = C1tmp;
            this.C2 = C2need;
            this.C2Eff = C2tmp;
            Rm = Rd; } }
        }
      } while ( n > 0 );
    }
  } while ( C1tmp > Cend );
}

/*...............................................................................................*/

private
void
buildAndGetSingleC1
(double []  preferredR
, double []  preferredC
)
{
var Tact = 1.0/(this.Freq * (2.0*Math.PI));  // Target time constant

// Fallback without a resistor series: R1 = Rin/10, left unrounded, and C1 = Tact/(R1 parallel
// Rin); for 13 kΩ at 150 kHz that is R1 = 1300 Ω and C1 ≈ 898 pF before rounding.
if ( preferredR == null )
{
  // Assume R1 = Rin / 10 ...
  var R1=0.1*this.Rin;
  this.R1 = R1;
  this.R1Eff = R1;
  this.C1Eff = ESeries.roundToNearest(
    this.C1 = Tact * (R1+this.Rin)/(R1*this.Rin), preferredC);
  return; }

// Each series R1 from Rin/100 upward gets the exact C for the target, rounded to the capacitor
// series. The fields change only when a candidate lands strictly closer to Tact, so the first of
// several equal candidates wins.
var r1seq=ESeries.ceilingIterator(this.Rin / 100.0, preferredR);
var Cm=Double.MAX_VALUE;  // Smallest deviation from the target time constant
do {
  var R1tmp = r1seq.current();
  var Rin = this.Rin;
  var Rall = (R1tmp + Rin) / (Rin * R1tmp);

  var C = Tact * Rall;
  var C1tmp = ESeries.roundToNearest(C, preferredC);
  var Cd = Math.abs(C1tmp / Rall - Tact);
  if ( Cd < Cm )
  { this.R1 = R1tmp;
    this.R1Eff = R1tmp;
    this.C1 = C;
    this.C1Eff = C1tmp;
    Cm = Cd;
    }

  } while ( r1seq.hasNext() );
}

/*...............................................................................................*/

@Override
public final
void
setSweep
(String key, double setting, double []  _1stE, double []  _2ndE, double [] _3rdE)
throws CalcException
{
// Negative settings are rejected for every key; zero is rejected later, depending on topology and
// key.
if ( setting < 0.00 )
{ throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key)); }

switch ( this.T )
{
case SingleEnded:
  {
  if ( setting <= 0.00 )
  { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key)); }
  var Tact = 1.0/(this.Freq * (2.0*Math.PI));
  switch ( key )
  {
  case "C1":
    {
    // R1 = Rin·Tact/(C1·Rin − Tact) solves C1·(R1 parallel Rin) = Tact and needs a positive
    // denominator, so C1 must exceed Tact/Rin, about 81.6 pF at 13 kΩ and 150 kHz. C1 = 1 nF then
    // gives R1 ≈ 1155 Ω before rounding.
    if ( setting * this.Rin <= Tact )
    { throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
        UnitFormatter.formatFarad(Tact/this.Rin))); }
    this.C1 = setting;
    this.C1Eff = setting;
    this.R1Eff = ESeries.roundToNearest(
      this.R1 = this.Rin * Tact/(setting*this.Rin - Tact),
      _1stE);
    return; }

  case "R1":
    {
    this.R1 = setting;
    this.R1Eff = setting;
    // C1 = Tact/(R1 parallel Rin), rounded to the capacitor series.
    this.C1Eff = ESeries.roundToNearest(
      this.C1 = (setting + this.Rin) * Tact/(this.Rin * setting),
      _2ndE);
    return; }

  // Keys other than C1 and R1, such as Rin or C2, leave the single-ended stage unchanged.
  default:
    return; } }


case Differential:
  {
  switch ( key )
  {
  case "C1":
    {
    // Keeps the nominal equivalent C1 + C2/2, so C2 takes up twice the change in C1. A C1 above
    // the equivalent would need a negative C2, so it is rejected with the equivalent reported as
    // the limit.
    var Cact = this.C1 + 0.50*this.C2;
    var C2new = (Cact - setting) * 2.0;
    if ( C2new < 0.00 )
    { throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, 
        UnitFormatter.formatFarad(Cact))); }
    this.C1 = setting;
    this.C1Eff = setting;
    this.C2 = C2new; // Keep the equivalent capacitance
    this.C2Eff = ESeries.roundToNearest(C2new, _2ndE);
    return; }

  case "C2":
    {
    var Cact = this.C1 + 0.50*this.C2;
    // C1 absorbs half of the new C2, so C2 may be at most twice the equivalent, which is the limit
    // the error reports.
    var C1new = Cact - 0.50*setting;
    if ( C1new < 0.00 )
    { throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, 
        UnitFormatter.formatFarad(Cact + Cact))); }
    this.C2 = setting;
    this.C2Eff = setting;
    this.C1 = C1new; // Keep the equivalent capacitance
    this.C1Eff = ESeries.roundToNearest(C1new, _2ndE);
    return; }

  case "R1":
    {
    if ( setting <= 0.00 )
    { throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
        UnitFormatter.formatResistance(0.00))); }
    this.R1 = setting;
    this.R1Eff = setting;
    var Tact = 1.0/(this.Freq * (2.0*Math.PI));
    var R2 = setting + setting;
    // Cact is the equivalent capacitance Tact/(2·R1 parallel Rin). Without a capacitor series it
    // is split as C1 = Cact/2 and C2 = Cact, which again adds up to Cact as C1 + C2/2.
    var Cact = Tact / (R2 * this.Rin / (R2 + this.Rin));
    if ( _2ndE != null )
    { fitDiffCapacitors(Cact, _2ndE);
      return; }
    this.C1Eff = this.C1 = 0.50*Cact;
    this.C2 = Cact;
    this.C2Eff = Cact;
    return; }

  default:
    return; } }

default:
  return; }
}

/*...............................................................................................*/

  @Override
  final
  double
nominalGain
()
{
// DC gain of the divider formed by the series resistance and Rin; for a differential stage with R1
// = 650 Ω and Rin = 13 kΩ it is 13000/14300 ≈ 0.909.
double R1tmp = this.R1Eff;
switch ( this.T )
{
case Differential:
  // Both legs' R1 are in the signal path
  R1tmp+=R1tmp;
  break;

case SingleEnded:
default:
  break; }
return this.Rin / (R1tmp + this.Rin);
}

/*...............................................................................................*/

  @Override
  final
  double
computePeakQ
()
{
double tau;
switch ( this.T )
{
case Differential:
  tau = diffTimeConstant();
  break;

case SingleEnded:
default:
  tau = singleEndedTimeConstant();
  break; }
// The corner frequency 1/(2π·tau), taken from effective values; listElements and listProperties
// report it as the cutoff.
return 1.0/(tau * (2.0*Math.PI));
}

/*...............................................................................................*/

  @Override
  public final
void
setValue
(String key, double setting)
throws CalcException
{
// Direct edits set the nominal and effective value together and recompute nothing else. A zero
// capacitance is allowed for one of C1 or C2 only while the other is positive in both forms.
if ( setting < 0.0 )
{ throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key)); }
switch ( key )
{
case "C1":
  {
  if ( setting <= 0.00 )
  {
  switch ( this.T )
  {
  case Differential:
    // A differential C1 may be zero while C2 carries capacitance; otherwise control falls through
    // to the single-ended rejection.
    if ( this.C2 > 0.00 && this.C2Eff > 0.00 )
    { break; }
    // Differential without capacitance in the C2-branch ...
  case SingleEnded:
    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
      UnitFormatter.formatFarad(0.00))); } }

  this.C1 = setting;
  this.C1Eff = setting;
  return; }

case "C2":
  {
  if ( setting <= 0.00 && (this.C1 <= 0.00 || this.C1Eff <= 0.00) )
  { throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
      UnitFormatter.formatFarad(0.00))); }
  this.C2 = setting;
  this.C2Eff = setting;
  return; }

case "Rin":
  {
  if ( setting <= 0.00 )
  { throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
      UnitFormatter.formatResistance(0.00))); }
  // Rin has no effective twin; every analysis uses it as entered.
  this.Rin = setting;
  return; }

case "R1":
  {
  if ( setting <= 0.00 )
  { throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
      UnitFormatter.formatResistance(0.00))); }
  this.R1 = setting;
  this.R1Eff = setting;
  return; }

default:
  return; }
}

/*...............................................................................................*/

  @Override
  public final
void
computeAll
(double []  _1stE, double []  _2ndE, double []  _3rdE)
{
// The first array is the resistor series and the second the capacitor series; this stage does not
// use the third. T must already be loaded, since switching on a null enum throws
// NullPointerException.
switch ( this.T )
{
case Differential:
  {
  buildAndGetDiffC1(_1stE, _2ndE);
  return; }


case SingleEnded:
default:
  buildAndGetSingleC1(_1stE, _2ndE);
  return; }
}

/*...............................................................................................*/

  @Override
  public final
void
sweepAll
(double []  _1stE, double []  _2ndE, double []  _3rdE)
{
// Re-rounds the nominal values to their series without solving the time constant again.
this.C1Eff = ESeries.roundToNearest(this.C1, _2ndE);
this.C2Eff = ESeries.roundToNearest(this.C2, _2ndE);
this.R1Eff = ESeries.roundToNearest(this.R1, _1stE);
}

/*...............................................................................................*/

  @Override
  public final
ArrayList
listChildren
(boolean unused)
{
switch ( this.T )
{
case Differential:
  {
  return buildDifferentialLayout(); }

case SingleEnded:
default:
  return buildSingleEndedLayout(); }
}

/*...............................................................................................*/

  @Override
  public final
Simulation.Sweep
getCircuit
()
{
// Node 1 is grounded in both netlists. In the differential netlist the three-node stamp sits on
// nodes 1, 3 and 2, each R1 leads to output node 4 or 5, Rin and C1 sit across 4–5, each C2 ties
// an output to ground, and the probe reads 5 against 4.
var parts=new ArrayList<Element>();
Element probe;
switch ( this.T )
{
case Differential:
  {
  parts.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
  parts.add(Resistor.ofResistance(this.R1Eff).setNode(0, 2).setNode(1, 4));
  parts.add(Resistor.ofResistance(this.R1Eff).setNode(0, 3).setNode(1, 5));
  parts.add(Resistor.ofResistance(this.Rin).setNode(0, 4).setNode(1, 5));
  parts.add(Capacitor.create(this.C1Eff).setNode(0, 4).setNode(1, 5));
  parts.add(Capacitor.create(this.C2Eff).setNode(0, 1).setNode(1, 4));
  parts.add(Capacitor.create(this.C2Eff).setNode(0, 1).setNode(1, 5));
  parts.add(new Ground().setNode(0, 1));
  probe = new Voltmeter().setNode(0, 5).setNode(1, 4);
  break; }

case SingleEnded:
default:
  {
  parts.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
  parts.add(Resistor.ofResistance(this.R1Eff).setNode(0, 2).setNode(1, 3));
  parts.add(Resistor.ofResistance(this.Rin).setNode(0, 1).setNode(1, 3));
  parts.add(Capacitor.create(this.C1Eff).setNode(0, 1).setNode(1, 3));
  parts.add(new Ground().setNode(0, 1));
  probe = new Voltmeter().setNode(0, 1).setNode(1, 3);
  break; } }

parts.add(probe);
return Simulation.Sweep.createGainSweep(parts, getNominalValue());
}

/*...............................................................................................*/

  @Override
  public final
double []
getPhases
(double []  f)
{
// Returns, for each frequency, the input-impedance magnitude computed by the helpers below.
switch( this.T )
{
case Differential:
  return diffMagnitudeResponse(f);


case SingleEnded:
default:
  return singeEndedMagnitudeResponse(f); }
}

/*...............................................................................................*/

  private
  double []
diffMagnitudeResponse
(double []  frequencyAxis)
{
// With Gv = Rin/(Rs + Rin), the quotient equals Rs + (Rin parallel C), where Rs = 2·R1 and C = C1
// + C2/2. It falls from Rs + Rin at DC toward Rs, for example from 14300 Ω toward 1300 Ω with R1 =
// 650 Ω and Rin = 13 kΩ.
var Gv=nominalGain();
var Tau=diffTimeConstant();
var Iv1=Gv/this.Rin;
var fC1Eff = Gv*(this.C1Eff + this.C2Eff/2.0);
int n=frequencyAxis.length;
var Hv = new double[n];
for ( int i=0 ; i<n ; ++i )
{ var Wf=frequencyAxis[i]*(2.0*Math.PI);
  // Input impedance (1 + j*w*Tau) / (Iv1 + j*w*fC1Eff)
  Hv[i]=new Complex(1.0, Tau*Wf).divide(Iv1, Wf*fC1Eff).abs();
  }
return Hv;
}

/*...............................................................................................*/

  private
  double []
singeEndedMagnitudeResponse
(double []  frequencyAxis)
{
// Same impedance formula with Rs = R1 and C = C1.
var Gv=nominalGain();
var Tau=singleEndedTimeConstant();
var Iv1=Gv/this.Rin;
var fC1Eff=Gv*this.C1Eff;
int n=frequencyAxis.length;
var Hv = new double[n];
for ( int i=0 ; i<n ; ++i )
{ var Wf=frequencyAxis[i]*(2.0*Math.PI);
  // Input impedance (1 + j*w*Tau) / (Iv1 + j*w*fC1Eff)
  Hv[i]=new Complex(1.0, Tau*Wf).divide(Iv1, Wf*fC1Eff).abs();
  }
return Hv;
}

/*...............................................................................................*/

  @Override
  public final
void
loadProperties
(ParamMap pset)
throws CalcException
{
// Must run before any sizing or analysis, because T starts as null and Freq at zero, which would
// make the target time constant infinite.
this.T = (Topology2)pset.getRaw("T");
this.Freq = pset.getDouble("Freq");
this.Rin = pset.getDouble("Rin");
}

/*...............................................................................................*/

  @Override
  public final
Complex []
getComplexResponses
(int unused, double []  f)
{
switch ( this.T )
{
case Differential:
  return diffComplexResponse(f);

case SingleEnded:
default:
  return singeEndedComplexResponse(f); }
}

/*...............................................................................................*/

  private
  Complex []
diffComplexResponse
(double []  f)
{
// Both complex responses pass the shared FilterStage helper the DC gain and the time constant of
// the topology.
return FilterStage.delayFactors(f, nominalGain(), diffTimeConstant());
}

/*...............................................................................................*/

  private
  Complex []
singeEndedComplexResponse
(double []  f)
{
var tau=singleEndedTimeConstant();
return FilterStage.delayFactors(f, nominalGain(), tau);
}

/*...............................................................................................*/

  @Override
  public final
double []
getMagnitudes
(int unused, double []  f)
{
switch ( this.T )
{
case Differential:
  // The magnitude helper receives only the time constant, not the gain.
  return FilterStage.resonantPeakMagnitude(f, diffTimeConstant());

case SingleEnded:
default:
  return FilterStage.resonantPeakMagnitude(f, singleEndedTimeConstant()); }
}

/*...............................................................................................*/

  @Override
  public final
MutableValue []
getSamples
(int unused, double from, double to, int count)
{
switch ( this.T )
{
case Differential:
  {
  var tau=diffTimeConstant();
  // Step samples use the same gain and time-constant pair as the complex response.
  return FilterStage.expRisePoints(from, to, count, nominalGain(), tau); }

case SingleEnded:
default:
  {
  var tau=singleEndedTimeConstant();
  return FilterStage.expRisePoints(from, to, count, nominalGain(), tau); } }
}

/*...............................................................................................*/

  @Override
  public final
ArrayList<StringPair>
listElements
(boolean unused)
{
var params=new ArrayList<StringPair>();

// Reports the DC gain both as a factor and in decibels, followed by the corner frequency from
// computePeakQ.
var Gnom = nominalGain();
var gainLabel = TheApp.loadString(R.string.SchGain);
var nil = TheApp.formatString(R.string.SchGain2,
  UnitFormatter.formatScientific(Gnom),
  UnitFormatter.formatDb(UnitFormatter.voltageToDb(Gnom)));
params.add(new StringPair(gainLabel, nil));

var tmp = TheApp.loadString(R.string.FltCutoffFreq);
params.add(new StringPair(tmp, UnitFormatter.formatHertz(computePeakQ())));

return params;
}

/*...............................................................................................*/

  @Override
  public final
Component
findProperty
(String key, boolean withInput)
{
// Rin is returned only when inputs are requested, and unknown keys give null; C2 is returned
// whatever the topology.
switch ( key )
{
case "C1":
  {
  return new Component(this, key, 4, this.C1, this.C1Eff); }
case "C2":
  {
  return new Component(this, key, 4, this.C2, this.C2Eff); }
case "R1":
  {
  return new Component(this, key, 1, this.R1, this.R1Eff); }
  
case "Rin":
  {
  if ( withInput )
  { return new Component(this, key, 1, this.Rin, this.Rin); }
  return null; }


default:
  return null; }
}

/*...............................................................................................*/

  @Override
  public final
ArrayList<Component>
listProperties
(boolean combined)
{
var pset = new ArrayList<Component>();

// R1, Rin and C1 always come first; the differential case then adds C2 and two summaries.
pset.add(new Component(this, "R1", 1, this.R1, this.R1Eff));
pset.add(new Component(this, "Rin", 1, this.Rin, this.Rin));
pset.add(new Component(this, "C1", 4, this.C1, this.C1Eff));

switch ( this.T )
{
case Differential:
  {
  pset.add(new Component(this, "C2", 4, this.C2, this.C2Eff));

  // The equivalent is built from nominal values, while the ratio below uses effective values.
  final double Cvirt = this.C1 + 0.50*this.C2;  // Equivalent capacitance
  final var Cmsg = "C = " + UnitFormatter.formatFarad(Cvirt);
  pset.add(new Component(this, "C", -49, Cmsg));

  final var accR = "C1/C2 = " + UnitFormatter.formatScientific(this.C1Eff/this.C2Eff);
  pset.add(new Component(this, "R", -49, accR));

  break; }

case SingleEnded:
default:
  break; }

// The "G" and "F" entries, like "C" and "R", use the keys of the text labels in the layouts.
var gain = gainLabel(nominalGain());
pset.add(new Component(this, "G", -49, gain));

final String fC = cutoffFreqLabel(computePeakQ());
pset.add(new Component(this, "F", -49, fC));

return pset;
}

}
