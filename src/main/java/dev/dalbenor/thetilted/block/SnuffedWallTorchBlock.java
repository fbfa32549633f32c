/*
 * The wall-mounted snuffed torch: it keeps the superclass's facing property next to
 * SnuffedTorchBlock's SOUL flag and carries the facing over when relit, so the lit torch stays on
 * the same wall. Particles and relighting go through Relighting as for the standing block.
 */
package dev.dalbenor.thetilted.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class SnuffedWallTorchBlock extends WallTorchBlock {
	public SnuffedWallTorchBlock(BlockBehaviour.Properties properties) {
		super(properties, ParticleTypes.f_123762_);
		// Defaults to NORTH and the non-soul variant; both properties need a default because both
		// are registered below.
		m_49959_(f_49792_.m_61090_().m_61124_(f_58119_, Direction.NORTH).m_61124_(SnuffedTorchBlock.SOUL, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// Because this override does not call the superclass, the facing property must be listed
		// here again, or setting it in the default state would fail.
		builder.m_61104_(f_58119_, SnuffedTorchBlock.SOUL);
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Offsets the particle 0.27 blocks from centre toward the side opposite the facing, 0.84
		// up; with opposite unit steps x 0 and z 1 it lands at x+0.5, z+0.77.
		Direction opposite = state.m_61143_(f_58119_).m_122424_();
		Relighting.smoulder(level,
				pos.m_123341_() + 0.5 + 0.27 * opposite.m_122429_(), pos.m_123342_() + 0.84,
				pos.m_123343_() + 0.5 + 0.27 * opposite.m_122431_(), random);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		Block relitStanding = state.m_61143_(SnuffedTorchBlock.SOUL) ? Blocks.f_50140_ : Blocks.f_50082_;
		// Copies the facing onto the relit block's default state so it stays on the same side.
		BlockState relit = relitStanding.m_49966_().m_61124_(f_58119_, state.m_61143_(f_58119_));
		return Relighting.tryRelight(level, pos, relit, player, hand);
	}

	@Override
	public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
		return new ItemStack(state.m_61143_(SnuffedTorchBlock.SOUL) ? Items.f_42053_ : Items.f_42000_);
	}
}
