package dev.dalbenor.thetilted.world;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for finding places to stand, hide or be seen. A position
 * handed around as a {@link Vec3} is the FEET (block corner + 0.5/y/0.5);
 * spot searches return block positions of the feet.
 */
public final class Spots {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Spots() {}

    // ---- basic spot tests ----

    /** A sturdy floor under the feet (not of the excluded tag or block) and
     * two passable blocks to stand in. */
    public static boolean standable(Level level, BlockPos feet) {
        // Rejects the spot if the floor fails the upward sturdy-face test or is of the excluded
        // tag or block. Otherwise both body blocks, feet and head, must pass passable.
        BlockPos below = feet.m_7495_();
        BlockState ground = level.m_8055_(below);
        if (!ground.m_60783_(level, below, Direction.UP)) return false;
        if (ground.m_204336_(BlockTags.f_13076_)
                || ground.m_60713_(Blocks.f_50450_)) return false;
        return passable(level, feet) && passable(level, feet.m_7494_());
    }

    /** {@link #standable} plus a third passable block overhead. */
    public static boolean roomy(Level level, BlockPos feet) {
        return standable(level, feet) && passable(level, feet.m_6630_(2));
    }

    /** The player is somewhere tight: little sky light, inside a shelter, or
     * without room to stand upright. */
    public static boolean confined(Player player) {
        // Any one of the three tests is enough. The sky light threshold is 4 on the 0 to 15 scale,
        // so a dim spot under open sky still counts as confined.
        return player.m_9236_().m_45517_(LightLayer.SKY, player.m_20183_()) < 4
                || Shelter.isInside(player.m_9236_(), player.m_20183_())
                || !Spots.roomy(player.m_9236_(), player.m_20183_());
    }

    /** No collision, no fluid, and not of the excluded block tag. */
    public static boolean passable(BlockGetter level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60812_(level, pos).m_83281_()
                && s.m_60819_().m_76178_()
                && !s.m_204336_(BlockTags.f_13076_);
    }

    /** Any water within the radius horizontally and one block up or down. */
    public static boolean nearWater(Level level, BlockPos feet, int radius) {
        // Scans a (2r+1) x 3 x (2r+1) box. Radius 3 checks 147 positions, and radius 0 checks only
        // the feet column.
        for (BlockPos p : BlockPos.m_121940_(
                feet.m_7918_(-radius, -1, -radius),
                feet.m_7918_(radius, 1, radius))) {
            if (level.m_6425_(p).m_205070_(FluidTags.f_13131_)) return true;
        }
        return false;
    }

    /** Flowing (non-source) water within the radius horizontally and one
     * block up or down. */
    public static boolean nearFlowingWater(Level level, BlockPos feet, int radius) {
        for (BlockPos p : BlockPos.m_121940_(
                feet.m_7918_(-radius, -1, -radius),
                feet.m_7918_(radius, 1, radius))) {
            FluidState fluid = level.m_6425_(p);
            // Counts only water for which m_76170_ is false, so a still pool of source blocks does
            // not match.
            if (fluid.m_205070_(FluidTags.f_13131_) && !fluid.m_76170_()) return true;
        }
        return false;
    }

