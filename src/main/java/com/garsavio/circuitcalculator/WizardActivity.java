package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.notes.NoteTopic;
import com.garsavio.notes.NotesActivity;
import com.garsavio.tools.CalcType;
import com.garsavio.tools.ToolsActivity;

import model.CircuitElement;
import model.CompositeElement;
import model.Indexed;
import model.ProxyBoard;
import model.Schematic;
import widgets.UiHelper;

/**
 * Wizard: picks a circuit family on the start page, a topology in the family's grid, then its
 * requirements, and hands the built circuit to SchematicActivity. Calculators and notes picked on
 * the start page open in their own activities.
 */
public final class WizardActivity extends Activity implements View.OnClickListener
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		final Context myContext = this;
		final LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout mainLayout = new LinearLayout(myContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		/* top panel */

		LinearLayout buttons = new LinearLayout(myContext);
		TextView titleButton = UiHelper.createTextButton(myContext, R.string.AppName, this);
		titleButton.setCompoundDrawablesWithIntrinsicBounds(UiHelper.createTintedImage(myContext, R.drawable.ico_wizard).getDrawable(), null, null, null);
		buttons.addView(titleButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		buttons.addView(okButton = UiHelper.createDefaultIconButton(myContext, R.drawable.ico_apply, this));
		buttons.addView(UiHelper.createDefaultIconButton(myContext, R.drawable.ico_help, this));
		mainLayout.addView(buttons, fullWidth);
		mainLayout.addView(UiHelper.createSeparator(myContext));

		/* content area: the same container id as the other fragment hosts */

		FrameLayout contentArea = new FrameLayout(myContext);
		contentArea.setId(12345);
		mainLayout.addView(contentArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(mainLayout);

		// After a restart the fragment manager has restored the page that was shown.
		if (savedInstanceState != null)
		{
			okButton.setVisibility(getFragmentManager().findFragmentById(12345) instanceof CircuitInputFragment ? View.VISIBLE : View.GONE);
			return;
		}

		// "circuit" edits the current circuit; "sch" opens the grid of that circuit's family with it
		// selected.
		CompositeElement circuit = (CompositeElement)getIntent().getSerializableExtra("circuit");
		Indexed schematic = (Indexed)getIntent().getSerializableExtra("sch");
		if (circuit != null)
			showInput(circuit);
		else if (schematic != null)
			openItem(schematic, null);
		else
			showStart(null);
	}

	/**
	 * Opens an item of the start page: a calculator, a note (with its sub-page key) or a circuit
	 * family, whose grid then shows the item selected.
	 */
	public final void openItem(Indexed item, String key)
	{
		if (item instanceof CalcType)
			startActivity(new Intent(this, ToolsActivity.class).putExtra("calc", item.name()));
		else if (item instanceof NoteTopic)
			startActivity(new Intent(this, NotesActivity.class).putExtra("note", item.name()).putExtra("sub", key));
		else
		{
			Fragment picker = SchematicPickerFragment.newInstance();
			picker.getArguments().putSerializable("sch", item);
			show(picker);
		}
	}

	/**
	 * Takes the picked topology's circuit, wrapped in a composite unless it is one, to its
	 * requirements page.
	 */
	public final void selectSchematic(Enum schematic)
	{
		CircuitElement element = ((Schematic)schematic).getChart();
		showInput(element instanceof CompositeElement ? (CompositeElement)element : new ProxyBoard(element));
	}

	private void showStart(Indexed schematic)
	{
		Fragment start = StartFragment.newInstance();
		start.getArguments().putSerializable("sch", schematic);
		show(start);
	}

	private void showInput(CompositeElement circuit)
	{
		Fragment input = CircuitInputFragment.newInstance();
		input.getArguments().putSerializable("circuit", circuit);
		show(input);
	}

	private void show(Fragment fragment)
	{
		UiHelper.hideKeyboard(this);
		getFragmentManager().beginTransaction().replace(12345, fragment).commitNow();
		okButton.setVisibility(fragment instanceof CircuitInputFragment ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onBackPressed()
	{
		// Back steps from the requirements to the family's grid, and from the grid to the start page.
		Fragment current = getFragmentManager().findFragmentById(12345);
		if (current instanceof CircuitInputFragment)
			openItem((Indexed)((CompositeElement)current.getArguments().getSerializable("circuit")).kind, null);
		else if (current instanceof SchematicPickerFragment)
			showStart((Indexed)((SchematicPickerFragment)current).getSelectedSchematic());
		else
			super.onBackPressed();
	}

	@Override
	public final void onClick(View v)
	{
		Fragment current = getFragmentManager().findFragmentById(12345);
		switch (v.getId())
		{
			case R.string.AppName:
				showStart(null);
				break;
			case R.drawable.ico_apply:
				CompositeElement circuit = ((CircuitInputFragment)current).buildCircuit();
				// buildCircuit has shown the error and returned null when a requirement is invalid.
				if (circuit != null)
				{
					startActivity(new Intent(this, SchematicActivity.class).putExtra("new", circuit));
					finish();
				}
				break;
			case R.drawable.ico_help:
				if (current instanceof CircuitInputFragment)
					UiHelper.showHelp(this, ((CircuitInputFragment)current).typeName(), "in");
				else if (current instanceof SchematicPickerFragment)
					UiHelper.showHelp(this, ((SchematicPickerFragment)current).selectedName(), null);
				else
					UiHelper.showHelp(this, "help", "wizard");
				break;
		}
	}

	private View okButton;
}
