// Stand-in for Forge's Tags: only the forge: block tag keys The Tilted asks about (membership lives with the blocks).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> STORAGE_BLOCKS = tag("storage_blocks");
        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "block")),
                    new ResourceLocation("forge", name));
        }
    }
}
