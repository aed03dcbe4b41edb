/*
 * Lets the user edit any two of the levels A, B and their sum S and derives the third. Tapping a
 * labelled part calls onEntry, which opens a value editor. Confirming calls onClick, which passes
 * the edit to setAttenuation and redraws the results. setAttenuation uses mode and state to
 * remember the two most recently edited levels and recomputes the other one with deriveA, deriveB
 * or deriveS. buildResultItems also shows the sum for directly and inversely correlated signals,
 * computed by combineLevels.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import model.UnitFormatter;
import model.Component;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import app.util.Listener;
import drawing.Ellipse;
import drawing.Labeled;
import drawing.Shape;
import drawing.Line;
import drawing.TextLabel;
import widgets.ValueEditDialog2;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * A tool that adds two signal levels given in decibels, both for uncorrelated and for correlated signals.
 */
public final class RaltatecFragment extends BaseToolFragment implements Listener, View.OnClickListener {
	private SchematicView schematic = null;
	/**
	 * Holds the value being edited between onEntry opening the editor and onClick applying it.
	 */
	private Component selectedItem = null;
	/**
	 * mode names the level edited last (1 for A, 2 for B, 3 for S) and state names the one edited
	 * before it. Those two stay fixed and the third is derived; zero in both means nothing has
	 * been edited yet.
	 */
	private int state = 0, mode = 0;
	/**
	 * Levels in decibels; S is the uncorrelated (power) sum of A and B.
	 */
	private double attenuationA, attenuationB, attenuationS;

	// Level of the sum of two signals; the coefficient is 1 for direct and -1 for inverse correlation.
	private double combineLevels(double coefficient) {
		// Converts decibels to amplitude ratios, so totalPower is (a + b)² for coefficient 1 and
		// (a - b)² for -1. Example: A = B = 0 dB gives 4, about 6.02 dB, for direct correlation.
		// For inverse correlation, equal levels give zero power and Math.log10 returns negative
		// infinity.
		double lossA = Math.pow(10, attenuationA / 20), lossB = Math.pow(10, attenuationB / 20);
		double powerFromBoth = coefficient * 2 * lossA * lossB;
		double totalPower = lossA * lossA + lossB * lossB + powerFromBoth;
		return 10 * Math.log10(totalPower);
	}

	/**
	 * This method builds list of items that display results of a calculation.
	 */
	private ArrayList buildResultItems() {
		ArrayList result = new ArrayList(5);
		Component property = new Component(null, "A", -49, UnitFormatter.formatDb(attenuationA));
		result.add(property);
		property = new Component(null, "B", -49, UnitFormatter.formatDb(attenuationB));
		result.add(property);
		property = new Component(null, "S", -49, UnitFormatter.formatDb(attenuationS));
		result.add(property);
		double correlation = combineLevels(1);
		property = new Component(null, "C", -49, TheApp.formatString(R.string.CalcSchDirCorr1, UnitFormatter.formatDb(correlation)));
		result.add(property);
		correlation = combineLevels(-1);
		property = new Component(null, "I", -49, TheApp.formatString(R.string.CalcSchInvCorr1, UnitFormatter.formatDb(correlation)));
		result.add(property);
		return result;
	}

	/**
	 * Linear power left for the other input once the known level is taken out of S; it is zero or
	 * negative when the known level is at or above S. Example: S = 0 dB and known = -3.01 dB leave
	 * about 0.5.
	 */
	private double residualPower(double knownAttenuation) {
		double totalPower = Math.pow(10, attenuationS / 10);
		double knownPower = Math.pow(10, knownAttenuation / 10);
		return totalPower - knownPower;
	}

	private void resetAttenuation() {
		// Gives each input half the power of S, about 3.01 dB below it.
		attenuationB = attenuationA = 10 * Math.log10(Math.pow(10, attenuationS * 0.1) * 0.5);
	}

	private void setAttenuation(String name, double newAttenuation) {
		// Only single value can be changed at a time.
		// We will derive other value from that, when possible.
		switch (name) {
			// After a B edit, or no edit, S is derived from A and B; after an S edit, B is derived
			// from A and S. mode becomes 1 and state records the previous edit.
			case "A":
				attenuationA = newAttenuation;
				switch (mode) {
					case 1:
						switch (state) {
							case 2:
								break;
							case 3:
								deriveB(true);
								return;
							default:
								return;
						}
						break;
					case 3:
						deriveB(true);
						mode = 1;
						state = 3;
						return;
					default:
						deriveS();
						mode = 1;
						state = 2;
						return;
				}
				break;
			// Mirrors the A case with the roles of A and B swapped.
			case "B":
				attenuationB = newAttenuation;
				switch (mode) {
					case 2:
						switch (state) {
							case 1:
								break;
							case 3:
								deriveA(true);
								return;
							default:
								return;
						}
						break;
					case 3:
						deriveA(true);
						mode = 2;
						state = 3;
						return;
					default:
						deriveS();
						mode = 2;
						state = 1;
						return;
				}
				break;
			// Editing S keeps whichever of A and B was edited last and derives the other; with no
			// earlier edit, A is kept.
			case "S":
				attenuationS = newAttenuation;
				switch (mode) {
					case 2:
						deriveA(false);
						mode = 3;
						state = 2;
						return;
					case 3:
						switch (state) {
							case 1:
								deriveB(false);
								return;
							case 2:
								deriveA(false);
								return;
							default:
								return;
						}
					default:
						deriveB(false);
						mode = 3;
						state = 1;
						return;
				}
			default:
				return;
		}
		// Reached only through the breaks above, when A and B form the fixed pair.
		deriveS();
	}

