// Stand-in for Minecraft's WallTorchBlock: a torch on a wall, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallTorchBlock extends TorchBlock {
    public static final DirectionProperty f_58119_ = BlockStateProperties.f_61374_; // facing

    public WallTorchBlock(BlockBehaviour.Properties properties, ParticleOptions flame) {
        super(properties, flame);
        m_49959_(f_49792_.m_61090_().m_61124_(f_58119_, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_58119_); }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.m_61143_(f_58119_);
        return sturdy(level, pos.m_121945_(facing.m_122424_()), facing);
    }
}
