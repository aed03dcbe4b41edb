/*
 * Designs a three-op-amp biquadratic filter stage. It starts from a target cut-off frequency and
 * Q, plus a low-pass gain (R2/R1), a band-pass gain (R3/R1), or both. loadProperties must run
 * first to set these targets. computeAll then picks exact or series-rounded parts, setSweep
 * re-derives the other parts once one is fixed, and sweepAll re-rounds the kept exact values to a
 * new series. Each part has an exact value (the Spec fields) and an achieved value. Only the
 * achieved values drive the reported frequency, Q and gains, the simulated circuit and the plotted
 * responses. The natural frequency is 1/(2π·C1·√(R2·R4)) and Q is R3/√(R2·R4).
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import math.Complex;

import model.Component;
import model.ESeries;
import model.CalcException;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/**
 * Biquadratic filter stage with an inverting and a non-inverting low-pass output and a band-pass output.
 */
public class BiquadFilter extends FilterStage implements Simulation
	{
	/**
	 * Targets set by loadProperties; a gain of zero or less means that gain was not given and
	 * selects the design branch.
	 */
	private double cutFreq = 0;
	private double q = 0;
	private double gainAlp = 0;
	private double gainAbp = 0;

	/**
	 * Exact values before rounding to a series; -1 until a design step sets them.
	 */
	private double cSpec = -1;
	private double r1Spec = -1;
	private double r2Spec = -1;
	private double r3Spec = -1;
	private double r4Spec = -1;
	private double r5Spec = -1;

	/**
	 * Achieved values, usually series-rounded, that every analysis and the circuit use.
	 */
	private double c1 = -1;
	private double r1 = -1;
	private double r2 = -1;		// r2*r4*C^2 = 1/(W^2)
	private double r3 = -1;
	private double r4 = -1;
	private double r5 = -1;

	BiquadFilter(int topLeft)
		{
		super(FilterKind.Biquadratic,topLeft);

		// Each linear gain has a dB twin that mapValues keeps in step; the defaults 1 and 0 dB
		// agree.
		AbstractMap<String,Message> a=getPropertySet();

		a.put("ALP", new Message(3,R.string.FltInGainLP,"1",.001,1000));
		a.put("ALPDb", new Message(3,R.string.FltInGainDb,"0",-60,60));

		a.put("ABP", new Message(3,R.string.FltInGainBP,"1",.001,1000));
		a.put("ABPDb", new Message(3,R.string.FltInGainDb,"0",-60,60));

		a.put("Freq", new Message(3,R.string.FltInCutFreq,"150000",1,1e9));
		a.put("Q", new Message(3,R.string.FltInQ,"0.7071",.5,50));
		}

	/**
	 * With w = 1/(C1·√(R2·R4)) and Q = R3/√(R2·R4), R23 works out to 1/(Q·w) and R23C2 to 1/w²,
	 * both from achieved values.
	 */
	private double R23(){return c1*r2*r4/r3;}
	private double R23C2(){return r4*r2*c1*c1;}

	/**
	 * Used when only the band-pass gain is given. It fixes the swept part and keeps R3/R1 at that
	 * gain; for C1, R1 and R3, searchLow then picks R2 and R4, while R2 and R4 only move each
	 * other.
	 */
	private void setBPF(String key, double val, double[] rSeries, double[] cSeries)
		{
		// Angular frequency in rad/s.
		double w=2*Math.PI*cutFreq;

		switch (key)
			{
			// Example: Q 0.7071, 150 kHz and C1 = 1 nF give an exact R3 of about 750 Ω, and R1 is
			// then R3 divided by the band-pass gain.
			case "C1": c1=cSpec=val; r3=ESeries.roundToNearest(r3Spec=q/(val*w),rSeries); r1=ESeries.roundToNearest(r1Spec=r3/gainAbp,rSeries); searchLow(w,rSeries); break;
			case "R1": r1=r1Spec=val; r3=ESeries.roundToNearest(r3Spec=r1Spec*gainAbp,rSeries); c1=ESeries.roundToNearest(cSpec=q/(r3*w),cSeries); searchLow(w,rSeries); break;
			// Holding R2·R4 at (R3/Q)² keeps both Q and frequency with R3 and C1 unchanged.
			case "R2": r2=r2Spec=val; r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*val),rSeries); break;
			case "R3": r3=r3Spec=val; r1=ESeries.roundToNearest(r1Spec=val/gainAbp,rSeries); c1=ESeries.roundToNearest(cSpec=q/(r3*w),cSeries); searchLow(w,rSeries); break;
			case "R4": r4=r4Spec=val; r2=ESeries.roundToNearest(r2Spec=r3*r3/(q*q*val),rSeries); break;

			case "R5": r5=r5Spec=val; break;
			}
		}

	/**
	 * Used when only the low-pass gain is given. C1 sets R3 for Q and R4 for frequency from the
	 * current R2; R1 or R2 keeps R2/R1 at the gain before searchBand; R3 or R4 keeps R2 and
	 * recomputes the other two.
	 */
	private void setLPF(String key, double val, double[] rSeries, double[] cSeries)
		{
		double w=2*Math.PI*cutFreq;

		switch (key)
			{
			case "C1": c1=cSpec=val; r3=ESeries.roundToNearest(r3Spec=q/(val*w),rSeries); r4=ESeries.roundToNearest(r4Spec=1/(c1*c1*r2*w*w),rSeries); break;

			case "R1": r1=r1Spec=val; r2=ESeries.roundToNearest(r2Spec=val*gainAlp,rSeries); searchBand(w,rSeries,cSeries); break;
			case "R2": r2=r2Spec=val; r1=ESeries.roundToNearest(r1Spec=val/gainAlp,rSeries); searchBand(w,rSeries,cSeries); break;
			case "R3": r3=r3Spec=val; r4=ESeries.roundToNearest(r4Spec=val*val/(q*q*r2),rSeries); c1=ESeries.roundToNearest(cSpec=q/(r3*w),cSeries); break;
			// Example: R2 = 1000 and R4 = 2000 at Q 0.7071 give R3 ≈ 0.7071·1414.2 ≈ 1000.
			case "R4": r4=r4Spec=val; r3=ESeries.roundToNearest(r3Spec=q*Math.sqrt(r2*val),rSeries); c1=ESeries.roundToNearest(cSpec=1/(Math.sqrt(r2*r4)*w),cSeries); break;
			case "R5": r5=r5Spec=val; break;
			}
		}

	/**
	 * R2 stays fixed, and each R3 candidate gets its exact C1 and R4 rounded to the series. If no
	 * candidate is at or above R2/2, the fields keep their old values.
	 */
	private void searchBand(double w,double[] rSeries,double[] cSeries)
		{
		// step R3 downward from R2 to R2/2 and keep the set whose frequency and Q come closest to the wanted ones

		ESeries.ValueIterator d = ESeries.ceilingIterator(r2,rSeries);

		double spread=Double.MAX_VALUE;

		// The loop stops at the first series value below R2/2.
		for (double min=r2*.5,r3; (r3=d.previous())>=min; )
			{
			double c1=q/(r3*w);
			double r4=r3*r3/(q*q*r2);

			double c1A=ESeries.roundToNearest(c1,cSeries);
			double r4A=ESeries.roundToNearest(r4,rSeries);
			double rt=Math.sqrt(r2*r4A);

			double newW=1/(c1A*rt);
			double newQ=r3/rt;

			// Sum of relative errors; for example, a frequency 2% high and a Q 1% low give 0.03.
			// Strict < keeps the earliest (largest) R3 on ties.
			double spread2=Math.abs(newW/w-1)+Math.abs(newQ/q-1);
			if (spread2<spread)
				{
				// R3 is already a series value, so its exact and achieved values match; R4 and C1
				// keep their unrounded values as Spec.
				r3Spec=r3; this.r3=r3; r4Spec=r4; this.r4=r4A; cSpec=c1; this.c1=c1A;
				spread=spread2;
				}
			}
		}

	/**
	 * C1 is taken as already chosen, so only R2 and R4 vary here, and the frequency error comes
	 * from the R2 candidate and the rounding of R4.
	 */
	private void searchLow(double w,double[] rSeries)
		{
		// step R2 downward from R3 to R3/2 and keep the set whose frequency and Q come closest to the wanted ones

		ESeries.ValueIterator d = ESeries.ceilingIterator(r3,rSeries);

		double spread=Double.MAX_VALUE;

		for (double min=r3*.5,r2; (r2=d.previous())>=min; )
			{
			double r4=r3*r3/(q*q*r2);

			double r4A=ESeries.roundToNearest(r4,rSeries);
			double rt=Math.sqrt(r2*r4A);

			double newW=1/(c1*rt);
			double newQ=r3/rt;

			double spread2=Math.abs(newW/w-1)+Math.abs(newQ/q-1);
			if (spread2<spread)
				{
				r2Spec=r2; this.r2=r2; r4Spec=r4; this.r4=r4A; spread=spread2;
				}
			}
		}

	/**
	 * Gains are ratios of achieved resistors; getGainAlt gives the same R2/R1 and is used with a
	 * positive sign for the non-inverting output.
	 */
	private double getGainAbp(){return r3/r1;}
	private double getGainAlp(){return r2/r1;}
	private double getGainAlt(){return r2/r1;}

	/**
	 * Builds the schematic shared by this stage. The R5 and C1 symbols each appear twice, matching
	 * the two equal R5 and two equal C1 parts in getCircuit, so one value sets both.
	 */
	static ArrayList createBaseSymbols()
		{
		ArrayList a=new ArrayList<>();

		a.add(new CompositeShape(200,-25,Shape.opAmp,"U1",30,0,30,-110));
		a.add(new CompositeShape(500,75,Shape.opAmp,"U2",30,0,30,-110));
		a.add(new CompositeShape(800,75,Shape.opAmp,"U3",30,0,30,-110));

		a.add(new CompositeShape(75,150,Shape.resistorHorizontal,"R1",0,20,0,-35));
		a.add(new CompositeShape(175,150,Shape.resistorHorizontal,"R2",0,20,0,-35));
		a.add(new CompositeShape(275,100,Shape.resistorHorizontal,"R3",0,20,0,-35));
		a.add(new CompositeShape(375,100,Shape.resistorHorizontal,"R4",0,20,0,-35));
		a.add(new CompositeShape(675,100,Shape.resistorHorizontal,"R5",0,20,0,-35));
		a.add(new CompositeShape(875,100,Shape.resistorHorizontal,"R5",0,20,0,-35));

		a.add(new CompositeShape(175,50,Shape.capacitorHorizontal,"C1",0,25,-10,-40));
		a.add(new CompositeShape(575,100,Shape.capacitorHorizontal,"C1",0,25,-10,-40));

		a.add(new CompositeShape(150,-100,Shape.ground));
		a.add(new CompositeShape(450,0,Shape.ground));
		a.add(new CompositeShape(750,0,Shape.ground));

		a.add(new Line(new float[]{0,50},new float[]{150,150}));
		a.add(new Line(new float[]{250,1000},new float[]{150,150}));
		a.add(new Line(new float[]{350,350,1000},new float[]{100,-125,-125}));

		a.add(new Line(new float[]{150,150},new float[]{-50,150}));
		a.add(new Line(new float[]{150,250},new float[]{100,100}));
		a.add(new Line(new float[]{225,350},new float[]{50,50}));
		a.add(new Line(new float[]{450,450,550},new float[]{50,100,100}));
		a.add(new Line(new float[]{750,750,850},new float[]{50,100,100}));
		a.add(new Line(new float[]{625,650,650,1000},new float[]{100,100,-75,-75}));

		a.add(new Line(new float[]{950,950},new float[]{25,150}));

		a.add(new Junction(150,50));
		a.add(new Junction(150,100));
		a.add(new Junction(150,150));
		a.add(new Junction(350,-75));
		a.add(new Junction(350,50));
		a.add(new Junction(350,100));
		a.add(new Junction(450,100));
		a.add(new Junction(650,25));
		a.add(new Junction(650,100));
		a.add(new Junction(750,100));
		a.add(new Junction(950,100));
		a.add(new Junction(950,150));

		a.add(new TextLabel(950,160,"~"+ TheApp.loadString(R.string.FltSchLP)));
		a.add(new TextLabel(950,-65, TheApp.loadString(R.string.FltSchLP)));
		a.add(new TextLabel(950,-115, TheApp.loadString(R.string.FltSchBP)));

		// Grid-coloured strokes drawn beside the three output labels.
		a.add(new Line(Shape.colorGrid,new float[]{800,850,875,925},new float[]{175,175,160,160}));
		a.add(new Line(Shape.colorGrid,new float[]{800,850,875,925},new float[]{-50,-50,-65,-65}));
		a.add(new Line(Shape.colorGrid,new float[]{800,825,850,875,900,925},new float[]{-115,-115,-100,-100,-115,-115}));

		return a;
		}

	@Override
	public final float[][] getPoints()	{return new float[][]{{1,1},{1,1},{1},{1}};}

	@Override
	public final ArrayList listChildren(boolean all)
		{
		// Adds headers and symbol labels whose names match the result entries that listProperties
		// adds.
		ArrayList a=BiquadFilter.createBaseSymbols();

		a.add(new TextLabel(150,-175, TheApp.loadString(R.string.FltSchLP)));
		a.add(new TextLabel("ALP",150,-200));
		a.add(new TextLabel("LPF3",150,-225));
		a.add(new TextLabel("F",150,-250));

		a.add(new TextLabel(475,-175, TheApp.loadString(R.string.FltSchBP)));
		a.add(new TextLabel("ABP",475,-200));
		a.add(new TextLabel("Q",475,-250));

		return a;
		}


	@Override
	public final Component findProperty(String sym, boolean dlg)
		{
		// Symbols outside the schematic parts return null. All three op-amps here get the same GBW
		// detail, while listProperties gives U3 a different figure.
		switch (sym)
			{
			case "C1": return new Component(this,sym,4,cSpec,c1);
			case "R1": return new Component(this,sym,1,r1Spec,r1);
			case "R2": return new Component(this,sym,1,r2Spec,r2);
			case "R3": return new Component(this,sym,1,r3Spec,r3);
			case "R4": return new Component(this,sym,1,r4Spec,r4);
			case "R5": return new Component(this,sym,1,r5Spec,r5);

			case "U1":
			case "U2":
			case "U3":
				{
				Component comp= new Component(this,sym,47, TheApp.loadString(R.string.LblOA));

				String outgain= UnitFormatter.formatHertz(computeGbw());
				return comp.addDetail(TheApp.loadString(R.string.ICMinGBW),outgain);
				}
			}
		return null;
		}

	@Override
	public final ArrayList listProperties(boolean dlg)
		{
		ArrayList<Component> a=new ArrayList<>();

		a.add(new Component(this,"C1",4,cSpec,c1));
		a.add(new Component(this,"R1",1,r1Spec,r1));
		a.add(new Component(this,"R2",1,r2Spec,r2));
		a.add(new Component(this,"R3",1,r3Spec,r3));
		a.add(new Component(this,"R4",1,r4Spec,r4));
		a.add(new Component(this,"R5",1,r5Spec,r5));

		// Achieved values; the local q shadows the target field, and f is the natural frequency in
		// hertz.
		double alp = getGainAlp();
		double abp = getGainAbp();
		double f = computePeakQ();
		double q = computeQ();

		String outgain= UnitFormatter.formatHertz(computeGbw());
		a.add(new Component(this,"U1",47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),outgain));
		a.add(new Component(this,"U2",47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),outgain));
		// U3's GBW uses percentOf with gain 1 and Q 1 rather than the stage's gain and Q.
		a.add(new Component(this,"U3",47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),UnitFormatter.formatHertz(percentOf(1,f,1))));

		a.add(new Component(this,"ALP",-49,gainLabel(alp)));
		a.add(new Component(this,"LPF3",-49,lowFreq3dBLabel(f, q)));
		a.add(new Component(this,"ABP",-49,gainLabel(abp)));
		a.add(new Component(this,"F",-49,cutoffFreqLabel(f)));
		a.add(new Component(this,"Q",-49,qLabel(q)));

		return a;
		}

	@Override
	public final double[] getPhases(double[] freqs)
		{
		// the input sees R1 at every frequency
		int length=freqs.length;
		// One entry per requested frequency; the frequency values themselves are not read.
		double[] a=new double[length];

		for (int n=0;n<length;n++)
			a[n]=r1;

		return a;
		}

	@Override
	public final ArrayList listElements(boolean dlg)
		{
		ArrayList<StringPair> a=new ArrayList<>();

		// All figures here come from achieved parts; q shadows the target field.
		double fc=computePeakQ(),q=computeQ(),alp=getGainAlp(),abp=getGainAbp();

		a.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),UnitFormatter.formatHertz(fc)));
		a.add(new StringPair(TheApp.loadString(R.string.FltQ),UnitFormatter.formatScientific(q)));

		a.add(new StringPair(TheApp.loadString(R.string.FltALP),TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(alp),UnitFormatter.formatDb(UnitFormatter.voltageToDb(alp)))));
		a.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),UnitFormatter.formatHertz(q3dBFactor(q)*fc)));

		// Overshoot is listed only above Q 0.5. Beta, the peak gain and the peak frequency are
		// listed only above 1/√2, where a second-order low-pass starts to peak.
		if (q>.5)
			{
			if (q>INV_SQRT2)
				{
				double beta=dampedFreqScale(q);

				a.add(new StringPair(TheApp.loadString(R.string.FltBeta),TheApp.formatString(R.string.SchVal2,UnitFormatter.formatScientific(beta),UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
				double betaGain=beta*alp;
				a.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(betaGain),UnitFormatter.formatDb(UnitFormatter.voltageToDb(betaGain)))));
				a.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),UnitFormatter.formatHertz(resonantFreqRatio(q)*fc)));
				}

			a.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),UnitFormatter.formatPercentPlain(percentOvershoot(q))));
			}

		a.add(new StringPair(TheApp.loadString(R.string.FltABP),TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(abp),UnitFormatter.formatDb(UnitFormatter.voltageToDb(abp)))));
		// Band-pass width is fc/Q; for example, 150 kHz at Q 0.7071 gives about 212 kHz.
		a.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth),UnitFormatter.formatHertz(fc/q)));

		double bw=computeGbw();
		a.add(new StringPair(TheApp.loadString(R.string.FltGBW),UnitFormatter.formatHertz(bw)));

		return a;
		}

	@Override
	public final String[] getLabels()
		{return new String[]{ TheApp.loadString(R.string.FltLPI),  TheApp.loadString(R.string.FltLPNI),  TheApp.loadString(R.string.FltBP)};}

	@Override
	public final int getTypeCode()
		{
		return 3;
		}

	/**
	 * Picks the component values: exact values when no resistor series is given, else the standard values
	 * whose gains, frequency and Q come closest to the wanted ones.
	 */
	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries)
		{
		// Despite its name, fc is the angular frequency in rad/s.
		double fc = 2*Math.PI*cutFreq;

		// R1 is fixed at 1 kΩ, and a missing gain sets its resistor to 1 kΩ (gain 1). Example: ALP
		// 1, Q 0.7071 and 150 kHz give R4 = 2000 Ω and C1 ≈ 750 pF.
		if (rSeries==null)													// exact matches
			{
			r1 = r1Spec = 1000;
			r2 = r2Spec = (gainAlp >0?gainAlp*1000 :1000);
			r3 = r3Spec = (gainAbp >0?gainAbp*1000 :1000);
			r5=r5Spec=1000;
			r4 = r4Spec = r3*r3/(q*q*r2);
			c1 = cSpec = q/(r3*fc);

			// Only C1 is rounded; the resistors stay exact.
			c1=ESeries.roundToNearest(c1,cSeries);
			return;
			}

		// The two equal R5 only set the unity inverter around the third op-amp, so no search is
		// needed, just the series value nearest 1 kΩ.
		r5Spec=1000;
		r5=ESeries.roundToNearest(1000,rSeries);

		// Shared by whichever branch runs; strict < keeps the first best set.
		double bestSpread=Double.MAX_VALUE;

		if (gainAbp <=0)
			{
			// only the low-pass gain is given: for each R1 and R2, step R3 downward from R2 to R2/2
			double[] p=new double[2];
			// R1 candidates come from the series iterator anchored at 1000 Ω, and the loop runs
			// until hasNext is false.
			ESeries.ValueIterator d=ESeries.floorIterator(1000,rSeries);

			do
				{
				double newr1=d.current();
				double newr2=gainAlp*newr1;

				// roundToNearestPair writes the neighbouring series values into p and returns how
				// many there are; the inner loop takes them from last to first.
				int n=ESeries.roundToNearestPair(newr2, rSeries, p);
				do
					{
					n--;
					double r2A=p[n];
					double gain=r2A/newr1;

					ESeries.ValueIterator e=ESeries.ceilingIterator(r2A,rSeries);
					double min=r2A*.5;

					for (double newr3; (newr3=e.previous())>=min; )
						{
						// Exact C1 and R4 for this R3 and R2, then rounded, so the achieved
						// frequency and Q include rounding error.
						double c1Val=q/(newr3*fc),r4Val=newr3*newr3/(q*q*r2A);
						double c1A=ESeries.roundToNearest(c1Val,cSeries),r4A=ESeries.roundToNearest(r4Val,rSeries);
						double rt=Math.sqrt(r2A*r4A);

						double newW=1/(c1A*rt);
						double newQ=newr3/rt;

						// Gain, frequency and Q errors weigh equally; for example, 1%, 2% and 0%
						// give 0.03.
						double spread2=Math.abs(gain/gainAlp -1)+Math.abs(newW/fc-1)+Math.abs(newQ/q-1);
						if (spread2<bestSpread)
							{
							// r2Spec keeps the unrounded R1·gain, not the series candidate.
							r1Spec=newr1; r1=newr1; r2Spec=newr2; r2=r2A; r3Spec=newr3; r3=newr3; r4Spec=r4Val; r4=r4A; cSpec=c1Val; c1=c1A;
							bestSpread=spread2;
							}
						}
					}
				while (n>0);
				}
			while (d.hasNext());

			return;
			}

		if (gainAlp <=0)
			{
			// only the band-pass gain is given: for each R1 and R3, step R2 downward from R3 to R3/2
			double[] p=new double[2];
			ESeries.ValueIterator d=ESeries.floorIterator(1000,rSeries);

			do
				{
				double newr1=d.current();
				double newr3=gainAbp*newr1;

				int n=ESeries.roundToNearestPair(newr3, rSeries, p);
				do
					{
					n--;
					double r3A=p[n];
					double gain=r3A/newr1;
					// C1 depends only on R3 here, so it is computed once per R3 candidate, outside
					// the R2 loop.
					double c1Val=q/(r3A*fc);
					double c1A=ESeries.roundToNearest(c1Val,cSeries);

					ESeries.ValueIterator e=ESeries.ceilingIterator(r3A,rSeries);
					double min=r3A*.5;

					for (double newr2; (newr2=e.previous())>=min; )
						{
						double r4Val=r3A*r3A/(q*q*newr2);
						double r4A=ESeries.roundToNearest(r4Val,rSeries);
						double rt=Math.sqrt(newr2*r4A);

						double newW=1/(c1A*rt);
						double newQ=r3A/rt;

						double spread2=Math.abs(gain/gainAbp -1)+Math.abs(newW/fc-1)+Math.abs(newQ/q-1);
						if (spread2<bestSpread)
							{
							// r3Spec keeps the exact R1·band-pass gain.
							r1Spec=newr1; r1=newr1; r2Spec=newr2; r2=newr2; r3Spec=newr3; r3=r3A; r4Spec=r4Val; r4=r4A; cSpec=c1Val; c1=c1A;
							bestSpread=spread2;
							}
						}
					}
				while (n>0);
				}
			while (d.hasNext());

			return;
			}

		// When both gains are specified, R1 to R3 are chosen for the gains, then R4 and C1 follow from them:

		double[] p1=new double[2],p2=new double[2];
		// Only the two gain errors count in this search. R4 and C1 follow afterwards from the
		// chosen R2 and R3, so frequency and Q are limited only by their own rounding.
		ESeries.ValueIterator d=ESeries.floorIterator(1000,rSeries);

		do
			{
			double newr1=d.current();
			double newr2=gainAlp*newr1;

			int n=ESeries.roundToNearestPair(newr2, rSeries, p1);
			do
				{
				n--;
				double r2A=p1[n];
				double alp=r2A/newr1;
				double newr3=gainAbp*newr1;

				int m=ESeries.roundToNearestPair(newr3, rSeries, p2);
				do
					{
					m--;
					double r3A=p2[m];

					// Example: for a target ALP of 2, R1 = 1000 and R2 = 2200 give an error of
					// 0.1.
					double spread2=Math.abs(alp/gainAlp-1)+Math.abs(r3A/newr1/gainAbp-1);
					if (spread2<bestSpread)
						{
						r1Spec=newr1; r1=newr1; r2Spec=newr2; r2=r2A; r3Spec=newr3; r3=r3A;
						bestSpread=spread2;
						}
					}
				while (m>0);
				}
			while (n>0);
			}
		while (d.hasNext());

		// R4 comes from (R3/Q)²/R2 and C1 from Q/(R3·w), both using the achieved R2 and R3.
		r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*r2),rSeries);
		c1=ESeries.roundToNearest(cSpec=q/(r3*fc),cSeries);
		}

	@Override
	public final void setValue(String sym, double val) throws CalcException
		{
		// Only the named part changes, so frequency, Q and gains follow from the new set; after
		// the check, unknown symbols are ignored.
		if (val<=0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,sym));

		switch (sym)
			{
			case "C1": c1=cSpec=val; break;
			case "R1": r1=r1Spec=val; break;
			case "R2": r2=r2Spec=val; break;
			case "R3": r3=r3Spec=val; break;
			case "R4": r4=r4Spec=val; break;
			case "R5": r5=r5Spec=val; break;
			}
		}

	@Override
	public final void setSweep(String sym, double val, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException
		{
		// Non-positive values are rejected first. The band-pass gain is tested before the low-pass
		// gain, so the low-pass branch wins if both are unset.
		if (val<=0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,sym));

		else if (gainAbp <=0)
			{
			setLPF(sym,val,rSeries,cSeries);
			return;
			}

		else if (gainAlp <=0)
			{
			setBPF(sym,val,rSeries,cSeries);
			return;
			}

		// When both gains are specified, sweeping needs to be constrained so that the constraints of both can be met:

		double fc=2*Math.PI*cutFreq;

		switch (sym)
			{
			// Each step uses the value rounded just before it: C1 fixes R3 through Q, R3 fixes R1
			// through the band-pass gain, R1 fixes R2 through the low-pass gain, and R4 sets the
			// frequency.
			case "C1":
				{
				c1=cSpec=val;
				r3=ESeries.roundToNearest(r3Spec=q/(val*fc),rSeries);
				r1=ESeries.roundToNearest(r1Spec=r3/gainAbp,rSeries);
				r2=ESeries.roundToNearest(r2Spec=r1*gainAlp,rSeries);
				r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*r2),rSeries);
				}
				break;

			case "R1":
				{
				r1=r1Spec=val;
				r2=ESeries.roundToNearest(r2Spec=val*gainAlp,rSeries);
				r3=ESeries.roundToNearest(r3Spec=r1*gainAbp,rSeries);
				r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*r2),rSeries);
				c1=ESeries.roundToNearest(cSpec=q/(r3*fc),cSeries);
				}
				break;

			case "R2":
				{
				r2=r2Spec=val;
				r1=ESeries.roundToNearest(r1Spec=val/gainAlp,rSeries);
				r3=ESeries.roundToNearest(r3Spec=r1*gainAbp,rSeries);
				r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*r2),rSeries);
				c1=ESeries.roundToNearest(cSpec=q/(r3*fc),cSeries);
				}
				break;

			case "R3":
				{
				r3=r3Spec=val;
				r1=ESeries.roundToNearest(r1Spec=val/gainAbp,rSeries);
				r2=ESeries.roundToNearest(r2Spec=r1*gainAlp,rSeries);
				r4=ESeries.roundToNearest(r4Spec=r3*r3/(q*q*r2),rSeries);
				c1=ESeries.roundToNearest(cSpec=q/(r3*fc),cSeries);
				}
				break;

			case "R4":
				{
				r4=r4Spec=val;

				// Closed form that meets R2/R1 = ALP, R3/R1 = ABP and R3/√(R2·R4) = Q exactly. For
				// example, ALP 1, ABP 1, Q 1 and R4 = 1000 give R1 = R2 = R3 = 1000 and C1 =
				// 1/(1000·w). Rounding happens afterwards and does not feed back.
				cSpec=gainAbp/(gainAlp*q*val*fc);
				r1Spec=gainAlp*q*q*val/(gainAbp*gainAbp);
				r2Spec=gainAlp*gainAlp*q*q*val/(gainAbp*gainAbp);
				r3Spec=gainAlp*q*q*val/gainAbp;

				c1=ESeries.roundToNearest(cSpec,cSeries);
				r1=ESeries.roundToNearest(r1Spec,rSeries);
				r2=ESeries.roundToNearest(r2Spec,rSeries);
				r3=ESeries.roundToNearest(r3Spec,rSeries);
				}
				break;

			case "R5": r5=r5Spec=val; break;
			}
		}

	@Override
	public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
		{
		// Re-rounds each kept exact value to the new series without searching again; the Spec
		// fields are left unchanged.
		c1=ESeries.roundToNearest(cSpec,cSeries);
		r1=ESeries.roundToNearest(r1Spec,rSeries);
		r2=ESeries.roundToNearest(r2Spec,rSeries);
		r3=ESeries.roundToNearest(r3Spec,rSeries);
		r4=ESeries.roundToNearest(r4Spec,rSeries);
		r5=ESeries.roundToNearest(r5Spec,rSeries);
		}

	@Override
	public final void loadProperties(ParamMap changes) throws CalcException
		{
		// Freq and Q are required, and missing gains default to 0. The check throws before Q is
		// read, so Q keeps its old value while Freq and the gains are already updated.
		cutFreq=changes.getDouble("Freq");
		gainAlp =changes.getDoubleOr("ALP",0);
		gainAbp =changes.getDoubleOr("ABP",0);

		if (gainAlp<=0 && gainAbp<=0)
			throw new CalcException(TheApp.loadString(R.string.FltExNoGains));

		q=changes.getDouble("Q");
		}

	@Override
	public final Map mapValues(Object source, Object value)
		{
		HashMap<String,String> a;

		// Keeps each linear gain and its dB field paired. A non-positive or unparsable linear gain
		// blanks the dB field, and other sources return null.
		if (source.equals("ALP"))
			{
			a=new HashMap<>();

			try
				{
				double v=UnitFormatter.parseValue(value.toString());			// bad values give a blank field instead of an exception
				if (v>0)
					{a.put("ALPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v))); return a;}
				} catch(NumberFormatException e){}

			a.put("ALPDb", ""); return a;
			}

		if (source.equals("ALPDb"))
			{
			a=new HashMap<>();

			try
				{
				// Any parsable dB value converts, including negative ones, which give gains below
				// 1.
				a.put("ALP", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
				return a;
				}
			catch(NumberFormatException e){}

			a.put("ALP", "");
			return a;
			}

		if (source.equals("ABP"))
			{
			a=new HashMap<>();

			try
				{
				double v=UnitFormatter.parseValue(value.toString());			// bad values give a blank field instead of an exception
				if (v>0)
					{a.put("ABPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v))); return a;}
				}
			catch(NumberFormatException e){}

			a.put("ABPDb", ""); return a;
			}

		if (source.equals("ABPDb"))
			{
			a=new HashMap<>();

			try
				{
				a.put("ABP", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
				return a;
				}
			catch(NumberFormatException e){}

			a.put("ABP", "");
			return a;
			}

		return null;
		}

	/**
	 * Returns the natural frequency in hertz despite its name. Example: R2 = 1000, R4 = 2000 and
	 * C1 = 750 pF give 1/(2π·1414.2·750e-12) ≈ 150 kHz.
	 */
	@Override final double computePeakQ(){return 1/(Math.sqrt(R23C2())*(2*Math.PI));}
	private double computeGbw(){return percentOf(nominalGain(), computePeakQ(),computeQ());}

	/**
	 * The C1 terms cancel, leaving R3/√(R2·R4); for example, 1000/1414.2 ≈ 0.7071.
	 */
	private double computeQ()
		{
		double q=Math.sqrt(R23C2())/R23();
		return q;
		}

	/**
	 * The larger achieved gain feeds computeGbw.
	 */
	@Override
	final double nominalGain(){return Math.max(getGainAlp(),getGainAbp());}

	@Override
	public final Simulation.Sweep getCircuit()
		{
		// Node 1 is ground. R1 feeds node 3, R3 and C1 both span nodes 3–4 with the first op-amp,
		// R4 and C1 lead to the second op-amp at nodes 5–6, the two R5 join nodes 6, 7 and 8 with
		// the third, and R2 returns from node 8 to node 3 to close the loop.
		ArrayList b1=new ArrayList();

		double oag=computeGbw();

		// The name is written out in full because Simulation.Sweep, inherited through the
		// interface, hides the imported Sweep stamp inside this class.
		b1.add(new app.stamp.Sweep().setNode(0,1).setNode(1,2));
		b1.add(Resistor2.create(r1).setNode(0,2).setNode(1,3));
		b1.add(Resistor2.create(r2).setNode(0,3).setNode(1,8));
		b1.add(Resistor2.create(r3).setNode(0,3).setNode(1,4));
		b1.add(Resistor2.create(r4).setNode(0,4).setNode(1,5));
		b1.add(Resistor2.create(r5).setNode(0,6).setNode(1,7));
		b1.add(Resistor2.create(r5).setNode(0,7).setNode(1,8));
		b1.add(Capacitor.create(c1).setNode(0,3).setNode(1,4));
		b1.add(Capacitor.create(c1).setNode(0,5).setNode(1,6));
		// All three op-amps are simulated with the same GBW from computeGbw.
		b1.add(new OpAmp(oag).setNode(2,4).setNode(1,1).setNode(0,3));
		b1.add(new OpAmp(oag).setNode(2,6).setNode(1,1).setNode(0,5));
		b1.add(new OpAmp(oag).setNode(2,8).setNode(1,1).setNode(0,7));

		b1.add(new Ground().setNode(0,1));

		// Probes read nodes 8, 6 and 4 in turn.
		b1.add(new Voltmeter().setNode(0,1).setNode(1,8));
		b1.add(new Voltmeter().setNode(0,1).setNode(1,6));
		b1.add(new Voltmeter().setNode(0,1).setNode(1,4));

		return Simulation.Sweep.createGainSweep(b1,getNominalValue());
		}

	@Override
	public final double[] getMagnitudes(int n,double[] wave)
		{
		// These are passed as 1/(Q*w) and 1/w^2.
		double invQw=R23(),invW2=R23C2();
		// The same magnitude is returned for every n; n is not read.
		return resonantMagnitude(wave, invW2, invQw);
		}

	@Override
	public final Complex[] getComplexResponses(int n,double[] wave)
		{
		double invQw=R23(),invW2=R23C2();

		switch (n)
			{
			// Index 0 is the inverting low-pass (−ALP), 1 the non-inverting low-pass and 2 the
			// band-pass (−ABP), matching the order in getLabels; any other index gives null.
			case 0:  return lowPassNyquist(wave,-getGainAlp(),invW2,invQw);
			case 1:  return lowPassNyquist(wave,getGainAlt(),invW2,invQw);
			case 2:  return bandPassComplexResponse(wave,-getGainAbp(),invW2,invQw);
			default: return null;
			}
		}

	@Override
	public final MutableValue[] getSamples(int n,double start,double stop,int count)
		{
		double invQw=R23(),invW2=R23C2();

		switch (n)
			{
			// Time-domain samples use the same sign and index convention as getComplexResponses.
			case 0:  return dampedRisePoints(start,stop,count,-getGainAlp(),invW2,invQw);
			case 1:  return dampedRisePoints(start,stop,count,getGainAlt(),invW2,invQw);
			case 2:  return bandPassImpulsePoints(start,stop,count,-getGainAbp(),invW2,invQw);
			default: return null;
			}
		}

	}
