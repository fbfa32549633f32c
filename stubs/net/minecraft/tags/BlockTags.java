// Stand-in for Minecraft's BlockTags: the vanilla block tag keys The Tilted asks about.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13030_ = tag("slabs");
    public static final TagKey<Block> f_13031_ = tag("stairs");
    public static final TagKey<Block> f_13032_ = tag("walls");
    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13036_ = tag("trapdoors");
    public static final TagKey<Block> f_13038_ = tag("beds");
    public static final TagKey<Block> f_13039_ = tag("fences");
    public static final TagKey<Block> f_13055_ = tag("fence_gates");
    public static final TagKey<Block> f_13076_ = tag("fire");
    public static final TagKey<Block> f_13087_ = tag("campfires");
    public static final TagKey<Block> f_13090_ = tag("planks");
    public static final TagKey<Block> f_13095_ = tag("wooden_doors");
    public static final TagKey<Block> f_13102_ = tag("wooden_trapdoors");
    public static final TagKey<Block> f_13103_ = tag("doors");
    public static final TagKey<Block> f_13106_ = tag("logs");

    private static TagKey<Block> tag(String path) { return TagKey.vanilla("block", path); }
}
