// Stand-in for Minecraft's StandingSignBlock: a sign on a post, turned in 16 steps.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The base canSurvive is not overridden, so this sign stands anywhere, while Minecraft's standing
 * sign needs a solid block below.
 */
public class StandingSignBlock extends SignBlock {
    public static final IntegerProperty f_56987_ = BlockStateProperties.ROTATION_16;

    public StandingSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56987_, 0).m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56987_, BlockStateProperties.WATERLOGGED);
    }
}
