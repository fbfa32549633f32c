// Stand-in for Minecraft's FluidTags: the vanilla fluid tag keys The Tilted asks about.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.vanilla("fluid", "water");
    public static final TagKey<Fluid> LAVA = TagKey.vanilla("fluid", "lava");
}
