// Stand-in for Minecraft's plain NBT tags (byte, short, int, long, float, double, string, byte and long arrays).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) { this.id = id; this.value = value; }

    @Override public byte m_7060_() { return id; }
    @Override public boolean equals(Object o) { return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value); }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{value}) + id; }
    /**
     * Minecraft prints SNBT, e.g. 5b or 3L; this stub drops the suffixes.
     */
    @Override public String toString() {
        return value instanceof byte[] b ? Arrays.toString(b) : value instanceof long[] l ? Arrays.toString(l)
                : value instanceof String s ? '"' + s + '"' : String.valueOf(value);
    }
}
