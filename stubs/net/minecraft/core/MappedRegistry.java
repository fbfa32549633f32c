// Stand-in for Minecraft's MappedRegistry: values by id in registration order, with an optional default id.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final ResourceLocation defaultId;

    /** defaultId: what an unknown id or value falls back to (minecraft:air for blocks), or null. */
    public MappedRegistry(ResourceLocation defaultId) { this.defaultId = defaultId; }

    /** Host: adds a value under an id. */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        ids.put(value, id);
        return value;
    }

    public Collection<T> values() { return byId.values(); }

    @Override public ResourceLocation m_7981_(T value) { return ids.getOrDefault(value, defaultId); }

    @Override public T m_7745_(ResourceLocation id) {
        T v = byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Registry<T> m_255303_() { return this; }

    @Override public Holder<T> m_246971_(ResourceKey<T> key) {
        T v = byId.get(key.m_135782_());
        if (v == null) throw new IllegalStateException("Missing key in registry: " + key);
        // Gives a holder that is in no tag. Minecraft returns the registered holder, which carries
        // the value's tags.
        return Holder.m_205709_(v);
    }
}
