/*
 * Lists the filter response families, each with a display label.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

// Enumerates the response types for a filter 
enum FilterResponse
{
    Butterworth(R.string.FltRespButterworth),
    Bessel(R.string.FltRespBessel),
    Chebyshev(R.string.FltRespChebyshev),
    Gaussian_6dB(R.string.FltRespGaussian6dB),
    Gaussian_12dB(R.string.FltRespGaussian12dB),
    LinearPhase005(R.string.FltRespLinearPhase005),
    LinearPhase05(R.string.FltRespLinearPhase05);

    private final String label;

    FilterResponse(final int id)
    {
        // The label is loaded once through TheApp.loadString when the enum initialises, and
        // toString returns that stored text.
        label = TheApp.loadString(id);
    }
    
    @Override
    public final String toString()
    {
        return label;
    }
}
