package dev.dalbenor.thetilted.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The openings found near a shelter: doors, windows and framed holes in a wall.
 * An opening is a block position plus the direction it leads out of the
 * building.
 */
public final class Openings {

	/** The kinds of opening a creature can watch from. */
	public enum Type {
		/** The lower half of a wooden door. */
		DOOR,
		/** A window fill block or a framed hole in a wall. */
		WINDOW
	}

	/** An opening in a shelter, and the direction it leads out of the building. */
	public record Opening(Type type, BlockPos pos, Direction outward) {
		public Opening {
			// The position is stored as an immutable copy, so a reused cursor position passed in
			// cannot shift the opening later.
			pos = pos.m_7949_();
		}

		/** The block just outside the opening. */
		public BlockPos outsideBlock() {
			return pos.m_121945_(outward);
		}

		/** The block on the building's side. */
		public BlockPos insideBlock() {
			return pos.m_121945_(outward.m_122424_());
		}

		/**
		 * The spot just outside this opening: 0.625 out from the opening's face.
		 * A door whose spot still falls inside its doorway keeps the spot at the
		 * door's own block; otherwise the spot settles on the first standable
		 * floor at most three blocks below the outside block.
		 */
		public Vec3 standOutside(Level level) {
			Vec3 wall = surface(level);
			Direction.Axis axis = outward.m_122434_();
			int sign = outward.m_122421_().m_122540_();
			// The stand spot along the outward axis is the face plus 0.625. For example, facing
			// east with the face at x 10.875, it is 11.5.
			double normal = (axis == Direction.Axis.X ? wall.f_82479_ : wall.f_82481_) + sign * 0.625;
			// The block's outer edge on the outward side. For a block at x 10 facing east this is
			// 11.0, and facing west it is 10.0.
			double facePlane = (axis == Direction.Axis.X ? pos.m_123341_() : pos.m_123343_()) + (sign > 0 ? 1.0 : 0.0);
			// A thin door face can sit well inside its block. With the face at 10.1875 facing
			// east, the spot is 10.8125, which is 0.1875 short of 11.0, so it stays in the
			// doorway.
			if (inDoorway(normal, facePlane, sign)) {
				double insideX = axis == Direction.Axis.X ? normal : pos.m_123341_() + 0.5;
				double insideZ = axis == Direction.Axis.Z ? normal : pos.m_123343_() + 0.5;
				// The height is the door block's own, not a floor found below.
				return new Vec3(insideX, pos.m_123342_(), insideZ);
			}
			int drop = 0;
			BlockPos floor = outsideBlock();
			// This steps down at most three times. If none of those blocks is standable, the third
			// one down is used anyway.
			while (drop < 3 && !Spots.standable(level, floor)) {
				floor = floor.m_7495_();
				drop++;
			}
			if (floor.m_123342_() < pos.m_123342_()) {
				// A drop outside: keep the spot at least 0.31 past the block face.
				double ledge = facePlane + sign * 0.31;
				// Only pushes the spot outward. With the face plane at 11.0 facing east, a spot at
				// 11.125 becomes 11.31, and one at 11.5 is kept.
				normal = sign > 0 ? Math.max(normal, ledge) : Math.min(normal, ledge);
			}
			return new Vec3(
					axis == Direction.Axis.X ? normal : floor.m_123341_() + 0.5,
					floor.m_123342_(),
					axis == Direction.Axis.Z ? normal : floor.m_123343_() + 0.5);
		}

		/**
		 * True for a door when {@code normal} still lies short of the block-face
		 * plane on the outward side, by more than 0.05.
		 */
		private boolean inDoorway(double normal, double facePlane, int sign) {
			// A spot within 0.05 of the face plane, or past it, already counts as outside the
			// doorway.
			return type == Type.DOOR && sign * (normal - facePlane) < -0.05;
		}

		/** Whether a creature can actually stand at {@link #standOutside}. */
		public boolean canStandOutside(Level level) {
			BlockPos stand = BlockPos.m_274446_(standOutside(level));
			// The spot falls back into the door's own block only in the doorway case of
			// standOutside.
			if (stand.equals(pos)) {
				// Standing in the door's own block: only a door with open space
				// outside it, at feet and head height, will do.
				return type == Type.DOOR
						&& Spots.passable(level, outsideBlock())
						&& Spots.passable(level, outsideBlock().m_7494_());
			}
			return Spots.standable(level, stand);
		}

		/**
		 * Where this opening's outward face lies in world space, from the block's
		 * collision shape. A block without collision counts as a face 1/8 in from
		 * its outward edge.
		 */
		public Vec3 surface(Level level) {
			// The shape is read live on each call, so opening or closing a door moves the face.
			VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
			Direction.Axis axis = outward.m_122434_();
			// Shape bounds are block-local, from 0 to 1. The side facing outward gives the maximum
			// or the minimum along the axis.
			double local = shape.m_83281_()
					? (outward.m_122421_() == Direction.AxisDirection.POSITIVE ? 0.875 : 0.125)
					: outward.m_122421_() == Direction.AxisDirection.POSITIVE
							? shape.m_83297_(axis)
							: shape.m_83288_(axis);
			Vec3 cell = Vec3.m_82512_(pos);
			// For example, a block at x 10 with local 0.875 gives a face at 10.875.
			double along = (axis == Direction.Axis.X ? pos.m_123341_() : pos.m_123343_()) + local;
			return axis == Direction.Axis.X
					? new Vec3(along, cell.f_82480_, cell.f_82481_)
					: new Vec3(cell.f_82479_, cell.f_82480_, along);
		}

