package dev.dalbenor.thetilted.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;

/**
 * Finds whether a position is outdoors, roofed or inside a building.
 */
public final class Shelter {

	private Shelter() {}

	/**
	 * Whether no shelter block stands above a position, up to the world surface there.
	 * Some dimension types never count as outdoors.
	 */
	public static boolean isOutdoors(Level level, BlockPos feet) {
		if (!level.m_6042_().f_223549_() || level.m_6042_().f_63856_()) {
			return false;
		}
		int limit = level.m_6924_(Heightmap.Types.WORLD_SURFACE, feet.m_123341_(), feet.m_123343_());
		BlockPos.MutableBlockPos cursor = feet.m_122032_();
		// The scan runs from just above the feet up to, but not including, the surface height. If
		// that height is at or below the feet, nothing is scanned and the result is true.
		for (int y = feet.m_123342_() + 1; y < limit; y++) {
			cursor.m_142448_(y);
			BlockState state = level.m_8055_(cursor);
			if (isShelterBlock(level, cursor, state)) {
				return false;
			}
		}
		return true;
	}

	/** Whether a shelter block lies within 18 blocks above a position. */
	public static boolean isRoofed(Level level, BlockPos feet) {
		BlockPos.MutableBlockPos cursor = feet.m_122032_();
		// The feet block itself is never tested. The scan covers 1 to 18 above it.
		for (int dy = 1; dy <= 18; dy++) {
			cursor.m_142448_(feet.m_123342_() + dy);
			BlockState state = level.m_8055_(cursor);
			if (isShelterBlock(level, cursor, state)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a position is roofed and, at head height, has a wall, window or framed
	 * hole within 8 blocks on at least three horizontal sides.
	 */
	public static boolean isInside(Level level, BlockPos feet) {
		if (!isRoofed(level, feet)) return false;
		int walls = 0;
		BlockPos eyes = feet.m_7494_();
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos.MutableBlockPos cursor = eyes.m_122032_();
			for (int dist = 1; dist <= 8; dist++) {
				// The cursor moves before the first read, so the head block itself is not tested.
				// The first match ends that side's scan.
				cursor.m_122173_(side);
				BlockState state = level.m_8055_(cursor);
				if (isShelterBlock(level, cursor, state)
						|| state.m_204336_(BlockTags.f_13103_)
						|| Openings.isWindowFill(state)
						|| isHoleInWall(level, cursor)) {
					walls++;
					break;
				}
			}
		}
		// Three of four sides are enough, so a room with one open side still counts as inside.
		return walls >= 3;
	}

	/** An air block with wall blocks directly above and below it. */
	private static boolean isHoleInWall(Level level, BlockPos pos) {
		return level.m_8055_(pos).m_60795_()
				&& isWallBlock(level, pos.m_7494_())
				&& isWallBlock(level, pos.m_7495_());
	}

	/** Whether movement is blocked on every horizontal side, at both feet and head height. */
	public static boolean isPit(Level level, BlockPos feet) {
		for (Direction side : Direction.Plane.HORIZONTAL) {
			if (blocksMovement(level, feet.m_121945_(side))
					&& blocksMovement(level, feet.m_7494_().m_121945_(side))) {
				continue;
			}
			return false;
		}
		return true;
	}

	/** Whether the block at a position has any collision shape. */
	public static boolean blocksMovement(BlockGetter level, BlockPos pos) {
		// Any collision counts, including thin shapes like panes or doors.
		return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
	}

	public static boolean isWallBlock(BlockGetter level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return isShelterBlock(level, pos, state) || state.m_204336_(BlockTags.f_13103_);
	}

	/** Glass blocks and panes, by the common Forge tags. */
	public static boolean isGlass(BlockState state) {
		return state.m_204336_(Tags.Blocks.GLASS) || state.m_204336_(Tags.Blocks.GLASS_PANES);
	}

	private static boolean isShelterBlock(BlockGetter level, BlockPos pos, BlockState state) {
		// Air and the two excluded tags never shelter.
		if (state.m_60795_()
				|| state.m_204336_(BlockTags.f_13035_)
				|| state.m_204336_(BlockTags.f_13106_)) {
			return false;
		}
		// The && binds tighter than ||, so the second clause needs both a collision shape and the
		// face check.
		return state.m_60804_(level, pos)
				|| !state.m_60812_(level, pos).m_83281_() && state.m_60838_(level, pos)
				|| state.m_204336_(BlockTags.f_13031_)
				|| state.m_204336_(BlockTags.f_13030_)
				|| isGlass(state);
	}
}
