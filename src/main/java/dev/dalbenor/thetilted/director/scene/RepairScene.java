package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Repair & Mimicry — the quiet scenes. The Tilted works on a nearby piece it broke, or, failing
 * that, plays at repairing an untouched spot near the player's base. Being watched long enough
 * makes it stop and stare back.
 */
public class RepairScene extends Scene {

    /**
     * 5 * 22 = 110 ticks. The counter is incremented before the check, so the job completes on the
     * 110th tick that passes unwatched.
     */
    private static final int WORK = 5 * 22; // Ticks of work before the job completes.

    @Nullable private TiltedData.Broken broken; // Set when it fixes one of its own pieces.
    @Nullable private BlockPos mimicSpot;       // Set when it plays a replica somewhere untouched.
    private int work;
    private int seen;

    public RepairScene(Director director, ServerPlayer target) { super(director, target); }

    @Override public Escalation escalation() { return Escalation.WATCH; }

    @Override
    protected boolean contextEligible(ServerPlayer player) { return Feature.MIMICRY.enabled(); }

    @Override protected boolean allowsListening() { return true; }

    @Override public String name() { return broken != null ? "repair" : "mimic"; }

    @Override
    protected boolean beginScene(ServerPlayer target) {
        ServerLevel level = target.m_284548_();
        Mimicry.forgetRebuilt(level.m_7654_(), director.data());

        // First: a nearby piece it broke that's still broken.
        for (TiltedData.Broken b : director.data().broken()) {
            if (!b.dimension().equals(level.m_46472_())) continue;
            // Squared distance against 64 * 64 = 4096, so a piece 64 blocks or more from the
            // player is skipped. Only a piece's first position is used for range, loading and
            // standing.
            if (b.positions().get(0).m_123331_(target.m_20183_()) >= 64 * 64) continue;
            if (!level.m_46749_(b.positions().get(0))) continue;
            BlockPos at = b.positions().get(0);
            Optional<BlockPos> stand = standOutside(level, at);
            // The first piece that yields both a standing spot and a placement wins; later pieces
            // are not tried. A failed placement leaves the body as it was and moves on.
            if (stand.isPresent() && placeFacing(target, level, stand.get(), at)) {
                broken = b;
                break;
            }
        }

        // The mimic path needs MIMIC permission, a known base centre and griefing, and any failure
        // aborts the scene.
        if (broken == null) {
            // Otherwise play at repairing an intact spot near the base — only where griefing
            // is allowed, and only out of sight.
            if (!permits(Escalation.MIMIC)) return false;
            Profile profile = director.profile(target);
            BlockPos base = profile.base.center();
            if (base == null || !director.griefing(level)) return false;
            // Searches 7 to 20 blocks from the base centre, 40 tries. The spot and the block above
            // it must both pass the same state check.
            Optional<BlockPos> spot = director.places(level, Vec3.m_82539_(base)).radius(7, 20)
                .attempts(40)
                .where(p -> level.m_8055_(p).m_60795_()
                    && level.m_8055_(p.m_7494_()).m_60795_())
                .where(Spots.unseen(level))
                .find(director.random());
            if (spot.isEmpty()) return false;
            // One random horizontal side is tried for standing. If it isn't standable, the scene
            // aborts rather than trying another side.
            BlockPos stand = spot.get().m_121945_(Direction.Plane.HORIZONTAL.m_235690_(director.random()));
            if (!Spots.standable(level, stand) || !placeFacing(target, level, stand, spot.get())) {
                return false;
            }
            mimicSpot = spot.get();
        }

        tilted.setStance(TiltedAnimations.Stance.REPAIR);
        tilted.setLookTarget(null); // It's absorbed in the work, not tracking the player.
        return true;
    }

    /**
     * Reuses the current body by relocating it, or manifests a new one when there is none. On
     * failure the existing body stays assigned.
     */
    private boolean placeFacing(ServerPlayer target, ServerLevel level, BlockPos stand, BlockPos work) {
        if (!Spots.standable(level, stand)) return false;
        Vec3 feet = Spots.feet(stand);
        TiltedEntity placed = tilted != null && tilted.m_6084_()
            ? (director.relocate(tilted, target, feet, Spots.yawTowards(feet, Vec3.m_82512_(work))) ? tilted : null)
            : director.manifest(level, feet, Spots.yawTowards(feet, Vec3.m_82512_(work)));
        if (placed == null) return false;
        tilted = placed;
        tilted.body().face(Vec3.m_82512_(work));
        return true;
    }

    // Finds ground beside the piece, one horizontal step out into open, unsheltered space.
    // Empty when there is none.
    private static Optional<BlockPos> standOutside(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = at.m_121945_(d);
            if (Shelter.isInside(level, n)) continue;      // must be outside
            // The block one step out must have an empty shape, so the piece is approached from an
            // open side.
            if (!level.m_8055_(n).m_60812_(level, n).m_83281_()) continue;
            // Argument order is x, z, then y. Ground is searched from the neighbour's height
            // within 3.
            Optional<BlockPos> ground = Spots.ground(level, n.m_123341_(), n.m_123343_(),
                n.m_123342_(), 3);
            // Shelter is checked again because the ground found may differ from the neighbour
            // itself.
            if (ground.isPresent() && !Shelter.isInside(level, ground.get())) return ground;
        }
        return Optional.empty();
    }

    @Override
    public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        ServerLevel level = (ServerLevel) tilted.m_9236_();

        // seen counts watched ticks and never resets. At 8 it turns to stare, and after 70 watched
        // ticks the scene ends.
        if (Watchers.sees(target, tilted)) {
            // Watched long enough, it stops working and stares back.
            if (++seen == 8) {
                tilted.setStance(TiltedAnimations.Stance.WATCH);
                tilted.setLookTarget(target);
            }
            return seen < 70; // ...then leaves.
        } else if (seen > 0) {
            // Once it has been seen, it doesn't go back to the work.
            return false;
        }

        // Only reached while seen is still 0, so a job that was ever watched never completes.
        if (++work >= WORK) {
            if (broken != null) {
                Mimicry.restore(level, director.data(), broken);
            } else if (mimicSpot != null && permits(Escalation.MIMIC)) {
                Mimicry.placePieceAt(level, director.data(),
                    director.profile(target).base.center(), mimicSpot, director.random());
            }
            return false; // Job done.
        }
        return true;
    }
}
