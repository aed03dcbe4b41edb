package com.garsavio.circuitcalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import widgets.UiHelper;

final class ResetDialogBuilder extends AlertDialog.Builder implements
	DialogInterface.OnClickListener
{
	private final Spinner spinner;
	private final SelectionListener listener;

	/**
	 * Shows the dialog right away; the caller only needs to keep the listener. count is the number
	 * of cascades.
	 */
	ResetDialogBuilder(Context context, int count, SelectionListener listener)
	{
		super(context);

		// Store reference to the calling object
		this.listener = listener;

		// Create the dialog title
		TextView text = new TextView(context);
		text.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
		text.setText(R.string.TitleReset);
		text.setGravity(Gravity.CENTER);

		// Create the spinner
		this.spinner = new Spinner(context);

		// Create the list of cascade elements
		int displayCount = count > 1 ? count + 1 : 1;
		String[] displayItems = new String[displayCount];

		// "All elements" is the first entry in the list
		displayItems[0] = context.getString(R.string.SchLblAllElms);

		// Label each cascade
		for (int i = 1; i < displayCount; i++)
		{
			displayItems[i] = context.getString(R.string.ElmLblCascade) + " " + Integer.toString(i);
		}

		// Create the adapter
		ArrayAdapter adapter = UiHelper.createArrayAdapter(context, displayItems);

		// Add the items to the spinner
		this.spinner.setAdapter(adapter);

		// Add the dialog elements to the container
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
			);

		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		container.addView(this.spinner, params);

		// Show the dialog
		AlertDialog dialog = this.setCustomTitle(text)
			.setView(container)
			.setPositiveButton(R.string.BtnTxtOk, this)
			.setNegativeButton(R.string.BtnTxtCancel, null)
			.create()
			;

		dialog.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Report the selected index
		listener.onIndexSelected(this.spinner.getSelectedItemPosition());
	}
}
