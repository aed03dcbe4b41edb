/*
 * Computes dimensions for a helical antenna and two feed-matching arrangements from a frequency
 * and a few user-set values, and shows them on a SchematicView as labelled drawings. resetDefaults
 * seeds the inputs, and recalculate derives every stored length (in millimetres) and electrical
 * figure. buildPropertyList then turns those values into lettered text entries on layer 0 of the
 * schematic, where they sit beside shapes carrying the same letters. Tapping a labelled shape
 * opens a value editor for editable letters; on OK, applyProperty validates the value and updates
 * either everything through recalculate or only the linked partner of a diameter. The radio
 * buttons swap among three drawings, and each one is given the current property list again.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Labeled;
import drawing.Line;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;

import app.util.Listener;

import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;

import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

/**
 * Serves as the schematic's Listener, receiving shape taps through onEntry, and as the click
 * listener for the radio buttons and for the editor's OK and cancel ids.
 */
public final class AntennaFragment2 extends BaseToolFragment
        implements Listener, View.OnClickListener
{
    /**
     * Square root of a fixed constant; scaleDiameter and updateShield divide by it in mirrored
     * exponents, so changing it affects both directions equally.
     */
    private static final double IMPEDANCE_FREE_SPACE = Math.sqrt(141_925.72931376213D); 

    private SchematicView schematic;
    /**
     * Value being edited: set by onEntry when an editable label is tapped, applied by onClick when
     * the OK id arrives, and cleared on cancel or when a non-editable Labeled shape is tapped.
     */
    private Component selectedProperty = null;

    /**
     * Display unit for every length. Stored lengths stay in millimetres and are converted only
     * when formatted or handed to the editor; any length edit replaces this with the unit the
     * editor returned.
     */
    private LengthUnit unit = LengthUnit.mm;

    /**
     * Antenna inputs and results; frequency is in hertz, and the length fields hold millimetres
     * once recalculate has run.
     */
    private double frequency = 0;
    private double turns = 0;
    private double wavelength = 0;
    private double rodDiameter = 0;
    private double spacing = 0;
    private double inductance = 0;
    private double conductorLength = 0;
    private double halfWavelength = 0;
    private double effectiveLength = 0;
    private double feedResistance = 0;
    private double feedImpedance = 0;
    private double gainDb = 0;

    /**
     * Feed-line values: scaleDiameter and its inverse in updateShield tie wireDiameter and
     * shieldDiameter together through cableImpedance and permittivity.
     */
    private double wireDiameter;
    private double cableImpedance;
    private double permittivity;

    private double shieldDiameter;

    /**
     * Second matching arrangement: computeHeight and its inverse in updateShuntLength tie
     * lineDiameter and height together through cableImpedance and dielectricConstant.
     */
    private double quarterWaveLength;
    private double shortLength;        // lambda/4
    private double dielectricConstant;
    private double lineDiameter;
    private double height;

    /**
     * Divides 115 by (wl/wl2)·sqrt(turns·spacing/wl2). recalculate passes the wavelength for both,
     * so the ratio is 1 and only turns·spacing/wavelength matters. With the defaults, spacing is
     * 0.24 of a wavelength and turns is 5, so sqrt(1.2) ≈ 1.095 and the result is about 105 ohms.
     */
    private static double feedImpedanceOf(double wl, double wl2, double spacing, double turns)
    {
        return 115d /(wl / wl2 * sqrt(turns * spacing / wl2));
    }

    /**
     * Returns the wavelength in metres for a frequency in hertz; callers multiply by 1000 to get
     * millimetres. applyProperty rejects frequencies <= 0, so no division by zero reaches here
     * from an edit.
     */
    private static double wavelengthOf(double freq)
    {
        // speed of light, m/s
        return 2.99792458E8 / freq;
    }

    /**
     * Rebuilds every derived value from frequency, turns, cableImpedance, permittivity and
     * dielectricConstant, then pushes a fresh property list to the schematic. A positive argument
     * keeps the rodDiameter that applyProperty has already stored; zero or less resets it to 2% of
     * the wavelength. At 1 GHz the wavelength is about 299.79 mm, so the rod becomes about 6.0 mm
     * and spacing about 71.95 mm.
     */
    private void recalculate(double preferredRodDiameter)
    {
        wavelength = wavelengthOf(frequency) * 1000d;
        halfWavelength = wavelength / PI;

        spacing = wavelength * 0.24d;

        if(preferredRodDiameter <= 0)
            rodDiameter = wavelength * 0.02D;

        // rodDiameter must be settled above, because effectiveLength subtracts it from
        // halfWavelength.
        effectiveLength = halfWavelength - rodDiameter / 1D;

        // inductance is spacing times turns. conductorLength uses halfWavelength·PI, which equals
        // the wavelength, as the per-turn run, so the defaults give sqrt((5w)^2 + (1.2w)^2) ≈
        // 5.14w, about 1541 mm at 1 GHz.
        inductance = spacing * turns;
        conductorLength = sqrt(sqr(turns * halfWavelength * PI) + sqr(inductance));
        feedResistance = computeResistance(wavelength, wavelength, spacing, turns);
        feedImpedance = feedImpedanceOf(wavelength, wavelength, spacing, turns);
        // With equal arguments this is 10·log10(12·turns·spacing/wavelength); the defaults give
        // 10·log10(14.4) ≈ 11.6.
        gainDb = computeGain(wavelength, wavelength);

        // feed line
        wireDiameter = rodDiameter;
        quarterWaveLength = wavelength / 4.0D;

        // scaleDiameter reads wireDiameter and computeHeight reads lineDiameter, so both are
        // assigned from rodDiameter before those calls. With equal arguments computeRadius returns
        // 140, so inner_k is sqrt(140·cableImpedance), about 83.67 for 50 ohms.
        final double radius = computeRadius(wavelength, wavelength);
        final double inner_k = sqrt(cableImpedance * radius);

        shieldDiameter = scaleDiameter(inner_k);
        shortLength = quarterWaveLength;

        // With the defaults, height ≈ 6.0 mm · 0.25 · exp(83.67/60) ≈ 6.04 mm.
        lineDiameter = rodDiameter;
        height = computeHeight(inner_k);

        // The text entries go on layer 0, and invalidate requests a redraw so the new values
        // appear.
        schematic.appendToLayer(buildPropertyList(), 0);
        schematic.invalidate();
    }

    /**
     * Returns ten times log10 of 12·(wavelength/length)^2·turns·spacing/length. It reads the turns
     * and spacing fields, so recalculate sets spacing before calling it.
     */
    private double computeGain(double wavelength, double length)
    {
        return Math.log10(12d * (wavelength / length) * (wavelength / length) * turns * spacing / length) * 10;
    }

    /**
     * Divides 52 by the same term feedImpedanceOf uses, so resistance and impedance keep the ratio
     * 52:115; the defaults give about 47.5 ohms.
     */
    private static double computeResistance(double wavelength, double length, double spacing, double turns)
    {
        return 52 / (wavelength / length * Math.sqrt(turns * spacing / length));
    }

    /**
     * Returns 140·wavelength/length; every caller passes the same value twice, which yields 140.
     */
    private double computeRadius(double wavelength, double length)
    {
        return 140 * wavelength / length;
    }

    /**
     * Reads the lineDiameter and dielectricConstant fields, so both must be current before the
     * call.
     */
    private double computeHeight(double inner_k)
    {
        // Height scales the line diameter by exp(inner_k * sqrt(er) / 60). updateShuntLength
        // applies the exact inverse to recover lineDiameter.
        return lineDiameter * 0.25D * Math.exp(inner_k * sqrt(dielectricConstant) / 60d);
    }

    /**
     * Builds one Component per displayed value, keyed by the single letter that the schematic
     * shapes carry, with lengths formatted from millimetres into the current unit. The entries
     * prefixed with an asterisk are the editable diameters and the height; F, T, K, O and M are
     * also editable but are wrapped in label strings instead.
     */
    private ArrayList buildPropertyList()
    {
        final ArrayList leaf = new ArrayList();

        leaf.add(new Component(null, "F", -49, TheApp.formatString(R.string.AntInFreq1, UnitFormatter.formatHertz(frequency))));
        leaf.add(new Component(null, "T", -49, TheApp.formatString(R.string.AntInTurns1, UnitFormatter.formatScientific(turns))));

        leaf.add(new Component(null, "D", -49, "*" + UnitFormatter.formatConverted(rodDiameter, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "S", -49, UnitFormatter.formatConverted(spacing, LengthUnit.mm, unit)));

        leaf.add(new Component(null, "L", -49, UnitFormatter.formatConverted(inductance, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "V", -49, TheApp.formatString(R.string.AntConductor1, UnitFormatter.formatConverted(conductorLength, LengthUnit.mm, unit))));
        leaf.add(new Component(null, "I", -49, UnitFormatter.formatConverted(effectiveLength, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "R", -49, UnitFormatter.formatConverted(wavelength, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "W", -49, TheApp.formatString(R.string.AntGain1, UnitFormatter.formatDbi(gainDb))));
        leaf.add(new Component(null, "H", -49, UnitFormatter.formatResistance(feedResistance)));
        leaf.add(new Component(null, "Z", -49, UnitFormatter.formatResistance(feedImpedance)));

        leaf.add(new Component(null, "K", -49, TheApp.formatString(R.string.AntInCableImp1, UnitFormatter.formatResistance(cableImpedance))));
        // O and M share the AntInEr1 label string but hold separate values: permittivity drives
        // the shield diameter, and dielectricConstant drives the height.
        leaf.add(new Component(null, "O", -49, TheApp.formatString(R.string.AntInEr1, UnitFormatter.formatScientific(permittivity))));

        leaf.add(new Component(null, "A", -49, "*" + UnitFormatter.formatConverted(wireDiameter, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "B", -49, "*" + UnitFormatter.formatConverted(shieldDiameter, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "U", -49, UnitFormatter.formatConverted(quarterWaveLength, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "N", -49, UnitFormatter.formatConverted(shortLength, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "M", -49, TheApp.formatString(R.string.AntInEr1, UnitFormatter.formatScientific(dielectricConstant))));

        leaf.add(new Component(null, "J", -49, "*" + UnitFormatter.formatConverted(lineDiameter, LengthUnit.mm, unit)));
        leaf.add(new Component(null, "E", -49, "*" + UnitFormatter.formatConverted(height, LengthUnit.mm, unit)));

        return leaf;
    }

    /**
     * Only the labels listed below are editable. Any other label clears selectedProperty.
     */
    @Override
    public final void onEntry(int index, Shape shape)
    {
        // Only Labeled shapes are handled; taps on any other shape leave selectedProperty as it
        // was.
        if (shape instanceof Labeled)
        {
            switch (((Labeled) shape).getLabel())
            {
                case "F":
                    // Each editable case captures the current value. Length cases pass the value
                    // converted into the current unit along with the unit itself, while F, T, K, O
                    // and M pass the raw value twice.
                    selectedProperty = new Component(null, "F", -18, frequency, frequency);
                    break;
                case "T":
                    selectedProperty = new Component(null, "T", -38, turns, turns);
                    break;
                case "D":
                    selectedProperty = new Component(null, "D", TheApp.loadString(R.string.AntConductorDia), -36, unit.apply(rodDiameter, LengthUnit.mm), unit);
                    break;
                case "A":
                    selectedProperty = new Component(null, "A", TheApp.loadString(R.string.AntConductorDia), -36, unit.apply(wireDiameter, LengthUnit.mm), unit);
                    break;
                case "J":
                    selectedProperty = new Component(null, "J", TheApp.loadString(R.string.AntConductorDia), -36, unit.apply(lineDiameter, LengthUnit.mm), unit);
                    break;
                case "B":
                    selectedProperty = new Component(null, "B", TheApp.loadString(R.string.AntShieldDia), -36, unit.apply(shieldDiameter, LengthUnit.mm), unit);
                    break;
                case "E":
                    selectedProperty = new Component(null, "E", TheApp.loadString(R.string.AntHeight), -36, unit.apply(height, LengthUnit.mm), unit);
                    break;
                case "K":
                    selectedProperty = new Component(null, "K", TheApp.loadString(R.string.AntCableImp), -3, cableImpedance, cableImpedance);
                    break;
                case "O":
                    selectedProperty = new Component(null, "O", TheApp.loadString(R.string.AntEr), -41, permittivity, permittivity);
                    break;
                case "M":
                    selectedProperty = new Component(null, "M", TheApp.loadString(R.string.AntEr), -41, dielectricConstant, dielectricConstant);
                    break;
                default:
                    selectedProperty = null;
                    break;
            }

            // onClick's BtnPropOkId branch later applies the selectedProperty captured here.
            if (selectedProperty != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, selectedProperty, null, null, null);
        }
    }

    @Override
    public final void onRemove(int index)
    {
    }

    /**
     * Seeds a 1 GHz design with 5 turns, a 50 ohm cable, and unit permittivity and dielectric
     * constant. The local wavelength here is in metres, so the rodDiameter and spacing set below
     * are provisional; recalculate(0) replaces both using the millimetre wavelength.
     */
    @Override
    final void resetDefaults()
    {
        frequency = 1000000000;

        final double wavelength = wavelengthOf(frequency);

        rodDiameter = wavelength * 0.02D;

        turns = 5D;
        spacing = wavelength / 4.0D;

        cableImpedance = 50D;
        permittivity = 1D;
        dielectricConstant = 1D;

        recalculate(0);
    }

    private static double sqr(double x)
    {
        return x * x;
    }

    /**
     * Radio button ids equal their string resource ids, so the first cases handle the drawing
     * selector and the inner switch picks the drawing. Only a checked button acts, and the
     * property list is appended again so the new drawing shows the current values.
     */
    @Override
    public final void onClick(View v)
    {
        switch (v.getId())
        {
            case R.string.AntBtnAntenna:
            case R.string.AntBtnMatch1:
            case R.string.AntBtnMatch2:
                if (((RadioButton) v).isChecked())
                {
                    switch (v.getId())
                    {
                        case R.string.AntBtnAntenna:
                            schematic.setSchematic(buildAntennaSchematic());
                            break;
                        case R.string.AntBtnMatch1:
                            schematic.setSchematic(buildMatchSchematic1());
                            break;
                        case R.string.AntBtnMatch2:
                            schematic.setSchematic(buildMatchSchematic2());
                            break;
                    }
                    schematic.appendToLayer(buildPropertyList(), 0);
                    schematic.invalidate();
                }
                break;

            // On CalcException the message is shown, the list is not rebuilt, and selectedProperty
            // is kept.
            case R.string.BtnPropOkId:
                if (selectedProperty != null)
                {
                    try
                    {
                        applyProperty(selectedProperty.name, selectedProperty.baseValue, selectedProperty.extra);
                        schematic.appendToLayer(buildPropertyList(), 0);
                        schematic.invalidate();
                    }
                    catch (CalcException e)
                    {
                        UiHelper.showErrorMessage(getActivity(), e.getMessage());
                    }
                }
                break;

            // Cancel drops the pending edit, so a later OK does nothing until another label is
            // tapped.
            case R.string.BtnPropCancelId:
                selectedProperty = null;
                break;
        }
    }

    /**
     * Recomputes height from lineDiameter using the same inner_k as recalculate; it runs after J,
     * M or K edits.
     */
    private void updateHeight()
    {
        final double wavelength = wavelengthOf(frequency) * 1000d;
        final double inner_k = Math.sqrt(cableImpedance * computeRadius(wavelength, wavelength));

        height = computeHeight(inner_k);
    }

    /**
     * Scales wireDiameter by exp(sqrt(permittivity)·2·PI·inner_k / IMPEDANCE_FREE_SPACE).
     * updateShield applies the negated exponent, so deriving one diameter from the other
     * round-trips.
     */
    private double scaleDiameter(double inner_k)
    {
        return wireDiameter * Math.exp(Math.sqrt(permittivity) * 2 * PI * inner_k / IMPEDANCE_FREE_SPACE);
    }

    /**
     * Derives shieldDiameter from wireDiameter; it runs after A, O or K edits.
     */
    private void updateShieldDiameter()
    {
        final double wavelength = wavelengthOf(frequency) * 1000d;

        final double radius = computeRadius(wavelength, wavelength);
        final double inner_k = sqrt(cableImpedance * radius);

        shieldDiameter = scaleDiameter(inner_k);
    }

    /**
     * Inverse of scaleDiameter: derives wireDiameter from a user-set shieldDiameter, keeping their
     * ratio fixed for the current cableImpedance and permittivity.
     */
    private void updateShield()
    {
        final double wavelength = wavelengthOf(frequency) * 1000d;

        final double radius = computeRadius(wavelength, wavelength);
        final double inner_k = sqrt(cableImpedance * radius);

        final double exp = Math.exp(Math.sqrt(permittivity) * -2 * PI * inner_k / IMPEDANCE_FREE_SPACE);

        wireDiameter = shieldDiameter * exp;
    }

    /**
     * Back-solves lineDiameter from a user-set height, so the two stay consistent under
     * computeHeight.
     */
    private void updateShuntLength()
    {
        final double wavelength = wavelengthOf(frequency) * 1000d;
        final double radius = computeRadius(wavelength, wavelength);

        final double inner_k = Math.sqrt(cableImpedance * radius);

        // inverse of computeHeight
        lineDiameter = height / (Math.exp(inner_k * sqrt(dielectricConstant) / 60d) * 0.25D);
    }

    /**
     * Runs after a wire diameter edit.
     */
    private void refreshShield()
    {
        updateShieldDiameter();
    }

    /**
     * Runs after a line diameter edit.
     */
    private void refreshHeight()
    {
        // update height
        updateHeight();
    }

    /**
     * Validates one edited value, stores it by label letter, then updates only what depends on it.
     * Every value must be positive. F and T break out of the switch to recalculate(0), which
     * recomputes all results and resets rodDiameter, and the feed diameters derived from it, to 2%
     * of the wavelength. Every other case returns early without touching the antenna figures, and
     * unknown letters are ignored.
     */
    private void applyProperty(String name, double baseValue, Object parameter) throws CalcException
    {
        if (baseValue <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));

        switch (name)
        {
            case "F":
                frequency = baseValue;
                break;

            case "T":
                // Values below 3 are rejected here even though they passed the positive check, for
                // example 2.5.
                if (baseValue < 3)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "3"));

                turns = baseValue;
                break;

            case "D":
            {
                // unit changes before the bounds check, so error messages report limits in the
                // newly chosen unit.
                unit = (LengthUnit) parameter;
                final double wavelength = wavelengthOf(frequency) * 1000d;
                // At 1 GHz (about 299.79 mm) the accepted range is roughly 1.50 mm to 14.99 mm.
                final double minimumOf = 0.005D * wavelength; // diameter of the conductor must be >= 2/400 of wavelength
                final double maximumOf = 0.05D * wavelength; // diameter of the conductor must be <= 1/20 of wavelength

                final double preferredRodDiameter = LengthUnit.mm.apply(baseValue, unit);

                if (preferredRodDiameter < minimumOf)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(minimumOf, LengthUnit.mm, unit)));

                if (preferredRodDiameter > maximumOf)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(maximumOf, LengthUnit.mm, unit)));

                // Storing the rod before calling recalculate with a positive value is what keeps
                // it; recalculate then rederives spacing, lengths and feed diameters from it.
                this.rodDiameter = preferredRodDiameter;

                recalculate(preferredRodDiameter);
            }
            return;

            case "E":
                // A height edit is stored as entered, in millimetres, and lineDiameter is
                // back-solved from it.
                unit = (LengthUnit) parameter;
                height = LengthUnit.mm.apply(baseValue, unit);

                updateShuntLength();
                return;

            case "J":
                unit = (LengthUnit) parameter;

                // A line diameter edit recomputes height forward, the opposite direction from the
                // E case.
                lineDiameter = LengthUnit.mm.apply(baseValue, unit);
                refreshHeight();
                return;

            case "A":
                unit = (LengthUnit) parameter;
                // Wire and shield edits each derive the other, so whichever was edited last keeps
                // its entered value.
                wireDiameter = LengthUnit.mm.apply(baseValue, unit);
                refreshShield();
                return;

            case "B":
                unit = (LengthUnit) parameter;
                shieldDiameter = LengthUnit.mm.apply(baseValue, unit);
                updateShield();
                return;

            case "M":
                dielectricConstant = baseValue;
                updateHeight();
                return;

            case "O":
                permittivity = baseValue;
                updateShieldDiameter();
                return;

            case "K":
                // Cable impedance feeds both inner_k terms, so the shield diameter and the height
                // are both rederived from their current partners.
                cableImpedance = baseValue;
                updateShieldDiameter();
                updateHeight();
                return;

            default:
                return;
        }

        // Reached only from the F and T cases.
        recalculate(0);
    }

    /**
     * Builds a vertical layout with a row of three equal-width radio buttons above the schematic,
     * which takes the remaining height. The schematic is created before resetDefaults because
     * recalculate appends to it.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity context = getActivity();

        // A width of 0 with weight 1 splits the row equally; this one params object is shared by
        // all three buttons.
        final LinearLayout.LayoutParams layoutParams1A = new RadioGroup.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        final RadioGroup radioGroup = new RadioGroup(context);

        radioGroup.setId(1);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setGravity(Gravity.CENTER_VERTICAL);


        final RadioButton radioButton = createRadioButton(R.string.AntBtnAntenna);
        radioButton.setChecked(true);

        radioGroup.addView(radioButton, layoutParams1A);
        radioGroup.addView(createRadioButton(R.string.AntBtnMatch1), layoutParams1A);
        radioGroup.addView(createRadioButton(R.string.AntBtnMatch2), layoutParams1A);

        schematic = new SchematicView(context, this, true);
        schematic.setSchematic(buildAntennaSchematic());

        resetDefaults();

        final LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(radioGroup);
        linearLayout.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return linearLayout;
    }

    /**
     * The string resource id doubles as the view id, which is how onClick tells the buttons apart.
     */
    private RadioButton createRadioButton(int title)
    {
        final RadioButton radioButton = new RadioButton(getActivity());

        radioButton.setText(title);
        radioButton.setId(title);
        radioButton.setOnClickListener(this);
        return radioButton;
    }

    /**
     * Draws the helical antenna view: an end-on ellipse, the winding, dimension markers and text
     * labels carrying letters that buildPropertyList fills, a closed curve traced around (150,
     * 150), and two arrowed spans.
     */
    private ArrayList buildAntennaSchematic()
    {
        final ArrayList path = new ArrayList();

        final Ellipse cancel = new Ellipse(100, 400, 15, 75, 0, 360, Shape.colorGuide, 3f);
        path.add(cancel);

        // helix winding
        float[] xPoints = new float[121];
        float[] yPoints = new float[121];
        // The loop makes 121 points from x = 100 to 400 in steps of 2.5. The angle advances pi/20
        // per point, so 120 steps sweep 6 pi: three full cosine cycles of amplitude 25 about y =
        // 400.
        double start = 0;
        float paddingX = 100;
        for (int i = 0; i <= 120; i++)
        {
            xPoints[i] = paddingX;
            yPoints[i] = 400 + (float) Math.cos(start) * 25;

            start += 0.15707963267948966; // pi / 20
            paddingX += 2.5f;
        }
        path.add(new Line(Shape.colorGuide, 15, xPoints, yPoints));

        // Dimension and TextLabel letters match the keys in buildPropertyList.
        path.add(new Dimension("R", 4, 325, 475, 100, 50));
        path.add(new Dimension("L", 1, 100, 400, 400, 500));
        path.add(new Dimension("I", 5, 382.5f, 417.5f, 250, 425));
        path.add(new Dimension("S", 2, 150, 250, 367.5f, 325));
        path.add(new Dimension("D", 3, 417.5f, 432.5f, 200, 250, 20));

        path.add(new TextLabel("V", 100, 525));

        // polar plot
        float[] x2Points = new float[101];
        float[] y2Points = new float[101];

        // The loop makes 101 points and steps the angle by 2 pi/100, so the last point returns to
        // the start and closes the curve. Each radius from the formula below is scaled by 200 and
        // placed around (150, 150).
        start = 0;
        for (int i = 0; i <= 100; i++)
        {
            final double phase = (Math.cos(start) - 1.0) * (PI / 2) - 0.5927533308659987;
            final double radius = Math.sin(0.29637666543299934) * Math.cos(start) * Math.sin(5.3 * phase / 2.0) / Math.sin(phase / 2.0)
                    * 200.0;
            x2Points[i] = (float) (Math.cos(start) * radius) + 150;
            y2Points[i] = (float) (radius * Math.sin(start)) + 150;
            start += 0.06283185307179587; // 2 * pi / 100
        }

        path.add(new Line(Shape.colorGuide, 3, x2Points, y2Points));

        // Bracket lines at x = 400 and x = 250, with vertical double arrows, mark the spans
        // labelled H and Z.
        path.add(new Line(Shape.colorBackground, new float[]{400, 150, 400f}, new float[]{225f, 150, 75f}));
        path.add(new ArrowedLine(Shape.colorBackground, new float[]{375f, 375f}, new float[]{90, 210f}).withArrows(2, 2));
        path.add(new TextLabel("H", 380, 150, 8));

        path.add(new Line(Shape.colorBackground, new float[]{250, 150, 250f}, new float[]{225f, 150, 75f}));
        path.add(new ArrowedLine(Shape.colorBackground, new float[]{225f, 225f}, new float[]{100f, 200f}).withArrows(2, 2));
        path.add(new TextLabel("Z", 235, 150, 8));

        path.add(new TextLabel("F", 25, 250));
        path.add(new TextLabel("T", 25, 200));
        path.add(new TextLabel("W", 250, 275));

        return path;
    }

    /**
     * Draws the first matching arrangement from rounded rectangles, a thick straight line and an
     * arc, with the B, A and U dimensions and the K and O labels.
     */
    private ArrayList buildMatchSchematic1()
    {
        final ArrayList shapes = new ArrayList();

        shapes.add(new Line(Shape.colorGuide, new float[]{100, 200, 200, 100}, new float[]{450, 450, 350, 350})) ;

        shapes.add(new RoundRect(Shape.colorGuide, 200, 300, 220, 370));
        shapes.add(new RoundRect(Shape.colorGuide, 200, 430, 220, 500));

        shapes.add(new RoundRect(Shape.colorGuide, 200, 300, 400, 320));
        shapes.add(new RoundRect(Shape.colorGuide, 200, 480, 400, 500));
        shapes.add(new RoundRect(Shape.colorGuide, 380, 250, 400, 300));
        shapes.add(new RoundRect(Shape.colorGuide, 380, 480, 400, 550));

        shapes.add(new Line(Shape.colorGuide, 15, new float[]{100, 400}, new float[]{400, 400})) ;

        shapes.add(new Ellipse(400, 325, 50, 75, 270, 75, Shape.colorGuide, 15));

        shapes.add(new Line(Shape.colorGuide, 15, new float[]{446.5f, 475}, new float[]{350, 250})) ;

       shapes.add(new Dimension("B", 4, 325, 475, 400, 575));
       shapes.add(new Dimension("A", 5, 392.5f, 407.5f, 400, 475));
       shapes.add(new Dimension("U", 1, 220, 400, 300, 200));

        shapes.add(new TextLabel("K", 350, 575, 2));
        shapes.add(new TextLabel("O", 250, 350));

        return shapes;
    }

    /**
     * Draws the second arrangement centred on x = lambda (275): a circle at (275, 375), a thick
     * quarter arc of radius 100, two arcs at radii 100 ± 7.5, a small circle below, and a
     * horizontal line at y = 0 broken by a 40-unit gap around lambda.
     */
    private ArrayList buildMatchSchematic2()
    {
        final ArrayList shapes = new ArrayList();
        final float lambda = 275.0F;

        Ellipse arc;

        shapes.add(arc = new Ellipse(lambda, 375, lambda, 0, 360, Shape.colorGuide));

        final Ellipse arc1 = new Ellipse(lambda, 375, 100, 100, 180, 90, Shape.colorGuide, 15f);
        shapes.add(arc1);

        Ellipse arc2;

        shapes.add(arc2 = new Ellipse(lambda, 475, 15, 0, 360, Shape.colorGuide, 0.1F));

        shapes.add(new TextLabel(lambda, 400, "90°", 2));
        shapes.add(new TextLabel("K", 275, 500, 2));
        shapes.add(new TextLabel("N", 275, 375, 2));

        // p offsets the outline lines so the pair spans 15 units, from 275 - p to 275 - p + 15.
        final float p = 7.5F;
        shapes.add(arc = new Ellipse(lambda, 375, 107.5F, 107.5F, 290, 250, Shape.colorGuide, 0.1F));

        shapes.add(arc = new Ellipse(lambda, 375, 92.5F, 92.5F, 290, 250, Shape.colorGuide, 0.1F));

        shapes.add(new Line(Shape.colorGuide, 0.1F, new float[]{275f - p, 175f, 175f, 275f - p}, new float[]{375f - 317.5F, 375f - 317.5F, 375f - 332.5F, 375f - 332.5F}));
        shapes.add(new Line(Shape.colorGuide, 0.1F, new float[]{275f - p, 275f - p, 275f - p + 15F, 275f - p + 15F}, new float[]{375f - 332.5f, 375f - 375F, 375f - 375F, 375f - 332.5F}));

        shapes.add(arc = new Ellipse(275f - p, 375f - 332.5F, 15, 270, 90, Shape.colorGuide, 0.1F));

        shapes.add(new Ellipse(lambda - 100f, 375f - 325, 7.5F, Shape.colorGuide));

        // The line runs from 0 to lambda - 20 and from lambda + 20 to 2·lambda, with short
        // verticals up to y = -50 at lambda and at lambda ± 20.
        shapes.add(new Line(Shape.colorGuide, 15, new float[]{0, lambda - 20}, new float[]{0, 0})) ;
        shapes.add(new Line(Shape.colorGuide, 15, new float[]{lambda + 20, lambda*2}, new float[]{0, 0})) ;

        shapes.add(new Line(Shape.colorGuide, 15, new float[]{lambda, lambda}, new float[]{-50, 0})) ;
        shapes.add(new Line(Shape.colorGuide, new float[]{lambda - 20, lambda - 20}, new float[]{-50, 0})) ;
        shapes.add(new Line(Shape.colorGuide, new float[]{lambda + 20, lambda + 20}, new float[]{-50, 0})) ;

        // size dimensions
        shapes.add(new Dimension("E", 3, 7.5f, 50f, 75f + 100f, 75f + 250f));
        // The E and J dimensions and the M label match keys in buildPropertyList.
        shapes.add(new Dimension("J",3,  42.5f, 57.5f, 75f + 100f, 75f + 50f));
        shapes.add(new TextLabel("M", 175f, 15f));

        return shapes;
    }
}
