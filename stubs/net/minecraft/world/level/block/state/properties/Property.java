// Stand-in for Minecraft's block state Property: a name and its finite list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String name() { return name; }
    public Class<T> type() { return type; }
    public List<T> values() { return values; }

    /** The value as written in block state ids and NBT ("true", "north", "3"). */
    public String valueName(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : value.toString();
    }

    public Optional<T> parse(String text) {
        return values.stream().filter(v -> valueName(v).equals(text)).findFirst();
    }

    @Override public String toString() { return name; }
}
