/*
 * Designs an elliptic LC bandstop filter and gives the host framework its element values,
 * schematic and simulation netlist. loadProperties reads the dialog values and allocates four
 * parallel tables of order/2 + order entries. computeAll must follow: it fills the tables through
 * one of two ladder builders, chosen by the parity of the order, and each builder reshapes the
 * two-element sections for the selected prototype type. The low indices hold those sections as
 * consecutive pairs and the rest hold single resonators. Balanced topologies then get scaled
 * values on one set of entries, while any negative result marks every entry -1, which the listing,
 * layout and simulation methods check before using the tables.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Elliptic LC bandstop filter with selectable ladder topology and dipole type
 */
final class BandstopEllipticLCFilter extends CircuitElement implements Simulation {

	// Critical Q of the prototype, computed by buildShuntLadder() for odd orders
	private double criticalQ;

	// Nominal capacitor and inductor values
	private double[] cNominal;
	/**
	 * Both tables share one index layout: entries 0 to 2*sectionCount()-1 hold two-element
	 * sections as pairs (k, k+1), and the remaining entries hold single resonators. With order 5
	 * the length is 2 + 5 = 7, so indices 0-3 are two pairs and 4-6 are three resonators. A -1 in
	 * every entry means computeAll found no solution.
	 */
	private double[] lNominal;

	// Actual capacitor and inductor values, possibly rounded or edited
	private double[] cValue;
	/**
	 * The builders write these together with the nominal tables; sweepAll or setSweep may then
	 * replace them. getCircuit simulates these actual values, while the listings report both
	 * nominal and actual.
	 */
	private double[] lValue;

	// Center frequency in Hz
	private double centerFreq = 0;

	// Stopband width in Hz
	private double bandwidth = 0;

	// Passband ripple in dB
	private double ripple = 0;

	// Stopband attenuation in dB
	private double attenuation = 0;

	// Generator and load impedance
	private double impedance = 0;

	// Circuit topology
	private Topology topology = Topology.SeriesSingleEnded;

	// Filter order
	private int order = 0;

	// Prototype type
	private PrototypeType prototypeType = PrototypeType.Type1;

