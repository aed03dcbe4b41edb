/*
 * Plots, in a PlotView built when the view is created, how far two gain magnitudes fall from unity
 * over frequencies 1 to 30.
 */
package com.garsavio.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.UnitFormatter;
import widgets.PlotView;

import java.util.ArrayList;

public final class ResponseChartFragment extends NoteFragment
{
    @Override final String getNoteKey()
    {
        return null;
    }

    @Override final String getSubNote()
    {
        return null;
    }

    /**
     * This method constructs a PlotView whose content is generated in situ.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        PlotView plotView = new PlotView(getActivity());
        ArrayList samples = new ArrayList(200);
        // Steps of 0.15 from 1.0 give about 194 samples, within the capacity of 200. Each gain is
        // the magnitude of freq passed through Complex.divide with (freq, 1.0) or (freq, 2.0). The
        // expression gain * 100 - 100 turns that into a percent deviation, so a gain of 0.9 plots
        // as -10.
        for (double freq = 1.0; freq <= 30.0; freq += 0.15)
        {
            double gain1 = new Complex(freq, 0.0).divide(freq, 1.0).abs();
            double gain2 = new Complex(freq, 0.0).divide(freq, 2.0).abs();
            samples.add(new PlotView.Sample(freq, new double[] {gain1 * 100.0 - 100.0, gain2 * 100.0 - 100.0}));
        }
        plotView.addLegend(new String[] {
                TheApp.formatString(R.string.NoteLblNInvAmpG1, "1"),
                TheApp.formatString(R.string.NoteLblInvAmpG1, "1")}, 1);
        plotView.setData(samples, 2, 0, null, 0.0,
                UnitFormatter::formatScientific, UnitFormatter::formatPercentPlain);
        return plotView;
    }
}
