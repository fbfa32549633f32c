package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.entity.TiltedEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * A remembered block the creature may break again, with the state it is expected to have.
 */
public record PillarBlock(ResourceKey<Level> dimension, BlockPos pos, BlockState state) {

	public PillarBlock {
		// Stored immutable, so the remembered position cannot change afterward.
		pos = pos.m_7949_();
	}

	/** Whether the block is unchanged and the creature may break it right now. */
	public boolean valid(ServerLevel level, TiltedEntity creature) {
		// Both the block and the creature's own position have to be permitted by the territory,
		// captured within 4 of the block.
		AversionField territory = AversionField.capture(level, creature.aversion(), pos, 4);
		if (!(dimension.equals(level.m_46472_())
				&& creature.m_9236_() == level
				&& creature.m_6084_()
				&& territory.permits(pos)
				&& territory.permits(creature.m_20183_())
				// Mob griefing has to be allowed.
				&& level.m_46469_().m_46207_(GameRules.f_46132_)
				&& level.m_46749_(pos)
				&& level.m_8055_(pos).equals(state)
				// A plain breakable block, without block entity or fluid.
				&& !state.m_60795_()
				&& !state.m_155947_()
				&& level.m_7702_(pos) == null
				&& state.m_60819_().m_76178_()
				&& !(state.m_60800_(level, pos) < 0.0F)
				&& state.m_60838_(level, pos)
				&& state.canEntityDestroy(level, pos, creature)
				// Within reach: at most 3.3 above the creature and 5 blocks away.
				&& !(pos.m_123342_() - creature.m_20186_() > 3.3)
				&& !(creature.m_20238_(Vec3.m_82512_(pos)) > 25.0))) {
			return false;
		}
		// Nothing else may stand between the creature's eyes and the block.
		BlockHitResult hit = level.m_45547_(new ClipContext(
				creature.m_20182_().m_82520_(0.0, 1.4, 0.0), Vec3.m_82512_(pos),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, creature));
		return hit.m_6662_() == HitResult.Type.MISS
				|| hit.m_82425_().equals(pos);
	}

	/**
	 * Breaks the block if it is valid and Forge's mob griefing and block destroy
	 * events allow it, checking validity again right before breaking.
	 */
	public boolean breakBlock(ServerLevel level, TiltedEntity creature) {
		// Validity is checked again after the events, since their handlers may change the block or
		// the creature in between.
		return valid(level, creature)
				&& ForgeEventFactory.getMobGriefingEvent(level, creature)
				&& ForgeEventFactory.onEntityDestroyBlock(creature, pos, state)
				&& valid(level, creature)
				&& level.m_46953_(pos, true, creature);
	}
}
