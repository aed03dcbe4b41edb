/*
 * Sizes a boost converter running in discontinuous conduction mode and reports its parts. The
 * constructor registers seven input properties, and loadProperties turns them into base units in
 * the fields. computeAll then derives the inductor from those inputs, snaps it to the inductor
 * series and calls updateDesign to get peak current and minimum capacitances, which are rounded up
 * to the capacitor series. setSweep and sweepAll rely on l1Nominal having been set by computeAll,
 * so loadProperties and computeAll must run first. The list methods only read the fields, so they
 * show stale or sentinel values if called before computeAll.
 */
package converter;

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

final class BoostConvDcmModel extends CircuitElement {
/**
 * Base-unit inputs (V, A, Hz, duty as a fraction) filled by loadProperties; all stay 0 until it
 * runs.
 */
private double vin = 0, vout = 0, iout = 0, vsw = 0, vd = 0, dutyCycle = 0, fosc = 0, ipeak = 0;
/**
 * Nominals and component values hold -1 until computeAll runs; outputVoltage is written only
 * inside updateDesign.
 */
private double l1Nominal = -1, cinNominal = -1, coutNominal = -1, outputVoltage = 0;
private double cinValue = -1, coutValue = -1, l1Value = -1;

BoostConvDcmModel(int width) {
// Passing ConverterType.BoostConvDCM links this model to the enum constant whose getChart creates
// it.
super(ConverterType.BoostConvDCM, width);
final AbstractMap PS = getPropertySet();
PS.put("Vin", new Message(3, R.string.PwrInVin, "5", 0.1, 500));
PS.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 500));
// Iout is entered in mA, DC in percent and Fosc in kHz; loadProperties converts these to A, a
// fraction and Hz.
PS.put("Iout", new Message(3, R.string.PwrConvInIoutM, "90", 1.0, 10000));
PS.put("DC", new Message(3, R.string.PwrConvInDC, "50", 1.0, 99.0));
PS.put("Fosc", new Message(3, R.string.PwrConvInFswK, "1000", 10.0, 10000));
PS.put("Vd", new Message(3, R.string.PwrConvInVd, "0.5", 0.0, 5.0));
PS.put("Vsw", new Message(3, R.string.PwrConvInVsw, "0.4", 0.0, 10.0));
}

/**
 * Builds a new shape list on each call; the text labels Vi, Vo, Io, Fsw, DC and Ip match the names
 * of the -49 entries that listProperties emits.
 */
static ArrayList buildSchematic() {
final ArrayList S = new ArrayList();
S.add(new CompositeShape(250, 50, Shape.npn, "Q1", 40, 20, 40, 0, new CompositeShape.PropertySpec[] {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVsat), 40, -20)}));
S.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", 10, 0, 10, -40));
S.add(new CompositeShape(375, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40));
S.add(new CompositeShape(150, 300, Shape.inductorHorizontal, "L1", 0, 30, 30, 30));
S.add(new CompositeShape(300, 300, Shape.diode, "D1", 0, -40, -20, 30, new CompositeShape.PropertySpec[] {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), -10, -65)}));
S.add(new CompositeShape(475, 275, Shape.resistorVertical, "Rload", 20, -20, 20, -40));
S.add(new CompositeShape(50, 225, Shape.ground));
S.add(new CompositeShape(275, 0, Shape.ground));
S.add(new CompositeShape(375, 225, Shape.ground));
S.add(new CompositeShape(475, 200, Shape.ground));
S.add(new Line(new float[] {0, 125}, new float[] {300, 300}));
S.add(new Line(new float[] {350, 475}, new float[] {300, 300}));
S.add(new Line(new float[] {275, 275}, new float[] {100, 300}));
S.add(new Line(new float[] {50, 225}, new float[] {50, 50}));
S.add(new Junction(50, 300));
S.add(new Junction(275, 300));
S.add(new Junction(375, 300));
S.add(new Line(Shape.colorFrame, new float[] {50, 150}, new float[] {75, 75}));
S.add(new Line(Shape.colorGrid, new float[] {50, 75, 75, 100, 100, 125, 125, 150}, new float[] {80, 80, 100, 100, 80, 80, 100, 100}));
S.add(new TextLabel("Vi", 10, 310));
S.add(new TextLabel("Vo", 425, 330));
S.add(new TextLabel("Io", 425, 310));
S.add(new TextLabel("Fsw", 50, 130));
S.add(new TextLabel("DC", 50, 110));
S.add(new TextLabel("Ip", 150, 275));
return S;
}

