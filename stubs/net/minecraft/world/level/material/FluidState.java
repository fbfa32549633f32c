// Stand-in for Minecraft's FluidState: the fluid in a block, source or flowing.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record FluidState(Fluid fluid, boolean source) {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);
    public static final FluidState WATER = new FluidState(Fluids.WATER, true);
    public static final FluidState FLOWING_WATER = new FluidState(Fluids.WATER, false);
    public static final FluidState LAVA = new FluidState(Fluids.LAVA, true);

    public boolean m_76178_() { return fluid == Fluids.EMPTY; }
    public boolean m_76170_() { return source; }
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.tags.contains(tag); }

    /** The block this fluid stands for on its own: air, or a water or lava block. */
    public BlockState m_76188_() {
        if (m_76178_()) return Blocks.f_50016_.m_49966_();
        // Flowing always gives level 1; Minecraft derives it from the amount.
        return (fluid == Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).m_49966_()
                .m_61124_(net.minecraft.world.level.block.LiquidBlock.LEVEL, source ? 0 : 1);
    }
}
