/*
 * Holds one selectable choice: its position, display name, key, description, help text, unit
 * scales and item strings. All fields are final, but both arrays are kept as passed, not copied,
 * and toString yields only the name.
 */
package model;

public final class Choice {

    public final int index;
    public final String name;
    public final String key;
    public final String description;
    public final String help;
    public final UnitScale[] options;
    public final String[] items;

    public Choice(final int i, String name, String key, String description, String help, final UnitScale[] options, final String[] values) {
        this.index = i;
        this.name = name;
        this.key = key;
        this.description = description;
        this.help = help;
        this.options = options;
        this.items = values;
    }

    @Override
    public final String toString() {
        return name;
    }
}
