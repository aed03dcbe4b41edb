package com.garsavio.calculator;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.views.UiHelper;

/** A common calculator activity, which wraps selected contained calculator fragment.<p>
 * */
public final class CalculatorActivity extends Activity
implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	// Constants.
	/** An identifier of the contained fragment.<p> */
	private static final int FRAGMENT_ID = 12345;
	// Visual components, which need direct access through the code.
	/** The calculator type selector.<p> */
	private Spinner calcSpinner;

	/**
	 * Button ids are the drawable resource ids the icon buttons were created with, so each case
	 * must match the icon passed to UiHelper.createIconButton in onCreate.
	 */
	@Override public final void onClick(View view) {
		switch (view.getId()) {
		case R.drawable.ico_close:
			finish();
			break;
		case R.drawable.ico_calc:
			// Only moves the selector; the fragment swap follows through onItemSelected, and
			// nothing is replaced if the calculator type is already selected.
			calcSpinner.setSelection(CalcType.Calculator.ordinal());
			break;
		case R.drawable.ico_copy: {
			// Put result to the clipboard.
			String text = ((ResultFragment) getFragmentManager().findFragmentById(FRAGMENT_ID)).getResultText();
			// An empty result copies nothing and shows no message.
			if (text != null && !text.isEmpty()) {
				// Put text to the clipboard.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(
						CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
					// Show notify message.
					UiHelper.showInfo(this,
							getString(R.string.CalcMsgCopy1, text));
				}
			}
			break; }
		case R.drawable.ico_paste_down_left: {
			// Paste from the clipboard.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Only plain-text clips are pasted; anything else on the clipboard is ignored without
			// a message.
			if (clipboard != null && clipboard.hasPrimaryClip()) {
				ClipDescription description = clipboard.getPrimaryClipDescription();
				if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					ClipData clip = clipboard.getPrimaryClip();
					if (clip != null) {
						((ResultFragment) getFragmentManager()
								.findFragmentById(FRAGMENT_ID)).pasteText(clip
										.getItemAt(0).getText().toString());
					}
				}
			}
			break; }
		case R.drawable.ico_help:
			// Show help for the calculator.
			UiHelper.showHelp(this, "Calc"+((CalcType) calcSpinner.getSelectedItem()).name(), null);
			break;
		}
	}

	/**
	 * The theme and the no-title feature are set before super.onCreate, because a window feature
	 * has to be requested before any content is attached.
	 */
	@Override protected final void onCreate(Bundle savedInstanceState) {
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Create visual components.
		calcSpinner = new Spinner(this);
		calcSpinner.setAdapter(new ArrayAdapter<CalcType>(this, android.R.layout.simple_spinner_item, CalcType.list()));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout buttonsLayout = new LinearLayout(this);
		ViewGroup.LayoutParams alignParentLeft = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A large screen gets one row of buttons with the selector stretched between them; other
		// screens get two rows so the selector keeps its full width.
		if (TheApp.isLargeScreen()) {
			// Large screen - all the controls in a single line.
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_close, this));
			buttonsLayout.addView(calcSpinner, new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_calc, this));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_copy, this));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_paste_down_left, this));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_help, this));
		}
		else {
			// Other screens - a title line and a selector line.
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_close, this));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_copy, this));
			// Add fragment header.
			TextView tv = new TextView(this);
			tv.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
			tv.setText(R.string.CalcTitle);
			tv.setGravity(Gravity.CENTER);
			buttonsLayout.addView(tv, new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_paste_down_left, this));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_help, this));
			root.addView(buttonsLayout, alignParentLeft);
			// Add the fragment selector.
			buttonsLayout = new LinearLayout(this);
			buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
			buttonsLayout.addView(calcSpinner, new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			buttonsLayout.addView(UiHelper.createIconButton(this, 48f, 36f, R.drawable.ico_calc, this));
		}
		root.addView(buttonsLayout, alignParentLeft);
		root.addView(UiHelper.createDivider(this));
		// Add fragment container.
		FrameLayout results = new FrameLayout(this);
		// The container takes FRAGMENT_ID so that replace() and findFragmentById() in this class
		// can locate the current calculator fragment.
		results.setId(FRAGMENT_ID);
		root.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		// Set event listeners.
		calcSpinner.setOnItemSelectedListener(this);
		// Load the state of the screen.
		String name = getIntent().getStringExtra("calc"); 
		// The "calc" extra overrides the remembered selection; only when it is absent is the last
		// type read from the preferences, defaulting to Calculator.
		if (name == null) {
			// Load a name of a selected screen from the application settings.
			try {
				SharedPreferences sp = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
				name = sp.getString("CalcType", CalcType.Calculator.name());
			} catch (Exception ex) { }
		}
		// An unknown or stale stored name falls back to the first list entry. The list position is
		// set from ordinal(), so CalcType.list() is assumed to be in declaration order.
		boolean set = false;
		for (CalcType type : CalcType.list()) {
			if (type.name().equals(name)) {
				calcSpinner.setSelection(type.ordinal());
				set = true;
				break;
			}
		}
		if (!set) calcSpinner.setSelection(0);
	}

	@Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == calcSpinner) {
			// Set a fragment for the current selected type.
			Fragment fragment = ((CalcType) parent.getSelectedItem()).createFragment();
			// Each selection builds a new fragment, so what the previous calculator held is not
			// kept across switches.
			getFragmentManager().beginTransaction().replace(FRAGMENT_ID, fragment).commit();
		}
	}

	@Override public final void onNothingSelected(AdapterView<?> parent) { }

	@Override protected final void onPause() {
		// Store the current state of the screen.
		TheApp.saveState((CalcType) calcSpinner.getSelectedItem(), null);
		// Call superclass.
		super.onPause();
	}

	@Override protected final void onStop() {
		// Store a name of the selected screen if this activity was launch like an independent.
		if (getIntent().getStringExtra("calc") == null) {
			SharedPreferences.Editor ed = getSharedPreferences(
					"CircuitCalculator", MODE_PRIVATE).edit();
			ed.putString("CalcType", ((CalcType) calcSpinner.getSelectedItem()).name());
			ed.apply();
		}
		// Call superclass.
		super.onStop();
	}

}
