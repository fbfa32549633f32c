// Stand-in for Minecraft's Holder: a value as held by a registry, with the tags it is in.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    boolean m_203656_(TagKey<T> tag);

    /** A holder outside any registry: in no tag. */
    static <T> Holder<T> m_205709_(T value) { return new Reference<>(value, Set.of()); }

    /** Host: a registered value and the tags it belongs to. */
    record Reference<T>(T value, Set<TagKey<T>> tags) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
    }
}
