// Stand-in for Minecraft's IntArrayTag: an NBT int array.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints like Arrays.toString, not Minecraft's SNBT form such as [I;1,2,3].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
