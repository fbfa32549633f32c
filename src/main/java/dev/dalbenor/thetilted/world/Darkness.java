package dev.dalbenor.thetilted.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class Darkness {
    private Darkness() {}

    public static int light(Level level, BlockPos pos) {
        return level.m_46803_(pos);
    }

    public static boolean isDark(Level level, BlockPos pos) {
        int light = light(level, pos);
        if (light <= 7) return true;

        // In rain, moderately lit spots still count as dark.
        return level.m_46758_(pos.m_7494_())
                && light <= 11;
    }

    /** A dim spot with clearly brighter light three blocks away in some direction. */
    public static boolean isEdgeOfLight(Level level, BlockPos pos) {
        int here = light(level, pos);
        // Above 9 a spot is never an edge; otherwise some point 3 blocks away must be 3 brighter,
        // e.g. 6 here needs 9 there.
        if (here > 9) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (light(level, pos.m_5484_(d, 3)) >= here + 3) return true;
        }
        return false;
    }

    /** Night, thunder or darkness here, or dark ground eight blocks out in any direction. */
    public static boolean nightAround(Level level, BlockPos pos) {
        // These return before any sampling, so the ground search below runs only when all three
        // fail.
        if (level.m_46462_() || isDark(level, pos) || level.m_46470_()) return true;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sample = pos.m_5484_(direction, 8);
            Optional<BlockPos> ground =
                    Spots.ground(level, sample.m_123341_(), sample.m_123343_(),
                            pos.m_123342_(), 3);
            // A sample with no ground found within 3 of pos's height does not count as dark.
            if (ground.isPresent() && isDark(level, ground.get())) return true;
        }
        return false;
    }
}
