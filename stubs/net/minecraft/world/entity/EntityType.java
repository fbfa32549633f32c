// Stand-in for Minecraft's EntityType: a kind of entity, its factory, category and size.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    /**
     * These two have no factory, so m_20615_ gives null for them, unlike Minecraft, which builds
     * the dragon or wither.
     */
    public static final EntityType<?> f_20565_ = new EntityType<>(null, MobCategory.MONSTER, new EntityDimensions(16f, 8f), "minecraft:ender_dragon"); // ENDER_DRAGON
    public static final EntityType<?> f_20496_ = new EntityType<>(null, MobCategory.MONSTER, new EntityDimensions(0.9f, 3.5f), "minecraft:wither");    // WITHER

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.id = id;
    }

    /** create: a new entity of this type in the level (not yet added to it). */
    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }
    public String getId() { return id; }
    @Override public String toString() { return id; }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) { dimensions = new EntityDimensions(width, height); return this; }

        /** clientTrackingRange: every entity is copied to the client here, whatever the range. */
        public Builder<T> m_20702_(int range) { return this; }

        /** updateInterval: the client copy is updated every tick here. */
        public Builder<T> m_20717_(int interval) { return this; }

        /** fireImmune: nothing burns here. */
        public Builder<T> m_20719_() { return this; }

        /** build */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, dimensions, id); }
    }
}
