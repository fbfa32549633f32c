package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.PeekGeometry;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Watches the player: from a distance, through a window, in place, or peeking out from behind cover. */
public class WatchScene extends Scene {

    public enum Kind { FAR, WINDOW, PORTAL, EXIT, STAY, COVER }

    /** A hiding spot beside a solid column, with the column's blocks recorded so changes to it can be detected. */
    private record Cover(Vec3 feet, float yaw, boolean right, BlockPos column, List<BlockState> blocks) {}

    private enum PeekPhase { HIDDEN, REVEAL, WATCH, RETRACT }

    private static final int REVEAL_BLEND = 10;
    private static final int RETRACT_HOLD = 22;

    private final Kind kind;
    private final int duration;
    private boolean wasSeen;
    private int seenTicks;
    private double approachLimit = 9.0;

    // COVER state machine.
    private Cover cover;
    private PeekPhase peekPhase = PeekPhase.HIDDEN;
    private int peekTicks;
    private int tuckedWait;
    private int noticeTicks;
    private int noticeLimit;
    private int exposureLimit;
    private boolean peekSighted;

    public WatchScene(Director director, ServerPlayer target, Kind kind) {
        super(director, target);
        this.kind = kind;
        this.duration = switch (kind) {
            case WINDOW -> 500 + director.random().m_188503_(700);
            case EXIT -> 400 + director.random().m_188503_(400);
            default -> 600 + director.random().m_188503_(900);
        };
    }

    @Override public Escalation escalation() {
        return switch (kind) {
            case WINDOW, PORTAL -> Escalation.WINDOW;
            case EXIT -> Escalation.APPROACH;
            default -> Escalation.WATCH;
        };
    }

    @Override protected boolean allowsListening() { return kind != Kind.COVER; }
    @Override public boolean allowsMenuAdvance() { return kind != Kind.COVER; }
    @Override public boolean answersStaring() { return kind != Kind.COVER; }

    @Override public String name() {
        // COVER reports its current peek phase, so the name changes as the cycle runs.
        return kind == Kind.COVER ? "peek_" + peekPhase.name().toLowerCase(Locale.ROOT) : "watch_" + kind.name().toLowerCase(Locale.ROOT);
    }

