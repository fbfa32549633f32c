// Stand-in for Minecraft's BuiltInRegistries: the block registry (shared with ForgeRegistries.BLOCKS).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    /** Blocks by id; an unknown id gives minecraft:air. Vanilla blocks are registered by the host's Blocks. */
    public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));
}
