// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Printing falls back to AbstractList's form, not Minecraft's SNBT text.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    byte type = TAG_END;

    @Override public Tag get(int i) { return items.get(i); }
    @Override public int size() { return items.size(); }
    @Override public Tag set(int i, Tag t) { check(t); return items.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); items.add(i, t); }
    @Override public Tag remove(int i) {
        Tag t = items.remove(i);
        if (items.isEmpty()) type = TAG_END;
        return t;
    }
    private void check(Tag t) {
        if (type == TAG_END) type = t.m_7060_();
        else if (t.m_7060_() != type) throw new UnsupportedOperationException("list of type " + type + " cannot take " + t.m_7060_());
    }

    @Override public byte m_7060_() { return TAG_LIST; }
}