    /** The nearest {@link #standable} block in the column at x/z, searching
     * outward from nearY up to range blocks, below before above. Only loaded
     * positions strictly above the minimum build height and more than three
     * blocks below the maximum count. Empty when nothing stands. */
    public static Optional<BlockPos> ground(Level level, int x, int z, int nearY, int range) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, nearY, z);
        // Probes nearY first, then nearY-1, nearY+1, nearY-2 and so on, so below always wins a tie
        // in distance.
        for (int dy = 0; dy <= range; dy++) {
            // At dy 0 the signs -1 and 1 would probe the same height twice, so only 0 is used.
            for (int sign : dy == 0 ? new int[]{0} : new int[]{-1, 1}) {
                p.m_142448_(nearY + dy * sign);
                // Skips the bottom layer and the top few layers, so the floor check below and the
                // head room above stay inside build height.
                if (p.m_123342_() <= level.m_141937_() || p.m_123342_() >= level.m_151558_() - 3) continue;
                // Loaded chunks only: asking must never load or generate one.
                if (!level.m_46749_(p)) continue;
                if (standable(level, p)) return Optional.of(p.m_7949_());
            }
        }
        return Optional.empty();
    }

    // ---- the composable search ----

    /** Starts a search for a spot around {@code center}, e.g.
     * {@code Spots.around(level, center).cone(yaw, 25).roomy()
     * .where(hiddenFromEveryone(level)).prefer(p -> ...).find(random)};
     * an empty result is a normal outcome. */
    public static Search around(Level level, Vec3 center) {
        return new Search(level, center);
    }

    public static final class Search {
        private final Level level;
        private final Vec3 center;
        private double minRadius = 4;
        private double maxRadius = 16;
        /**
         * NaN means no cone was set, and find then draws any heading from 0 to 360.
         */
        private float yaw = Float.NaN;
        private float spread = 180f;
        private int attempts = 48;
        private int yRange = 6;
        private Predicate<BlockPos> filter = p -> true;
        private ToDoubleFunction<BlockPos> score = p -> 0;
        private boolean roomy;
        private boolean corridors;

        public Search(Level level, Vec3 center) {
            this.level = level;
            this.center = center;
        }

        public Search radius(double min, double max) {
            this.minRadius = min;
            this.maxRadius = max;
            return this;
        }

        /** Degrees either side of {@code yaw}; without a cone any heading is used. */
        public Search cone(float yaw, float spread) {
            this.yaw = yaw;
            this.spread = spread;
            return this;
        }

        public Search attempts(int attempts) {
            this.attempts = attempts;
            return this;
        }

        public Search verticalRange(int range) {
            this.yRange = range;
            return this;
        }

        /** Require {@link #roomy(Level, BlockPos)} (3 blocks up). */
        public Search roomy() {
            this.roomy = true;
            return this;
        }

        /** The first 32 attempts sample a fixed grid of 8 headings at 4 radii
         * instead of random points. */
        public Search corridors() {
            this.corridors = true;
            return this;
        }

        public Search where(Predicate<BlockPos> more) {
            // Filters accumulate with and, so every where() must hold.
            this.filter = filter.and(more);
            return this;
        }

        public Search prefer(ToDoubleFunction<BlockPos> score) {
            // Replaces any earlier score instead of combining with it.
            this.score = score;
            return this;
        }

        /** Tries the configured number of candidates (default 48) and returns
         * the highest-scoring one, with a tiny random tie-break. */
        public Optional<BlockPos> find(RandomSource random) {
            BlockPos best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            // Zero or negative attempts always give an empty result.
            for (int i = 0; i < this.attempts; i++) {
                // The square root spreads samples evenly over the ring's area. Without it, points
                // would crowd toward minRadius.
                double r = minRadius + (maxRadius - minRadius) * Math.sqrt(random.m_188500_());
                float heading = Float.isNaN(yaw)
                        ? random.m_188501_() * 360f
                        : yaw + (random.m_188501_() * 2f - 1f) * spread;
                if (corridors && i < 32) {
                    // i/8 runs 0 to 3 for four evenly spaced radii. With the defaults 4 to 16 they
                    // are 4, 8, 12 and 16 blocks, each at headings 0, 45, ... 315.
                    r = minRadius + (maxRadius - minRadius) * (i / 8) / 3.0;
                    heading = (i % 8) * 45.0f;
                    // A grid heading outside the cone still uses up its attempt.
                    if (!Float.isNaN(yaw) && Math.abs(Mth.m_14177_(heading - yaw)) > spread) continue;
                }
                // Degrees to radians. Heading 0 steps toward +z and heading 90 toward -x.
                double rad = heading * 0.017453292F;
                int x = Mth.m_14107_(center.f_82479_ - Math.sin(rad) * r);
                int z = Mth.m_14107_(center.f_82481_ + Math.cos(rad) * r);
                // The ground search starts at the center's own height, so spots more than yRange
                // blocks above or below it are never found.
                Optional<BlockPos> g = ground(level, x, z, Mth.m_14107_(center.f_82480_), this.yRange);
                if (g.isEmpty()) continue;
                BlockPos p = g.get();
                // ground already guarantees standable, so only the third block overhead is checked
                // here.
                if (roomy && !Spots.roomy(level, p)) continue;
                if (!this.filter.test(p)) continue;
                // The random term is below 0.01. It only breaks ties and near-ties, and with the
                // default score of 0 it picks at random among the valid spots.
                double s = this.score.applyAsDouble(p) + random.m_188500_() * 0.01;
                if (s > bestScore) {
                    bestScore = s;
                    best = p;
                }
            }
            return Optional.ofNullable(best);
        }
    }

    // ---- visibility filters ----

    /** The foot position as the convention's Vec3. */
    public static Vec3 feet(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** Nobody sees a figure standing at this position. */
    public static Predicate<BlockPos> unseen(ServerLevel level) {
        return pos -> !Watchers.anyoneSeesFigureAt(
                level, feet(pos));
    }

    /** The player has a line of sight to the figure's head or middle. */
    public static Predicate<BlockPos> inSightLine(Player player) {
        return pos -> Watchers.hasLineOfSight(
                        player, feet(pos).m_82520_(0, 2.3, 0))
                || Watchers.hasLineOfSight(
                        player, feet(pos).m_82520_(0, 1.0, 0));
    }

    /** No line of sight from the player to any of four heights of a figure
     * standing here. */
    public static Predicate<BlockPos> hiddenFrom(Player player) {
        return pos -> {
            Vec3 f = feet(pos);
            // Heights run from near the feet to 2.65, taller than a player. If any one of them is
            // visible, the spot fails.
            for (double h : new double[]{0.3, 1.1, 1.9, 2.65}) {
                if (Watchers.hasLineOfSight(
                        player, f.m_82520_(0, h, 0))) return false;
            }
            return true;
        };
    }

    /** {@link #hiddenFrom} every living, non-spectator player in this level. */
    public static Predicate<BlockPos> hiddenFromEveryone(ServerLevel level) {
        return pos -> {
            // With no living, non-spectator players this always holds.
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_6084_() && !p.m_5833_() && !hiddenFrom(p).test(pos)) return false;
            }
            return true;
        };
    }

    /** Seen from the player's eye, a figure's head at {@code pos} has nothing
     * behind it for 72 blocks: it stands out against the sky. */
    public static boolean againstSky(Player player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 head = feet(pos).m_82520_(0, 2.2, 0);
        Vec3 dir = head.m_82546_(eye).m_82541_();
        ClipContext probe = new ClipContext(
                head.m_82549_(dir.m_82490_(0.6)), head.m_82549_(dir.m_82490_(72)),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player);
        return player.m_9236_().m_45547_(probe).m_6662_() == HitResult.Type.MISS;
    }

    /** The position or the block above it is dark. */
    public static Predicate<BlockPos> dark(Level level) {
        return pos -> Darkness.isDark(level, pos)
                || Darkness.isDark(level, pos.m_7494_());
    }

    /** Yaw that faces {@code to} from {@code from}, for setYRot/setYBodyRot. */
    public static float yawTowards(Vec3 from, Vec3 to) {
        // 57.2957... converts radians to degrees.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90f;
    }
}