/**
 * Adds a 30% margin before rounding, e.g. Iout 0.09 A gives 0.117 A before rounding to two
 * significant figures.
 */
private double diodeAvgCurrent() {
return UnitFormatter.roundUpSignificant(1.3 * iout, 2);
}

private double diodePeakCurrent() {
return UnitFormatter.roundUpSignificant(1.3 * ipeak, 2);
}

/**
 * Rated for output plus diode drop with a 20% margin, e.g. 1.2 × (12 + 0.5) = 15 V.
 */
private double diodeVoltageRating() {
return UnitFormatter.roundUpSignificant(1.2 * (vout + vd), 2);
}

private double loadResistance() {
// No check on iout, so a zero Iout yields an infinite resistance here and in updateDesign.
return vout / iout;
}

private double transistorCurrentRating() {
return UnitFormatter.roundUpSignificant(1.3 * ipeak, 2);
}

private double transistorVoltageRating() {
// The switch sees the same off-state voltage as the diode, so it reuses the diode rating.
return diodeVoltageRating();
}

// Recomputes output voltage, peak current and minimum capacitances for the given inductance.
private void updateDesign(double l) {
// Input voltage less the switch drop vsw.
final double vL = vin - vsw;
this.ipeak = (outputVoltage = vL * vL * dutyCycle * dutyCycle / (2.0 * l * fosc) * loadResistance() / (vout + vd - vin)) + vd;
this.ipeak = (ipeak - vL) * vL / (2.0 * l1Value * fosc * ipeak) + (ipeak - vsw) * iout / vL;
// Both nominal and value are set to the unrounded minimum, e.g. ipeak 1 A, vin 5 V, fosc 1 MHz
// gives 1 / (0.04 × 5 × 1e6) = 5 µF; callers then replace the value with the series ceiling.
this.cinValue = this.cinNominal = ipeak / (0.04 * vin * fosc);
this.coutValue = this.coutNominal = iout * 4.300000000000001 / (0.02 * fosc * vout);
}

@Override
public final Component findProperty(String param, boolean group) {
// Only the three adjustable parts are found; any other name returns null.
switch (param) {
case "Cin":
return new Component(this, param, 4, cinNominal, cinValue);
case "Cout":
return new Component(this, param, 4, coutNominal, coutValue);
case "L1":
return new Component(this, param, 7, l1Nominal, l1Value);
}
return null;
}

@Override
public final ArrayList listProperties(boolean group) {
// Capacitors get a 20% voltage margin over their rail, L1 carries ipeak as its maximum current,
// and D1 and Q1 show their voltage/current ratings as one combined text.
final ArrayList diodeAndTransistorParams = new ArrayList();
diodeAndTransistorParams.add(new Component(this, "Cin", 5, cinNominal, cinValue).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2 * vin, 2))));
diodeAndTransistorParams.add(new Component(this, "Cout", 5, coutNominal, coutValue).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2 * vout, 2))));
diodeAndTransistorParams.add(new Component(this, "L1", 7, l1Nominal, l1Value).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(ipeak)));
// Computed once so the D1 summary text and its detail rows show the same numbers.
final String diodeOverViTxt = UnitFormatter.formatVolt(diodeVoltageRating()), diodeOverIlTxt = UnitFormatter.formatAmpere(diodeAvgCurrent());
diodeAndTransistorParams.add(new Component(this, "D1", 43, diodeOverViTxt + '/' + diodeOverIlTxt)
	.addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vd)).addDetail(TheApp.loadString(R.string.ICVrev), diodeOverViTxt)
	.addDetail(TheApp.loadString(R.string.ICIavg), diodeOverIlTxt).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(diodePeakCurrent())));
diodeAndTransistorParams.add(new Component(this, "Q1", 45, UnitFormatter.formatVolt(transistorVoltageRating()) + '/' + UnitFormatter.formatAmpere(transistorCurrentRating()))
	.addDetail(TheApp.loadString(R.string.ICVcoll), UnitFormatter.formatVolt(transistorVoltageRating())).addDetail(TheApp.loadString(R.string.ICIcoll), UnitFormatter.formatAmpere(transistorCurrentRating()))
	.addDetail(TheApp.loadString(R.string.ICVsat), UnitFormatter.formatVolt(vsw)));
