/*
 * Adapts a BandstopVarRcFilter, a frequency and a gain to NewtonSolver's MultiFunction, so each
 * evaluation forwards its input and output arrays to solveResidualFor.
 */
package app.filter;

import math.NewtonSolver;

public final class ResponseTask implements NewtonSolver.MultiFunction {

	@Override
	public final void evaluate(double[] input, double[] output) {
		BandstopVarRcFilter.solveResidualFor(owner, frequency, gain, input, output);
	}

	public ResponseTask(BandstopVarRcFilter owner2, double centerHz2, double ratio2) {
		owner = owner2;
		frequency = centerHz2;
		gain = ratio2;
	}

	public final BandstopVarRcFilter owner;

	public final double frequency, gain;

}