    @Override protected boolean beginScene(ServerPlayer target) {
        ServerLevel level = target.m_284548_();
        if (kind == Kind.STAY) {
            // STAY reuses a figure that already exists and places nothing new.
            if (tilted == null) return false;
            tilted.setStance(TiltedAnimations.Stance.WATCH);
            tilted.setLookTarget(target);
            tilted.body().face(target);
            return true;
        }
        if (kind == Kind.WINDOW) return atWindow(target, level);
        if (kind == Kind.COVER) return behindCover(target, level);

        // Bands: EXIT 7 to 13, PORTAL 12 to 26, FAR and the rest 14 to 24 blocks.
        double min = kind == Kind.EXIT ? 7 : kind == Kind.PORTAL ? 12 : 14;
        double max = kind == Kind.EXIT ? 13 : kind == Kind.PORTAL ? 26 : 24;
        // Tight spaces search a closer band and let the player come nearer before the scene ends.
        boolean confined = Spots.confined(target);
        // Compared squared in tick: 2.75 blocks in tight spaces, 9 elsewhere.
        approachLimit = confined ? 2.75 : 9;

        Spots.Search search = director.places(level, target.m_20182_())
                .radius(confined ? 4 : min, confined ? 12 : max)
                .attempts(80)
                .where(Spots.unseen(level))
                .where(Spots.inSightLine(target))
                .where(p -> !avoidsWater(level, p));
        // Set after the band above, so protected players get the far 26 to 42 band whether or not
        // the space is confined.
        if (director.musicProtects(target)) search.radius(26, 42);
        if (confined) search.corridors().verticalRange(3); else search.roomy();
        if (kind == Kind.FAR) {
            // Dark spots only, preferring a silhouette against the sky or the edge of the light.
            search.where(Spots.dark(level)).prefer(p -> lingerScore(target, level, p)
                    + (Spots.againstSky(target, p) ? 3.0 : 0.0)
                    + (Darkness.isEdgeOfLight(level, p) ? 1.0 : 0.0));
        } else {
            search.prefer(p -> lingerScore(target, level, p));
        }

        Optional<BlockPos> spot = search.find(director.random());
        if (spot.isEmpty() || !appear(target, spot.get(), target.m_20182_())) return false;
        tilted.setStance(kind == Kind.EXIT ? TiltedAnimations.Stance.WATCH : TiltedAnimations.Stance.IDLE);
        tilted.setLookTarget(target);
        tilted.body().face(target);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Cover peeking: find a hide, place the figure, run the reveal → watch → retract cycle
    // ---------------------------------------------------------------------------------------------

    private boolean behindCover(ServerPlayer target, ServerLevel level) {
        Optional<Cover> found = findCover(target, level);
        if (found.isEmpty()) return false;
        Cover c = found.get();
        TiltedEntity placed = director.manifest(level, c.feet(), c.yaw(),
                e -> e.setStance(TiltedAnimations.Stance.WATCH));
        if (placed == null) return false;
        this.tilted = placed;
        this.cover = c;
        tilted.halt();
        tilted.setLookTarget(null);
        tilted.body().faceYaw(c.yaw());
        // Stay tucked away for a moment before the first peek.
        tuckedWait = 20 + director.random().m_188503_(17);
        // Bolder players have to stare longer before the figure ducks back.
        int boldness = Mth.m_14045_(director.profile(target).boldness(), 0, 4);
        // Boldness 3 adds 12 ticks, giving 28 plus a random extra before focus alone makes it
        // retract.
        noticeLimit = 16 + boldness * 4 + director.random().m_188503_(9);
        exposureLimit = 90 + director.random().m_188503_(51);
        return true;
    }

    /** The best cover column in front of {@code target}, 7 to 22 blocks away, scored by distance from 12 blocks,
     *  by the column's block tag and by darkness, with a little randomness. */
    private Optional<Cover> findCover(ServerPlayer target, ServerLevel level) {
        Cover best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        BlockPos at = target.m_20183_();
        float facing = target.m_146908_();
        // A 45 by 45 grid around the player, of which only the ring 7 to 22 blocks out is scored.
        for (int dx = -22; dx <= 22; dx++) for (int dz = -22; dz <= 22; dz++) {
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 7 || dist > 22) continue;
            float bear = (float) (Mth.m_14136_(dz, dx) * (180.0F / (float) Math.PI)) - 90; // bearing from the player as a yaw
            if (Math.abs(Mth.m_14177_(bear - facing)) > 75) continue;   // only columns within the player's view
            BlockPos col = coverColumn(level, at.m_123341_() + dx, at.m_123343_() + dz, at.m_123342_());
            if (col == null) continue;
            Cover c = coverAt(target, level, col);
            if (c == null) continue;
            // For example, a dark column exactly 12 blocks away with the tag scores 5 plus the
            // random part, and every block off 12 costs one point.
            double score = -Math.abs(dist - 12.0)
                    + (level.m_8055_(col).m_204336_(BlockTags.f_13106_) ? 3.0 : 0.0)
                    + (Darkness.isDark(level, col) ? 2.0 : 0.0)
                    + director.random().m_188500_();
            if (score > bestScore) { bestScore = score; best = c; }
        }
        return Optional.ofNullable(best);
    }

