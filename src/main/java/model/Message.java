package model;

import com.garsavio.circuitcalculator.TheApp;

import java.io.Serializable;

/**
 * Class Message holds a message code and text with an optional value, value range and text arguments.
 *
 */
public final class Message implements Serializable {

    /**
     * Gets the code of the message.
     */
    public final int code;
    /**
     * Gets the text of the message.
     */
    public final String text;
    /**
     * Gets the value the message refers to.
     */
    public Object value;
    /**
     * Gets the range bounds for the value.
     */
    final double rangeLow;
    /**
     * Both bounds are 0 unless the range constructor is used.
     */
    final double rangeHigh;
    /**
     * Gets the array of values used to format the message text. Null if empty.
     */
    public Object[] args;


    /**
     * Creates a new instance of Message with specified value and text arguments.
     * @param code The message code.
     * @param textId The string identifier that identifies message text in the string resources.
     * @param value The value the message refers to.
     * @param textArgs The array of values used to format the message text.
     */
    public Message(int code, int textId, Object value, Object[] textArgs) {
        this.code = code;
        // The text is resolved from resources once, at construction.
        text = TheApp.loadString(textId);
        this.value = value;
        rangeLow = 0d;
        rangeHigh = 0d;
        args = textArgs;
    }

    /**
     * Creates a new instance of Message.
     * @param code The message code.
     * @param textId The string identifier that identifies message text in the string resources.
     * @param value The value the message refers to.
     */
    public Message(int code, int textId, String value) {
        // Delegates with a zero range; args stays null.
        this(code, textId, value, 0d, 0d);
    }

    /**
     * Creates a new instance of Message with specified value and value range.
     * @param code The message code.
     * @param textId The string identifier that identifies message text in the string resources.
     * @param value The value the message refers to.
     * @param minRange The lower bound of the range.
     * @param maxRange The upper bound of the range.
     */
    public Message(int code, int textId, String value, double minRange, double maxRange) {
        this.code = code;
        text = TheApp.loadString(textId);
        this.value = value;
        rangeLow = minRange;
        rangeHigh = maxRange;
        args = null;
    }

    /**
     * Creates a new instance of Message with specified text and value.
     * @param code The message code.
     * @param text The message text.
     * @param value The value the message refers to.
     */
    public Message(int code, String text, String value) {
        this.code = code;
        this.text = text;
        this.value = value;
        rangeLow = 0d;
        rangeHigh = 0d;
        args = null;
    }

    /**
     * Gets value indicating whether this message has a negative code.
     * @return <code>true</code> if the code is negative; otherwise, <code>false</code>.
     */
    public final boolean isSpecial() {
        // Negative codes mark special messages; zero and positive codes are ordinary.
        return code < 0;
    }
}
