// Stand-in for Minecraft's CompoundTag: named NBT values, only the accessors The Tilted calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    public void m_128405_(String key, int v) { tags.put(key, new ValueTag(TAG_INT, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new ValueTag(TAG_LONG, v)); }
    public void m_128350_(String key, float v) { tags.put(key, new ValueTag(TAG_FLOAT, v)); }
    public void putDouble(String key, double v) { tags.put(key, new ValueTag(TAG_DOUBLE, v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new ValueTag(TAG_BYTE, (byte) (v ? 1 : 0))); }
    public void m_128359_(String key, String v) { tags.put(key, new ValueTag(TAG_STRING, v)); }
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.data.length == 4; }

    private Number number(String key) { return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n : 0; }
    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof ValueTag v && v.value instanceof String s ? s : ""; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.data : new int[0]; }
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        // Here a longer array gives its first four ints and a shorter or missing one throws
        // ArrayIndexOutOfBoundsException; Minecraft rejects any present tag that is not four ints
        // with IllegalArgumentException.
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** The list under key if its elements are of the given type id (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.type == type) ? l : new ListTag();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints Java's map form, such as {a=...}; Minecraft prints SNBT, such as {a:1b}.
     */
    @Override public String toString() { return tags.toString(); }
}
