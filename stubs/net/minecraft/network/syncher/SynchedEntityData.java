// Stand-in for Minecraft's SynchedEntityData: an entity's synched values with dirty tracking for the host's client copy.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();
    private final Map<EntityDataAccessor<?>, Object> dirty = new LinkedHashMap<>();

    /**
     * The entity is ignored, so unlike Minecraft, changes never call its onSyncedDataUpdated.
     */
    public SynchedEntityData(Entity entity) {}

    /** A new field id; ids are unique across all entity classes here. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Minecraft counts ids per class hierarchy, capped at 254; this counter never resets.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.putIfAbsent(key, value) != null) throw new IllegalArgumentException("duplicate synched id " + key.id());
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("undefined synched id " + key.id());
        return (T) values.get(key);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!value.equals(m_135370_(key))) { values.put(key, value); dirty.put(key, value); }
    }

    /** Host: the values changed since the last call (and clears them). */
    public Map<EntityDataAccessor<?>, Object> takeDirty() {
        Map<EntityDataAccessor<?>, Object> out = new LinkedHashMap<>(dirty);
        dirty.clear();
        return out;
    }

    /** Host: every defined value, e.g. for a freshly made client copy. */
    public Map<EntityDataAccessor<?>, Object> all() { return new LinkedHashMap<>(values); }

    /** Host: assigns values received from the server side (not marked dirty). */
    public void assignValues(Map<EntityDataAccessor<?>, Object> received) {
        received.forEach((k, v) -> { if (values.containsKey(k)) values.put(k, v); });
    }
}
