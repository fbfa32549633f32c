// Stand-in for Minecraft's TorchBlock: a standing torch that needs a floor.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    protected final ParticleOptions f_57487_; // the flame particle

    public TorchBlock(BlockBehaviour.Properties properties, ParticleOptions flame) {
        super(properties);
        this.f_57487_ = flame;
    }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        // Needs a full top face here, while Minecraft needs only the centre supported, so a fence
        // post can hold a torch.
        return sturdy(level, pos.m_7495_(), Direction.UP);
    }
}
