package com.garsavio.circuitcalculator;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import model.CompositeElement;
import model.Message;
import model.ParamMap;
import widgets.UiHelper;

import java.util.ArrayList;
import java.util.Map;

/**
*	Displays a set of input fields/controls for entering
*	directly editable circuit properties.
*/

public final class CircuitInputFragment extends Fragment implements
	android.widget.AdapterView.OnItemSelectedListener,
	TextWatcher
{
	/**
	 * Set in onCreateView from the "circuit" argument; read by every handler afterwards, and
	 * cleared in onDestroy.
	 */
	private CompositeElement circuit;		// The circuit element being edited
	private ParamMap elements;				// Collection of circuit element
											// properties and their values
	private ArrayList bindings;				// List of UI controls on screen, used for reading out values
	/**
	 * The name reads backwards: true means input is live, false means a write-back is in progress
	 * and afterTextChanged returns at once.
	 */
	private boolean updating;				// Cleared while derived values are written back
											// to the fields, which disables the method that
											// responds to changes in user-editable properties,
											// to prevent infinite recursion

	private static final class FieldBinding
	{
		private final Object key;
		private final View view;

		private FieldBinding(Object propertyKey, View propertyView)
		{
			this.key = propertyKey;
			this.view = propertyView;
		}
	}

	private static final class KeySpinner extends Spinner
	{
		private final Object key;

		private KeySpinner(Context context, Object property)
		{
			super(context);
			this.key = property;
		}
	}

	public CircuitInputFragment()
	{
		// Starts true so the first user edit is handled; setText calls in onCreateView run before
		// the listener is attached.
		this.updating = true;
	}

	public static CircuitInputFragment newInstance()
	{
		CircuitInputFragment fragment = new CircuitInputFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	final String typeName()
	{
		return this.circuit.kind.name();
	}

	@Override
	public final void afterTextChanged(Editable editable)
	{
		// Ignore changes made while derived values are being written back.
		if (this.updating == false) return;

		// Stays null when no EditText owns the changed buffer, so the method returns without
		// calling the circuit.
		FieldBinding fb = null;

		// Find the editable text field which controls
		// the selected circuit element property.
		for (Object o : this.bindings)
		{
			fb = (FieldBinding)o;

			if (fb.view instanceof EditText &&
				((EditText)fb.view).getEditableText() == editable)
			{
				// Match found.
				break;
			}

			fb = null;
		}

		if (fb == null) return;

		// Pass the changed property to the circuit element.
		// The circuit element will respond with any derived property values.
		this.updating = false;

		// A null result means nothing derived; only EditText fields whose key has a non-null value
		// are overwritten, others keep their text.
		Map derivedValues = this.circuit.mapValues(fb.key, editable);

		if (derivedValues != null)
		{
			for (Object o : this.bindings)
			{
				fb = (FieldBinding)o;

				if (fb.view instanceof EditText)
				{
					Object value = derivedValues.get(fb.key);

					if (value != null)
					{
						((EditText)fb.view).setText(value.toString());
					}
				}
			}
		}

		// Not in a finally block, so an exception from mapValues leaves the flag false and all
		// later text edits are ignored.
		this.updating = true;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Copies every field's current text or selection into its property Message, then loads the
	 * whole set into the circuit. Returns null after showing an error message if any step throws.
	 */
	final CompositeElement buildCircuit()
	{
		// Write the field values back to the properties and load them into the circuit.
		try
		{
			for (Object o : this.bindings)
			{
				FieldBinding fb = (FieldBinding)o;
				Message p = null;
				Object value = null;

				if (fb.view instanceof EditText)
				{
					// Assumes every bound key is still present in elements; a missing key throws
					// on p.value and ends up in the catch below.
					p = (Message)this.elements.get(fb.key);
					value = ((EditText)fb.view).getText().toString();
				}
				else if (fb.view instanceof Spinner)
				{
					p = (Message)this.elements.get(fb.key);
					value = ((Spinner)fb.view).getSelectedItem();
				}
				else continue;

				// EditText values are stored as String and Spinner values as the selected adapter
				// item; any conversion is left to loadProperties.
				p.value = value;
			}

			this.circuit.loadProperties(this.elements);

			return this.circuit;
		}
		catch (Exception x)
		{
			// On any error the message is shown,
			// after which the circuit returned is null.
			UiHelper.showErrorMessage(getActivity(), x.getMessage());
			return null;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
			));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
			);

		// Get the circuit element to be edited
		this.circuit = (CompositeElement)this.getArguments().getSerializable("circuit");
		// Bindings follow the on-screen order of the fields, which the loops in afterTextChanged
		// and onItemSelected rely on.
		this.bindings = new ArrayList(4);

		// Get mapping of circuit element properties
		this.elements = circuit.getPropertySet();

		// Add heading
		TextView heading = UiHelper.createTitleView(getActivity(), this.circuit.kind.toString());
		root.addView(heading, params);

		// Add input fields for editable circuit element properties
		TableLayout table = new TableLayout(getActivity());
		TableRow row = null;
		View firstField = null;
		LinearLayout cell = null;
		int rowPos = 0, colPos = 0;
		// Ids start at 1 and go up by one for each field, text or drop-down alike.
		int fieldId = 1;	// Sequential view id of the input fields

		TableRow.LayoutParams tableParams = new TableRow.LayoutParams(
			0,											// Column width
			TableRow.LayoutParams.MATCH_PARENT,			// Height
			1.0f										// Relative weight
			);

		// Check for a customized layout
		float[][] layout = circuit.getPoints();

		// With a layout from getPoints, layout[r][c] gives the weight of field c in row r, and
		// several properties share one row and cell. Without one, each property gets its own row.
		// For example {{2,1},{1}} puts two fields weighted 2:1 in row 0 and one field in row 1.
		for (Object key : this.elements.keySet())
		{
			Message msg = (Message)this.elements.get(key);

			// Skip properties that get no input field
			if (msg.isSpecial()) continue;

			// Check layout format
			if (layout == null || colPos == 0)
			{
				// Start new data row
				row = new TableRow(getActivity());

				// Start a new parameter label at the start of the row
				TextView label = new TextView(getActivity());
				label.setText(msg.text + ":");
				label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				row.addView(label, new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.MATCH_PARENT
					));

				// Open the cell holding the input fields of the row
				cell = new LinearLayout(getActivity());
			}

			// Every property after the first in a shared row gets its label inside the cell, not
			// in the row's label column.
			if (layout != null && colPos > 0)
			{
				// Continue a parameter label inside the cell
				TextView label = new TextView(getActivity());
				label.setText(msg.text + ":");
				label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				cell.addView(label, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT
					));
			}

			// Add parameter input field
			View field;

			// Code 5 marks a property chosen from msg.args; every other code gets a free text
			// field.
			if (msg.code != 5)
			{
				EditText edit = (EditText)(field = UiHelper.createInputField(getActivity(), fieldId++));
				edit.setText(msg.value.toString());
				edit.addTextChangedListener(this);

				// Only text fields can take focus on open; a form made only of drop-downs shows no
				// keyboard.
				if (firstField == null) firstField = field;
			}
			else
			{
				// Create a drop-down list of the allowed values
				Spinner select = (Spinner)(field = new KeySpinner(getActivity(), key));
				field.setId(fieldId++);

				// Initialize the adapter and select the current item
				ArrayAdapter adapter = UiHelper.createArrayAdapter(getActivity(), msg.args);
				select.setAdapter(adapter);
				select.setSelected(false);
				// Passes animate=false and is set before the listener is attached, so restoring
				// the current value does not call mapValues.
				select.setSelection(adapter.getPosition(msg.value), false);

				select.setOnItemSelectedListener(this);
			}

			// Add input field to row
			if (layout != null)
			{
				float fieldWeight = 1.0f;	// Default to cell-width

				// Outside the layout table the field falls back to weight 1, and colPos does not
				// advance.
				if (layout.length > rowPos)
				{
					float[] points = layout[rowPos];
					if (points.length > colPos)
					{
						// Weighted field
						fieldWeight = points[colPos];
						colPos++;
					}
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					0,										// Width affected by relative weights
					LinearLayout.LayoutParams.MATCH_PARENT,	// Height filling the row
					fieldWeight								// Relative weight
					);

				cell.addView(field, lp);
			}
			else cell.addView(field, tableParams);

			// Reference the capture field
			this.bindings.add(new FieldBinding(key, field));

			// Advance to next row
			if (layout == null || layout.length > rowPos && colPos >= layout[rowPos].length)
			{
				// Close the parameter container cell
				row.addView(cell, tableParams);

				// Complete the row
				table.addView(row);

				rowPos++;
				colPos = 0;
			}
		}

		// Add the property table to the UI
		ScrollView property_sheet = new ScrollView(getActivity());
		property_sheet.addView(table);

		LinearLayout centering = new LinearLayout(getActivity());
		centering.setGravity(Gravity.CENTER_VERTICAL);
		centering.addView(property_sheet, params);

		// Add to layout
		root.addView(centering, (ViewGroup.LayoutParams)root.getLayoutParams());

		if (firstField != null)
		{
			// Set focus on the first parameter and show the keyboard
			firstField.requestFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which onStop does.
			if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		return root;
	}

	@Override
	public void onDestroy()
	{
		this.elements = null;
		this.circuit = null;
		this.bindings = null;
		super.onDestroy();
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		// The cast is valid because this listener is only set on KeySpinner instances.
		KeySpinner spin = (KeySpinner)parent;
		Object result = spin.getSelectedItem();
		// Like afterTextChanged this clears updating, so setText here does not run
		// afterTextChanged for each changed field.
		this.updating = false;
		Map values = this.circuit.mapValues(spin.key, result);

		if (values != null)
		{
			for (Object o : this.bindings)
			{
				FieldBinding fb = (FieldBinding)o;

				if (fb.view instanceof EditText)
				{
					Object value = values.get(fb.key);

					if (value != null)
					{
						((EditText)fb.view).setText(value.toString());
					}
				}
			}
		}

		this.updating = true;
	}

	@Override
	public final void onNothingSelected(AdapterView parent)
	{
	}

	@Override
	public final void onStop()
	{
		// Hide the virtual keyboard.
		UiHelper.hideKeyboard(getActivity());
		super.onStop();
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
