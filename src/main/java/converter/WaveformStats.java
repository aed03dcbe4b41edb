package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.UnitFormatter;

/**
 * Holds sample arrays plus preformatted summary lines for one waveform; the fields are final, but
 * the arrays are stored by reference, not copied.
 */
public final class WaveformStats {
	public final double[] timeSamples, currentSamples, voltageSamples;
	public final String label;
	public final String[] currentSummaries, voltageSummaries;

	/**
	 * The empty instance shares one zero-length array among all three sample fields and one among
	 * both summary fields, which is harmless only because none of them can be resized.
	 */
	WaveformStats() {
		currentSamples = voltageSamples = timeSamples = new double[0];
		label = "";
		voltageSummaries = currentSummaries = new String[0];
	}

	WaveformStats(double[] time, double[] current, double[] voltage, String name, String[] currentSum, String[] voltageSum) {
		timeSamples = time;
		currentSamples = current;
		voltageSamples = voltage;
		label = name;
		currentSummaries = currentSum;
		voltageSummaries = voltageSum;
	}

	/**
	 * Returns the AC RMS, sqrt(rms² − avg²), for example rms 5 A and avg 3 A give 4 A. The guard
	 * returns 0 when rounding leaves rms at or below |avg|, which avoids taking the square root of a
	 * negative number.
	 */
	private static double acComponent(double rms, double avg) {
		return rms <= Math.abs(avg) ? 0 : Math.sqrt(rms * rms - avg * avg);
	}

	/**
	 * Returns exactly five lines in the fixed order min, max, rms, avg, ac.
	 */
	static String[] currentSummary(String name, double min, double max, double rms, double avg) {
		return new String[] {TheApp.formatString(R.string.WavMinI2, name, UnitFormatter.formatAmpere(min)), TheApp.formatString(R.string.WavMaxI2, name, UnitFormatter.formatAmpere(max)),
			TheApp.formatString(R.string.WavRmsI2, name, UnitFormatter.formatAmpere(rms)), TheApp.formatString(R.string.WavAvgI2, name, UnitFormatter.formatAmpere(avg)),
			TheApp.formatString(R.string.WavAcI2, name, UnitFormatter.formatAmpere(acComponent(rms, avg)))};
	}

	static String[] voltageSummary(String name, double min, double max) {
		return new String[] {TheApp.formatString(R.string.WavMinV2, name, UnitFormatter.formatVolt(min)), TheApp.formatString(R.string.WavMaxV2, name, UnitFormatter.formatVolt(max))};
	}
}
