/*
 * Displays a circuit schematic next to three series selectors for resistors, capacitors and
 * inductors, and recomputes the circuit from those series' values on a background task. The
 * schematic comes from the "stage" extra or, failing that, from shared preferences, which onPause
 * writes back. Tapping a labeled shape opens an editor on a copy of its property, and the OK or
 * cancel id that later reaches onClick applies or drops that copy. The schematic object serves as
 * the shared lock for savePreferences, the OK edit and the task's computation. Chart and Monte
 * Carlo screens are started for results, and the settings they return are kept and persisted.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.Listener;

import model.Schematic;
import model.Component;
import model.ESeries;
import model.CalcException;
import model.CircuitElement;
import model.Series;
import model.Simulation;

import app.filter.FilterModel;

import java.io.Serializable;

import drawing.Labeled;
import drawing.Shape;

import converter.ComponentModel;

import widgets.ValueEditDialog2;
import widgets.SchematicView;
import widgets.UiHelper;

public final class ReverseActivity extends Activity implements Listener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private ImageButton chartButton;
	private Component pendingEdit;
	private ImageButton infoButton;
	private ImageButton resetButton;
	private SchematicView schematicView;
	private Spinner resSpinner, capSpinner, indSpinner;
	/**
	 * Non-null only while a computation runs. It is set in onClick and cleared in the task's
	 * onPostExecute or onCancelled, and while set it blocks a second run and the clear action.
	 */
	private volatile ProgressTask simulationTask = null;
	private TextView titleView;
	/**
	 * Null when nothing is loaded, which disables the info, chart and reset buttons and limits the
	 * popup menu to help.
	 */
	private CircuitElement schematic = null;
	/**
	 * These settings are handed to and returned from the chart screens (request codes 1 to 3) and
	 * the Monte Carlo screen (code 4), and are kept across sessions in preferences.
	 */
	private Serializable chartSettings = null, simulationSettings = null;

	private ESeries selectedCap() {
		return (ESeries)capSpinner.getSelectedItem();
	}

	private ESeries selectedInd() {
		return (ESeries)indSpinner.getSelectedItem();
	}

	private ESeries selectedRes() {
		return (ESeries)resSpinner.getSelectedItem();
	}

	/**
	 * The schematic and the three series rows share one try block, so an unknown stored series
	 * name also drops the schematic. Chart and simulation settings fall back to null
	 * independently. Missing series keys default to E96 for resistors and E24 for capacitors and
	 * inductors.
	 */
	private void loadPreferences() {
		final SharedPreferences prefs = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
		try {
			schematic = (CircuitElement)TheApp.decodeObject(prefs.getString("Reverse", null));
			resSpinner.setSelected(false);
			resSpinner.setSelection(ESeries.valueOf(prefs.getString("RevResRow", ESeries.E96.name())).ordinal(), false);
			capSpinner.setSelected(false);
			capSpinner.setSelection(ESeries.valueOf(prefs.getString("RevCapRow", ESeries.E24.name())).ordinal(), false);
			indSpinner.setSelected(false);
			indSpinner.setSelection(ESeries.valueOf(prefs.getString("RevIndRow", ESeries.E24.name())).ordinal(), false);
		} catch(Exception ignored) {
			schematic = null;
		}
		try {
			chartSettings = TheApp.decodeObject(prefs.getString("RevChartSettings", null));
		} catch(Exception ignored) {
			chartSettings = null;
		}
		try {
			simulationSettings = TheApp.decodeObject(prefs.getString("SimulationSettings", null));
		} catch(Exception ignored) {
			simulationSettings = null;
		}
	}

	/**
	 * The schematic, both settings objects and the three series names are stored only when a
	 * schematic exists. With none, only the stored schematic is removed and the other keys keep
	 * their old values. Encoding runs under the schematic's lock, so it waits for any computation
	 * writing into the same object.
	 */
	private void savePreferences() {
		final SharedPreferences.Editor prefs = getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
		if(schematic != null) {
			final String encoded;
			synchronized(schematic) {
				encoded = TheApp.encodeObject(schematic);
			}
			prefs.putString("Reverse", encoded).putString("RevChartSettings", TheApp.encodeObject(chartSettings)).putString("SimulationSettings", TheApp.encodeObject(simulationSettings)).putString("RevResRow", ((ESeries)resSpinner.getSelectedItem()).name()).putString("RevCapRow", ((ESeries)capSpinner.getSelectedItem()).name()).putString("RevIndRow", ((ESeries)indSpinner.getSelectedItem()).name());
		} else prefs.remove("Reverse");
		prefs.apply();
	}

	private void updateButtons() {
		final boolean enabled = schematic != null;
		infoButton.setEnabled(enabled);
		chartButton.setEnabled(enabled);
		resetButton.setEnabled(enabled);
	}

	/**
	 * Keeps the field, the button states, the drawing and the title in step; a null schematic
	 * clears the view layers and empties the title.
	 */
	private void setSchematic(CircuitElement schematic) {
		this.schematic = schematic;
		updateButtons();
		if(schematic == null) {
			schematicView.clearLayers();
			schematicView.invalidate();
			titleView.setText("");
		} else {
			schematicView.setSchematic(schematic.collectProperties(true));
			titleView.setText(getString(R.string.TitleReverse1, schematic.kind.toString()));
		}
	}

	/**
	 * The chart button is visible only when the schematic exposes a FilterModel or a Series.
	 */
	private void updateChartButton() {
		chartButton.setVisibility(schematic != null && (schematic.asType(FilterModel.class) != null || schematic.asType(Series.class) != null) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds layer 0 from the current property list after a computation ends or is cancelled; a
	 * non-null schematic is required.
	 */
	private void refreshSchematic() {
		schematicView.appendToLayer(schematic.listProperties(true), 0);
		schematicView.invalidate();
	}

	/**
	 * The first view the schematic exposes wins: FilterModel, then Series, then ComponentModel.
	 * Each has its own chart screen and request code 1, 2 or 3 so that onActivityResult can store
	 * the returned settings. If none applies, nothing starts.
	 */
	private void openChart() {
		Object chart;
		Intent request;
		int reqId;
		if((chart = schematic.asType(FilterModel.class)) != null) {
			request = new Intent(this, ChartFilterActivity.class).putExtra("filter", (FilterModel)chart).putExtra("settings", chartSettings);
			reqId = 1;
		} else if((chart = schematic.asType(Series.class)) != null) {
			request = new Intent(this, ChartBodePlotActivity.class).putExtra("bode", (Series)chart).putExtra("settings", chartSettings);
			reqId = 2;
		} else if((chart = schematic.asType(ComponentModel.class)) != null) {
			request = new Intent(this, ChartSMPSBodePlotActivity.class).putExtra("bode", (ComponentModel)chart).putExtra("settings", chartSettings);
			reqId = 3;
		} else return;
		startActivityForResult(request, reqId);
	}

	@Override
	public void onEntry(int row, Shape element) {
		if(element instanceof Labeled) {
			Component prop = schematic.findProperty(((Labeled)element).getLabel(), true);
			if(prop != null) {
				pendingEdit = new Component(prop);
				ValueEditDialog2.showEditor(this, this, false, pendingEdit, selectedRes(), selectedCap(), selectedInd());
			}
		}
	}

	@Override
	public void onRemove(int row) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK keeps the old settings. Codes 1 to 3 come from the chart
		// screens started in openChart, and code 4 comes from the Monte Carlo screen.
		if(resultCode == RESULT_OK) switch(requestCode) {
			case 1: case 2: case 3:
				chartSettings = data.getSerializableExtra("settings");
				break;
			case 4:
				simulationSettings = data.getSerializableExtra("settings");
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back reopens the wizard, passing the current schematic kind when there is one, and then
		// finishes this activity.
		final Intent request = new Intent(this, WizardActivity.class);
		if(schematic != null) request.putExtra("sch", schematic.kind);
		startActivity(request);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.drawable.ico_wizard:
				final Intent request = new Intent(this, WizardActivity.class);
				if(schematic != null) request.putExtra("sch", schematic.kind);
				startActivity(request);
				finish();
				break;
			case R.drawable.ico_info:
				if(schematic != null) startActivity(new Intent(this, ReverseEditorActivity.class).putExtra("stage", schematic));
				break;
			case R.drawable.ico_chart:
				openChart();
				break;
			case R.drawable.ico_reset:
				// Starts a run only when none is in progress. The selected series' values are read
				// at this moment, so moving a spinner during the run does not affect it.
				if(simulationTask == null) {
					(simulationTask = new ReverseSimulationTask(this, selectedRes().getValues(), selectedCap().getValues(), selectedInd().getValues())).execute();
				}
				break;
			case R.drawable.ico_more:
				final PopupMenu popMenu = new PopupMenu(this, v);
				popMenu.setOnMenuItemClickListener(this);
				final Menu menu = popMenu.getMenu();
				// Items go in group 1, ordered from 2 upward in the order they are added. Monte
				// Carlo appears only when the schematic exposes a Simulation, share, clear and
				// resources need a schematic, and help is always present.
				int order = 2;
				if(schematic != null) {
					if(schematic.asType(Simulation.class) != null) menu.add(1, R.string.BtnPopMonte, order++, R.string.BtnPopMonte).setIcon(R.drawable.ico_monte_carlo);
					menu.add(1, R.string.BtnPopShare, order++, R.string.BtnPopShare).setIcon(R.drawable.ico_share);
					menu.add(1, R.string.BtnPopClear, order++, R.string.BtnPopClear).setIcon(R.drawable.ico_clear_sch);
					menu.add(1, R.string.BtnPopResources, order++, R.string.BtnPopResources).setIcon(R.drawable.ico_resources);
				}
				menu.add(1, R.string.BtnPopHelp, order++, R.string.BtnPopHelp).setIcon(R.drawable.ico_help);
				UiHelper.addMenuIcons(this, popMenu);
				popMenu.show();
				break;
			case R.string.BtnPropCancelId:
				pendingEdit = null;
				break;
			case R.string.BtnPropOkId:
				if(pendingEdit != null) {
					try {
						// The value change and the redraw of layer 0 run under the schematic lock,
						// so they cannot interleave with a running computation. A CalcException
						// shows its message, and pendingEdit is cleared in either case.
						synchronized(schematic) {
							schematic.setValue(pendingEdit.name, pendingEdit.baseValue);
							schematicView.appendToLayer(schematic.listProperties(true), 0);
						}
						schematicView.invalidate();
					} catch(CalcException error) {
						UiHelper.showErrorMessage(this, error.getMessage());
					}
					pendingEdit = null;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resSpinner = new Spinner(this);
		capSpinner = new Spinner(this);
		indSpinner = new Spinner(this);
		resSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
		capSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
		indSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
		// An incoming "stage" extra takes priority. Preferences, including the saved series rows,
		// are read only when that extra is absent.
		CircuitElement sch = (CircuitElement)getIntent().getSerializableExtra("stage");
		if(sch == null) {
			loadPreferences();
			sch = schematic;
		}
		final LinearLayout.LayoutParams fullLinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout content = new LinearLayout(this);
		content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		content.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout top = new LinearLayout(this);
		final LinearLayout.LayoutParams wideLinearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_wizard, this));
		top.addView(infoButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_info, this), wideLinearParams);
		top.addView(chartButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_chart, this), wideLinearParams);
		top.addView(resetButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_reset, this), wideLinearParams);
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_more, this));
		content.addView(top, fullLinearParams);
		content.addView(titleView = UiHelper.createTitleView(this, ""), fullLinearParams);
		final LinearLayout bottom = new LinearLayout(this);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		bottom.addView(UiHelper.createRightAlignedText(this, R.string.SchLblResTol));
		bottom.addView(resSpinner, wideLinearParams);
		bottom.addView(UiHelper.createRightAlignedText(this, R.string.SchLblCapTol));
		bottom.addView(capSpinner, wideLinearParams);
		bottom.addView(UiHelper.createRightAlignedText(this, R.string.SchLblIndTol));
		bottom.addView(indSpinner, wideLinearParams);
		content.addView(bottom, fullLinearParams);
		// Weight 1 with zero height gives the schematic all the vertical space left below the
		// toolbar, title and series row.
		content.addView(schematicView = new SchematicView(this, this, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		// The intent extras decide the initial series, or E96/E24/E24 when they are absent, unless
		// loadPreferences has just restored them together with the saved schematic.
		if(schematic == null) {
			resSpinner.setSelection(getIntent().getIntExtra("res", ESeries.E96.ordinal()), false);
			capSpinner.setSelection(getIntent().getIntExtra("cap", ESeries.E24.ordinal()), false);
			indSpinner.setSelection(getIntent().getIntExtra("ind", ESeries.E24.ordinal()), false);
		}
		setSchematic(sch);
		updateButtons();
		updateChartButton();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()) {
			case R.string.BtnPopClear:
				final TextView dialogTitle = new TextView(this);
				dialogTitle.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
				dialogTitle.setText(R.string.TitleConfirm);
				dialogTitle.setGravity(Gravity.CENTER);
				final TextView dialogText = new TextView(this);
				dialogText.setText(R.string.SchMsgClearConfirm);
				dialogText.setGravity(Gravity.CENTER_HORIZONTAL);
				new AlertDialog.Builder(this).setCustomTitle(dialogTitle).setView(dialogText).setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming does nothing while a computation runs, because the task and
						// its completion callbacks still use the current schematic.
						if(simulationTask == null) setSchematic(null);
					}
				}).setNegativeButton(R.string.BtnTxtCancel, null).show();
				break;
			case R.string.BtnPopHelp:
				// With a schematic, the help topic is the name of its kind. Without one, help
				// opens with "help" and "reverse" as its arguments.
				UiHelper.showHelp(this, schematic != null ? schematic.kind.name() : "help", schematic != null ? null : "reverse");
				break;
			case R.string.BtnPopShare:
				if(schematic == null) break;
				// The report is built under the Light shape theme, and the app's current theme is
				// restored afterwards whether or not sharing succeeded.
				Shape.applyTheme("Light");
				try {
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/html").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Intent.EXTRA_SUBJECT, TheApp.sanitizeFileName(schematic.kind.toString())).putExtra(Intent.EXTRA_TEXT, HtmlReport.buildCascadeReport(schematic, selectedRes(), selectedCap(), selectedInd())), getString(R.string.TitleShareDesign)));
				} catch(Exception error) {
					UiHelper.showErrorMessage(this, error.getLocalizedMessage());
				}
				Shape.applyTheme(TheApp.currentThemeName());
				break;
			case R.string.BtnPopResources:
				// Assumes the schematic kind is a Schematic. Its settings and notes are encoded to
				// strings for the "tools" and "notes" extras, which ResourceListActivity decodes.
				if(schematic != null) startActivity(new Intent(this, ResourceListActivity.class).putExtra("tools", TheApp.encodeObject(((Schematic)schematic.kind).getSettings())).putExtra("notes", TheApp.encodeObject(((Schematic)schematic.kind).getNotes())));
				break;
			case R.string.BtnPopMonte:
				Object simulation;
				if(schematic != null && (simulation = schematic.asType(Simulation.class)) != null) {
					// Request code 4 routes the returned settings into simulationSettings.
					startActivityForResult(new Intent(this, MonteCarloActivity.class).putExtra("monte", ((Simulation)simulation).getCircuit()).putExtra("res", selectedRes()).putExtra("cap", selectedCap()).putExtra("ind", selectedInd()).putExtra("settings", simulationSettings), 4);
				}
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		savePreferences();
		super.onPause();
	}

	/**
	 * Reaches the activity through the inherited activity field and skips its work whenever that
	 * field is null. The computation runs under the schematic's lock, and both completion paths
	 * redraw the schematic and clear simulationTask so a new run can start.
	 */
	private static final class ReverseSimulationTask extends ProgressTask {

		private ReverseSimulationTask(Activity activity, double[] res, double[] cap, double[] ind) {
			super(activity, res, cap, ind);
		}

		@Override
		protected void cancelWork() {
			final ReverseActivity activity = (ReverseActivity)this.activity;
			// Asks the schematic itself to cancel, since the work runs inside its computeAll.
			if(activity != null) activity.schematic.cancel();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			final ReverseActivity activity = (ReverseActivity)this.activity;
			if(activity != null) {
				activity.refreshSchematic();
				activity.simulationTask = null;
			}
		}

		@Override
		protected Boolean doInBackground(double[]... params) {
			final ReverseActivity activity = (ReverseActivity)this.activity;
			if(activity != null) {
				final CircuitElement schematic = activity.schematic;
				synchronized(schematic) {
					schematic.computeAll(resValues, capValues, indValues);
				}
			}
			// Returns true even when the activity was gone and nothing was computed.
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			final ReverseActivity activity = (ReverseActivity)this.activity;
			if(activity != null) {
				activity.refreshSchematic();
				activity.simulationTask = null;
			}
		}
	}
}