	// Constructor
	BandstopEllipticLCFilter(int seqNum) {
		super(BandstopFilterType.BandstopEllipticLC, seqNum);

		// Add user controllable parameters to property set
		final AbstractMap properties = getPropertySet();
		// loadProperties multiplies F and B by 1e6, so both are entered in megahertz and stored in
		// hertz.
		properties.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1e-6, 10000.0));
		properties.put("B", new Message(3, R.string.FltInBandstopM, "2", 1e-6, 10000.0));
		properties.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
		properties.put("A", new Message(3, R.string.FltInAttEll, "40", 3.0, 200.0));
		// The chosen order sets the table sizes in loadProperties and, by its parity, decides
		// which ladder builder computeAll runs.
		properties.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[]{3, 4, 5, 6, 7, 8, 9, 10, 11}));
		// The dipole choice drives the section transforms, the shapes drawn for each section and
		// the way getCircuit wires each section.
		properties.put("D", new Message(5, R.string.FltInDipole, PrototypeType.Type1, PrototypeType.values()));
		// Z is used for both the source and the load resistor, and it scales every element value
		// through fY and fZ in the builders.
		properties.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1e6));

		// Include topology combo box
		properties.put("I", new Message(5, R.string.ImpMatchInImplementation, Topology.SeriesSingleEnded, Topology.values()));
	}

	/**
	 * Converts the two sections at k and k + 1 of a shunt ladder into the selected dipole type
	 */
	private void transformShuntSection(int k) {
		// The type 1 values are copied first because each case below overwrites both tables at k
		// and k+1, while later formulas in the same case still need the original values. A zero
		// capacitance at either index also skips open branches: the shunt builder stores 0 as
		// their first capacitance before calling here.
		final double lLikeType1P = lNominal[k];
		final double lLikeType1S = lNominal[k + 1];
		final double cLikeType1P = cNominal[k];
		final double cLikeType1S = cNominal[k + 1];

		// Nothing to convert when a capacitance is zero
		if (cLikeType1P == 0 || cLikeType1S == 0)
			return;

		// Each case writes nominal and actual values together, so later rounding or editing starts
		// from the transformed section. Type1 keeps the builder's values unchanged.
		switch (prototypeType) {
			case Type1:
				// No conversion necessary
				break;

			case Type2: {
				// With Lp=1, Ls=3, Cp=2, Cs=5: lSum=4, L[k+1]=9/4=2.25, L[k]=3/4=0.75, ratio=4/3
				// and C[k]=2*16/9≈3.56, while C[k+1] stays 5. The two new inductances sum to the
				// original Ls (0.75+2.25=3) for any inputs.
				final double lSum = lLikeType1P + lLikeType1S;
				lValue[k + 1] = lNominal[k + 1] = lLikeType1S * lLikeType1S / lSum;
				lValue[k] = lNominal[k] = lLikeType1P * lLikeType1S / lSum;
				final double ratio = lSum / lLikeType1S;
				cValue[k] = cNominal[k] = cLikeType1P * ratio * ratio;
				cNominal[k + 1] = cLikeType1S;
				cValue[k + 1] = cLikeType1S;
				break;
			}

			case Type3: {
				// Same inputs: cSum=7, ratio=2/7, L[k]=4/49≈0.082, L[k+1] stays 3,
				// C[k+1]=5*(2.5+1)=17.5 and C[k]=7. The expression for C[k+1] equals Cs*cSum/Cp.
				final double cSum = cLikeType1P + cLikeType1S;
				final double ratio = cLikeType1P / cSum;
				lValue[k] = lNominal[k] = lLikeType1P * ratio * ratio;
				lNominal[k + 1] = lLikeType1S;
				lValue[k + 1] = lLikeType1S;
				cValue[k + 1] = cNominal[k + 1] = cLikeType1S * (cLikeType1S / cLikeType1P + 1);
				cNominal[k] = cSum;
				cValue[k] = cSum;
				break;
			}

			case Type4: {
				final double partial = lLikeType1P * lLikeType1S * cLikeType1P;
				final double full = partial * cLikeType1S;
				final double sum = lLikeType1P * cLikeType1P + cLikeType1S * lLikeType1S + cLikeType1P * lLikeType1S;
				// root is the larger solution of x² − sum·x + full = 0, with its coefficients
				// taken from the two lines above, and all four new values are derived from it.
				final double root = (sum + Math.sqrt(sum * sum - 4 * full)) * 0.5;
				// With Lp=1, Ls=3, Cp=2, Cs=5: partial=6, full=30, sum=23, root≈21.61,
				// diff≈-437.1, mixed≈-39.67 and rest≈-58.84. This gives C[k]≈15.29, C[k+1]≈7.43,
				// L[k+1]≈0.091 and L[k]≈2.91.
				final double diff = full - root * root;
				final double mixed = full * lLikeType1S - root * partial;
				cValue[k] = cNominal[k] = full * diff / (root * mixed);
				final double rest = partial - lLikeType1S * root;
				cValue[k + 1] = cNominal[k + 1] = diff / rest;
				lValue[k + 1] = lNominal[k + 1] = mixed / diff;
				lValue[k] = lNominal[k] = root * rest / diff;
				break;
			}
		}
	}

	/**
	 * Converts the two sections at k and k + 1 of a series ladder into the selected dipole type
	 */
	private void transformSeriesSection(int k) {
		// Defaults = type 1 prototype
		final double lLikeType1P = lNominal[k];
		// The values are copied before the switch because each case overwrites both indices. A
		// zero inductance at either index, as a shorted branch has in its second entry, leaves the
		// section as built.
		final double lLikeType1S = lNominal[k + 1];
		final double cLikeType1P = cNominal[k];
		final double cLikeType1S = cNominal[k + 1];

		// Nothing to convert when an inductance is zero
		if (lLikeType1P == 0 || lLikeType1S == 0)
			return;

		switch (prototypeType) {
			case Type1:
				// No conversion necessary
				break;

			case Type2: {
				// With Lp=1, Ls=3, Cp=2, Cs=5: L[k+1]=1, L[k]=3*3.5²=36.75, C[k+1]=10/7≈1.43 and
				// C[k]=2/3.5≈0.57. The two new capacitances sum to the original Cp (4/7+10/7=2)
				// for any inputs.
				lValue[k + 1] = lNominal[k + 1] = lLikeType1P;
				lValue[k] = lNominal[k] = (lLikeType1S * (cLikeType1S / cLikeType1P + 1) * (cLikeType1S / cLikeType1P + 1));
				cValue[k + 1] = cNominal[k + 1] = (cLikeType1P * cLikeType1S / (cLikeType1S + cLikeType1P));
				cValue[k] = cNominal[k] = (cLikeType1P / (cLikeType1S / cLikeType1P + 1));
				break;
			}

			case Type3: {
				// Same inputs: L[k+1]=4, L[k]=1*(1/3+1)≈1.33, C[k+1]=2 and C[k]=5*0.75²≈2.81.
				lValue[k + 1] = lNominal[k + 1] = (lLikeType1P + lLikeType1S);
				lValue[k] = lNominal[k] = (lLikeType1P * (lLikeType1P / lLikeType1S + 1));
				cValue[k + 1] = cNominal[k + 1] = (cLikeType1P);
				cValue[k] = cNominal[k] = (cLikeType1S * (lLikeType1S / (lLikeType1P + lLikeType1S)) * (lLikeType1S / (lLikeType1P + lLikeType1S)));
				break;
			}

			case Type4: {
				// This has the same shape as the shunt Type4 case, and sum is identical. Here
				// partial is full/Lp instead of full/Cs, and Cp replaces Ls in mixed and rest. The
				// four results land on the opposite element kinds: L[k] takes the formula the
				// shunt case uses for C[k], L[k+1] takes C[k+1]'s, C[k] takes L[k+1]'s and C[k+1]
				// takes L[k]'s.
				final double full = lLikeType1P * lLikeType1S * cLikeType1P * cLikeType1S;
				final double cross = lLikeType1S * cLikeType1P;
				final double sum = lLikeType1P * cLikeType1P + lLikeType1S * cLikeType1S + cross;
				final double partial = cross * cLikeType1S;
				final double root = (sum + Math.sqrt(sum * sum - 4 * full)) * 0.5;
				final double diff = full - root * root;
				final double mixed = full * cLikeType1P - root * partial;
				lValue[k] = lNominal[k] = full * diff / (root * mixed);
				final double rest = partial - cLikeType1P * root;
				lValue[k + 1] = lNominal[k + 1] = diff / rest;
				cValue[k] = cNominal[k] = mixed / diff;
				cValue[k + 1] = cNominal[k + 1] = root * rest / diff;
				break;
			}
		}
	}

	/**
	 * Computes the element values for even filter orders
	 */
	private void buildSeriesLadder() {
		// computeAll runs this method only for even orders. nN is the section count; for order 6
		// it is 3, so the tables hold 9 entries: pairs 0-5 and resonators 6-8.
		final int nN = sectionCount();

		// Normalized elliptic prototype
		final EllipticCoefficients.EllipticResult prototype = EllipticCoefficients.ellipticPrototype(nN, ripple, attenuation, 3);

		// Scaling by bandwidth, impedance and center frequency
		final double invBandwidth = 1 / (bandwidth * (2 * Math.PI));
		// aF2 is the squared angular centre frequency. Every partner element is computed as
		// 1/(X*aF2), so each L and C written together resonates at centerFreq. With centerFreq = 1
		// MHz, aF2≈3.95e13, and 1 µH pairs with about 25.3 nF.
		final double aF = centerFreq * (2 * Math.PI);
		final double aF2 = aF * aF;
		// fY is 2πB/Z and fZ is Z·2πB, so a normalized coefficient g becomes an inductance
		// 1/(g*fY) or a capacitance 1/(g*fZ). With B = 2 MHz and Z = 50 Ω, fY≈2.51e5 and
		// fZ≈6.28e8.
		final double fY = 1 / (impedance * invBandwidth);
		final double fZ = impedance / invBandwidth;

		// Both topology groups walk the indices the same way. They differ in which prototype array
		// feeds the section inductance or capacitance, in the element kind of each resonator, and
		// in the transform they call.
		switch (topology) {
			case SeriesSingleEnded:
			case SeriesBalanced: {
				// tank walks the resonator region starting at 2*nN, and pair walks the section
				// region from 0. The first loop takes the odd prototype indices 1, 3, ... up to
				// nN, moving one resonator per pass.
				int tank = nN + nN;
				int pair = 0;
				for (int i = 1; i <= nN; i += 2, tank++) {
					final double inductance = 1 / (prototype.poleReals[i] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.poleImags[i] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					// The transform runs only after both entries of the pair are set, because it
					// reads indices pair-1 and pair together.
					transformSeriesSection(pair - 1);
					pair++;
					final double tankCapacitance = 1 / (prototype.zeroFreqs[i] * fZ);
					cNominal[tank] = tankCapacitance;
					cValue[tank] = tankCapacitance;
					lValue[tank] = lNominal[tank] = 1 / (tankCapacitance * aF2);
				}

				// Middle section
				cValue[tank] = cNominal[tank] = 1 / (prototype.zeroFreqs[nN] * fZ);
				// The middle resonator uses zeroFreqs[nN]; for nN = 3 it lands at tank 8, the last
				// table entry.
				lValue[tank] = lNominal[tank] = 1 / (cNominal[tank] * aF2);
				tank++;

				// The mirrored half walks the even prototype indices down from (nN & ~1) - 2 to 0,
				// so only i = 0 runs for nN = 2 or 3. It fills the remaining section pairs.
				for (int i = (nN & ~1) - 2; i >= 0; i -= 2, tank++) {
					final double inductance = 1 / (prototype.poleReals[i] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double imag = prototype.poleImags[i];
					// A non-positive imaginary part gives a shorted branch: an infinite
					// capacitance and a zero inductance in the pair's second entry. The layouts
					// detect this with lValue[j] <= 0 and getCircuit with lValue[next] > 0.
					if (imag > 0) {
						final double capacitance = 1 / (imag * fZ);
						cNominal[pair] = capacitance;
						cValue[pair] = capacitance;
						lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
						transformSeriesSection(pair - 1);
					} else {
						// Shorted branch
						cNominal[pair] = Double.POSITIVE_INFINITY;
						cValue[pair] = Double.POSITIVE_INFINITY;
						lNominal[pair] = 0;
						lValue[pair] = 0;
					}
					pair++;

					// A resonator is written only while tank - nN < order, which keeps tank inside
					// the table. For nN = 3 the single pass has tank = 9, and 9 - 3 = 6 is not
					// below order 6, so nothing is written past index 8.
					if (tank - nN < order) {
						final double tankCapacitance = 1 / (prototype.zeroFreqs[i] * fZ);
						cNominal[tank] = tankCapacitance;
						cValue[tank] = tankCapacitance;
						lValue[tank] = lNominal[tank] = 1 / (tankCapacitance * aF2);
					}
				}
				break;
			}

			case ShuntSingleEnded:
			case ShuntBalanced: {
				int tank = nN + nN;
				int pair = 0;
				for (int i = 1; i <= nN; i += 2, tank++) {
					// In the shunt case poleImags feeds the section inductance and poleReals its
					// capacitance, the reverse of the series case. Each resonator becomes an
					// inductance from zeroFreqs scaled by fY.
					final double inductance = 1 / (prototype.poleImags[i] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.poleReals[i] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformShuntSection(pair - 1);
					pair++;
					final double tankInductance = 1 / (prototype.zeroFreqs[i] * fY);
					lNominal[tank] = tankInductance;
					lValue[tank] = tankInductance;
					cValue[tank] = cNominal[tank] = 1 / (tankInductance * aF2);
				}

				// Middle section
				lValue[tank] = lNominal[tank] = 1 / (prototype.zeroFreqs[nN] * fY);
				cValue[tank] = cNominal[tank] = 1 / (lNominal[tank] * aF2);
				tank++;

				for (int i = (nN & ~1) - 2; i >= 0; i -= 2, tank++) {
					// A non-positive imaginary part makes the first entry an open branch: an
					// infinite inductance and a zero capacitance. transformShuntSection is still
					// called below but returns at once because that capacitance is 0.
					final double imag = prototype.poleImags[i];
					if (imag > 0) {
						final double inductance = 1 / (imag * fY);
						lNominal[pair] = inductance;
						lValue[pair] = inductance;
						cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					} else {
						// Open branch
						lNominal[pair] = Double.POSITIVE_INFINITY;
						lValue[pair] = Double.POSITIVE_INFINITY;
						cNominal[pair] = 0;
						cValue[pair] = 0;
					}
					pair++;
					final double capacitance = 1 / (prototype.poleReals[i] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformShuntSection(pair - 1);
					pair++;

					// This is the same bound as in the series case; it stops the final pass from
					// writing past the table.
					if (tank - nN < order) {
						final double tankInductance = 1 / (prototype.zeroFreqs[i] * fY);
						lNominal[tank] = tankInductance;
						lValue[tank] = tankInductance;
						cValue[tank] = cNominal[tank] = 1 / (tankInductance * aF2);
					}
				}
				break;
			}
		}
	}

	/**
	 * Computes the element values for odd filter orders
	 */
	private void buildShuntLadder() {
		// computeAll runs this method only for odd orders. With order 5, nN = 2 and the 7 entries
		// split into pairs 0-3 and resonators 4-6, so there is one more resonator than in an even
		// order with the same nN.
		final int nN = sectionCount();

		// Normalized elliptic prototype
		final EllipticCoefficients.BandCoefficients prototype = EllipticCoefficients.ellipticPoles(nN, ripple, attenuation);

		// Save the critical Q
		criticalQ = prototype.scale;

		// Scaling by bandwidth, impedance and center frequency
		final double invBandwidth = 1 / (bandwidth * (2 * Math.PI));
		// The scaling is the same as in buildSeriesLadder: fY and fZ turn normalized coefficients
		// into henries and farads, and aF2 tunes each partner element to centerFreq.
		final double aF = centerFreq * (2 * Math.PI);
		final double aF2 = aF * aF;
		final double fY = 1 / (impedance * invBandwidth);
		final double fZ = impedance / invBandwidth;

		// k walks the even prototype indices 0, 2, ... below nN for the first half; both topology
		// cases use it.
		int k = 0;
		switch (topology) {
			case SeriesSingleEnded:
			case SeriesBalanced: {
				int tank = nN + nN;
				int pair = 0;
				while (k < nN) {
					// In the series case denominatorB gives the section inductance, numeratorA its
					// capacitance, and numeratorB each resonator capacitance.
					final double inductance = 1 / (prototype.denominatorB[k] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.numeratorA[k] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformSeriesSection(pair - 1);
					pair++;
					final double tankCapacitance = 1 / (prototype.numeratorB[k] * fZ);
					cNominal[tank] = tankCapacitance;
					cValue[tank] = tankCapacitance;
					lValue[tank] = lNominal[tank] = 1 / (tankCapacitance * aF2);
					k += 2;
					tank++;
				}

				// Middle section
				cValue[tank] = cNominal[tank] = 1 / (prototype.numeratorB[nN] * fZ);
				// The middle resonator comes from numeratorB[nN]; for order 5 it is tank 5.
				lValue[tank] = lNominal[tank] = 1 / (cNominal[tank] * aF2);
				tank++;

				// The second half walks the odd prototype indices down from (nN & ~1) - 1 to 1.
				// For order 3 (nN = 1) it starts at -1 and adds nothing; for order 5 it runs once
				// with i = 1, filling pairs 2-3 and resonator 6.
				for (int i = (nN & ~1) - 1; i > 0; i -= 2, tank++) {
					final double inductance = 1 / (prototype.denominatorB[i] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.numeratorA[i] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformSeriesSection(pair - 1);
					pair++;
					final double tankCapacitance = 1 / (prototype.numeratorB[i] * fZ);
					cNominal[tank] = tankCapacitance;
					cValue[tank] = tankCapacitance;
					lValue[tank] = lNominal[tank] = 1 / (tankCapacitance * aF2);
				}
				break;
			}

			case ShuntSingleEnded:
			case ShuntBalanced: {
				int tank = nN + nN;
				int pair = 0;
				while (k < nN) {
					// The shunt case swaps the roles: numeratorA gives the section inductance
					// through fY, denominatorB its capacitance through fZ, and numeratorB each
					// resonator inductance.
					final double inductance = 1 / (prototype.numeratorA[k] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.denominatorB[k] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformShuntSection(pair - 1);
					pair++;
					final double tankInductance = 1 / (prototype.numeratorB[k] * fY);
					lNominal[tank] = tankInductance;
					lValue[tank] = tankInductance;
					cValue[tank] = cNominal[tank] = 1 / (tankInductance * aF2);
					k += 2;
					tank++;
				}

				// Middle section
				lValue[tank] = lNominal[tank] = 1 / (prototype.numeratorB[nN] * fY);
				cValue[tank] = cNominal[tank] = 1 / (lNominal[tank] * aF2);
				tank++;

				// No guard is needed here: the two halves plus the middle write nN + 1 = order -
				// nN resonators, exactly filling the table. For order 7 that is 2 + 1 + 1 = 4.
				for (int i = (nN & ~1) - 1; i > 0; i -= 2, tank++) {
					final double inductance = 1 / (prototype.numeratorA[i] * fY);
					lNominal[pair] = inductance;
					lValue[pair] = inductance;
					cValue[pair] = cNominal[pair] = 1 / (inductance * aF2);
					pair++;
					final double capacitance = 1 / (prototype.denominatorB[i] * fZ);
					cNominal[pair] = capacitance;
					cValue[pair] = capacitance;
					lValue[pair] = lNominal[pair] = 1 / (capacitance * aF2);
					transformShuntSection(pair - 1);
					pair++;
					final double tankInductance = 1 / (prototype.numeratorB[i] * fY);
					lNominal[tank] = tankInductance;
					lValue[tank] = tankInductance;
					cValue[tank] = cNominal[tank] = 1 / (tankInductance * aF2);
				}
				break;
			}
		}
	}

	/**
	 * Default layout description
	 */
	static ArrayList createDefaultLayout() {
		// Returns a fixed drawing with Rs, Rt, seven inductors, seven capacitors, six grounds,
		// wires and junctions. It reads no fields, so order, topology and prototype type do not
		// affect it. listChildren returns it only from its default branch.
		final ArrayList result = new ArrayList();

		// Terminations
		result.add(new CompositeShape(50, -50, Shape.resistorHorizontal, "Rs", 20, -20, 20, -20));
		result.add(new CompositeShape(600, -50, Shape.resistorHorizontal, "Rt", 20, -20, 20, -20));

		// Inductors
		result.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "L1", 0, 20, 0, 20));
		result.add(new CompositeShape(125, 100, Shape.inductorHorizontal, "L2", 0, -30, 30, -30));
		result.add(new CompositeShape(250, 0, Shape.inductorVertical, "L3", 25, -50, 25, -50));
		result.add(new CompositeShape(275, 150, Shape.inductorHorizontal, "L4", 0, 20, 0, 20));
		result.add(new CompositeShape(325, 100, Shape.inductorHorizontal, "L5", 0, -30, 30, -30));
		result.add(new CompositeShape(450, 0, Shape.inductorVertical, "L6", 25, -50, 25, -50));
		result.add(new CompositeShape(475, 150, Shape.inductorHorizontal, "L7", 0, 20, 0, 20));

		// Capacitors
		result.add(new CompositeShape(150, 200, Shape.capacitorHorizontal, "C1", 0, 30, 0, 30));
		result.add(new CompositeShape(150, 25, Shape.capacitorHorizontal, "C2", -30, 10, 25, 10));
		result.add(new CompositeShape(200, -75, Shape.capacitorVertical, "C3", -40, 0, -40, 0));
		result.add(new CompositeShape(350, 200, Shape.capacitorHorizontal, "C4", 0, 30, 0, 30));
		result.add(new CompositeShape(350, 25, Shape.capacitorHorizontal, "C5", -30, 10, 25, 10));
		result.add(new CompositeShape(400, -75, Shape.capacitorVertical, "C6", -40, 0, -40, 0));
		result.add(new CompositeShape(550, 200, Shape.capacitorHorizontal, "C7", 0, 30, 0, 30));

		// Grounds
		result.add(new CompositeShape(50, -125, Shape.ground));
		result.add(new CompositeShape(200, -125, Shape.ground));
		result.add(new CompositeShape(250, -125, Shape.ground));
		result.add(new CompositeShape(400, -125, Shape.ground));
		result.add(new CompositeShape(450, -125, Shape.ground));
		result.add(new CompositeShape(600, -125, Shape.ground));

		// Input
		result.add(new Line(new float[]{50, 50, 125}, new float[]{-25, 200, 200}));

		// Rt
		result.add(new Line(new float[]{600, 600}, new float[]{-25, 200}));

		// Interconnections
		//L2
		result.add(new Line(new float[]{200, 250, 250}, new float[]{200, 200, 150}));
		result.add(new Line(new float[]{200, 250, 250}, new float[]{150, 150, 100}));
		result.add(new Line(new float[]{100, 100, 125}, new float[]{100, 25, 25}));
		result.add(new Line(new float[]{200, 200, 250}, new float[]{-50, 25, 25}));
		//L4
		result.add(new Line(new float[]{250, 325}, new float[]{200, 200}));
		result.add(new Line(new float[]{400, 450, 450}, new float[]{200, 200, 150}));
		result.add(new Line(new float[]{400, 450, 450}, new float[]{150, 150, 100}));
		result.add(new Line(new float[]{300, 300, 325}, new float[]{100, 25, 25}));
		result.add(new Line(new float[]{400, 400, 450}, new float[]{-50, 25, 25}));
		//L6
		result.add(new Line(new float[]{450, 525}, new float[]{200, 200}));

		// junctions
		result.add(new Junction(50, 150));
		result.add(new Junction(200, 25));
		result.add(new Junction(250, 150));
		result.add(new Junction(250, 200));
		result.add(new Junction(400, 25));
		result.add(new Junction(450, 150));
		result.add(new Junction(450, 200));
		result.add(new Junction(600, 150));

		// done
		return result;
	}

	/**
	 * Builds a balanced series bandstop filter layout description.
	 * Similar to the single-ended version, but without ground terminals
	 *
	 * @return the layout description
	 */
	private ArrayList buildSeriesBalancedLayout() {
		// Draws the series topology twice, mirrored about y = 0 for the upper and lower lines,
		// with no ground symbols. The series resonators are labelled from 2*size+1 on because the
		// tables keep the resonators after the section pairs.
		final ArrayList layout = new ArrayList();

		layout.add(new TextLabel("I", 0, -200));

		// horizontal starting wires
		layout.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, 200}));
		layout.add(new Line(new float[]{0, 50, 50}, new float[]{-150, -150, -200}));

		// series resonators on both lines
		final int size = sectionCount();
		// For order 5: size = 2, so k runs from 5 to 7. That is (order + 1) >>> 1 = 3 resonators,
		// matching table indices 4-6.
		int k = size + 1 + size;
		final int end = (order + 1 >>> 1) + k;
		float x = 75;
		for (; k < end; k++) {
			// Both lines carry the same label because one table entry describes the resonator on
			// each line of the balanced pair.
			layout.add(new CompositeShape(x, 150, Shape.inductorHorizontal, "L" + k, 0, 25, 0, -25));
			layout.add(new CompositeShape(x + 75, 200, Shape.capacitorHorizontal, "C" + k, -40, 10, 30, 10));
			layout.add(new CompositeShape(x, -150, Shape.inductorHorizontal, "L" + k, 0, 25, 0, -25));
			layout.add(new CompositeShape(x + 75, -200, Shape.capacitorHorizontal, "C" + k, -40, -25, 30, -25));
			x += 200;
		}

		// cross branches
		x = 200;
		// There is one cross branch per section pair: j = 1, 3, ... below order gives
		// sectionCount() passes. Labels j and j + 1 name table indices j - 1 and j.
		for (int j = 1; j < order; j += 2) {
			final float end2x = x + 50;
			// lValue[j] is the pair's second inductance. It is 0 for a shorted branch and -1 when
			// computeAll found no solution; in both cases only the first L and C are drawn.
			if (lValue[j] <= 0) {
				// no transformed section
				layout.add(new CompositeShape(end2x, 100, Shape.inductorVertical, "L" + j, -50, -25, -10, -50, 1));
				layout.add(new CompositeShape(end2x, -50, Shape.capacitorVertical, "C" + j, -50, 0, -10, -45, 1));
				layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{-150, -150, -100}));
				layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 125}));
			} else {
				// The dipole type decides where the four elements of the section are placed; the
				// labels stay the same for every type.
				switch (prototypeType) {
					case Type1:
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, 0, Shape.capacitorHorizontal, "C" + j, -40, 10, 30, 10));
						layout.add(new CompositeShape(x, -50, Shape.capacitorVertical, "C" + (j + 1), -45, 0, -10, -50, 1));
						layout.add(new CompositeShape(end2x, -25, Shape.inductorVertical, "L" + (j + 1), 20, -25, 20, -50));
						layout.add(new Line(new float[]{x, x, end2x}, new float[]{-25, 0, 0}));
						layout.add(new Line(new float[]{x, x, end2x}, new float[]{-100, -150, -150}));
						layout.add(new Junction(x, 0));
						layout.add(new Junction(x, -150));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, 0, 0}));
						break;

					case Type2:
						layout.add(new CompositeShape(end2x, 50, Shape.capacitorVertical, "C" + (j + 1), 10, 0, 10, -45));
						layout.add(new CompositeShape(end2x, -25, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, 0, Shape.capacitorHorizontal, "C" + j, -40, 10, -40, -45));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 75}));
						layout.add(new Line(new float[]{x, end2x}, new float[]{-150, -150}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, 0, 0}));
						layout.add(new Line(new float[]{x, end2x}, new float[]{0, 0}));
						layout.add(new Junction(end2x, 0));
						layout.add(new Junction(end2x, 100));
						break;

					case Type3:
						layout.add(new CompositeShape(end2x, -75, Shape.capacitorVertical, "C" + (j + 1), -45, 0, -10, -45, 1));
						layout.add(new CompositeShape(end2x, 75, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, -50, Shape.capacitorHorizontal, "C" + j, 0, 50, 0, 30));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{-150, -150, -125}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, -50, -50}));
						layout.add(new Line(new float[]{x, end2x}, new float[]{-50, -50}));
						layout.add(new Junction(end2x, -50));
						layout.add(new Junction(end2x, 100));
						break;

					case Type4:
						layout.add(new CompositeShape(x, 100, Shape.inductorVertical, "L" + j, -50, -50, -10, -75, 1));
						layout.add(new CompositeShape(x, -50, Shape.capacitorVertical, "C" + j, -50, 0, -10, -45, 1));
						layout.add(new CompositeShape(end2x, 100, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(end2x, -50, Shape.capacitorVertical, "C" + (j + 1), 10, 0, 10, -45));
						layout.add(new Line(new float[]{x, x, end2x, end2x}, new float[]{125, 150, 150, 125}));
						layout.add(new Line(new float[]{x, x, end2x, end2x}, new float[]{-100, -150, -150, -100}));
						layout.add(new Junction(x, -150));
						layout.add(new Junction(x, 150));
						break;
				}
				// For even orders the last pair has j + 1 == order and no resonator follows it, so
				// the outer-line junctions are left out there.
				if (j + 1 != order) {
					layout.add(new Junction(end2x, 200));
					layout.add(new Junction(end2x, -200));
				}
			}
			// This short wire on each outer line reaches back to the resonator drawn before this
			// branch.
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{200, 200}));
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{-200, -200}));

			// connecting wires
			layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{200, 200, 150}));
			layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{-200, -200, -150}));
			layout.add(new Junction(end2x, 150));
			layout.add(new Junction(end2x, -150));
			x += 200;
		}
		layout.add(new Junction(50, 150));
		layout.add(new Junction(50, -150));

		// Even orders end just after the last cross branch. Odd orders add wires through the final
		// resonator to the output with its own junctions.
		if ((order & 1) == 0) {
			final float start = x - 150;
			layout.add(new Line(new float[]{start, start + 100}, new float[]{150, 150}));
			layout.add(new Line(new float[]{start, start + 100}, new float[]{-150, -150}));
		} else {
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{200, 200}));
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{-200, -200}));
			layout.add(new Line(new float[]{x, x, x + 50}, new float[]{200, 150, 150}));
			layout.add(new Line(new float[]{x, x, x + 50}, new float[]{-200, -150, -150}));
			layout.add(new Junction(x, 150));
			layout.add(new Junction(x, -150));
		}

		return layout;
	}

	/**
	 * Builds a single-ended series bandstop filter layout description
	 *
	 * @return the layout description
	 */
	private ArrayList buildSeriesLayout() {
		// Uses the same 200-unit grid as the balanced layout, but with only the upper line and a
		// ground symbol under every branch.
		final ArrayList layout = new ArrayList();

		// Terminations - input
		layout.add(new TextLabel("I", 0, -75));
		layout.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, 200}));

		// inductors and capacitors on middle wire
		float x = 75;
		// k starts at 2*sectionCount() and is incremented before use, so the first resonator label
		// is 2*size+1, for example L5 for order 5.
		int k = sectionCount() << 1;
		for (int i = 1; i <= order; i += 2) {
			k++;
			layout.add(new CompositeShape(x, 150, Shape.inductorHorizontal, "L" + k, 0, 25, 0, -25));
			layout.add(new CompositeShape(x + 75, 200, Shape.capacitorHorizontal, "C" + k, -40, 10, 30, 10));
			x += 200;
		}

		x = 200;
		for (int j = 1; j < order; j += 2) {
			final float end2x = x + 50;
			// This is the same test as in the balanced layout: a non-positive second inductance
			// marks a shorted or unsolved section, which is drawn as a single L-C leg to ground.
			if (lValue[j] <= 0) {
				// no transformed section
				layout.add(new CompositeShape(end2x, 75, Shape.inductorVertical, "L" + j, -50, -25, -10, -50, 1));
				layout.add(new CompositeShape(end2x, -75, Shape.capacitorVertical, "C" + j, -50, 0, -10, -45, 1));
				layout.add(new CompositeShape(end2x, -125, Shape.ground));
				layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
			} else {
				switch (prototypeType) {
					case Type1:
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, 25, Shape.capacitorHorizontal, "C" + j, -40, 10, 30, 10));
						layout.add(new CompositeShape(end2x, -125, Shape.ground));
						layout.add(new CompositeShape(x, -75, Shape.capacitorVertical, "C" + (j + 1), -45, 0, -10, -45, 1));
						layout.add(new CompositeShape(end2x, 0, Shape.inductorVertical, "L" + (j + 1), 20, -25, 20, -50));
						layout.add(new CompositeShape(x, -125, Shape.ground));
						layout.add(new Line(new float[]{x, x, end2x}, new float[]{-50, 25, 25}));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, 25, 25}));
						layout.add(new Junction(x, 25));
						break;

					case Type2:
						layout.add(new CompositeShape(end2x, 75, Shape.capacitorVertical, "C" + (j + 1), 10, 0, 10, -45));
						layout.add(new CompositeShape(end2x, 0, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(end2x, -125, Shape.ground));
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, 25, Shape.capacitorHorizontal, "C" + j, -40, 10, -40, -45));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, 25, 25}));
						layout.add(new Line(new float[]{x, end2x}, new float[]{25, 25}));
						layout.add(new Junction(end2x, 25));
						layout.add(new Junction(end2x, 100));
						break;

					case Type3:
						layout.add(new CompositeShape(end2x, -75, Shape.capacitorVertical, "C" + (j + 1), -45, 0, -10, -45, 1));
						layout.add(new CompositeShape(end2x, 75, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(x - 75, 100, Shape.inductorHorizontal, "L" + j, 0, -25, 40, -25));
						layout.add(new CompositeShape(x - 50, -50, Shape.capacitorHorizontal, "C" + j, 0, 50, 0, 30));
						layout.add(new CompositeShape(end2x, -125, Shape.ground));
						layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{150, 150, 100}));
						layout.add(new Line(new float[]{x - 100, x - 100, x - 75}, new float[]{100, -50, -50}));
						layout.add(new Line(new float[]{x, end2x}, new float[]{-50, -50}));
						layout.add(new Junction(end2x, -50));
						layout.add(new Junction(end2x, 100));
						break;

					case Type4:
						layout.add(new CompositeShape(x, 75, Shape.inductorVertical, "L" + j, -50, -50, -10, -75, 1));
						layout.add(new CompositeShape(x, -75, Shape.capacitorVertical, "C" + j, -50, 0, -10, -45, 1));
						layout.add(new CompositeShape(end2x, 75, Shape.inductorVertical, "L" + (j + 1), 20, -50, 20, -75));
						layout.add(new CompositeShape(end2x, -75, Shape.capacitorVertical, "C" + (j + 1), 10, 0, 10, -45));
						layout.add(new CompositeShape(x, -125, Shape.ground));
						layout.add(new CompositeShape(end2x, -125, Shape.ground));
						layout.add(new Line(new float[]{x, x, end2x, end2x}, new float[]{100, 150, 150, 100}));
						layout.add(new Junction(x, 150));
						break;
				}
				// The junction on the upper line is skipped after the last pair of an even order,
				// where no resonator follows.
				if (j + 1 != order) {
					layout.add(new Junction(end2x, 200));
				}
			}
			// add the connecting wires
			layout.add(new Line(new float[]{x, end2x, end2x}, new float[]{200, 200, 150}));
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{200, 200}));
			layout.add(new Junction(end2x, 150));
			x += 200;
		}
		layout.add(new Junction(50, 150));

		// Odd orders finish with a wire through the last resonator to the output; even orders end
		// on a plain wire after the last branch.
		if ((order & 1) == 0) {
			final float start = x - 150;
			layout.add(new Line(new float[]{start, start + 100}, new float[]{150, 150}));
		} else {
			layout.add(new Line(new float[]{x - 150, x - 75}, new float[]{200, 200}));
			layout.add(new Line(new float[]{x, x, x + 50}, new float[]{200, 150, 150}));
			layout.add(new Junction(x, 150));
		}

		return layout;
	}

	/**
	 * Builds a balanced shunt bandstop filter layout description.
	 * Similar to the single-ended version, but without ground terminals
	 *
	 * @return the layout description
	 */
	private ArrayList buildShuntBalancedLayout() {
		// Draws each shunt resonator between the two lines and each series section on both lines,
		// mirrored about y = 0. x steps by 275 per section.
		final ArrayList layout = new ArrayList();

		// Terminations - input
		layout.add(new TextLabel("I", 0, -200));
		layout.add(new Line(new float[]{0, 100}, new float[]{150, 150}));
		layout.add(new Line(new float[]{0, 100}, new float[]{-150, -150}));

		final int size = sectionCount();
		// nL labels the shunt resonators from 2*size+1. pairs bounds j, so the loop makes one pass
		// per section pair, drawing one resonator and one section each time.
		int nL = size + 1 + size;
		final int pairs = size + size;
		float x = 100;
		for (int j = 1; j < pairs; j += 2) {
			// shunt resonator
			layout.add(new CompositeShape(x, 100, Shape.inductorVertical, "L" + nL, 20, -50, 20, -75));
			layout.add(new CompositeShape(x, -50, Shape.capacitorVertical, "C" + nL, 10, 0, 10, -45));
			// cValue[j - 1] is the pair's first capacitance. It is 0 for an open branch and -1
			// without a solution; in both cases only the second L and C are drawn, as a parallel
			// pair.
			if (cValue[j - 1] <= 0) {
				// no transformed section
				final float lx = x + 25;
				final float cx = x + 175;
				layout.add(new CompositeShape(lx, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 20));
				layout.add(new CompositeShape(cx, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
				layout.add(new CompositeShape(lx, -200, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
				layout.add(new CompositeShape(cx, -250, Shape.capacitorHorizontal, "C" + (j + 1), -40, -25, 30, -25));

				final float x150 = x + 150;
				final float x225 = x + 225;
				final float x275 = x + 275;
				layout.add(new Line(new float[]{x, x, x150}, new float[]{125, 250, 250}));
				layout.add(new Line(new float[]{x150, x225}, new float[]{200, 200}));
				layout.add(new Line(new float[]{x225, x225, x275}, new float[]{250, 150, 150}));
				layout.add(new Line(new float[]{x, x, x150}, new float[]{-100, -250, -250}));
				layout.add(new Line(new float[]{x150, x225}, new float[]{-200, -200}));
				layout.add(new Line(new float[]{x225, x225, x275}, new float[]{-250, -150, -150}));

				layout.add(new Junction(x, 200));
				layout.add(new Junction(x225, 200));
				layout.add(new Junction(x, -200));
				layout.add(new Junction(x225, -200));
			} else {
				final float lx = x + 25;
				final float cx = x + 175;
				layout.add(new CompositeShape(lx, 150, Shape.inductorHorizontal, "L" + j, 0, 25, 0, -25));
				layout.add(new CompositeShape(cx, 150, Shape.capacitorHorizontal, "C" + j, -45, -25, 40, -50, 1));
				layout.add(new CompositeShape(lx, -150, Shape.inductorHorizontal, "L" + j, 0, -25, 0, 25));
				layout.add(new CompositeShape(cx, -150, Shape.capacitorHorizontal, "C" + j, -45, 10, 40, 35, 1));
				final float x225 = x + 225;
				layout.add(new Junction(x225, 150));
				layout.add(new Junction(x225, -150));

				// With a real section, the first L and C sit on the line and the dipole type
				// places the second L and C around them.
				switch (prototypeType) {
					case Type1: {
						layout.add(new CompositeShape(lx, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(cx, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						layout.add(new CompositeShape(lx, -200, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
						layout.add(new CompositeShape(cx, -250, Shape.capacitorHorizontal, "C" + (j + 1), -40, -25, 30, -25));

						final float x150 = x + 150;
						final float x275 = x + 275;
						layout.add(new Line(new float[]{x, x, x150}, new float[]{125, 250, 250}));
						layout.add(new Line(new float[]{x150, x225}, new float[]{200, 200}));
						layout.add(new Line(new float[]{x225, x225, x275}, new float[]{250, 150, 150}));
						layout.add(new Line(new float[]{x, x, x150}, new float[]{-100, -250, -250}));
						layout.add(new Line(new float[]{x150, x225}, new float[]{-200, -200}));
						layout.add(new Line(new float[]{x225, x225, x275}, new float[]{-250, -150, -150}));
						layout.add(new Junction(x, 200));
						layout.add(new Junction(x225, 200));
						layout.add(new Junction(x, -200));
						layout.add(new Junction(x225, -200));
						break;
					}

					case Type2: {
						final float x100 = x + 100;
						layout.add(new CompositeShape(x100, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(lx, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						layout.add(new CompositeShape(x100, -200, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
						layout.add(new CompositeShape(lx, -250, Shape.capacitorHorizontal, "C" + (j + 1), -40, -25, 30, -25));

						final float x75 = x + 75;
						final float x150 = x + 150;
						final float x275 = x + 275;
						layout.add(new Line(new float[]{x, x}, new float[]{125, 250}));
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{200, 175, 175, 150}));
						layout.add(new Line(new float[]{x75, x225, x225, x275}, new float[]{250, 250, 150, 150}));
						layout.add(new Line(new float[]{x, x}, new float[]{-100, -250}));
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{-200, -175, -175, -150}));
						layout.add(new Line(new float[]{x75, x225, x225, x275}, new float[]{-250, -250, -150, -150}));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x225, 200));
						layout.add(new Junction(x150, -150));
						layout.add(new Junction(x225, -200));
						break;
					}

					case Type3: {
						final float x100 = x + 100;
						layout.add(new CompositeShape(lx, 250, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(x100, 200, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						layout.add(new CompositeShape(lx, -250, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
						layout.add(new CompositeShape(x100, -200, Shape.capacitorHorizontal, "C" + (j + 1), -40, -25, 30, -25));

						final float x75 = x + 75;
						final float x150 = x + 150;
						final float x275 = x + 275;
						layout.add(new Line(new float[]{x, x}, new float[]{125, 250}));
						layout.add(new Line(new float[]{x, x75}, new float[]{200, 200}));
						layout.add(new Line(new float[]{x150, x150}, new float[]{150, 200}));
						layout.add(new Line(new float[]{x150, x225, x225, x275}, new float[]{250, 250, 150, 150}));
						layout.add(new Line(new float[]{x, x}, new float[]{-100, -250}));
						layout.add(new Line(new float[]{x, x75}, new float[]{-200, -200}));
						layout.add(new Line(new float[]{x150, x150}, new float[]{-150, -200}));
						layout.add(new Line(new float[]{x150, x225, x225, x275}, new float[]{-250, -250, -150, -150}));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x, 200));
						layout.add(new Junction(x150, -150));
						layout.add(new Junction(x, -200));
						break;
					}

					case Type4: {
						final float x100 = x + 100;
						layout.add(new CompositeShape(x100, 225, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
						layout.add(new CompositeShape(lx, 225, Shape.capacitorHorizontal, "C" + (j + 1), -40, 25, 30, 25));
						layout.add(new CompositeShape(x100, -225, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(lx, -225, Shape.capacitorHorizontal, "C" + (j + 1), -40, -25, 30, -25));

						final float x75 = x + 75;
						final float x150 = x + 150;
						final float x275 = x + 275;
						layout.add(new Line(new float[]{x, x}, new float[]{125, 225}));
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{225, 175, 175, 150}));
						layout.add(new Line(new float[]{x225, x225, x275}, new float[]{225, 150, 150}));
						layout.add(new Line(new float[]{x, x}, new float[]{-100, -225}));
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{-225, -175, -175, -150}));
						layout.add(new Line(new float[]{x225, x225, x275}, new float[]{-225, -150, -150}));
						layout.add(new Junction(x75, 225));
						layout.add(new Junction(x75, -225));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x150, -150));
						break;
					}
				}
			}
			layout.add(new Junction(x, 150));
			layout.add(new Junction(x, -150));
			x += 275;
			nL++;
		}
		// Odd orders have one more resonator than section pairs, so the last resonator is drawn
		// after the loop.
		if ((order & 1) != 0) {
			// last shunt resonator
			layout.add(new CompositeShape(x, 100, Shape.inductorVertical, "L" + nL, 20, -50, 20, -75));
			layout.add(new CompositeShape(x, -50, Shape.capacitorVertical, "C" + nL, 10, 0, 10, -45));
			layout.add(new Line(new float[]{x, x}, new float[]{125, 150}));
			layout.add(new Line(new float[]{x, x}, new float[]{-150, -100}));
			layout.add(new Line(new float[]{x, x + 100}, new float[]{150, 150}));
			layout.add(new Line(new float[]{x, x + 100}, new float[]{-150, -150}));
			layout.add(new Junction(x, 150));
			layout.add(new Junction(x, -150));
		} else {
			layout.add(new Line(new float[]{x, x + 50}, new float[]{150, 150}));
			layout.add(new Line(new float[]{x, x + 50}, new float[]{-150, -150}));
		}

		return layout;
	}

	/**
	 * Builds a single-ended shunt bandstop filter layout description
	 *
	 * @return the layout description
	 */
	private ArrayList buildShuntLayout() {
		// In this single-ended variant each shunt resonator goes to its own ground and only the
		// upper line is drawn. Otherwise it follows the balanced shunt layout.
		final ArrayList layout = new ArrayList();

		// Terminations - input
		layout.add(new TextLabel("I", 0, -75));
		layout.add(new Line(new float[]{0, 100}, new float[]{150, 150}));

		final int size = sectionCount();
		// Resonator labels start at 2*size+1, after the section entries, for example L5 for order
		// 5.
		int nL = size + 1 + size;
		final int pairs = size + size;
		float x = 100;
		for (int j = 1; j < pairs; j += 2) {
			// shunt resonator to ground
			layout.add(new CompositeShape(x, 125, Shape.inductorVertical, "L" + nL, 20, -50, 20, -75));
			layout.add(new CompositeShape(x, -25, Shape.capacitorVertical, "C" + nL, 10, 0, 10, -45));
			layout.add(new CompositeShape(x, -75, Shape.ground));
			// A non-positive first capacitance (open branch or no solution) leaves only the second
			// L and C, drawn in parallel on the line.
			if (cValue[j - 1] <= 0) {
				// no transformed section
				layout.add(new CompositeShape(x + 25, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 20));
				layout.add(new CompositeShape(x + 175, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
				final float x150 = x + 150;
				final float x225 = x + 225;
				layout.add(new Line(new float[]{x, x, x150}, new float[]{150, 250, 250}));
				layout.add(new Line(new float[]{x150, x225}, new float[]{200, 200}));
				layout.add(new Line(new float[]{x225, x225}, new float[]{150, 250}));
				layout.add(new Junction(x, 200));
				layout.add(new Junction(x225, 200));
			} else {
				final float lx = x + 25;
				final float cx = 175 + x;
				layout.add(new CompositeShape(lx, 150, Shape.inductorHorizontal, "L" + j, 0, 25, 0, -25));
				layout.add(new CompositeShape(cx, 150, Shape.capacitorHorizontal, "C" + j, -40, -25, 40, -50, 1));

				switch (prototypeType) {
					case Type1: {
						layout.add(new CompositeShape(lx, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(cx, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						final float x150 = x + 150;
						final float x225 = x + 225;
						layout.add(new Line(new float[]{x, x, x150}, new float[]{150, 250, 250}));
						layout.add(new Line(new float[]{x150, x225}, new float[]{200, 200}));
						layout.add(new Line(new float[]{x225, x225}, new float[]{150, 250}));
						layout.add(new Junction(x, 200));
						layout.add(new Junction(x225, 150));
						layout.add(new Junction(x225, 200));
						break;
					}

					case Type2: {
						layout.add(new CompositeShape(x + 100, 200, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(lx, 250, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						layout.add(new Line(new float[]{x, x}, new float[]{150, 250}));
						final float x75 = 75 + x;
						final float x150 = x + 150;
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{200, 175, 175, 150}));
						final float x225 = x + 225;
						layout.add(new Line(new float[]{x75, x225, x225}, new float[]{250, 250, 150}));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x225, 150));
						layout.add(new Junction(x225, 200));
						break;
					}

					case Type3: {
						layout.add(new CompositeShape(lx, 250, Shape.inductorHorizontal, "L" + (j + 1), 0, 25, 40, 25));
						layout.add(new CompositeShape(x + 100, 200, Shape.capacitorHorizontal, "C" + (j + 1), -40, 10, 30, 10));
						layout.add(new Line(new float[]{x, x}, new float[]{150, 250}));
						layout.add(new Line(new float[]{x, 75 + x}, new float[]{200, 200}));
						final float x150 = x + 150;
						layout.add(new Line(new float[]{x150, x150}, new float[]{150, 200}));
						final float x225 = x + 225;
						layout.add(new Line(new float[]{x150, x225, x225}, new float[]{250, 250, 150}));
						layout.add(new Junction(x, 200));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x225, 150));
						break;
					}

					case Type4: {
						layout.add(new CompositeShape(x + 100, 225, Shape.inductorHorizontal, "L" + (j + 1), 0, -25, 40, -25));
						layout.add(new CompositeShape(lx, 225, Shape.capacitorHorizontal, "C" + (j + 1), -40, 25, 30, 25));
						layout.add(new Line(new float[]{x, x}, new float[]{150, 225}));
						final float x75 = 75 + x;
						final float x150 = x + 150;
						layout.add(new Line(new float[]{x75, x75, x150, x150}, new float[]{225, 175, 175, 150}));
						final float x225 = x + 225;
						layout.add(new Line(new float[]{x225, x225}, new float[]{150, 225}));
						layout.add(new Junction(x75, 225));
						layout.add(new Junction(x150, 150));
						layout.add(new Junction(x225, 150));
						break;
					}
				}
			}
			// This wire joins the end of the section to the next resonator position, 275 units on.
			layout.add(new Line(new float[]{225 + x, 275 + x}, new float[]{150, 150}));
			layout.add(new Junction(x, 150));
			nL++;
			x += 275;
		}
		// Odd orders draw the extra resonator to ground at the end; even orders end with a short
		// output wire.
		if ((order & 1) != 0) {
			layout.add(new CompositeShape(x, 125, Shape.inductorVertical, "L" + nL, 20, -50, 20, -75));
			layout.add(new CompositeShape(x, -25, Shape.capacitorVertical, "C" + nL, 10, 0, 10, -45));
			layout.add(new CompositeShape(x, -75, Shape.ground));
			layout.add(new Line(new float[]{x, x + 100}, new float[]{150, 150}));
			layout.add(new Junction(x, 150));
			layout.add(new Junction(x, 150));
		} else {
			layout.add(new Line(new float[]{x, x + 50}, new float[]{150, 150}));
		}

		return layout;
	}

	/**
	 * @return Number of sections in the solution, 1/2 the order
	 */
	private int sectionCount() {
		// Integer half of the order: 7 and 6 both give 3. It is used throughout as the number of
		// two-element sections.
		return order >>> 1;
	}

	/**
	 * Returns <code>true</code> if all nominal values in both filter tables are &gt;=
	 * 0, else <code>false</code>
	 */
	private boolean allValuesPositive() {
		// Only negative values fail, so the zero and infinite entries of open or shorted branches
		// pass. After computeAll has marked the tables with -1, this returns false.
		for (double aCNominal : this.cNominal) {
			if (aCNominal < 0)
				return false;
		}

		for (double aLNominal : this.lNominal) {
			if (aLNominal < 0)
				return false;
		}

		return true;
	}

	/**
	 * Builds the circuit for the simulation of the filter
	 */
	@Override
	public final Simulation.Sweep getCircuit() {
		// Without a valid solution an empty sweep is returned instead of a netlist.
		if (allValuesPositive()) {
			// Create a list of circuit elements.
			final ArrayList elements = new ArrayList();

			// Connect the stimulus source and the source resistor
			elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			// Node 1 is the common ground. The sweep source sits between nodes 1 and 2 and the
			// source resistor between 2 and 3, so the filter starts at node 3.
			elements.add(Resistor.ofResistance(impedance).setNode(0, 2).setNode(1, 3));

			// ground is the running node number of the main line, starting at the filter input.
			// After the topology switch it names the output node where the load and voltmeter
			// attach.
			int ground = 3;

			// Balanced versions use doubled inductances and halved capacitances
			double Lfactor, Cfactor;
			// The balanced tables hold halved L and doubled C on one set of entries (see
			// computeAll). These factors undo that, so the simulated single-ended network uses the
			// full values.
			switch (topology) {
				case SeriesBalanced:
				case ShuntBalanced:
					Lfactor = 2.0;
					Cfactor = 0.5;
					break;
				default:
					Lfactor = 1.0;
					Cfactor = 1.0;
					break;
			}

			final int size = sectionCount();
			switch (topology) {
				case SeriesSingleEnded:
				case SeriesBalanced: {
					// In the series topology the resonators occupy indices 2*size to size+order-1,
					// each a parallel L and C between consecutive main nodes 3, 4, ...
					final int pairs = size + size;
					final int end = size + order;

					// Series resonators
					for (int j = pairs; j < end; j++) {
						elements.add(Inductor.ofInductance(lValue[j] * Lfactor).setNode(0, ground).setNode(1, ground + 1));
						elements.add(Capacitor.create(cValue[j] * Cfactor).setNode(0, ground).setNode(1, ground + 1));
						ground++;
					}

					// Shunt branches
					int branch = ground + 1;
					// g is the main node after the first resonator, and branch is the first free
					// internal node. Section n hangs from node 4+n and uses internal nodes branch
					// and branch+1. For order 5 the resonators span nodes 3-6, and the two
					// branches hang from nodes 4 and 5 with internal nodes 7-10.
					int g = 4;
					int k = 0;
					while (k < pairs) {
						final int next = k + 1;
						// A positive second inductance means a real two-element section; a zero
						// one (shorted branch) takes the else path.
						if (lValue[next] > 0) {
							elements.add(Inductor.ofInductance(lValue[k]).setNode(0, g).setNode(1, branch));
							switch (prototypeType) {
								// Type1: the first L and C run in series from g to branch+1, then
								// the second L and C in parallel from there to ground.
								case Type1:
									elements.add(Capacitor.create(cValue[k]).setNode(0, branch).setNode(1, branch + 1));
									elements.add(Inductor.ofInductance(lValue[next]).setNode(0, 1).setNode(1, branch + 1));
									elements.add(Capacitor.create(cValue[next]).setNode(0, 1).setNode(1, branch + 1));
									k = next + 1;
									break;

								// Type2: wired as Type1, but the second capacitance runs from g to
								// branch+1, across the first series pair.
								case Type2:
									elements.add(Capacitor.create(cValue[k]).setNode(0, branch).setNode(1, branch + 1));
									elements.add(Inductor.ofInductance(lValue[next]).setNode(0, 1).setNode(1, branch + 1));
									elements.add(Capacitor.create(cValue[next]).setNode(0, g).setNode(1, branch + 1));
									k = next + 1;
									break;

								// Type3: the second inductance, rather than the capacitance, runs
								// from g to branch+1.
								case Type3:
									elements.add(Capacitor.create(cValue[k]).setNode(0, branch).setNode(1, branch + 1));
									elements.add(Inductor.ofInductance(lValue[next]).setNode(0, g).setNode(1, branch + 1));
									elements.add(Capacitor.create(cValue[next]).setNode(0, 1).setNode(1, branch + 1));
									k = next + 1;
									break;

								// Type4: the first L goes from g to branch with its C from branch
								// to ground, and the second L from g to branch+1 with its C to
								// ground. This gives two series L-C legs.
								case Type4:
									elements.add(Capacitor.create(cValue[k]).setNode(0, 1).setNode(1, branch));
									elements.add(Inductor.ofInductance(lValue[next]).setNode(0, g).setNode(1, branch + 1));
									elements.add(Capacitor.create(cValue[next]).setNode(0, 1).setNode(1, branch + 1));
									k = next + 1;
									break;
							}
						} else {
							// Shorted branch: wired like Type1, with the zero inductance and
							// infinite capacitance stored at next.
							elements.add(Inductor.ofInductance(lValue[k]).setNode(0, g).setNode(1, branch));
							elements.add(Capacitor.create(cValue[k]).setNode(0, branch).setNode(1, branch + 1));
							elements.add(Inductor.ofInductance(lValue[next]).setNode(0, 1).setNode(1, branch + 1));
							elements.add(Capacitor.create(cValue[next]).setNode(0, 1).setNode(1, branch + 1));
							k = next + 1;
						}
						// Each pass uses two table entries, one main node and two internal nodes.
						g++;
						branch += 2;
					}
					break;
				}

				case ShuntSingleEnded:
				case ShuntBalanced: {
					int g = (order & ~1) + 4 - size;
					final int pairs = size + size;
					final int end = size + order;

					// Shunt resonators
					for (int j = pairs; j < end; j++) {
						// Each shunt resonator has its L from the main node to internal node g and
						// its C from g to ground, a series L-C to ground. No balanced factor
						// applies, because computeAll scales only the section entries in the shunt
						// topology.
						elements.add(Inductor.ofInductance(lValue[j]).setNode(0, ground).setNode(1, g));
						elements.add(Capacitor.create(cValue[j]).setNode(0, 1).setNode(1, g));
						ground++;
						g++;
					}

					// Series sections
					ground = 3;
					// The series sections lie between main nodes ground and ground+1 and continue
					// the internal numbering. For order 5 they span nodes 3-4 and 4-5 with
					// internal nodes 9 and 10, and the load attaches at node 5.
					for (int k = 0; k < pairs; k++) {
						// A positive first capacitance means a real section: the first L and C run
						// in series from ground to ground+1 through g. A zero one (open branch)
						// leaves them out.
						if (cValue[k] > 0) {
							elements.add(Inductor.ofInductance(lValue[k] * Lfactor).setNode(0, ground).setNode(1, g));
							elements.add(Capacitor.create(cValue[k] * Cfactor).setNode(0, g).setNode(1, ground + 1));
							switch (prototypeType) {
								// Type1: the second L and C sit in parallel directly across the
								// section.
								case Type1: {
									elements.add(Inductor.ofInductance(lValue[k + 1] * Lfactor).setNode(0, ground).setNode(1, ground + 1));
									elements.add(Capacitor.create(cValue[k + 1] * Cfactor).setNode(0, ground).setNode(1, ground + 1));
									k += 1;
									break;
								}
								// Type2: the second inductance runs from g to ground+1, and the
								// second capacitance across the section.
								case Type2: {
									elements.add(Inductor.ofInductance(lValue[k + 1] * Lfactor).setNode(0, g).setNode(1, ground + 1));
									elements.add(Capacitor.create(cValue[k + 1] * Cfactor).setNode(0, ground).setNode(1, ground + 1));
									k += 1;
									break;
								}
								// Type3: the second capacitance runs from ground to g, and the
								// second inductance across the section.
								case Type3: {
									elements.add(Inductor.ofInductance(lValue[k + 1] * Lfactor).setNode(0, ground).setNode(1, ground + 1));
									elements.add(Capacitor.create(cValue[k + 1] * Cfactor).setNode(0, ground).setNode(1, g));
									k += 1;
									break;
								}
								// Type4: the second inductance runs from g to ground+1, and the
								// second capacitance from ground to g.
								case Type4: {
									elements.add(Inductor.ofInductance(lValue[k + 1] * Lfactor).setNode(0, g).setNode(1, ground + 1));
									elements.add(Capacitor.create(cValue[k + 1] * Cfactor).setNode(0, ground).setNode(1, g));
									k += 1;
									break;
								}
							}
						} else {
							// Open branch: only the parallel second L and C remain across the
							// section.
							elements.add(Inductor.ofInductance(lValue[k + 1] * Lfactor).setNode(0, ground).setNode(1, ground + 1));
							elements.add(Capacitor.create(cValue[k + 1] * Cfactor).setNode(0, ground).setNode(1, ground + 1));
							k += 1;
						}
						// With k += 1 inside the branches and the loop's own k++, each pass uses
						// one pair, one main-node step and one internal node.
						ground++;
						g++;
					}
					break;
				}
			}

			// Connect the load resistor between the last node and ground
			elements.add(Resistor.ofResistance(impedance).setNode(0, 1).setNode(1, ground));

			// Connect the common ground
			elements.add(new Ground().setNode(0, 1));

			// Connect the measuring meter
			elements.add(new Voltmeter().setNode(0, 1).setNode(1, ground));

			// The load resistor and voltmeter above use the final value of ground, the filter
			// output node, so they must be added after the topology switch.
			return Simulation.Sweep.createGainSweep(elements, centerFreq);
		} else {
			return Simulation.Sweep.createEmpty();
		}
	}

	/**
	 * Search for matching properties
	 */
	@Override
	public final Component findProperty(String name, boolean inclAdvanced) {
		// Return matching capacitors
		if (name.startsWith("C")) {
			// Names are 1-based, so C3 reads index 2. A non-numeric suffix returns null, and so
			// does an index past the end of the table.
			try {
				final int i = Integer.parseInt(name.substring(1)) - 1;

				if (i < cNominal.length)
					return new Component(this, name, 4, cNominal[i], cValue[i]);
			} catch (NumberFormatException exc) {
			}
			return null;
		}

		// Return matching inductors
		if (name.startsWith("L")) try {
			// This is the same 1-based lookup for inductors. A name with neither prefix falls
			// through to null.
			int i = Integer.parseInt(name.substring(1)) - 1;

			if (i < lNominal.length)
				return new Component(this, name, 7, lNominal[i], lValue[i]);
		} catch (NumberFormatException exc) {
		}

		// Property not available
		return null;
	}

	/**
	 * Returns all filter properties = capacitance and inductor values
	 */
	@Override
	public final ArrayList listProperties(boolean inclAdvanced) {
		final ArrayList result = new ArrayList();

		// Components are listed only for a valid solution; otherwise a single informational entry
		// replaces the list. Capacitors come first, then inductors, each with its nominal and
		// actual value.
		if (allValuesPositive()) {
			// Return capacitors
			for (int i = 0; i < cNominal.length; i++) {
				final String name = "C" + Integer.toString(i + 1);
				result.add(new Component(this, name, 4, cNominal[i], cValue[i]));
			}

			// Return inductors
			for (int i = 0; i < lNominal.length; i++) {
				final String name = "L" + Integer.toString(i + 1);
				result.add(new Component(this, name, 7, lNominal[i], lValue[i]));
			}
		} else {
			// Displays the remark message
			result.add(new Component(this, "I", -49,
					TheApp.loadString(R.string.SchNoSolution)));
		}

		return result;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][]{{1}, {1}, {1}, {1}, {1, 1}, {1}, {1}};
	}

	/**
	 * Returns the critical Q for odd filter orders
	 */
	@Override
	public final ArrayList listElements(boolean inclAdvanced) {
		final ArrayList result = new ArrayList();

		// criticalQ is set only by buildShuntLadder, which computeAll runs for odd orders, so even
		// orders report nothing.
		if ((order & 1) != 0) {
			result.add(new StringPair(
					TheApp.loadString(R.string.FltCriticalQ),
					UnitFormatter.formatScientific(criticalQ)));
		}

		return result;
	}

	/**
	 * Layout for the selected topology
	 */
	@Override
	public final ArrayList listChildren(boolean inclAdvanced) {
		// Each topology maps to its own layout builder, and each builder reads the current tables
		// and prototype type.
		switch (topology) {
			case SeriesSingleEnded:
				return buildSeriesLayout();
			case SeriesBalanced:
				return buildSeriesBalancedLayout();
			case ShuntSingleEnded:
				return buildShuntLayout();
			case ShuntBalanced:
				return buildShuntBalancedLayout();
			default:
				return createDefaultLayout();
		}
	}

	/**
	 * Requires loadProperties first, which sets the parameters and allocates the tables. The three
	 * series arguments are not read here.
	 */
	@Override
	public void computeAll(
			double[] resistorSeries,
			double[] capacitorSeries,
			double[] inductorSeries
	) {
		// Odd orders use buildShuntLadder and even orders buildSeriesLadder, whatever the
		// topology. Both write every table entry, so repeated calls do not compound the balanced
		// scaling below.
		if ((order & 1) == 1)
			buildShuntLadder();
		else
			buildSeriesLadder();
		// A negative value from any builder or transform makes the solution invalid. The else
		// branch then marks every entry -1 so that the listing, layout and simulation code treat
		// it as unsolved.
		if (allValuesPositive()) {
			final int size = sectionCount();

			switch (topology) {
				// Series balanced: the resonator entries from index 2*size get C doubled and L
				// halved, while the section pairs keep their values. getCircuit multiplies them
				// back by 2 and 0.5.
				case SeriesBalanced:
					// double the capacitances and halve the inductances of the cross branches
					for (int k = size + size; k < lValue.length; k++) {
						cNominal[k] = 2 * cNominal[k];
						cValue[k] = 2 * cValue[k];
						lNominal[k] = 0.5 * lNominal[k];
						lValue[k] = 0.5 * lValue[k];
					}
					break;

				// Shunt balanced: the section pairs below 2*size get the same scaling, while the
				// shunt resonators keep their values. An open branch stays infinite and zero.
				case ShuntBalanced:
					// double the capacitances and halve the inductances of the line sections
					for (int k = 0; k < size + size; k++) {
						cNominal[k] = 2 * cNominal[k];
						cValue[k] = 2 * cValue[k];
						lNominal[k] = 0.5 * lNominal[k];
						lValue[k] = 0.5 * lValue[k];
					}
					break;
			}
		} else {
			// Marks all values as bogus
			for (int i = 0; i < cNominal.length; i++) {
				cNominal[i] = -1;
				cValue[i] = -1;
			}

			for (int i = 0; i < lNominal.length; i++) {
				lNominal[i] = -1;
				lValue[i] = -1;
			}
		}
	}

	/**
	 * Elliptic filter properties cannot be changed with this method
	 */
	@Override
	public final void setValue(String name, double newValue) throws CalcException {
		// Every call throws, so values change only through setSweep, sweepAll or a new
		// computation.
		throw new CalcException();
	}

	/**
	 * Sets the actual value of a capacitor or inductor within +/-10% of its nominal value
	 */
	@Override
	public final void setSweep(
			String name, double newValue,
			double[] resistorSeries,
			double[] capacitorSeries,
			double[] inductorSeries
	) throws CalcException {
		// Accepts only an actual value within 90-110 % of the nominal. For a 100 nF nominal, 105
		// nF is stored, while 115 nF throws with the 110 nF limit in the message.
		if (name.startsWith("C")) {
			try {
				final int i = Integer.parseInt(name.substring(1)) - 1;

				if (i < cNominal.length) {
					// With a nominal of -1 (no solution), a positive new value gives a negative
					// ratio, so the lower check throws.
					final double p = newValue / cNominal[i];

					if (p > 1.1)
						throw new CalcException(TheApp.formatString(
								R.string.SchExMustNotGreaterThan1,
								UnitFormatter.formatFarad(cNominal[i] * 1.1)));

					if (p < 0.9)
						throw new CalcException(TheApp.formatString(
								R.string.SchExMustNotLessThan1,
								UnitFormatter.formatFarad(cNominal[i] * 0.9)));

					// Only the actual value changes. The nominal stays as the reference for later
					// edits and for sweepAll.
					cValue[i] = newValue;
				}
			} catch (NumberFormatException exc) {
			}
			// A non-numeric index or one past the end of the table is ignored without an error.
			return;
		}

		if (name.startsWith("L")) try {
			final int i = Integer.parseInt(name.substring(1)) - 1;

			if (i < lNominal.length) {
				// This is the same ±10 % window for inductors, with the limits formatted in
				// henries.
				final double p = newValue / lNominal[i];

				if (p > 1.1)
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotGreaterThan1,
							UnitFormatter.formatHenry(lNominal[i] * 1.1)));

				if (p < 0.9)
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotLessThan1,
							UnitFormatter.formatHenry(lNominal[i] * 0.9)));

				lValue[i] = newValue;
			}
		} catch (NumberFormatException exc) {
		}
	}

	/**
	 * Rounds filter component values to the preferred values of the given series
	 */
	@Override
	public final void sweepAll(
			double[] resistorSeries,
			double[] capacitorSeries,
			double[] inductorSeries
	) {
		// Each actual value is recomputed from its nominal, not from the current actual, so
		// earlier setSweep edits are discarded. ESeries.roundToNearest receives the capacitor or
		// inductor series passed in.
		for (int k = 0; k < cValue.length; k++)
			cValue[k] = ESeries.roundToNearest(cNominal[k], capacitorSeries);

		for (int k = 0; k < lValue.length; k++)
			lValue[k] = ESeries.roundToNearest(lNominal[k], inductorSeries);
	}

	/**
	 * Pulls the network parameters from the dialog box and does setup for the computations
	 *
	 * @throws CalcException if any parameter value is incorrect
	 */
	@Override
	public final void loadProperties(ParamMap listing) throws CalcException {
		// Center frequency
		centerFreq = listing.getDouble("F") * 1e6;

		// Bandwidth
		bandwidth = listing.getDouble("B") * 1e6;

		// Ripple
		ripple = listing.getDouble("RdB");

		// Attenuation
		attenuation = listing.getDouble("A");

		// Filter order
		order = (Integer) listing.getRaw("O");

		// Impedance
		impedance = listing.getDouble("Z");

		// Implementation type
		topology = (Topology) listing.getRaw("I");

		// Prototype type
		prototypeType = (PrototypeType) listing.getRaw("D");

		// A load is rejected when the attenuation is not above the ripple, for example 1 dB
		// against 1 dB. The check comes after all fields are assigned, so those new values remain
		// set when it throws.
		if (attenuation <= ripple)
			throw new CalcException(TheApp.loadString(R.string.FltExAttRej));

		// Creates the L & C tables which are sized according to order
		final int size = sectionCount();
		// The tables have sectionCount() + order entries: 2*size section entries plus order - size
		// resonators, for example 10 for order 7. They are reallocated on every load, so their
		// length always matches the current order.
		cNominal = new double[size + order];
		cValue = new double[cNominal.length];
		lNominal = new double[size + order];
		lValue = new double[lNominal.length];
	}

	/**
	 * Type of filter topology
	 */
	enum Topology {
		/**
		 * The constants are declared in the order SeriesSingleEnded, ShuntSingleEnded,
		 * SeriesBalanced, ShuntBalanced, which is the order values() passes to the constructor's
		 * topology property.
		 */
		SeriesSingleEnded(R.string.FltInSeriesSE),
		ShuntSingleEnded(R.string.FltInShuntSE),
		SeriesBalanced(R.string.FltInSeriesBal),
		ShuntBalanced(R.string.FltInShuntBal);

		private final String label;

		Topology(int res) {
			// Each label is loaded from its string resource once, when the enum is initialized.
			label = TheApp.loadString(res);
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	/**
	 * Prototype types for transformed filters
	 */
	enum PrototypeType {
		/**
		 * toString returns just the digit, so printing a constant gives "1" to "4".
		 */
		Type1("1"),
		Type2("2"),
		Type3("3"),
		Type4("4");
		private final String label;

		PrototypeType(String theName) {
			label = theName;
		}

		@Override
		public final String toString() {
			return label;
		}
	}
}