    /** The spot behind {@code col} (as seen from the player) where the figure can hide and peek out, or null: the cell
     *  must be standable, not avoided, have room beside it, be hidden from the player, and leave at least two reveal
     *  points visible. */
    @Nullable
    private Cover coverAt(ServerPlayer target, ServerLevel level, BlockPos col) {
        Vec3 away = new Vec3(col.m_123341_() + 0.5 - target.m_20185_(), 0, col.m_123343_() + 0.5 - target.m_20189_());
        // With the player almost on the column's centre there is no usable horizontal direction to
        // hide behind.
        if (away.m_82556_() < 1.0E-4) return null;
        Direction d = Direction.m_122366_(away.f_82479_, 0, away.f_82481_);
        BlockPos spot = col.m_121945_(d);
        if (director.avoids(level, spot) || !Spots.standable(level, spot) || !Spots.passable(level, spot.m_6630_(2))) return null;
        // Try both sides of the column, in random order.
        boolean first = director.random().m_188499_();
        // Randomising which side is tried first avoids always peeking out the same side when both
        // qualify.
        for (boolean right : new boolean[]{first, !first}) {
            Direction side = right ? d.m_122428_() : d.m_122427_();
            BlockPos beside = spot.m_121945_(side);
            BlockPos edge = col.m_121945_(side);
            if (!Spots.passable(level, beside.m_7494_()) || !Spots.passable(level, beside.m_6630_(2))
                    || !Spots.passable(level, edge.m_7494_())) continue;           // no room to lean out on this side
            // Feet one block behind the column, shifted slightly along the side axis.
            double inward = -0.15625, back = 1.0;
            Vec3 feet = Spots.feet(col).m_82520_(d.m_122429_() * back + side.m_122429_() * inward, 0,
                    d.m_122431_() * back + side.m_122431_() * inward);
            // The figure faces back along d, toward the player and the column.
            float yaw = d.m_122424_().m_122435_();
            // The player must be within 30° of the direction the figure faces.
            if (Math.abs(Mth.m_14177_(Spots.yawTowards(feet, target.m_20182_()) - yaw)) > 30) continue;
            // The figure's 0.9-wide, 3.34-tall box starting just above the feet is checked against
            // the level before the spot is accepted.
            if (!level.m_45772_(new AABB(feet.f_82479_ - 0.45, feet.f_82480_ + 0.01, feet.f_82481_ - 0.45, feet.f_82479_ + 0.45, feet.f_82480_ + 3.35, feet.f_82481_ + 0.45))) continue;
            if (!hiddenBehind(target, feet)) continue;
            if (Watchers.anyoneSeesFigureAt(level, feet)) continue;
            // The hidden feet alone are not enough: the spot where the head shows must be in the
            // player's view, or a peek would go unseen.
            if (!Watchers.hasCameraLineOfSight(target, PeekGeometry.center(feet, yaw, right))) continue;
            long visible = PeekGeometry.revealPoints(feet, yaw, right).stream()
                    .filter(point -> Watchers.hasCameraLineOfSight(target, point)).count();
            if (visible < 2) continue; // the peek must actually be visible to the player
            // The three states must stay in the order col, col+1, col+2, because tickPeek compares
            // entry i with the block i above the column.
            return new Cover(feet, yaw, right, col.m_7949_(), List.of(
                    level.m_8055_(col), level.m_8055_(col.m_7494_()), level.m_8055_(col.m_6630_(2))));
        }
        return null;
    }

