/*
 * Takes a one-time snapshot of what a creature's aversion makes it avoid near a point, then scores
 * positions against it. For the jukebox aversion, capture scans chunks around the centre and keeps
 * the qualifying jukebox positions; for running water, pressure reads fluids live from the stored
 * block source; any other aversion scores zero. permits turns a score into a yes or no.
 */
package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.director.Quirks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** Snapshot of what the creature's aversion pushes it away from around a point. */
public final class AversionField {
    /**
     * Pressure from a jukebox is this radius minus the distance, so it reaches zero at this range.
     */
    public static final int MUSIC_RADIUS = 24;

    private final BlockGetter blocks;
    private final Quirks.Aversion aversion;
    private final List<BlockPos> music;

    private AversionField(BlockGetter blocks, @Nullable Quirks.Aversion aversion,
                          List<BlockPos> music) {
        this.blocks = blocks;
        this.aversion = aversion;
        this.music = music;
    }

    public static AversionField capture(ServerLevel level, BlockGetter blocks,
                                        @Nullable Quirks.Aversion aversion,
                                        BlockPos center, int travelRange) {
        List<BlockPos> music = new ArrayList<>();
        if (aversion == Quirks.Aversion.JUKEBOX) {
            // The scan covers the clamped travel range, the music radius and a two-block margin: a
            // travelRange of 200 gives 96 + 24 + 2 = 122, and a negative one gives 26.
            int radius = Math.min(96, Math.max(0, travelRange))
                    + MUSIC_RADIUS + 2;
            // Shifting right by 4 maps block coordinates to chunk coordinates and rounds negatives
            // down, so blocks -5 to 20 span chunks -1 to 1.
            for (int x = (center.m_123341_() - radius) >> 4;
                    x <= (center.m_123341_() + radius) >> 4; x++)
                for (int z = (center.m_123343_() - radius) >> 4;
                        z <= (center.m_123343_() + radius) >> 4; z++) {
                    if (!level.m_7232_(x, z)) continue;
                    for (BlockEntity blockEntity :
                            level.m_6325_(x, z).m_62954_().values()) {
                        if (blockEntity instanceof JukeboxBlockEntity jukebox
                                && jukebox.m_272025_())
                            music.add(jukebox.m_58899_().m_7949_());
                    }
                }
        }
        return new AversionField(blocks, aversion, List.copyOf(music));
    }

    public static AversionField capture(ServerLevel level,
                                        @Nullable Quirks.Aversion aversion,
                                        BlockPos center, int travelRange) {
        return capture(level, level, aversion, center, travelRange);
    }

    public double pressure(BlockPos feet) {
        if (aversion == Quirks.Aversion.JUKEBOX) {
            double pressure = 0.0D;
            // Only the nearest source matters: if source.m_123331_(feet) is 100, pressure is 24 -
            // 10 = 14, and sources at 24 or more give nothing because pressure starts at zero.
            for (BlockPos source : music)
                pressure = Math.max(pressure,
                        MUSIC_RADIUS - Math.sqrt(source.m_123331_(feet)));
            return pressure;
        }
        if (aversion == Quirks.Aversion.RUNNING_WATER) {
            double pressure = 0.0D;
            for (BlockPos pos : BlockPos.m_121940_(
                    feet.m_7918_(-1, -1, -1), feet.m_7918_(1, 1, 1))) {
                if (blocks instanceof Level level && !level.m_46805_(pos)) continue;
                FluidState fluid = blocks.m_6425_(pos);
                if (!fluid.m_205070_(FluidTags.f_13131_) || fluid.m_76170_()) continue;
                // With m_123331_ values of 0, 1, 2 and 3 across the cube, a matching fluid scores
                // 2, 1, about 0.59 and about 0.27.
                pressure = Math.max(pressure, 2.0D - Math.sqrt(pos.m_123331_(feet)));
            }
            return pressure;
        }
        return 0.0D;
    }

    public boolean permits(BlockPos feet) { return pressure(feet) <= 0.0D; }

    /** Permits positions whose pressure does not exceed the given ceiling. */
    public boolean permits(BlockPos feet, double escapeCeiling) {
        // The tiny slack lets a pressure equal to the ceiling pass despite floating-point
        // rounding.
        return pressure(feet) <= escapeCeiling + 1.0E-6D;
    }
}
