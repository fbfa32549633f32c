/*
 * Holds the two helpers both snuffed torch blocks delegate to: one spawns an occasional particle
 * at a point the caller computes, the other turns a use with a relighting item into a block swap.
 * The caller builds the relit state itself, so this class never decides which torch the block
 * becomes or which way it faces.
 */
package dev.dalbenor.thetilted.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/** Shared smoulder particle and flint, fire charge or torch relighting behaviour for the two snuffed torch blocks. */
final class Relighting {
	private Relighting() {
	}

	static void smoulder(Level level, double x, double y, double z, RandomSource random) {
		// Returns early unless the draw with bound 9 is zero, so on average one call in nine
		// spawns a particle; horizontal jitter stays within ±0.02 of the point and upward speed
		// lies between 0.006 and 0.016.
		if (random.m_188503_(9) != 0) return;
		level.m_7106_(ParticleTypes.f_123762_,
				x + (random.m_188500_() - 0.5) * 0.04, y,
				z + (random.m_188500_() - 0.5) * 0.04,
				0d, 0.006 + random.m_188500_() * 0.01, 0d);
	}

	/** Lights the snuffed block when the held item can relight a torch; otherwise lets the use pass through. */
	static InteractionResult tryRelight(Level level, BlockPos pos, BlockState relit, Player player, InteractionHand hand) {
		ItemStack held = player.m_21120_(hand);
		boolean flint = held.m_150930_(Items.f_42409_);
		boolean charge = held.m_150930_(Items.f_42613_);
		boolean torch = held.m_150930_(Items.f_42000_) || held.m_150930_(Items.f_42053_);
		if (!flint && !charge && !torch) {
			return InteractionResult.PASS;
		}
		// The swap, game event, sound and item cost run only when the level's client flag is
		// false; the same flag picks the sided success result returned at the end.
		if (!level.f_46443_) {
			level.m_7731_(pos, relit, 11);
			level.m_142346_(player, GameEvent.f_157792_, pos);
			if (flint) {
				level.m_5594_(null, pos, SoundEvents.f_11942_, SoundSource.BLOCKS, 1f,
						0.9f + level.f_46441_.m_188501_() * 0.2f);
				// Flint loses one point of durability, with the hand passed to the break callback;
				// a charge is used up unless the checked ability flag is set, and a torch costs
				// nothing.
				held.m_41622_(1, player, p -> p.m_21190_(hand));
			} else if (charge) {
				level.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.8f, 1.1f);
				if (!player.m_150110_().f_35937_) {
					held.m_41774_(1);
				}
			} else {
				level.m_5594_(null, pos, SoundEvents.f_11936_, SoundSource.BLOCKS, 0.6f, 1.4f);
			}
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}
}
