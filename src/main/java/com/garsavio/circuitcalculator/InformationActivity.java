/*
 * Shows the parameters of a circuit passed in the "circuit" extra, one stage at a time, chosen
 * from a spinner. onCreate builds the icon bar, the spinner and an empty scrolling content area,
 * then sets the initial spinner position from the "stage" extra. Each selection reaches
 * onItemSelected, which passes the position to circuit.childAt and rebuilds the content with
 * showStage.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import model.CompositeElement;
import model.CircuitElement;
import model.Message;
import model.ParamMap;
import model.StringPair;

import java.util.ArrayList;

import widgets.UiHelper;

//show input and output parameters of the circuit and its cascades
public final class InformationActivity extends Activity implements View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    /**
     * Set once from the intent; spinner positions index its children through childAt.
     */
    private CompositeElement circuit;
    private LinearLayout contentLayout;
    /**
     * Starts as the "stage" extra, -1 when absent, and is then overwritten with the selected
     * spinner position, which is one higher for the same stage.
     */
    private int stageIndex;

    /**
     * Clears the previous stage first, so switching stages replaces the content instead of
     * appending to it. Input rows follow the ParamMap's key order, with each value cast to Message
     * for its text and value; output rows follow the list order.
     */
    private void showStage(String header, ParamMap inParams, ArrayList<StringPair> outParams) {
        contentLayout.removeAllViews();
        //current element
        contentLayout.addView(UiHelper.createTitleView(this, header));
        contentLayout.addView(UiHelper.createSeparator(this));
        //input params
        contentLayout.addView(UiHelper.createTitleView(this, getString(R.string.TitleInParams)));
        // One LayoutParams object serves both columns of every row: width 0 with weight 1 splits
        // each row in half, with a margin of 2 on the left and right.
        TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
        param.setMargins(2, 0, 2, 0);
        TableLayout table = new TableLayout(this);
        table.setStretchAllColumns(true);
        for (Object k : inParams.keySet()) {
            Message m = (Message)inParams.get(k);
            table.addView(createInfoRow(m.text, m.value.toString(), param));
        }
        contentLayout.addView(table);
        //output params
        contentLayout.addView(UiHelper.createTitleView(this, getString(R.string.TitleOutParams)));
        table = new TableLayout(this);
        table.setStretchAllColumns(true);
        for (StringPair p : outParams) {
            table.addView(createInfoRow(p.first, p.second, param));
        }
        contentLayout.addView(table);
    }

    /**
     * Label column gets a trailing colon, end alignment and bold; the value column is centered.
     */
    private TableRow createInfoRow(String objName, String propName, TableRow.LayoutParams param) {
        TableRow row = new TableRow(this);
        TextView t = new TextView(this);
        t.setText(objName + ":");
        t.setGravity(Gravity.END);
        t.setTypeface(null, Typeface.BOLD);
        row.addView(t, param);
        t = new TextView(this);
        t.setText(propName);
        t.setGravity(Gravity.CENTER);
        row.addView(t, param);
        return row;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.drawable.ico_help:
                // The help topic is chosen by the circuit's kind name.
                UiHelper.showHelp(this, circuit.kind.name(), "in");
                break;
            case R.drawable.ico_return:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        setTheme(TheApp.themeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedState);
        circuit = (CompositeElement)getIntent().getSerializableExtra("circuit");
        stageIndex = getIntent().getIntExtra("stage", -1);
        LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        //cascade selector
        Spinner cascadeSelector = new Spinner(this);
        // A circuit with at most one child gets only the whole-circuit entry; otherwise there is
        // one entry per child plus the first, e.g. 3 children give 4 entries: circuit info, then
        // cascades 1 to 3.
        int cascadeNo, count = circuit.childListSize();
        if (count <= 1) {
            cascadeNo = 1;
        } else {
            cascadeNo = count + 1;
        }
        String[] cascades = new String[cascadeNo];
        cascades[0] = getString(R.string.SchLblCircuitInfo);
        for (int i = 1; i < cascadeNo; i++) {
            cascades[i] = getString(R.string.SchLblCascadeInfo) + " " + Integer.toString(i);
        }
        cascadeSelector.setAdapter(UiHelper.createArrayAdapter(this, cascades));
        cascadeSelector.setOnItemSelectedListener(this);
        LinearLayout viewer = new LinearLayout(this);
        viewer.setOrientation(LinearLayout.VERTICAL);
        viewer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        //top icon bar
        LinearLayout icons = new LinearLayout(this);
        icons.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
        TextView title = new TextView(this);
        title.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
        title.setText(R.string.TitleInfo);
        title.setGravity(Gravity.CENTER);
        icons.addView(title, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT, 1));
        icons.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
        viewer.addView(icons, matchWrap);
        viewer.addView(cascadeSelector, matchWrap);
        ScrollView sv = new ScrollView(this);
        sv.addView(contentLayout);
        viewer.addView(sv, viewer.getLayoutParams());
        // After the content view is set, the spinner moves to the stage index plus one, since
        // entry 0 is the whole circuit, clamped to the last entry. With 4 entries, stage 1 selects
        // position 2, a missing stage (-1) selects 0 and stage 5 selects 3; the reported selection
        // then fills the content.
        setContentView(viewer);
        //select default cascade
        cascadeSelector.setSelection(Math.min(stageIndex + 1, cascadeNo - 1));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The position is passed unchanged to childAt, and the header shows that element's kind.
        stageIndex = position;
        CircuitElement target = circuit.childAt(position);
        showStage(target.kind.toString(), target.getPropertySet(),
            target.listElements(false));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
