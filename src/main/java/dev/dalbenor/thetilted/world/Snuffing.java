/*
 * Finds and puts out lit torches. litTorchesNear collects the loaded lit-torch positions in a box,
 * and snuff replaces one such block with the matching snuffed block, then plays a sound and shows
 * smoke. Both methods use isLitTorch to decide what counts as a torch.
 */
package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.block.SnuffedTorchBlock;
import dev.dalbenor.thetilted.registry.TiltedBlocks;
import dev.dalbenor.thetilted.registry.TiltedSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Puts out vanilla torches, swapping them for snuffed ones.
 */
public final class Snuffing {

	private Snuffing() {}

	/**
	 * True for exactly four vanilla blocks, so adding a block here makes it both findable and
	 * snuffable.
	 */
	public static boolean isLitTorch(BlockState state) {
		return state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_)
				|| state.m_60713_(Blocks.f_50139_) || state.m_60713_(Blocks.f_50140_);
	}

	/** Snuffs one torch in place, keeping its facing or soul-ness. */
	public static boolean snuff(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		if (!isLitTorch(state)) return false;
		// Only these two of the four blocks set the soul flag on the snuffed block.
		boolean soul = state.m_60713_(Blocks.f_50139_) || state.m_60713_(Blocks.f_50140_);
		// A wall torch copies its facing so the snuffed torch sits against the same wall, while a
		// standing torch has no facing to copy.
		BlockState snuffed = state.m_60734_() instanceof WallTorchBlock
				? TiltedBlocks.SNUFFED_WALL_TORCH.get().m_49966_()
						.m_61124_(WallTorchBlock.f_58119_,
								state.m_61143_(WallTorchBlock.f_58119_))
						.m_61124_(SnuffedTorchBlock.SOUL, soul)
				: TiltedBlocks.SNUFFED_TORCH.get().m_49966_()
						.m_61124_(SnuffedTorchBlock.SOUL, soul);
		// Flag 3 updates neighbours and sends the change to clients.
		level.m_7731_(pos, snuffed, 3);
		// The pitch ranges from 0.9 up to just under 1.1, so repeated snuffs vary.
		level.m_5594_(null, pos, TiltedSounds.SNUFF.get(), SoundSource.BLOCKS, 0.55F,
				0.9F + level.f_46441_.m_188501_() * 0.2F);
		level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.7, pos.m_123343_() + 0.5,
				6, 0.04, 0.04, 0.04, 0.01);
		return true;
	}

	/** Every snuffable torch within a box around the spot, as immutable positions. */
	public static List<BlockPos> litTorchesNear(ServerLevel level, BlockPos spot, int radius, int tall) {
		List<BlockPos> found = new ArrayList<>();
		for (BlockPos pos : BlockPos.m_121940_(spot.m_7918_(-radius, -tall, -radius),
				spot.m_7918_(radius, tall, radius))) {
			// Unloaded positions are skipped rather than read.
			if (level.m_46749_(pos) && isLitTorch(level.m_8055_(pos))) {
				// The box iterator reuses one mutable position, so each hit is copied before it is
				// stored.
				found.add(pos.m_7949_());
			}
		}
		return found;
	}

}
