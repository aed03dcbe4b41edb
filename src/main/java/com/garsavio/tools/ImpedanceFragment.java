/*
 * Relates a complex source impedance and a complex load impedance through their reflection
 * coefficient, and lets the user type into any one of ten fields to recompute the others. All ten
 * EditText fields share one TextWatcher, and afterTextChanged sends an edit to a recalculate or
 * on…Changed method according to which field has focus. Each of those methods reduces its input to
 * a gamma value, derives the other figures with the static formula helpers, and writes them back
 * into the remaining fields. onCreateView must build the fields before onViewCreated fills in the
 * defaults and attaches the watcher.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import math.Complex;
import model.UnitFormatter;
import widgets.UiHelper;

public
class
ImpedanceFragment
extends
   BaseToolFragment
implements
      TextWatcher
   {

   /**
    * Parses a field through UnitFormatter.parseValue. A NumberFormatException is not handled here:
    * it passes to afterTextChanged or recalculateFromSource, which swallow it and leave every
    * field unchanged.
    */
   private double readValue(EditText et)
      { return (UnitFormatter.parseValue(et.getText().toString())); }

   /**
    * Replaces a field's text. If that field has focus, the write re-enters afterTextChanged, so
    * the clamped value is recalculated as if the user had typed it; if it lacks focus, the watcher
    * ignores the write.
    */
   private static void setTextKeepEnd(EditText et, String text)
      {
      et.setText(text);
      // Moves the cursor to the end of the new text, so the next keystrokes land after the clamped
      // value rather than before it.
      et.setSelection(et.getText().length());
      }

   /**
    * Forward calculation that reads both impedances, computes gamma and writes gamma plus the four
    * scalar results; the impedance fields are never written here. For a 50+0j source and a 100+0j
    * load, gamma is 50/150 = 0.333. That gives SWR 1.333/0.667 = 2, return loss -20·log10(0.333) =
    * 9.54 dB, reflected power 11.1% and mismatch loss -10·log10(0.889) = 0.51 dB.
    */
   private void recalculateFromSource()
      {
      try
         {
         Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));
         Complex zLoad = new Complex(readValue(loadReal), readValue(loadImag));

         // A negative resistance is replaced by 0 and the pass stops. If the edited field has
         // focus, the replacement re-enters the watcher and this method runs again with 0.
         if (zSrc.re < 0) { setTextKeepEnd(sourceReal, "0"); return; }
         if (zLoad.re < 0) { setTextKeepEnd(loadReal, "0"); return; }

         // When source and load are both 50+0j, gamma is 0, so return loss is -20·log10(0),
         // positive infinity, and SWR is exactly 1.
         Complex zIn = computeInputGamma(zSrc, zLoad);
         double loss = returnLossFromGamma(zIn);
         double vswr = swrFromGamma(zIn);
         double mismatch = mismatchLossDb(zIn);
         double reflected = reflectedPowerPercent(zIn);

         swr.setText(UnitFormatter.formatScientific(vswr));
         returnLoss.setText(UnitFormatter.formatScientific(loss));
         reflectionReal.setText(UnitFormatter.formatScientific(zIn.re));
         reflectionImag.setText(UnitFormatter.formatScientific(zIn.im));
         mismatchLoss.setText(UnitFormatter.formatScientific(mismatch));
         reflectedPower.setText(UnitFormatter.formatScientific(reflected));
         }
      catch (NumberFormatException e) {}
      }

   /**
    * A load edit reruns the whole forward calculation, since gamma depends on both impedances.
    */
   private void onLoadChanged()
      {
      recalculateFromSource();
      }

   /**
    * Reverse calculation from mismatch loss. The dB value becomes a real, non-negative gamma, the
    * other scalars follow from it, and the load is rebuilt from the source impedance. For example,
    * 0.51 dB gives |gamma|² = 1 - 10^(-0.051) ≈ 0.111 and gamma 0.333. That means SWR 2 and,
    * against a 50+0j source, a 100+0j load.
    */
   private void recalculateFromMismatch()
      {
      double mismatch = readValue(mismatchLoss);
      Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));

      // A negative loss is replaced by 0. If the field has focus, the pass re-enters with gamma 0,
      // which gives SWR 1 and a load equal to the source.
      if (mismatch < 0) { setTextKeepEnd(mismatchLoss, "0"); return; }

      Complex gamma = gammaFromMismatchLoss(mismatch);
      double vswr = swrFromGamma(gamma);
      double loss = returnLossFromGamma(gamma);
      double reflected = reflectedPowerPercent(gamma);
      Complex zLoad = computeRelativeGamma(zSrc, gamma);

      swr.setText(UnitFormatter.formatScientific(vswr));
      returnLoss.setText(UnitFormatter.formatScientific(loss));
      reflectionReal.setText(UnitFormatter.formatScientific(gamma.re));
      reflectionImag.setText(UnitFormatter.formatScientific(gamma.im));
      reflectedPower.setText(UnitFormatter.formatScientific(reflected));
      loadReal.setText(UnitFormatter.formatScientific(zLoad.re));
      loadImag.setText(UnitFormatter.formatScientific(zLoad.im));
      }

   /**
    * Works like the mismatch path but starts from reflected power as a percentage. For example,
    * 25% gives |gamma|² = 0.25 and gamma 0.5. That means SWR 3, return loss 6.02 dB and, against
    * 50+0j, a 150+0j load.
    */
   private void recalculateFromReflectedPower()
      {
      double reflected = readValue(reflectedPower);
      Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));

      // The value is |gamma|² times 100, so it must stay within 0 to 100. Above 100, gamma would
      // exceed 1 and mismatch loss would take the log of a negative number.
      if (reflected > 100) { setTextKeepEnd(reflectedPower, "100"); return; }
      if (reflected < 0) { setTextKeepEnd(reflectedPower, "0"); return; }

      Complex gamma = gammaFromReflectedPowerPercent(reflected);
      double vswr = swrFromGamma(gamma);
      double loss = returnLossFromGamma(gamma);
      double mismatch = mismatchLossDb(gamma);
      Complex zLoad = computeRelativeGamma(zSrc, gamma);

      swr.setText(UnitFormatter.formatScientific(vswr));
      returnLoss.setText(UnitFormatter.formatScientific(loss));
      reflectionReal.setText(UnitFormatter.formatScientific(gamma.re));
      reflectionImag.setText(UnitFormatter.formatScientific(gamma.im));
      mismatchLoss.setText(UnitFormatter.formatScientific(mismatch));
      loadReal.setText(UnitFormatter.formatScientific(zLoad.re));
      loadImag.setText(UnitFormatter.formatScientific(zLoad.im));
      }

   /**
    * Shared tail for edits to the complex gamma. Unlike the scalar paths it keeps the phase: gamma
    * 0+0.5j against a 50+0j source gives 50·(1+0.5j)/(1-0.5j) = 30+40j. It writes every field
    * except the two reflection fields, which hold the user's input.
    */
   private void updateFromGamma(Complex gamma)
      {
      Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));
      double vswr = swrFromGamma(gamma);
      double loss = returnLossFromGamma(gamma);
      double mismatch = mismatchLossDb(gamma);
      double reflected = reflectedPowerPercent(gamma);
      Complex zLoad = computeRelativeGamma(zSrc, gamma);

      swr.setText(UnitFormatter.formatScientific(vswr));
      returnLoss.setText(UnitFormatter.formatScientific(loss));
      mismatchLoss.setText(UnitFormatter.formatScientific(mismatch));
      reflectedPower.setText(UnitFormatter.formatScientific(reflected));
      loadReal.setText(UnitFormatter.formatScientific(zLoad.re));
      loadImag.setText(UnitFormatter.formatScientific(zLoad.im));
      }

   /**
    * Handles edits to the imaginary part of gamma. Only a point inside or on the unit circle
    * reaches updateFromGamma.
    */
   private void onReflectionImagChanged()
      {
      Complex gamma = new Complex(readValue(reflectionReal),
            readValue(reflectionImag));

      if (gamma.abs() > 1)
         {
         // |gamma| can never exceed 1 for a passive load. An imaginary part of magnitude 1 or more
         // leaves no room for any real part, so the point is clamped to 0+1j or 0-1j.
         if (Math.abs(gamma.im) >= 1)
            {
            // The real part is written first, while it has no focus, so the watcher ignores that
            // write. Writing the focused imaginary field then re-enters and reads the already
            // clamped real part, giving 0±1j with infinite SWR and mismatch loss.
            setTextKeepEnd(reflectionReal, "0");
            setTextKeepEnd(reflectionImag, gamma.im > 0 ? "1" : "-1");
            return;
            }

         // Imaginary part is below 1 in magnitude and |gamma| > 1. The real part keeps its sign and
         // is pulled in until the point lies inside the unit circle, scaled by 0.999 to stay
         // strictly below |gamma| = 1, where SWR and mismatch loss become infinite. The edit to
         // reflectionReal has no focus, so the watcher ignores it and nothing is recalculated
         // until the user types again.
         double realMax = Math.copySign(Math.sqrt(1 - gamma.im * gamma.im) * 0.999, gamma.re);
         // Example: re 0.9 and im 0.8 give |gamma| = 1.20, so realMax = sqrt(1 - 0.64)·0.999 =
         // 0.599, keeping the positive sign of the typed value.
         setTextKeepEnd(reflectionReal, UnitFormatter.formatScientific(realMax));
         }
      else updateFromGamma(gamma);
      }

   /**
    * Handles edits to the real part of gamma and mirrors onReflectionImagChanged: only a point
    * inside or on the unit circle reaches updateFromGamma.
    */
   private void onReflectionRealChanged()
      {
      Complex gamma = new Complex(readValue(reflectionReal), readValue(reflectionImag));

      if (gamma.abs() > 1)
         {
         // Same clamp as onReflectionImagChanged with the roles swapped. A real part of magnitude
         // 1 or more is clamped to 1+0j or -1+0j.
         if (Math.abs(gamma.re) >= 1)
            {
            // Again the unfocused field is written before the focused one, so the re-entered pass
            // sees both clamped parts.
            setTextKeepEnd(reflectionImag, "0");
            setTextKeepEnd(reflectionReal, gamma.re > 0 ? "1" : "-1");
            return;
            }

         // Example: re 0.6 and im 0.9 give |gamma| = 1.08, so imagMax = sqrt(1 - 0.36)·0.999 =
         // 0.799.
         double imagMax = Math.copySign(Math.sqrt(1 - gamma.re * gamma.re) * 0.999, gamma.im);
         setTextKeepEnd(reflectionImag, UnitFormatter.formatScientific(imagMax));
         }
      else updateFromGamma(gamma);
      }

   /**
    * Reverse calculation from return loss in dB, with |gamma| = 10^(-RL/20). For example, 20 dB
    * gives gamma 0.1. That means SWR 1.1/0.9 = 1.22, reflected power 1%, mismatch loss 0.044 dB
    * and, with a 50+0j source, a 61.1+0j load.
    */
   private void recalculateFromReturnLoss()
      {
      double loss = readValue(returnLoss);
      Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));

      // A negative loss is replaced by 0. Zero dB means gamma 1, so SWR and mismatch loss come out
      // as positive infinity.
      if (loss < 0) { setTextKeepEnd(returnLoss, "0"); return; }

      Complex gamma = gammaFromReturnLoss(loss);
      double vswr = swrFromGamma(gamma);
      Complex zLoad = computeRelativeGamma(zSrc, gamma);
      double mismatch = mismatchLossDb(gamma);
      double reflected = reflectedPowerPercent(gamma);

      swr.setText(UnitFormatter.formatScientific(vswr));
      reflectionReal.setText(UnitFormatter.formatScientific(gamma.re));
      reflectionImag.setText(UnitFormatter.formatScientific(gamma.im));
      mismatchLoss.setText(UnitFormatter.formatScientific(mismatch));
      reflectedPower.setText(UnitFormatter.formatScientific(reflected));
      loadReal.setText(UnitFormatter.formatScientific(zLoad.re));
      loadImag.setText(UnitFormatter.formatScientific(zLoad.im));
      }

   /**
    * Reverse calculation from SWR. Return loss comes straight from SWR through swrToReturnLoss,
    * which uses the same magnitude (vswr-1)/(vswr+1) as gammaFromSwr. For example, SWR 3 gives
    * gamma 0.5, return loss 6.02 dB, reflected power 25%, mismatch loss 1.25 dB and, for a 50+0j
    * source, a 150+0j load.
    */
   private void recalculateFromSwr()
      {
      double vswr = readValue(swr);
      Complex zSrc = new Complex(readValue(sourceReal), readValue(sourceImag));

      // SWR below 1 is replaced by 1. SWR 1 means gamma 0 and an infinite return loss.
      if (vswr < 1) { setTextKeepEnd(swr, "1"); return; }

      double loss = swrToReturnLoss(vswr);
      Complex gamma = gammaFromSwr(vswr);
      Complex zLoad = computeRelativeGamma(zSrc, gamma);
      double mismatch = mismatchLossDb(gamma);
      double reflected = reflectedPowerPercent(gamma);

      returnLoss.setText(UnitFormatter.formatScientific(loss));
      reflectionReal.setText(UnitFormatter.formatScientific(gamma.re));
      reflectionImag.setText(UnitFormatter.formatScientific(gamma.im));
      mismatchLoss.setText(UnitFormatter.formatScientific(mismatch));
      reflectedPower.setText(UnitFormatter.formatScientific(reflected));
      loadReal.setText(UnitFormatter.formatScientific(zLoad.re));
      loadImag.setText(UnitFormatter.formatScientific(zLoad.im));
      }

   /**
    * A source edit reruns the forward calculation, like a load edit.
    */
   private void onSourceFieldChanged()
      {
      recalculateFromSource();
      }

   // zSrc * (1 + gamma) / (1 - gamma); NaN parts are shown as infinite
   private static Complex computeRelativeGamma(Complex zSrc, Complex zLoad)
      {
      // The parameter named zLoad holds a reflection coefficient, and the result is a load
      // impedance. For zSrc 50+0j and gamma 0.5 it is 50·1.5/0.5 = 150+0j.
      Complex gamma =
            (new Complex(zSrc).multiply(new Complex(zLoad).plusReal(1))).divide
            ((new Complex(1, 0)).subtract(zLoad));
      // Each part is checked on its own; the second check writes back whatever re the first check
      // left.
      if (Double.isNaN(gamma.re)) gamma.assignParts(Double.POSITIVE_INFINITY, gamma.im);
      if (Double.isNaN(gamma.im)) gamma.assignParts(gamma.re, Double.POSITIVE_INFINITY);
      return (gamma);
      }

   private static double mismatchLossDb(Complex gamma)
      {
      // 1 - g2 is the fraction of power delivered. For example, |gamma| 0.5 gives -10·log10(0.75)
      // = 1.25 dB, and |gamma| 1 gives log10(0), so the loss is positive infinity.
      double g2 = gamma.abs() * gamma.abs();
      return (-10.0 * Math.log10(1 - g2));
      }

   /**
    * Inverse of gammaFromReflectedPowerPercent: |gamma| 0.333 gives 11.1%.
    */
   private static double reflectedPowerPercent(Complex gamma)
      { return (100.0 * gamma.abs() * gamma.abs()); }

   /**
    * Same result as returnLossFromGamma with |gamma| = (vswr-1)/(vswr+1). For example, SWR 2 gives
    * 9.54 dB, while SWR 1 gives log10(0) and an infinite loss.
    */
   private static double swrToReturnLoss(double vswr)
       { return (-20 * Math.log10((vswr - 1) / (vswr + 1))); }

   /**
    * For example, |gamma| 0.1 gives 20 dB, while gamma 0 gives positive infinity.
    */
   private static double returnLossFromGamma(Complex gamma)
      { return (-20.0 * Math.log10(gamma.abs())); }

   /**
    * Inverse of gammaFromSwr. For example, |gamma| 1/3 gives 2, while |gamma| 1 divides 2 by 0 and
    * yields positive infinity.
    */
   private static double swrFromGamma(Complex gamma)
      {
      double mag = gamma.abs();
      return ((1 + mag) / (1 - mag));
      }

   // (zLoad - conj(zSrc)) / (zLoad + zSrc)
   private static Complex computeInputGamma(Complex zSrc, Complex zLoad)
      {
      // A conjugate match gives zero: a 50+10j source with a 50-10j load makes the numerator
      // (50-10j) - (50-10j) = 0.
      Complex zLoadRef = new Complex(zLoad);
      // subtract(re, -im) subtracts conj(zSrc), that is zSrc.re - j*zSrc.im, not zSrc itself.
      return ((zLoadRef.subtract(zSrc.re, -zSrc.im)).divide(new Complex(zLoad).add(zSrc)));
      }

   private static Complex gammaFromMismatchLoss(double mismatchLossDb)
      {
      // Inverse of mismatchLossDb: |gamma|² = 1 - 10^(-dB/10). Only the magnitude is recovered, so
      // gamma is returned as a real number.
      double magSq = 1 - Math.pow(10, mismatchLossDb / -10.0);
      return (new Complex(Math.sqrt(magSq), 0));
      }

   private static Complex gammaFromReflectedPowerPercent(double reflectedPercent)
      {
      // For example, 25% gives |gamma|² 0.25 and gamma 0.5, again with zero phase.
      double magSq = reflectedPercent / 100.0;
      return (new Complex(Math.sqrt(magSq), 0));
      }

   private static Complex gammaFromReturnLoss(double returnLossDb)
      {
      // For example, 0 dB gives 1 and 6.02 dB gives 0.5.
      double mag = Math.pow(10, returnLossDb / -20.0);
      return (new Complex(mag, 0));
      }

   private static Complex gammaFromSwr(double vswr)
      {
      // For example, SWR 3 gives 2/4 = 0.5.
      double mag = (vswr - 1) / (vswr + 1);
      return (new Complex(mag, 0));
      }

   /**
    * Each of the ten fields acts as both input and output. Whichever field has focus during an
    * edit is the input, and the calculation overwrites the others.
    */
   private EditText sourceReal, sourceImag;
   private EditText loadReal, loadImag;
   private EditText swr, returnLoss;
   private EditText reflectionReal, reflectionImag;
   private EditText mismatchLoss, reflectedPower;

   // TextWatcher interface
   @Override
   public
   final
   void
   beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

   @Override
   public
   final
   void
   onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

   /**
    * All ten fields share this watcher. s is compared by identity with each field's Editable, and
    * the edit is handled only while that field has focus. So the setText calls a calculation makes
    * on other fields do not cascade, and only writes to the focused field itself re-enter.
    */
   @Override
   public
   final
   void
   afterTextChanged(Editable s)
      {
      // A NumberFormatException from any branch is swallowed, so unparsable input leaves the other
      // fields at their previous values.
      try
         {
         if ((s == sourceReal.getEditableText()) && (sourceReal.isFocused()))
            onSourceFieldChanged();
         else
            if ((s == sourceImag.getEditableText()) && (sourceImag.isFocused()))
               onSourceFieldChanged();
            else
               if ((s == loadReal.getEditableText()) && (loadReal.isFocused()))
                  onLoadChanged();
               else
                  if ((s == loadImag.getEditableText()) && (loadImag.isFocused()))
                     onLoadChanged();
                  else
                     if ((s == swr.getEditableText()) && (swr.isFocused())) recalculateFromSwr();
                     else
                        if ((s == returnLoss.getEditableText())
                              && (returnLoss.isFocused())) recalculateFromReturnLoss();
                        else
                           if ((s == reflectionReal.getEditableText())
                                 && (reflectionReal.isFocused())) onReflectionRealChanged();
                           else
                              if ((s
                                    == reflectionImag.getEditableText()) && (reflectionImag.isFocused()))
                                 onReflectionImagChanged();
                              else
                                 if ((s == mismatchLoss.getEditableText())
                                       && (mismatchLoss.isFocused())) recalculateFromMismatch();
                                 else
                                    if ((s
                                          == reflectedPower.getEditableText())
                                          && (reflectedPower.isFocused())) recalculateFromReflectedPower();
         }
      catch (NumberFormatException e) {}
      }

   // BaseToolFragment interface
   @Override
   final
   void
   resetDefaults()
      {
      // These four writes set only the inputs. The final call fills the derived fields with gamma
      // 0, SWR 1, mismatch loss 0, reflected power 0 and an infinite return loss.
      sourceReal.setText("50");
      sourceImag.setText("0");
      loadReal.setText("50");
      loadImag.setText("0");
      recalculateFromSource();
      }

   @Override
   public
   final
   View
   onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
      Activity context = getActivity();
      LinearLayout.LayoutParams elemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      int dpiGap = dpToPx(context, 1);
      elemParams.setMargins(dpiGap, dpiGap, dpiGap, dpiGap);
      // Zero width with weight 1 makes the fields in a row share the leftover width equally.
      LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

      int dpiInnerGap = dpToPx(context, 2);
      LinearLayout srcRow = new LinearLayout(context);
      srcRow.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080,
            dpToPx(context, 1)));
      srcRow.setGravity(Gravity.CENTER_VERTICAL);
      srcRow.setPadding(dpiInnerGap, 0, dpiInnerGap, 0);
      srcRow.addView(UiHelper.createRightAlignedText(context, R.string.RLZsrcRe));
      srcRow.addView((sourceReal = UiHelper.createInputField(context, 1)), cellParams);
      srcRow.addView(UiHelper.createRightAlignedText(context, R.string.RLZsrcIm));
      srcRow.addView((sourceImag = UiHelper.createInputField(context, 2)), cellParams);

      LinearLayout midGroup = new LinearLayout(context);
      midGroup.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080,
            dpToPx(context, 2)));
      midGroup.setOrientation(LinearLayout.VERTICAL);
      midGroup.setPadding(dpiInnerGap, 0, dpiInnerGap, 0);

      // Large screens and fixed orientations get three rows of two labelled fields; otherwise a
      // table holds one scalar per row, followed by a row for the two reflection parts. Both
      // branches assign the same field variables, so the rest of the class does not depend on
      // which layout was built.
      if (TheApp.isLargeScreen() || TheApp.isOrientationFixed())
         {
         LinearLayout firstRow = new LinearLayout(context);
         firstRow.setGravity(Gravity.CENTER_VERTICAL);
         firstRow.addView(UiHelper.createRightAlignedText(context, R.string.RLSWR));
         firstRow.addView((swr = UiHelper.createInputField(context, 3)), cellParams);
         firstRow.addView(UiHelper.createRightAlignedText(context, R.string.RLRL));
         firstRow.addView((returnLoss = UiHelper.createInputField(context, 4)), cellParams);

         LinearLayout secondRow = new LinearLayout(context);
         secondRow.setGravity(Gravity.CENTER_VERTICAL);
         secondRow.addView(UiHelper.createRightAlignedText(context, R.string.RLReflectionRe));
         secondRow.addView((reflectionReal = UiHelper.createInputField(context, 5)),
               cellParams);
         secondRow.addView(UiHelper.createRightAlignedText(context, R.string.RLReflectionIm));
         secondRow.addView((reflectionImag = UiHelper.createInputField(context, 6)),
               cellParams);

         LinearLayout thirdRow = new LinearLayout(context);
         thirdRow.setGravity(Gravity.CENTER_VERTICAL);
         thirdRow.addView(UiHelper.createRightAlignedText(context, R.string.RLMismatch));
         thirdRow.addView((mismatchLoss = UiHelper.createInputField(context, 7)),
               cellParams);
         thirdRow.addView(UiHelper.createRightAlignedText(context, R.string.RLReflectedPwr));
         thirdRow.addView((reflectedPower = UiHelper.createInputField(context, 8)),
               cellParams);

         midGroup.addView(firstRow, elemParams);
         midGroup.addView(secondRow, elemParams);
         midGroup.addView(thirdRow, elemParams);
         }
      else
         {
         TableLayout parametersTable = new TableLayout(context);
         parametersTable.addView(labeledRow(context, R.string.RLSWR,
               (swr = UiHelper.createInputField(context, 3))));
         parametersTable.addView(labeledRow(context, R.string.RLRL,
               (returnLoss = UiHelper.createInputField(context, 4))));
         parametersTable.addView(labeledRow(context, R.string.RLMismatch,
               (mismatchLoss = UiHelper.createInputField(context, 5))));
         parametersTable.addView(labeledRow(context, R.string.RLReflectedPwr,
               (reflectedPower = UiHelper.createInputField(context, 6))));

         LinearLayout reflectionLayout = new LinearLayout(context);
         reflectionLayout.setGravity(Gravity.CENTER_VERTICAL);
         reflectionLayout.addView(UiHelper.createRightAlignedText(context,
               R.string.RLReflectionRe));
         reflectionLayout.addView((reflectionReal = UiHelper.createInputField(context, 7)),
               cellParams);
         reflectionLayout.addView(UiHelper.createRightAlignedText(context,
               R.string.RLReflectionIm));
         reflectionLayout.addView((reflectionImag = UiHelper.createInputField(context, 8)),
               cellParams);

         midGroup.addView(parametersTable);
         midGroup.addView(reflectionLayout, elemParams);
         }

      LinearLayout loadRow = new LinearLayout(context);
      loadRow.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080,
            dpToPx(context, 1)));
      loadRow.setGravity(Gravity.CENTER_VERTICAL);
      loadRow.setPadding(dpiInnerGap, 0, dpiInnerGap, 0);
      loadRow.addView(UiHelper.createRightAlignedText(context, R.string.RLZloadRe));
      loadRow.addView((loadReal = UiHelper.createInputField(context, 9)), cellParams);
      loadRow.addView(UiHelper.createRightAlignedText(context, R.string.RLZloadIm));
      loadRow.addView((loadImag = UiHelper.createInputField(context, 10)), cellParams);

      // A minimum width of eight ems on every field keeps formatted values readable in both
      // layouts.
      sourceReal.setMinEms(8);
      sourceImag.setMinEms(8);
      loadReal.setMinEms(8);
      loadImag.setMinEms(8);
      swr.setMinEms(8);
      returnLoss.setMinEms(8);
      reflectionReal.setMinEms(8);
      reflectionImag.setMinEms(8);
      mismatchLoss.setMinEms(8);
      reflectedPower.setMinEms(8);

      ScrollView scroller = new ScrollView(context);
      LinearLayout scrollerContent = new LinearLayout(context);
      scrollerContent.setPadding(dpiInnerGap, 0, dpiInnerGap, 0);
      scrollerContent.setOrientation(LinearLayout.VERTICAL);
      scrollerContent.setGravity(Gravity.CENTER_VERTICAL);

      scrollerContent.addView(srcRow, elemParams);
      LinearLayout paramsBlock = new LinearLayout(context);
      // The header's height is MATCH_PARENT, so it spans the whole middle block between the source
      // row and the load row.
      paramsBlock.addView(UiHelper.createHeaderView(context, "\u25B2\n\n\n\n\u25BC"),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                  LinearLayout.LayoutParams.MATCH_PARENT));
      paramsBlock.addView(midGroup, elemParams);
      scrollerContent.addView(paramsBlock, elemParams);
      scrollerContent.addView(loadRow, elemParams);
      scroller.addView(scrollerContent);
      // fillViewport stretches the content to at least the scroller's height, so its vertical
      // centring takes effect when the content is short.
      scroller.setFillViewport(true);

      // Resizes the window when the soft keyboard opens, so the scroller can bring the edited
      // field into view.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      return (scroller);
      }

   @Override
   public
   final
   void
   onViewCreated(View view, Bundle savedInstanceState)
      {
      // The defaults are written before any watcher is attached, so these writes never reach
      // afterTextChanged. All ten fields are then registered with the one watcher.
      resetDefaults();
      sourceReal.addTextChangedListener(this);
      sourceImag.addTextChangedListener(this);
      loadReal.addTextChangedListener(this);
      loadImag.addTextChangedListener(this);
      swr.addTextChangedListener(this);
      returnLoss.addTextChangedListener(this);
      reflectionReal.addTextChangedListener(this);
      reflectionImag.addTextChangedListener(this);
      mismatchLoss.addTextChangedListener(this);
      reflectedPower.addTextChangedListener(this);
      }
   }