diodeAndTransistorParams.add(new Component(this, "Rload", -49, UnitFormatter.formatResistanceNoUnit(loadResistance())));
diodeAndTransistorParams.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vin)));
diodeAndTransistorParams.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(outputVoltage)));
diodeAndTransistorParams.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iout)));
diodeAndTransistorParams.add(new Component(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fosc))));
diodeAndTransistorParams.add(new Component(this, "DC", -49, TheApp.formatString(R.string.PwrConvSchDC1, UnitFormatter.formatScientific(dutyCycle))));
diodeAndTransistorParams.add(new Component(this, "Ip", -49, UnitFormatter.formatAmpere(ipeak)));
return diodeAndTransistorParams;
}

@Override
public final float[][] getPoints() {
return new float[][] {{1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F}, {1.0F}};
}

@Override
public final ArrayList listElements(boolean group) {
final ArrayList res = new ArrayList();
// The inductor rating uses the same 30% margin and rounding as the transistor current rating.
res.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvDCM)));
res.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating), UnitFormatter.formatAmpere(UnitFormatter.roundUpSignificant(ipeak * 1.3, 2))));
return res;
}

@Override
public final ArrayList listChildren(boolean group) {
return buildSchematic();
}

@Override
public final void computeAll(double[] rBase, double[] cBase, double[] lBase) {
// iL is iout × (vout + vd − vin), which loadProperties keeps non-negative. With the defaults, vL =
// 4.6 V and iL = 0.09 × 7.5 = 0.675, so L = 4.6² × 0.5² / (2 × 0.675 × 1e6) ≈ 3.92 µH.
final double vL = vin - vsw, iL = iout * (vout + vd - vin);
l1Nominal = vL * vL * dutyCycle * dutyCycle / (2.0 * iL * fosc);
// The inductor is rounded to the nearest series value and the design is recomputed with it; the
// capacitors are rounded up, so they never fall below their minimums.
l1Value = ESeries.roundToNearest(l1Nominal, lBase);
updateDesign(l1Value);
cinValue = ESeries.ceilingValue(cinNominal, cBase);
coutValue = ESeries.ceilingValue(coutNominal, cBase);
}

@Override
public final void setValue(String param, double val) throws CalcException {
// Direct value entry is rejected for every parameter; values change only through setSweep.
throw new CalcException();
}

@Override
public final void setSweep(String param, double val, double[] rBase, double[] cBase, double[] lBase) throws CalcException {
// Non-positive values are rejected for any name; a positive value for a name other than the three
// listed changes nothing.
if (val <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
switch (param) {
case "Cin":
if (val < cinNominal) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(cinNominal)));
cinValue = val;
break;
case "Cout":
if (val < coutNominal) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(coutNominal)));
coutValue = val;
break;
case "L1":
if (val < 0.7 * l1Nominal || val > 1.3 * l1Nominal) throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, param, UnitFormatter.formatHenryNoSpace(0.7 * l1Nominal), UnitFormatter.formatHenryNoSpace(1.3 * l1Nominal)));
l1Nominal = l1Value = val;
updateDesign(l1Value);
// updateDesign has just overwritten the capacitor values with the unrounded nominals, so they are
// rounded up again here.
cinValue = ESeries.ceilingValue(cinNominal, cBase);
coutValue = ESeries.ceilingValue(coutNominal, cBase);
}
}

@Override
public final void sweepAll(double[] rBase, double[] cBase, double[] lBase) {
// Same as computeAll, but keeps the current l1Nominal, which setSweep may have changed, instead of
// deriving it again.
l1Value = ESeries.roundToNearest(l1Nominal, lBase);
updateDesign(l1Value);
cinValue = ESeries.ceilingValue(cinNominal, cBase);
coutValue = ESeries.ceilingValue(coutNominal, cBase);
}

@Override
public final void loadProperties(ParamMap pmap) throws CalcException {
vin = pmap.getDouble("Vin");
vout = pmap.getDouble("Vout");
vd = pmap.getDouble("Vd");
// Checked before the remaining reads, so on this error vin, vout and vd are already updated while
// the other fields keep their earlier values.
if (vout < vin + vd) throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(vin + vd)));
// Converts mA to A; DC and Fosc below are likewise converted from percent to a fraction and from
// kHz to Hz.
iout = pmap.getDouble("Iout") / 1000.0;
vsw = pmap.getDouble("Vsw");
dutyCycle = pmap.getDouble("DC") / 100.0;
fosc = 1000.0 * pmap.getDouble("Fosc");
}
}