    /** A column of three full solid blocks within 4 blocks of {@code nearY}, with standable ground beside it. */
    private static @Nullable BlockPos coverColumn(ServerLevel level, int x, int z, int nearY) {
        for (int dy = -4; dy <= 4; dy++) {
            BlockPos p = new BlockPos(x, nearY + dy, z);
            // The search runs from 4 below upward, so the lowest qualifying column wins.
            if (!solidFull(level, p) || !solidFull(level, p.m_7494_()) || !solidFull(level, p.m_6630_(2))) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (Spots.standable(level, p.m_121945_(d))) return p;
            }
        }
        return null;
    }

    private static boolean solidFull(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60838_(level, p);
    }

    /** True when a figure standing at {@code feet} is hidden from the player. */
    private static boolean hiddenBehind(ServerPlayer player, Vec3 feet) {
        return Watchers.figureOccludedFrom(player, feet);
    }

    private boolean atWindow(ServerPlayer target, ServerLevel level) {
        director.profile(target);
        List<Openings.Opening> windows = new ArrayList<>(Openings.find(level, director.home(target),
                TiltedConfig.SERVER.baseRadius.get()));
        windows.removeIf(o -> o.type() != Openings.Type.WINDOW);
        // Windows nearest the player come first, and the first one that passes every check is
        // used.
        windows.sort((a, b) -> Double.compare(a.pos().m_123331_(target.m_20183_()), b.pos().m_123331_(target.m_20183_())));
        for (Openings.Opening o : windows) {
            Vec3 stand = o.standOutside(level);
            double glassHeight = o.pos().m_123342_() + 0.5 - stand.f_82480_;
            // Glass more than 3 blocks above the standing feet is out of reach. Below 2.1 the
            // figure peers, otherwise it watches.
            if (glassHeight > 3.0) continue;
            if (!o.canStandOutside(level) || Watchers.anyoneSeesFigureAt(level, stand)) continue;
            if (!Watchers.hasLineOfSight(target, Vec3.m_82512_(o.pos()))) continue;
            TiltedEntity placed = director.manifest(level, stand, o.facingIn());
            if (placed == null) continue;
            tilted = placed;
            tilted.setStance(glassHeight < 2.1 ? TiltedAnimations.Stance.PEER : TiltedAnimations.Stance.WATCH);
            tilted.setLookTarget(target);
            tilted.body().faceYaw(o.facingIn());
            return true;
        }
        return false;
    }

    @Override public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        if (kind == Kind.COVER) return tickPeek(target);
        boolean seen = director.notices(target, tilted);
        if (seen) {
            seenTicks++;
            // Fires only once, on the fourth tick seen in total, so a single glance does not count
            // as a sighting.
            if (!wasSeen && seenTicks > 3) { wasSeen = true; sighted(target); }
        }
        // A window figure neither ends on approach nor turns. It stays at the glass, facing the
        // yaw set in atWindow.
        if (kind != Kind.WINDOW && tilted.m_20280_(target) < approachLimit * approachLimit) return false;
        if (kind != Kind.WINDOW) tilted.body().face(target);
        // seenTicks counts every seen tick, not a streak, so after 400 in total the scene ends on
        // the next tick the figure is seen.
        return age < duration && !(seenTicks >= 400 && seen);
    }

    // ---------------------------------------------------------------------------------------------
    // COVER loop: hidden → reveal (0.5 s) → watch → retract (1.1 s), then the scene ends
    // ---------------------------------------------------------------------------------------------

    private boolean tickPeek(ServerPlayer target) {
        if (cover == null) return false;
        peekTicks++;
        // Once retracting, just hold the pose until the retract is over.
        if (peekPhase == PeekPhase.RETRACT) {
            return peekTicks < RETRACT_HOLD;
        }
        ServerLevel level = target.m_284548_();
        // Retract if the column was unloaded or any of its blocks changed.
        boolean changed = false;
        for (int i = 0; i < cover.blocks().size(); i++) {
            if (!level.m_46749_(cover.column().m_6630_(i))
                    || !level.m_8055_(cover.column().m_6630_(i)).equals(cover.blocks().get(i))) changed = true;
        }
        // Bolder players can come closer before the figure ducks away.
        double near = 7.5 - Math.min(4, director.profile(target).boldness()) * 0.75;
        boolean faceConcealed = peekPhase != PeekPhase.HIDDEN
                && !Watchers.hasCameraLineOfSight(target, PeekGeometry.center(cover.feet(), cover.yaw(), cover.right()));
        // Each condition ducks the figure back and keeps the scene alive so the retract pose can
        // play out. The 0.09 limit is 0.3 squared, so a figure pushed about 0.3 blocks off its
        // spot counts as moved.
        if (changed || tilted.m_20182_().m_82557_(cover.feet()) > 0.09
                || tilted.m_20280_(target) < near * near || faceConcealed || !hiddenBehind(target, cover.feet())) {
            retractPeek(target);
            return true;
        }
        if (peekPhase == PeekPhase.HIDDEN) {
            // The first peek waits 20 ticks plus a random extra after placement.
            if (peekTicks >= tuckedWait) {
                tilted.setStance(cover.right() ? TiltedAnimations.Stance.PEEK_RIGHT : TiltedAnimations.Stance.PEEK_LEFT);
                tilted.setLookTarget(target);
                peekPhase = PeekPhase.REVEAL;
                peekTicks = 0;
            }
            return true;
        }
        if (peekPhase == PeekPhase.REVEAL) {
            // Give the peek pose half a second to blend in.
            if (peekTicks >= REVEAL_BLEND) { peekPhase = PeekPhase.WATCH; peekTicks = 0; }
            return true;
        }
        // WATCH: duck back once the player has focused on the figure long enough, or after the exposure limit.
        boolean seen = director.notices(target, tilted);
        if (seen && !peekSighted) { sighted(target); peekSighted = true; }
        boolean focused = PeekGeometry.revealPoints(cover.feet(), cover.yaw(), cover.right()).stream()
                .anyMatch(point -> Watchers.focuses(target, point));
        // Focus builds up notice; looking away lets it decay.
        noticeTicks = focused ? noticeTicks + 1 : Math.max(0, noticeTicks - 1);
        // peekTicks was reset when WATCH began, so the exposure limit counts only time spent
        // visibly peeking.
        if (noticeTicks >= noticeLimit || peekTicks >= exposureLimit) retractPeek(target);
        return true;
    }

    private void retractPeek(ServerPlayer target) {
        // Repeated triggers, such as a second hit or another retract condition, must not restart
        // the hold timer, so a retract already under way is left alone.
        if (peekPhase == PeekPhase.RETRACT) return;
        peekPhase = PeekPhase.RETRACT;
        peekTicks = 0;
        tilted.halt();
        tilted.setStance(TiltedAnimations.Stance.WATCH); // back to the hidden pose
        tilted.setLookTarget(target);
    }

    @Override public void onAttacked(ServerPlayer player) {
        // Being hit makes a peeking figure duck back.
        if (kind == Kind.COVER && tilted != null) retractPeek(player);
    }

    @Override public void end() {
        // A peeking figure is left halted in the hidden pose when the scene ends.
        if (kind == Kind.COVER && tilted != null) { tilted.halt(); tilted.setStance(TiltedAnimations.Stance.WATCH); }
    }

    // ---------------------------------------------------------------------------------------------
    // Scoring: quirk-driven preferences for where to stand
    // ---------------------------------------------------------------------------------------------

    private double lingerScore(ServerPlayer target, ServerLevel level, BlockPos p) {
        Quirks q = director.data().quirks();
        double score = 0;
        Profile profile = director.profile(target);
        BlockPos bed = profile.base.bed();
        if (q.obsession == Quirks.Obsession.BEDS && bed != null
                && level.m_46472_().equals(profile.base.dimension()) && bed.m_123331_(p) < 100) score += 2.5;
        if (q.obsession == Quirks.Obsession.LANTERNS) {
            for (BlockPos n : BlockPos.m_121940_(p.m_7918_(-4, -1, -4), p.m_7918_(4, 4, 4))) {
                if (level.m_8055_(n).m_60713_(Blocks.f_50681_)) { score += 2.0; break; }
            }
        }
        return score;
    }

    private boolean avoidsWater(ServerLevel level, BlockPos p) {
        return director.data().quirks().aversion == Quirks.Aversion.RUNNING_WATER
                && Spots.nearFlowingWater(level, p, 2);
    }
}
