/*
 * Designs a damped LC input filter from three inputs: a required attenuation Att at frequency Fr,
 * and a load resistance. computeAll derives a center frequency and impedance, sets ideal L and C,
 * rounds them to series values, then sizes the inductor Ld and its parallel resistor R. Each part
 * is stored as an ideal value with a chosen counterpart (m_dC/m_dC2, m_dL/m_dL2, m_dLdMin/m_dL3,
 * m_dR2/m_dR3). m_dFd comes from a golden-section search over the output impedance magnitude and
 * is recomputed after most edits. loadProperties must run before computeAll, and getSamples draws
 * three curves from the chosen values.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import math.GoldenSectionSearch;
import model.CalcException;
import model.Series;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class DampedSeriesRlInputFilter
   extends CircuitElement
   implements GoldenSectionSearch.ComparisonTest, Series
{
   /**
    * Attenuation ratio, frequency in Hz (F is entered in kHz) and load resistance, all set only by
    * loadProperties.
    */
   private double m_dAtt;
   private double m_dFr;
   private double m_dR;
   /**
    * Ideal capacitor and inductor values, and the minimum allowed Ld; the chosen counterparts are
    * m_dC2, m_dL2 and m_dL3.
    */
   private double m_dC;
   private double m_dL;
   private double m_dLdMin;
   /**
    * m_dRes is the capacitor ESR and m_dDcr the inductor DCR; both may be zero, unlike the other
    * parts.
    */
   private double m_dRes;
   private double m_dDcr;
   /**
    * m_dR2 is the ideal damping resistor, m_dR3 its series value and m_dFd the output impedance
    * search result in Hz.
    */
   private double m_dR2;
   private double m_dC2;
   private double m_dL3;
   private double m_dL2;
   private double m_dR3;
   private double m_dFd;
   
   DampedSeriesRlInputFilter(int number)
   {
      super(PowerTopology.InputDampedFilterSeriesRL, number);
      m_dAtt = 0;
      m_dFr = 0;
      m_dR = 0;
      // The value -1 marks parts not yet sized; computeAll or setValue replaces them before they
      // feed any formula.
      m_dC = m_dC2 = -1;
      m_dL = m_dL2 = -1;
      m_dLdMin = -1;
      m_dRes = 0;
      m_dDcr = 0;
      m_dR2 = m_dR3 = -1;
      m_dL3 = -1;
      AbstractMap<String, Message> mapProperties = getPropertySet();
      // Att accepts 1.1 to 10000 so that computeCenterFrequency never takes the square root of
      // zero or a negative number.
      mapProperties.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 10000));
      mapProperties.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0, 80));
      mapProperties.put("F", new Message(3, R.string.PwrConvInFswK, "100",  1,  10000));
      mapProperties.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", 0.01, 1000000));
   }
   
   /**
    * Builds a new list on each call; the shape names R, DCR, ESR, Rload, Ld, L and C and the
    * labels Fr, Att and Zo match the names used by listProperties.
    */
   static ArrayList<Shape> createSchematicItems()
   {
      ArrayList<Shape> result = new ArrayList<>();
      result.add(new CompositeShape(100, 75, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
      result.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "DCR", 0, 20, 0, -35));
      result.add(new CompositeShape(450, 125, Shape.resistorVertical, "ESR", 20, -40, 10, -70));
      result.add(new CompositeShape(550, 50, Shape.resistorVertical, "Rload", 20, -20, 20, -40));
      result.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "Ld", 0, 20, 0, -25));
      result.add(new CompositeShape(325, 150, Shape.inductorHorizontal, "L", 0, 20, 0, -25));
      result.add(new CompositeShape(450, 25, Shape.capacitorVertical, "C", 5, 0, 5, -40));
      result.add(new CompositeShape(450, -25, Shape.chassisGround));
      result.add(new CompositeShape(550, -25, Shape.chassisGround));
      result.add(new Line(new float[] {0, 50, 50, 75}, new float[] {150, 150, 75, 75}));
      result.add(new Line(new float[] {450, 550, 550}, new float[] {150, 150, 75}));
      result.add(new Line(new float[] {175, 200, 200}, new float[] {75, 75, 150}));
      result.add(new Junction(50, 150));
      result.add(new Junction(200, 150));
      result.add(new Junction(450, 150));
      result.add(new TextLabel("Fr", 100, -100));
      result.add(new TextLabel("Att", 100, -125));
      result.add(new TextLabel("Zo", 100, -150));
      return result;
   }
   
   /**
    * With Fr = 100 kHz and Att = 100, this gives 100000 / sqrt(99), about 10.05 kHz.
    */
   private double computeCenterFrequency()
   {
      return m_dFr / Math.sqrt(m_dAtt - 1);
   }
   
   private String buildAttenuationText()
   {
      double dAtt = computeAttenuation();
      return TheApp.formatString(R.string.PwrSchAtt2, UnitFormatter.formatScientific(dAtt), UnitFormatter.formatDb(UnitFormatter.voltageToDb(dAtt)));
   }
   
   /**
    * Divides the magnitude of the series branch plus the shunt branch by the magnitude of the
    * shunt branch alone, evaluated at Fr and ignoring Ld, R and the load. The series branch is
    * DCR+ESR+j(wL-1/wC) and the shunt branch is ESR-j/(wC).
    */
   private double computeAttenuation()
   {
      double dw = 2 * Math.PI * m_dFr;
      double dRes2 = m_dRes * m_dRes;
      double di = 1.0 / (dw * m_dC2);
      double di2 = di * di;
      double dx = dw * m_dL2;
      // Since dx*di equals L/C, the last term turns dx²+di² into (wL-1/wC)², so this is the
      // squared magnitude of (DCR+ESR)+j(wL-1/wC).
      double dr2 = m_dDcr * m_dDcr + 2 * m_dDcr * m_dRes + dRes2 + di2 + dx * dx - m_dL2 * 2 / m_dC2;
      return Math.sqrt(dr2 / (dRes2 + di2));
   }
   
   /**
    * Works in rad/s and converts to Hz on return. The search uses test(), so it only compares
    * output impedance magnitudes and relies on R3, L3, L2 and C2 already being set.
    */
   private double computeDampingFrequency()
   {
      // Bracket example: C2 = 10 µF, L2 = 10 µH and L3 = 100 µH give a low bound of about 15076
      // rad/s and a high bound of 200000 rad/s.
      double dLLow = 1.0 / (Math.sqrt(m_dC2 * (m_dL2 + m_dL3)) * 2.0);
      double dLHigh = 2.0 / Math.sqrt(m_dC2 * m_dL2);
      double dWPeak = GoldenSectionSearch.minimize(dLLow, dLHigh, 2 * Math.PI, this);
      return dWPeak / (2 * Math.PI);
   }
   
   /**
    * dw is in rad/s. Evaluates the same numerator and denominator polynomials as fillType0Curve at
    * jw and returns the magnitude of their quotient.
    */
   private double computeZoutMagnitude(double dw)
   {
      double dw2 = dw * dw;
      double dw3 = dw2 * dw;
      double dNr = m_dDcr * m_dR3 - (m_dC2 * m_dRes * (m_dL3 + m_dL2) * m_dR3 + (m_dL2 + m_dC2 * m_dDcr * m_dRes) * m_dL3) * dw2;
      double dNi = ((m_dL3 + m_dL2 + m_dC2 * m_dDcr * m_dRes) * m_dR3 + m_dDcr * m_dL3) * dw - m_dC2 * m_dRes * m_dL2 * m_dL3 * dw3;
      double dDr = m_dR3 - ((m_dL3 + m_dL2) * m_dC2 * m_dR3 + (m_dRes + m_dDcr) * m_dC2 * m_dL3) * dw2;
      double dDi = ((m_dRes + m_dDcr) * m_dC2 * m_dR3 + m_dL3) * dw - m_dC2 * m_dL2 * m_dL3 * dw3;
      Complex cN = new Complex(dNr, dNi);
      cN = cN.divide(dDr, dDi);
      return cN.abs();
   }
   
   /**
    * Index 0 yields the search frequency m_dFd, and every other index yields null.
    */
   @Override
   public double[] getValues(int componentIndex)
   {
      if (componentIndex == 0)
         return new double[] {m_dFd};
      return null;
   }
   
   // Output impedance
   private Complex[] fillType0Curve(double[] arrFreq, Complex[] arrZ)
   {
      // Numerator coefficients bn0..bn3 and denominator coefficients a0, ba1..ba3 in s are
      // computed once and then evaluated at s = jw for each point. At w = 0 the result is
      // DCR*R3/R3, which is just DCR.
      double bn0 = m_dDcr * m_dR3;
      double bn1 = (m_dL3 + m_dL2 + m_dC2 * m_dDcr * m_dRes) * m_dR3 + m_dDcr * m_dL3;
      double bn2 = m_dC2 * m_dRes * (m_dL3 + m_dL2) * m_dR3 + (m_dL2 + m_dC2 * m_dDcr * m_dRes) * m_dL3;
      double bn3 = m_dC2 * m_dRes * m_dL2 * m_dL3;
      double ba1 = (m_dRes + m_dDcr) * m_dC2 * m_dR3 + m_dL3;
      double ba2 = (m_dL3 + m_dL2) * m_dC2 * m_dR3 + (m_dRes + m_dDcr) * m_dC2 * m_dL3;
      double ba3 = m_dC2 * m_dL2 * m_dL3;
      double a0 = m_dR3;
      // arrFreq holds frequencies in Hz. arrZ is written in place and must be at least as long as
      // arrFreq.
      for(int i = 0, ne = arrFreq.length; i < ne; i++)
      {
         double f = arrFreq[i];
         double w = 2 * Math.PI * f;
         double w2 = w * w;
         double w3 = w2 * w;
         double br = bn0 - bn2 * w2;
         double bi = bn1 * w - bn3 * w3;
         Complex boff = new Complex(br, bi);
         double ar = a0 - w2 * ba2;
         double ai = w * ba1 - w3 * ba3;
         arrZ[i] = boff.divide(ar, ai);
      }
      return arrZ;
   }
   
   // Transfer ratio without load
   private Complex[] fillType1Curve(double[] arrFreq, Complex[] arrZ)
   {
      // Both polynomials are divided by R3, so each starts at 1. The numerator factors as
      // (1+jwL3/R3)(1+jwC2·ESR), and the ratio is 1 at w = 0.
      double bn0 = 1;
      double bn1 = m_dL3 / m_dR3 + m_dC2 * m_dRes;
      double bn2 = m_dC2 * m_dL3 * m_dRes / m_dR3;
      double ba1 = m_dL3 / m_dR3 + (m_dRes + m_dDcr) * m_dC2;
      double ba2 = ((m_dRes + m_dDcr) * m_dL3 / m_dR3 + m_dL2 + m_dL3) * m_dC2;
      double ba3 = m_dC2 * m_dL2 * m_dL3 / m_dR3;
      for(int i = 0, ne = arrFreq.length; i < ne; i++)
      {
         double f = arrFreq[i];
         double w = 2 * Math.PI * f;
         double w2 = w * w;
         double br = bn0 - bn2 * w2;
         double bi = bn1 * w;
         Complex boff = new Complex(br, bi);
         double ar = bn0 - ba2 * w2;
         double ai = ba1 * w - w2 * ba3 * w;
         arrZ[i] = boff.divide(ar, ai);
      }
      return arrZ;
   }
   
   // Transfer ratio with load
   private Complex[] fillType2Curve(double[] arrFreq, Complex[] arrZ)
   {
      // At w = 0 the ratio is R·R3/((R+DCR)·R3), the DC divider between DCR and the load; for
      // example, 12 Ω and 0.1 Ω give about 0.992.
      double bn0 = m_dR3 * m_dR;
      double bn1 = (m_dC2 * m_dR3 * m_dRes + m_dL3) * m_dR;
      double bn2 = m_dC2 * m_dL3 * m_dRes * m_dR;
      double a0 = (m_dR + m_dDcr) * m_dR3;
      double ba1 = m_dC2 * m_dR3 * ((m_dRes + m_dDcr) * m_dR + m_dDcr * m_dRes) + (m_dR + m_dDcr) * m_dL3 + (m_dL3 + m_dL2) * m_dR3;
      double ba2 = ((m_dRes * m_dR + m_dDcr * m_dR + m_dDcr * m_dRes + (m_dR + m_dRes) * m_dR3) * m_dL3 +
            m_dR3 * m_dL2 * (m_dR + m_dRes)) * m_dC2 + m_dL2 * m_dL3;
      double ba3 = m_dC2 * m_dL2 * m_dL3 * (m_dR + m_dRes);
      for(int i = 0, ne = arrFreq.length; i < ne; i++)
      {
         double f = arrFreq[i];
         double w = 2 * Math.PI * f;
         double w2 = w * w;
         double br = bn0 - bn2 * w2;
         double bi = bn1 * w;
         Complex boff = new Complex(br, bi);
         double ar = a0 - ba2 * w2;
         double ai = ba1 * w - w2 * ba3 * w;
         arrZ[i] = boff.divide(ar, ai);
      }
      return arrZ;
   }
   
   /**
    * k is the ratio Ld/L. Example: k = 10 with L2 = 10 µH and C2 = 10 µF gives 1.1·sqrt(0.755) ≈
    * 0.96 Ω.
    */
   private void recomputeLoadDesign(double[] arrSeries)
   {
      double k = m_dL3 / m_dL2;
      double k2 = 2 + k;
      m_dR2 = (1 + k) * Math.sqrt(m_dL2 * (k2 + k) * (k + 4) / (m_dC2 * k2 * (3 * k + 4))) / k;
      // R3 is rounded down through floorValue and must be set before computeDampingFrequency,
      // whose impedance formula uses it.
      m_dR3 = ESeries.floorValue(m_dR2, arrSeries);
      m_dFd = computeDampingFrequency();
   }
   
   private void recomputeAll(double[] arrSeries, double[] arrE1)
   {
      // Ld's minimum is 6·L, while the chosen Ld is 10·L rounded through ceilingValue; setSweep
      // later rejects any Ld below this minimum.
      m_dLdMin = 6 * m_dL2;
      m_dL3 = ESeries.ceilingValue(m_dL2 * 10, arrE1);
      recomputeLoadDesign(arrSeries);
   }

   /**
    * The name R refers to the damping resistor, not the load, and is returned only when bIsInput
    * is true. Unknown names, and R on output, return null.
    */
   @Override
   public Component findProperty(String szName, boolean bIsInput)
   {
      switch(szName)
      {
      case "C":
         return new Component(this, szName, 4, m_dC, m_dC2);
      case "L":
         return new Component(this, szName, 7, m_dL, m_dL2);
      case "R":
         if (bIsInput)
            return new Component(this, szName, 1, m_dR2, m_dR3);
         break;
      case "Ld":
         return new Component(this, szName, 8, m_dLdMin, m_dL3);
      case "DCR":
         return new Component(this, szName, 1, m_dDcr, m_dDcr);
      case "ESR":
         return new Component(this, szName, 1, m_dRes, m_dRes);
      }
      return null;
   }

   @Override
   public ArrayList<Component> listProperties(boolean bIsInput)
   {
      ArrayList<Component> result = new ArrayList<>();
      result.add(new Component(this, "C", 5, m_dC, m_dC2));
      result.add(new Component(this, "L", 7, m_dL, m_dL2));
      result.add(new Component(this, "Ld", 8, m_dLdMin, m_dL3));
      result.add(new Component(this, "DCR", 1, m_dDcr, m_dDcr));
      result.add(new Component(this, "ESR", 1, m_dRes, m_dRes));
      result.add(new Component(this, "R", 1, m_dR2, m_dR3));
      String szRload = UnitFormatter.formatResistance(m_dR);
      // The text-only entries Rload, Fr, Att and Zo share the code -49 and carry preformatted
      // strings matching the schematic labels.
      result.add(new Component(this, "Rload", -49, szRload));
      String szFr = TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(m_dFr));
      result.add(new Component(this, "Fr", -49, szFr));
      String szAtt = buildAttenuationText();
      result.add(new Component(this, "Att", -49, szAtt));
      // m_dFd is stored in Hz, but computeZoutMagnitude expects rad/s, so it is converted first.
      double wDamp = 2 * Math.PI * m_dFd;
      double zoutMag = computeZoutMagnitude(wDamp);
      String szFd = TheApp.formatString(R.string.PwrSchAbsZout2, UnitFormatter.formatResistance(zoutMag), UnitFormatter.formatHertz(m_dFd));
      result.add(new Component(this, "Zo", -49, szFd));
      return result;
   }

   @Override
   public float[][] getPoints()
   {
      return new float[][] {{1, 1}, {1}, {1}};
   }

   @Override
   public ArrayList<StringPair> listElements(boolean bIsInput)
   {
      // Adds two rows: the attenuation at Fr, and the impedance magnitude at m_dFd.
      ArrayList<StringPair> result = new ArrayList<>(2);
      double dAtt = computeAttenuation();
      result.add(new StringPair(TheApp.loadString(R.string.PwrAtt), String.format(
            "%1$s (%2$s) @ %3$s",
            UnitFormatter.formatScientific(dAtt),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(dAtt)),
            UnitFormatter.formatHertz(m_dFr))));
      double wDamp = 2 * Math.PI * m_dFd;
      double zoutMag = computeZoutMagnitude(wDamp);
      result.add(new StringPair(TheApp.loadString(R.string.PwrMaxAbsZout), String.format(
            "%1$s @ %2$s",
            UnitFormatter.formatResistance(zoutMag),
            UnitFormatter.formatHertz(m_dFd))));
      return result;
   }

   @Override
   public ArrayList<Shape> listChildren(boolean bIsInput)
   {
      return createSchematicItems();
   }

   @Override
   public double getScale()
   {
      return m_dFd;
   }

   /**
    * The order must match getSamples choices 0 to 2 and the count of 3 in getCount.
    */
   @Override
   public String[] getNames()
   {
      return new String[] {
      TheApp.loadString(R.string.PwrZout),
      TheApp.loadString(R.string.PwrUnload),
      TheApp.loadString(R.string.PwrLoad)};        
   }

   @Override
   public int getCount()
   {
      return 3;
   }

   @Override
   public void computeAll(double[] arrSeries, double[] arrE0, double[] arrE1)
   {
      // The center frequency depends on Att and Fr, so loadProperties must already have run.
      double f = computeCenterFrequency();
      // Filter characteristic impedance derived from the load resistance
      double dZ0 = m_dR / (Math.pow(10, 0.5) * Math.sqrt(264) / 10);
      // The divisor sqrt(10)·sqrt(264)/10 is about 5.14, so a 12 Ω load gives Z0 ≈ 2.34 Ω. Setting
      // L = Z0/w and C = 1/(wZ0) makes sqrt(L/C) = Z0 and 1/sqrt(LC) = w. At 10.05 kHz this gives
      // about 37 µH and 6.8 µF.
      double w = 2 * Math.PI * f;
      m_dL = dZ0 / w;
      m_dC = 1 / (w * dZ0);
      m_dC2 = ESeries.ceilingValue(m_dC, arrE0);
      m_dL2 = ESeries.ceilingValue(m_dL, arrE1);
      recomputeAll(arrSeries, arrE1);
   }

   @Override
   public void sweepAll(double[] arrSeries, double[] arrE0, double[] arrE1)
   {
      // Keeps the ideal L and C and only re-rounds them against the new series tables, then sizes
      // Ld and R again.
      m_dC2 = ESeries.ceilingValue(m_dC, arrE0);
      m_dL2 = ESeries.ceilingValue(m_dL, arrE1);
      recomputeAll(arrSeries, arrE1);
   }

   @Override
   public void setValue(String szName, double dValue) throws CalcException
   {
      // Negatives are rejected for every name. Only DCR and ESR accept zero.
      if (dValue < 0)
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      switch(szName)
      {
      // This sets the damping resistor directly without resizing anything else, and only m_dFd is
      // refreshed below.
      case "R":
         if (dValue > 0)
         {
            m_dR2 = m_dR3 = dValue;
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      case "DCR":
         m_dDcr = dValue;
         break;
      case "ESR":
         m_dRes = dValue;
         break;
      case "C":
         if (dValue > 0)
         {
            m_dC = m_dC2 = dValue;
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      case "L":
         if (dValue > 0)
         {
            m_dL = m_dL2 = dValue;
            // Keeps Ld at no less than 6·L by raising it when L grows. With the initial -1
            // sentinel, any positive L triggers this.
            if (dValue > m_dL3 / 6)
               m_dLdMin = m_dL3 = 6 * dValue;
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      case "Ld":
         if (dValue > 0)
         {
            m_dL3 = m_dLdMin = dValue;
            // This is the reverse rule: an Ld below 6·L pulls L down to Ld/6, keeping the ratio at
            // no less than 6.
            if (dValue < 6 * m_dL2)
               m_dL = m_dL2 = dValue / 6;
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      default:
         // Unknown names are only checked for being positive and then ignored, without refreshing
         // m_dFd.
         if (dValue <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
         return;
      }
      m_dFd = computeDampingFrequency();
   }

   @Override
   public void setSweep(String szName, double dValue, double[] arrSeries, double[] arrE0, double[] arrE1) throws CalcException
   {
      if (dValue < 0)
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      // f is used by the C and L cases to keep the LC resonance at the center frequency.
      double f = computeCenterFrequency(), wSq;
      switch(szName)
      {
      case "DCR":
         // DCR must stay below the load resistance m_dR.
         if (dValue < m_dR)
            m_dDcr = dValue;
         else
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatResistance(m_dR)));
         m_dFd = computeDampingFrequency();
         return;
      case "ESR":
         m_dRes = dValue;
         m_dFd = computeDampingFrequency();
         return;
      case "C":
         if (dValue > 0)
         {
            m_dC = m_dC2 = dValue;
            // Example: f = 10.05 kHz with C = 10 µF gives wSq ≈ 3.99e9 and L ≈ 25 µH, which is
            // then rounded through arrE1.
            wSq = (2 * Math.PI * f) * (2 * Math.PI * f);
            m_dL = 1 / (wSq * dValue);
            m_dL2 = ESeries.ceilingValue(m_dL, arrE1);
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      case "L":
         if (dValue > 0)
         {
            m_dL = m_dL2 = dValue;
            wSq = (2 * Math.PI * f) * (2 * Math.PI * f);
            m_dC = 1 / (wSq * dValue);
            m_dC2 = ESeries.ceilingValue(m_dC, arrE0);
            break;
         }
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
      case "Ld":
         if (dValue <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
         // Ld must be at least the minimum set by recomputeAll. Only R and m_dFd are resized, so
         // the minimum stays the same.
         if (dValue >= m_dLdMin)
         {
            m_dL3 = dValue;
            recomputeLoadDesign(arrSeries);
         }
         else
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHenry(m_dLdMin)));
         return;
      default:
         if (dValue <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, szName));
         return;
      }
      // Reached only from the C and L cases: a new L sets Ld and its minimum again, then R and
      // m_dFd.
      recomputeAll(arrSeries, arrE1);
   }

   @Override
   public String[] getLabels(int choice)
   {
      switch(choice)
      {
      case 0:
         // Choice 0 labels the impedance magnitude at m_dFd, converted to rad/s. Other choices get
         // null.
         return new String[] {UnitFormatter.formatResistance(computeZoutMagnitude(m_dFd * 2 * Math.PI))};
      }
      return null;
   }

   @Override
   public void loadProperties(ParamMap params) throws CalcException
   {
      m_dAtt = params.getDouble("Att");
      // F is entered in kHz, so 100 becomes 100000 Hz.
      m_dFr = params.getDouble("F") * 1000;
      m_dR = params.getDouble("R");
   }
   
   /**
    * Keeps the two attenuation fields consistent. An edit to Att returns the matching AttDbU text,
    * and an edit to AttDbU returns the matching Att text.
    */
   @Override
   public Map mapValues(Object key, Object value)
   {
      if (key.equals("Att"))
      {
         HashMap<String, String> result = new HashMap<>();
         try
         {
            double dAtt = UnitFormatter.parseValue(value.toString());
            if (dAtt > 0)
            {
               result.put("AttDbU", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(dAtt)));
               return result;
            }
         }
         catch(NumberFormatException ex) { }
         // Unparsable input, a ratio that is not positive, or a negative dB value clears the other
         // field instead of leaving a stale value.
         result.put("AttDbU", "");
         return result;
      }
      if (key.equals("AttDbU"))
      {
         HashMap<String, String> result = new HashMap<>();
         try
         {
            double dAttDb = UnitFormatter.parseValue(value.toString());
            if (dAttDb >= 0)
            {
               result.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(dAttDb)));
               return result;
            }
         }
         catch (NumberFormatException ex) { }
         result.put("Att", "");
         return result;
      }
      return null;
   }

   @Override
   public boolean isVisible(int choice)
   {
      // Returns false only for choice 0, the output impedance curve.
      return (choice != 0);
   }

   @Override
   public Complex[] getSamples(int choice, double[] arrFreq, Complex[] arrZ)
   {
      switch(choice)
      {
      case 0:
         return fillType0Curve(arrFreq, arrZ);
      case 1:
         return fillType1Curve(arrFreq, arrZ);
      case 2:
         return fillType2Curve(arrFreq, arrZ);
      }
      return null;
   }

   /**
    * This is the comparison used by computeDampingFrequency's search. a and b are angular
    * frequencies, and the result is true when the impedance magnitude at a is larger.
    */
   @Override
   public boolean test(double a, double b)
   {
      return (computeZoutMagnitude(a) > computeZoutMagnitude(b));
   }
}
