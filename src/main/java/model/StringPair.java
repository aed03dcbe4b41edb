package model;

/**
 * Simple class to hold together two strings.
 *
 */
public final class StringPair {

    /**
     * Gets the first string in the pair.
     */
    public final String first;
    /**
     * Gets the second string in the pair.
     */
    public final String second;


    /**
     * Creates a new instance of the StringPair class.
     * @param first The first string.
     * @param second The seconds string.
     */
    public StringPair(String first, String second) {
        // Either string may be null; no check is made.
        this.first = first;
        this.second = second;
    }

}
