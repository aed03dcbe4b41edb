package model;

/**
 * Checked exception of the circuit model.
 *
 */
public final class CalcException extends Exception {

    /**
     * Creates a new instance of the <code>CalcException</code> class.
     */
    public CalcException() {
    }

    /**
     * Creates a new instance of the <code>CalcException</code> class with the specified message.
     * @param message the detail message.
     * @param cause The exception causing this exception.
     */
    public CalcException(String message, Throwable cause) {
        // Keeps the underlying cause so it can be inspected when the calculation failure is
        // reported.
        super(message, cause);
    }

    /**
     * Creates a new instance of the <code>CalcException</code> class with the specified message.
     * @param message The detail message.
     */
    public CalcException(String message) {
        super(message);
    }


}
