/*
 * Works out the LED-side resistor Rd of an optocoupler circuit from supply voltages, the transfer
 * ratio CTR, Rp and a bias current, and shows all values on a tappable schematic. The circuit
 * values live in double fields. onEntry turns a tapped label into pendingProperty and opens a
 * value editor; onClick applies the edited value through applyProperty, recomputes Rd with
 * updateRd and rebuilds the property list drawn on layer 0 of the chart. resetDefaults writes to
 * chart, so it is called only after onCreateView has created the view.
 */
package com.garsavio.tools;

import android.view.View;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/* optocoupler schematic: computes Rd from CTR, supply voltages and Rp */
public final class TransistorBiasFragment extends BaseToolFragment implements app.util.Listener, View.OnClickListener {

	/**
	 * Copy of the value being edited; set in onEntry, then applied and cleared in onClick.
	 */
	private model.Component pendingProperty;

	private widgets.SchematicView chart;
	/**
	 * Circuit state; rd is only ever assigned by updateRd, while ibias and rBias are set together
	 * through vd in applyProperty.
	 */
	private double rp, rd, ctr, vout, vol, vd, vcc, vce, ibias, rBias;


	/**
	 * Solving gives Rd = Rp·CTR·(Vout−Vol−Vd)/(Vcc−Vce+Ibias·CTR·Rp); with the defaults
	 * 20000·0.8·8.3 = 132800 over 4.7 + 16 = 20.7, so Rd ≈ 6.42 kΩ.
	 */
	private void updateRd() {
		// Rd such that (Vout - Vol - Vd) / Rd = (Vcc - Vce) / (Rp * CTR) + Ibias
		rd = rp * ctr * (vout - vol - vd) / (vcc - vce + ibias * ctr * rp);
	}

	/**
	 * Rebuilt from the fields after every change: editable values first, then text-only entries
	 * for Id, Ic and CTR, then the resistors with their dissipation as a detail line.
	 */
	private java.util.ArrayList buildProperties() {

		final java.util.ArrayList result = new java.util.ArrayList();

		result.add(new model.Component(null, "Vout", -11, vout, vout));
		result.add(new model.Component(null, "Vol", -11, vol, vol));
		result.add(new model.Component(null, "Vcc", -11, vcc, vcc));
		result.add(new model.Component(null, "Vd", -11, vd, vd));
		result.add(new model.Component(null, "Vce", -11, vce, vce));
		result.add(new model.Component(null, "Ibias", -12, ibias, ibias));

		// Id and Ic are shown as upper bounds with a ≤ prefix.
		result.add(new model.Component(null, "Id", -49,
				"\u2264 " + model.UnitFormatter.formatAmpere(computeId())));
		result.add(new model.Component(null, "Ic", -49,
				"\u2264 " + model.UnitFormatter.formatAmpere(computeIc())));
		result.add(new model.Component(null, "CTR", -49,
				TheApp.formatString(R.string.LedResSchInMinCTR1,
						model.UnitFormatter.formatScientific(ctr))));

		result.add(new model.Component(null, "Rp", 1, rp, rp).addDetail(
				TheApp.loadString(R.string.ICPwrDissipation),
				model.UnitFormatter.formatWatt(computeRpPower())));
		result.add(new model.Component(null, "Rd", 1, rd, rd).addDetail(
				TheApp.loadString(R.string.ICPwrDissipation),
				model.UnitFormatter.formatWatt(computeRdPower())));
		result.add(new model.Component(null, "Rbias", 1, rBias, rBias));

		return result;
	}

	/**
	 * Current through the LED side: the current through Rd minus the bias current diverted through
	 * Rbias. Shown as an upper bound in the list.
	 */
	private double computeId() {
		// Because updateRd balances the equation, this equals Ic/CTR: with defaults 8.3/6415.5 −
		// 0.001 ≈ 0.294 mA, matching 0.235 mA / 0.8.
		return (vout - vol - vd) / rd - ibias;
	}

	private double computeIc() {
		// Current through Rp: 4.7 V / 20 kΩ = 0.235 mA for the defaults.
		return (vcc - vce) / rp;
	}

	/**
	 * Power in Rd uses the whole current through Rd, which already includes Ibias.
	 */
	private double computeRdPower() {
		// With defaults 8.3 V × 1.294 mA ≈ 10.7 mW.
		double v = vout - vol - vd;
		double i = v / rd;
		return v * i;
	}

	private double computeRpPower() {
		// With defaults 4.7² / 20000 ≈ 1.1 mW.
		double v = vcc - vce;
		return v * v / rp;
	}

