// Stand-in for Minecraft's DamageSource: a damage type and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity entity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null);
    }

    public Holder<DamageType> type() { return type; }

    /** getEntity: who caused the damage. */
    @Nullable
    public Entity m_7639_() { return entity; }

    /** is(TagKey): whether the damage type is in the tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }
}
