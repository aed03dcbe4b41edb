/*
 * Marks shapes that expose a string label through getLabel.
 */
package drawing;

public interface Labeled {
    String getLabel();
}