	/**
	 * All checks run before any field is written, so a rejected value throws CalcException and
	 * leaves the state as it was.
	 */
	private void applyProperty(String name, double value) throws model.CalcException {
		switch (name) {
			// Rbias may not be exactly zero, Ibias may be zero but not negative, and every other
			// property must be positive.
			case "Rbias":
				if (value == 0)
					throw new model.CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				break;
			case "Ibias":
				if (value < 0) {
					throw new model.CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				}
				break;
			default:
				if (value <= 0) {
					throw new model.CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				}
		}

		// A positive value with a name matching no case passes the check above and changes nothing
		// here.
		switch (name) {
			case "Rp":
				rp = value;
				break;
			// Both results use the current vd: 1 mA with Vd 1.2 V gives Rbias 1200 Ω.
			case "Ibias":
				ibias = value;
				rBias = (value > 0 ? vd / value : -1); /* !!! protect against divide-by-zero error (-1) */
				break;
			case "CTR":
				ctr = value;
				break;
			case "Vout":
				vout = value;
				break;
			case "Vol":
				vol = value;
				break;
			case "Vd":
				vd = value;
				break;
			case "Vcc":
				vcc = value;
				break;
			case "Vce":
				vce = value;
				break;
			// A negative Rbias passes the zero check above and sets ibias to 0.
			case "Rbias":
				rBias = value;
				ibias = (value > 0 ? vd / value : 0.0); /* !!! protect against divide-by-zero error (0)*/
				break;
		}
	}

	@Override
	public final void onEntry(int layer, drawing.Shape pressedShape) {

		// Only labelled shapes open an editor; labels outside the switch leave pendingProperty as
		// it was, and the editor opens only when it is non-null.
		if (pressedShape instanceof drawing.Labeled) {
			final String pressedShapeLabel = ((drawing.Labeled) pressedShape).getLabel();

			// identify property selected and prepare for editing
			switch (pressedShapeLabel) {
				case "Rp":
					pendingProperty = new model.Component(null, pressedShapeLabel, 1, rp, rp);
					break;
				case "Vout":
					pendingProperty = new model.Component(null, pressedShapeLabel, -11, vout, vout);
					break;
				case "Vol":
					pendingProperty = new model.Component(null, pressedShapeLabel, -11, vol, vol);
					break;
				case "Vd":
					pendingProperty = new model.Component(null, pressedShapeLabel, -11, vd, vd);
					break;
				case "Vcc":
					pendingProperty = new model.Component(null, pressedShapeLabel, -11, vcc, vcc);
					break;
				case "Vce":
					pendingProperty = new model.Component(null, pressedShapeLabel, -11, vce, vce);
					break;
				case "Ibias":
					pendingProperty = new model.Component(null, pressedShapeLabel, -12, ibias, ibias);
					break;
				case "Rbias":
					pendingProperty = new model.Component(null, pressedShapeLabel, 1, rBias, rBias);
					break;
				case "CTR":
					// CTR also carries a caption loaded from resources.
					pendingProperty = new model.Component(null, pressedShapeLabel, TheApp.loadString(R.string.LedResLblCTR), -26, ctr, ctr);
					break;
			}
			if (null != pendingProperty) {
				widgets.ValueEditDialog2.showEditor(getActivity(), this, false, pendingProperty, null, null, null);
			}
		}
	}

	@Override
	public final void onRemove(int index) {
		// nothing to do
	}

