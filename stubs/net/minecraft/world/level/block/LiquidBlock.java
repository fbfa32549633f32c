// Stand-in for Minecraft's LiquidBlock: a water or lava block (level 0 is a source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

/**
 * Lava gives the same fluid state at every level in this stub, while Minecraft gives flowing lava
 * for any non-zero level.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    private final boolean lava;

    public LiquidBlock(BlockBehaviour.Properties properties, boolean lava) {
        super(properties.m_60910_().replaceable());
        this.lava = lava;
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LEVEL); }

    @Override protected FluidState fluidState(BlockState state) {
        boolean source = state.m_61143_(LEVEL) == 0;
        return lava ? FluidState.LAVA : source ? FluidState.WATER : FluidState.FLOWING_WATER;
    }
}
