package engine;

/**
 * Receives the netlist text that the solver writes. A line ends at a line break, written either
 * inside a formatted piece or as a single character.
 */
public interface LineSink {
    void open();

    void write(String pattern, Object... values);

    void writeChar(char value);

    void close();
}
