// Stand-in for Forge's ForgeRegistries: the registries The Tilted adds to (BLOCKS is the vanilla block registry).
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    public static final MappedRegistry<Block> BLOCKS = BuiltInRegistries.f_256975_;
    /**
     * Fresh registries, unlike Forge's, which wrap the vanilla ones.
     */
    public static final MappedRegistry<SoundEvent> SOUND_EVENTS = new MappedRegistry<>(null);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPES = new MappedRegistry<>(null);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPES = new MappedRegistry<>(null);
}
