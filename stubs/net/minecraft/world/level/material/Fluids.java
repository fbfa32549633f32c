// Stand-in for Minecraft's Fluids: the fluid kinds.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

/**
 * Has no flowing kinds, unlike Minecraft's Fluids.
 */
public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    public static final Fluid WATER = new Fluid("water", Set.of(FluidTags.f_13131_));
    public static final Fluid LAVA = new Fluid("lava", Set.of(FluidTags.LAVA));
}