		/** The yaw (Minecraft convention) that makes a creature look into the building. */
		public float facingIn() {
			return outward.m_122424_().m_122435_();
		}

		/**
		 * Whether the block on the building's side blocks movement; for a door,
		 * the block above it has to as well.
		 */
		public boolean isBlocked(Level level) {
			BlockPos inside = insideBlock();
			// A window needs only the one inside block blocked. A door also needs the block at
			// head height blocked.
			return Shelter.blocksMovement(level, inside)
					&& (type == Type.WINDOW || Shelter.blocksMovement(level, inside.m_7494_()));
		}

		/** Whether this is an open door. */
		public boolean isOpenDoor(Level level) {
			BlockState state = level.m_8055_(pos);
			return type == Type.DOOR
					&& state.m_60734_() instanceof DoorBlock
					&& state.m_61143_(DoorBlock.f_52727_);
		}

		/** Whether this opening is a pane of glass. */
		public boolean isGlass(Level level) {
			return type == Type.WINDOW && Shelter.isGlass(level.m_8055_(pos));
		}

		/** Whether this opening's block has no collision, like a framed hole. */
		public boolean isHole(Level level) {
			return type == Type.WINDOW && level.m_8055_(pos)
					.m_60812_(level, pos).m_83281_();
		}
	}

	private Openings() {}

	/** Every door and window near a position, within the radius (at most 20). */
	public static List<Opening> find(Level level, @Nullable BlockPos near, int radius) {
		List<Opening> out = new ArrayList<>();
		// A null position gives an empty list rather than an error.
		if (near == null) return out;
		int horizontal = Math.min(radius, 20);
		int vertical = 5;
		// The box reaches one block higher than it reaches lower: five below and six above. At the
		// 20 cap that is 41 by 12 by 41 positions.
		for (BlockPos pos : BlockPos.m_121940_(
				near.m_7918_(-horizontal, -vertical, -horizontal),
				near.m_7918_(horizontal, vertical + 1, horizontal))) {
			if (!level.m_46749_(pos)) continue;
			BlockState state = level.m_8055_(pos);
			// Only the lower half of a door carrying the wooden doors tag counts.
			if (state.m_60734_() instanceof DoorBlock
					&& state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
					&& state.m_204336_(BlockTags.f_13095_)) {
				Direction facing = state.m_61143_(DoorBlock.f_52726_);
				// The door's axis comes from its facing. Which way is out depends only on which
				// neighbour counts as inside.
				Direction outward = outwardOf(level, pos.m_7949_(), facing.m_122434_());
				if (outward != null) {
					out.add(new Opening(Type.DOOR, pos.m_7949_(), outward));
				}
			} else if (isWindowFill(state) || (state.m_60795_() && isFramedHole(level, pos))) {
				// A window needs a passable block on its outer side.
				for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
					// An air hole must be framed on both sides across the tested axis. Window fill
					// blocks skip this check.
					if (state.m_60795_() && !framedAcross(level, pos, axis)) continue;
					Direction outward = outwardOf(level, pos.m_7949_(), axis);
					if (outward != null && Spots.passable(level, pos.m_121945_(outward))) {
						out.add(new Opening(Type.WINDOW, pos.m_7949_(), outward));
						// At most one opening is recorded per block, and the X axis is tried
						// before Z.
						break;
					}
				}
			}
		}
		return out;
	}

	/** Glass, or one of the other blocks a window line can be filled with. */
	public static boolean isWindowFill(BlockState state) {
		return Shelter.isGlass(state)
				|| state.m_60713_(Blocks.f_50183_)
				|| state.m_204336_(BlockTags.f_13039_)
				|| state.m_204336_(BlockTags.f_13055_)
				|| state.m_204336_(BlockTags.f_13032_)
				|| state.m_204336_(BlockTags.f_13036_);
	}

	/** A hole framed by wall blocks top and bottom. */
	private static boolean isFramedHole(Level level, BlockPos pos) {
		return Shelter.isWallBlock(level, pos.m_7494_())
				&& Shelter.isWallBlock(level, pos.m_7495_());
	}

	/** Whether both sides of the hole across the given axis are framed. */
	private static boolean framedAcross(Level level, BlockPos pos, Direction.Axis axis) {
		Direction.Axis sideways = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
		// The sides tested lie across the opening, perpendicular to the axis it leads along.
		for (Direction side : new Direction[]{
				Direction.m_122390_(Direction.AxisDirection.POSITIVE, sideways),
				Direction.m_122390_(Direction.AxisDirection.NEGATIVE, sideways)}) {
			BlockPos at = pos.m_121945_(side);
			BlockState there = level.m_8055_(at);
			// A side counts as wall, as a wider framed hole, or as more window fill.
			boolean framed = Shelter.isWallBlock(level, at)
					|| (there.m_60795_() && isFramedHole(level, at))
					|| isWindowFill(there);
			if (!framed) return false;
		}
		return true;
	}

	/** The direction along the axis that leads from inside to outside, if the two sides differ. */
	@Nullable
	private static Direction outwardOf(Level level, BlockPos pos, Direction.Axis axis) {
		Direction positive = Direction.m_122390_(Direction.AxisDirection.POSITIVE, axis);
		Direction negative = positive.m_122424_();
		boolean positiveInside = Shelter.isInside(level, pos.m_121945_(positive));
		boolean negativeInside = Shelter.isInside(level, pos.m_121945_(negative));
		// Both sides inside, or both outside, means an interior or exterior wall, so no opening is
		// found there.
		if (positiveInside == negativeInside) return null; // not between inside and outside
		return positiveInside ? negative : positive;
	}
}