	/**
	 * all is true when A was edited; if B already reaches S, S is recomputed instead. When S was
	 * edited (all false) and cannot hold B, both inputs are reset to equal halves of S.
	 */
	private void deriveA(boolean all) {
		double powerLeft = residualPower(attenuationB);
		if (powerLeft > 0) {
			attenuationA = 10 * Math.log10(powerLeft);
		} else if (all) {
			deriveS();
		} else {
			resetAttenuation();
		}
	}

	private void deriveB(boolean all) {
		double powerLeft = residualPower(attenuationA);
		if (powerLeft > 0) {
			attenuationB = 10 * Math.log10(powerLeft);
		} else if (all) {
			deriveS();
		} else {
			resetAttenuation();
		}
	}

	/**
	 * Power sum of uncorrelated signals. Example: A = B = -115 dB gives S of about -111.99 dB.
	 */
	private void deriveS() {
		double aPower = Math.pow(10, attenuationA / 10), bPower = Math.pow(10, attenuationB / 10);
		attenuationS = 10 * Math.log10(aPower + bPower);
	}

	/**
	 * Opens an editor for the value of the clicked labelled part.
	 *
	 * @param layerIndex Index of the layer.
	 * @param part       The clicked part.
	 */
	@Override
	public final void onEntry(final int layerIndex, final Shape part) {
		if (part instanceof Labeled) {
			Labeled named = (Labeled) part;
			String name = named.getLabel();
			switch (name) {
				case "A":
					selectedItem = new Component(null, name, -31, attenuationA, attenuationA);
					break;
				case "B":
					selectedItem = new Component(null, name, -31, attenuationB, attenuationB);
					break;
				case "S":
					selectedItem = new Component(null, name, -31, attenuationS, attenuationS);
					break;
			}
			if (selectedItem != null) {
				ValueEditDialog2.showEditor(getActivity(), this, false, selectedItem, null, null, null);
			}
		}
	}

	@Override
	public final void onRemove(final int layerIndex) {
	}

	@Override
	final void resetDefaults() {
		// Clearing mode and state makes the next A or B edit derive S, and the next S edit derive
		// B.
		state = mode = 0;
		attenuationB = attenuationA = -115;
		deriveS();
		schematic.appendToLayer(buildResultItems(), 0);
		schematic.invalidate();
	}

	@Override
	public final void onClick(final View view) {
		// This method is called when user presses OK button in an editor dialog.
		if (view.getId() == R.string.BtnPropOkId && selectedItem != null) {
			setAttenuation(selectedItem.name, selectedItem.baseValue);
			schematic.appendToLayer(buildResultItems(), 0);
			schematic.invalidate();
		}
		selectedItem = null;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		ArrayList shapes = new ArrayList();
		// Coordinates are fractions of a 500-unit canvas. The crossed circle centered at (175,
		// 100) joins the input lines of A and B to the output line of S.
		Line line = new Line(Shape.colorGrid, new float[]{0.2f * 500, 0.27f * 500},
			new float[]{0.3f * 500, 0.23f * 500});
		shapes.add(line);
		line = new Line(Shape.colorGrid, new float[]{0.2f * 500, 0.27f * 500}, new float[]{0.1f * 500, 0.17f * 500});
		shapes.add(line);
		line = new Line(Shape.colorGrid, new float[]{0.45f * 500, 0.5f * 500}, new float[]{0.2f * 500, 0.2f * 500});
		shapes.add(line);
		Ellipse curve = new Ellipse(0.35f * 500, 0.2f * 500, 0.1f * 500, 0.1f * 500, 0f, 360, Shape.colorLine, Shape.colorDanger, 3);
		shapes.add(curve);
		line = new Line(Shape.colorSecondary, new float[]{0.3f * 500, 0.4f * 500}, new float[]{0.2f * 500, 0.2f * 500});
		shapes.add(line);
		line = new Line(Shape.colorSecondary, new float[]{0.35f * 500, 0.35f * 500}, new float[]{0.15f * 500, 0.25f * 500});
		shapes.add(line);
		line = new Line(new float[]{0, 0.2f * 500}, new float[]{0.3f * 500, 0.3f * 500});
		shapes.add(line);
		line = new Line(new float[]{0, 0.2f * 500}, new float[]{0.1f * 500, 0.1f * 500});
		shapes.add(line);
		line = new Line(new float[]{0.5f * 500, 0.7f * 500}, new float[]{0.2f * 500, 0.2f * 500});
		shapes.add(line);
		TextLabel text = new TextLabel("A", 0, 0.32f * 500);
		shapes.add(text);
		text = new TextLabel("B", 0, 0.05f * 500);
		shapes.add(text);
		text = new TextLabel("S", 0.7f * 500, 0.22f * 500, 1);
		shapes.add(text);
		text = new TextLabel("C", 0.7f * 500, 0.37f * 500, 1);
		shapes.add(text);
		text = new TextLabel("I", 0.7f * 500, 0, 1);
		shapes.add(text);

		// Build the view and display default component values.
		schematic = new SchematicView(activity, this, true);
		// Passing this as the listener when building the view is what routes taps on labels to
		// onEntry.
		schematic.setSchematic(shapes);
		// Must come after the schematic is created, because resetDefaults draws the results into
		// it.
		resetDefaults();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return schematic;
	}
}