	@Override
	final void resetDefaults() {

		// Defaults are 20 kΩ, CTR 0.8, 12 V, 2.5 V, 1.2 V, 5 V, 0.3 V and 1 mA; rBias follows as
		// 1200 Ω and Rd is derived rather than set.
		rp = 20000;
		ctr = 0.8;
		vout = 12;
		vol = 2.5;
		vd = 1.2;
		vcc = 5;
		vce = 0.3;
		ibias = 0.001;
		rBias = vd / ibias;

		updateRd();

		// chart must already exist here, which is why onCreateView calls this only after creating
		// it.
		chart.appendToLayer(buildProperties(), 0);
		chart.invalidate();
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.string.BtnPropOkId:
				if (pendingProperty != null) {
					try {
						// Rd is recomputed after the new value so the rebuilt list shows matching
						// currents and powers.
						applyProperty(pendingProperty.name, pendingProperty.baseValue);

						updateRd();

						chart.appendToLayer(buildProperties(), 0);
						chart.invalidate();
					} catch (model.CalcException ex) {
						widgets.UiHelper.showErrorMessage(getActivity(), ex.getMessage());
					}
				}
			// Reached by fall-through after OK as well as for any other button, so the pending
			// edit is dropped either way.
			default:
				pendingProperty = null;
		}
	}

	@Override
	public final android.view.View onCreateView(final android.view.LayoutInflater inflater,
												final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
		final android.app.Activity a = getActivity();

		// schematic

		final java.util.ArrayList l = new java.util.ArrayList();
		drawing.Shape s;

		// LED
		final drawing.Shape[] shapeSet = drawing.Shape.copyShapes(drawing.Shape.diode);
		drawing.Shape.translateShapes(shapeSet, 0f, 0f);

		// Each CompositeShape label is the name onEntry switches on, so the labels here must match
		// those cases.
		s = new drawing.CompositeShape(200f, 50f, shapeSet,
				"Vd", 10f, 5f, 10f, -60f);
		l.add(s);

		// Vd connections
		s = new drawing.Line(drawing.Shape.colorOutline, new float[]{200f, 200f}, new float[]{-50f, 0f});
		l.add(s);

		s = new drawing.Line(drawing.Shape.colorOutline, new float[]{200f, 200f}, new float[]{75f, 100f});
		l.add(s);

		// output transistor with Vce
		s = new drawing.CompositeShape(275f, 25f, drawing.Shape.npn,
				"Vce", 50f, 0f, 50f, -25f);
		l.add(s);

		s = new drawing.Line(drawing.Shape.colorOutline, new float[]{300f, 300f}, new float[]{-50f, -25f});
		l.add(s);

		s = new drawing.Line(drawing.Shape.colorOutline, new float[]{300f, 300f}, new float[]{75f, 100f});
		l.add(s);

		// optocoupler outline
		s = new drawing.Line(drawing.Shape.colorDanger, new float[]{175f, 175f, 320f, 320f, 175f},
				new float[]{-20f, 75f, 75f, -20f, -20f});
		l.add(s);

		// voltage sources

		s = new drawing.CompositeShape(25f, 150f, drawing.Shape.voltageSource,
				"Vout", 10f, 25f, 10f, -40f);
		l.add(s);

		s = new drawing.CompositeShape(200f, -100f, drawing.Shape.voltageSource,
				"Vol", 10f, 25f, 10f, -40f);
		l.add(s);

		s = new drawing.CompositeShape(400f, 150f, drawing.Shape.voltageSource,
				"Vcc", 10f, 25f, 10f, -40f);
		l.add(s);

		s = new drawing.CompositeShape(100f, 0f, drawing.Shape.currentSource,
				"Ibias", 10f, 25f, 10f, -40f);
		l.add(s);

		s = new drawing.CompositeShape(125f, 100f, drawing.Shape.resistorHorizontal,
				"Rbias", 0f, 40f, 0f, 20f);
		l.add(s);

		final drawing.CompositeShape.PropertySpec rdSpec = new drawing.CompositeShape.PropertySpec(
				TheApp.loadString(R.string.ICPwrDissipation),
				10f, -75f);
		s = new drawing.CompositeShape(200f, 175f, drawing.Shape.resistorVertical,
				"Rd", 20f, -20f, 20f, -40f, new drawing.CompositeShape.PropertySpec[]{rdSpec});
		l.add(s);

		final drawing.CompositeShape.PropertySpec rpSpec = new drawing.CompositeShape.PropertySpec(
				TheApp.loadString(R.string.ICPwrDissipation),
				10f, -75f);
		s = new drawing.CompositeShape(300f, 175f, drawing.Shape.resistorVertical,
				"Rp", 20f, -20f, 20f, -40f, new drawing.CompositeShape.PropertySpec[]{rpSpec});
		l.add(s);

		// GND symbols

		s = new drawing.CompositeShape(25f, 100f, drawing.Shape.ground);
		l.add(s);

		s = new drawing.CompositeShape(200f, -150f, drawing.Shape.ground);
		l.add(s);

		s = new drawing.CompositeShape(300f, -50f, drawing.Shape.chassisGround);
		l.add(s);

		s = new drawing.CompositeShape(400f, 100f, drawing.Shape.chassisGround);
		l.add(s);

		// Vout to Rd
		s = new drawing.Line(new float[]{25f, 200f},
				new float[]{200f, 200f});
		l.add(s);

		// Ibias to Rbias
		s = new drawing.Line(new float[]{100f, 100f},
				new float[]{50f, 100f});
		l.add(s);

		// Ibias to Vol
		s = new drawing.Line(new float[]{100f, 200f},
				new float[]{-50f, -50f});
		l.add(s);

		// Rp to Vcc
		s = new drawing.Line(new float[]{300f, 400f},
				new float[]{200f, 200f});
		l.add(s);

		// junctions
		s = new drawing.Junction(200f, 100f);
		l.add(s);

		s = new drawing.Junction(200f, -50f);
		l.add(s);

		// Text labels
		s = new drawing.TextLabel("CTR", 200f, 235f, 2);
		l.add(s);

		s = new drawing.TextLabel("Id", 25f, 210f);
		l.add(s);

		s = new drawing.TextLabel("Ic", 300f, 210f);
		l.add(s);

		// This fragment is passed to the view as its listener.
		chart = new widgets.SchematicView(a, this, true);
		// Sets the shape list and the drawing area from x 0 to 475 and y −200 to 260.
		chart.setLayerBounds(l, 0f, -200f, 475f, 260f);

		// Runs after chart exists since resetDefaults draws into it.
		resetDefaults();

		// Keeps the window from resizing when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return chart;
	}
}
