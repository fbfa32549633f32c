package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.Openings;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The behavior when a player stares at Tilted.
 *
 * <ol>
 * <li><b>Fix</b> — Tilted stands still and faces the player for roughly
 *     {@code stareSeconds} (jittered, minus time already stared)
 *     ({@code WATCH} escalation).</li>
 * <li><b>Approach</b> — ({@code APPROACH} escalation) if the player is inside
 *     and {@code breakIns} is on, it picks an opening to break in through. It
 *     then walks slowly toward the player, or holds still when the player is
 *     under a known opening.</li>
 * <li><b>Threat</b> — it screams and spits a volley, followed by smaller spits.
 *     A blind spot of {@value #LOOK_AWAY} ticks is forgiven; a player who has
 *     looked away by the end is left alone, otherwise it rushes or charges.</li>
 * <li><b>Rush</b> — only if there is a spot outside the opening and breaking in
 *     is still permitted: it runs there and, on arrival, breaks in
 *     ({@link BreakInScene}); otherwise it hands over to a chase.</li>
 * </ol>
 *
 * <p>Listening stays allowed while staring and approaching.
 */
public class StareScene extends Scene {

    private static final int THREAT_TICKS = 34;

    private static final int TEAR_AT = 9;
    private static final int SPIT_UNTIL = 28;
    private static final double THREAT_RANGE = 7.0;
    /** Minimum approach ticks before a close player is threatened. */
    private static final int APPROACH_MIN = 40;

    private static final int RUSH_MAX = 140;
    private static final double RUSH_RANGE = 28.0;

    private static final int LOOK_AWAY = 8;

    private enum Phase { FIX, APPROACH, THREAT, RUSH }

    private final int staredAlready;

    private Phase phase = Phase.FIX;
    private int phaseTicks;
    private int fixFor; // how long to stare before approaching, jittered
    private int approachFor; // a jittered deadline for a far player to close in
    private int unseen; // ticks the player's eyes have been away from Tilted

    @Nullable private Openings.Opening atOpening; // the opening the player is under
    @Nullable private Openings.Opening opening; // the opening to break in through
    @Nullable private Vec3 stand; // where to stand outside that opening

    public StareScene(Director director, ServerPlayer target, int staredAlready) {
        super(director, target);
        this.staredAlready = staredAlready;
    }

    @Override
    public Escalation escalation() {
        return phase == Phase.FIX ? Escalation.WATCH : Escalation.APPROACH;
    }

    @Override
    public String name() {
        return "stare_" + phase.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean allowsMenuAdvance() {
        return false;
    }

    // It already knows it's being looked at — that's the whole scene.
    @Override
    public boolean answersStaring() {
        return false;
    }

    @Override
    protected boolean beginScene(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        // Guards against a zero or negative configured stare length.
        int seconds = Math.max(1, TiltedConfig.SERVER.stareSeconds.get());
        float rand = director.random().m_188501_();
        // Stare length in ticks with a 0.9–1.15 jitter, less the ticks already stared, never under
        // 40. With stareSeconds 5 and rand 0.5, that is (int)(100 × 1.025) = 102, and with 30
        // already stared it gives 72.
        fixFor = Math.max(40, (int) (seconds * 20 * (0.9F + rand * 0.25F)) - staredAlready);
        // A far player is threatened after 120 to 179 approach ticks at most.
        approachFor = 120 + director.random().m_188503_(60);
        // Freeze where it was found and hold the stare.
        stand(target);
        tilted.setLookTarget(target);
        return true;
    }

    @Override
    protected boolean contextEligible(ServerPlayer player) {
        return Feature.STARE.enabled();
    }

    @Override
    protected boolean allowsListening() {
        // Listening only while staring or approaching.
        return phase == Phase.FIX || phase == Phase.APPROACH;
    }

    @Override
    public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_() || target.m_9236_() != tilted.m_9236_()) return false;
        ServerLevel level = target.m_284548_();

        // The rush keeps going whether or not the player is looking.
        boolean attentive = phase == Phase.RUSH || director.attends(target, tilted);

        // Every unwatched tick halts Tilted. Once more than LOOK_AWAY ticks pass in a row
        // unwatched, the scene ends in any phase but RUSH.
        if (attentive) {
            unseen = 0;
        } else {
            tilted.halt();
            // Short look-aways are forgiven; outside the threat, nothing
            // advances while unwatched.
            if (++unseen > LOOK_AWAY) return false;
            // Only THREAT lets phaseTicks advance while the player looks away, so the threat plays
            // out during a short glance.
            if (phase != Phase.THREAT) return true;
        }

        phaseTicks++;

        switch (phase) {
            case FIX -> {
                // Hold still and keep facing the player.
                stand(target);
                if (phaseTicks < fixFor) return true;
                if (!permits(Escalation.APPROACH)) return false;
                // When the player is indoors, pick an opening to break in through.
                Watch watch = director.watch(target);
                // The opening and the spot outside it are set only here. When they stay null,
                // APPROACH walks toward the player and THREAT ends in a charge.
                if (watch.inside && permits(Escalation.BREAK) && TiltedConfig.SERVER.breakIns.get()) {
                    atOpening = director.openingUnder(level, target, tilted);
                    opening = openingToAttack(level, target);
                    stand = opening == null ? null : opening.standOutside(level);
                }
                next(Phase.APPROACH);
                // Entering APPROACH plays this cue only once, because the phase changes right
                // away.
                director.cue(target, TiltedNetwork.Cue.Kind.STATIC_SWELL, tilted.m_20182_(), 0.6F);
            }
            case APPROACH -> {
                // Under a known opening: hold still for a while, then threaten.
                if (stand != null && atOpening != null) {
                    stand(target);
                    // Under a known opening, Tilted waits 60 approach ticks and never walks.
                    if (phaseTicks >= 60) {
                        beginThreat(target, level);
                        return true;
                    }
                    break;
                }
                // Otherwise walk slowly closer; threaten once close (after a
                // minimum walk) or when time runs out.
                double dist = Math.sqrt(tilted.m_20280_(target));
                // A nearby player is still not threatened before APPROACH_MIN ticks, so the walk
                // shows for at least that long.
                boolean close = dist < THREAT_RANGE && phaseTicks >= APPROACH_MIN;
                if (phaseTicks >= approachFor || close) {
                    beginThreat(target, level);
                    return true;
                }
                tilted.approach(target, TiltedAnimations.Gait.SLOW, 0.045);
            }
            case THREAT -> {
                stand(target);

                // The big volley comes at tick 9. Then three-spit bursts land on even ticks 10 to
                // 28, ten bursts in all, and the decision is made at tick 34.
                if (phaseTicks == TEAR_AT) {
                    // Scream and spit a volley, then smaller spits every other tick.
                    tilted.setFinale(TiltedEntity.Finale.THREAT);
                    director.cue(target, TiltedNetwork.Cue.Kind.SCREAM, tilted.m_20182_(), 1.0F);
                    tilted.spit(14);
                } else if (phaseTicks > TEAR_AT && phaseTicks <= SPIT_UNTIL && phaseTicks % 2 == 0)
                    tilted.spit(3);

                if (phaseTicks >= THREAT_TICKS) {
                    // The player has looked away by the end: drop it.
                    if (!attentive) return false;

                    // Rush only if there is a spot to stand at, breaking in is
                    // allowed and the spot is in range; otherwise charge.
                    if (stand != null && permits(Escalation.BREAK) && tilted.m_20182_().m_82557_(stand) < RUSH_RANGE * RUSH_RANGE) {
                        // The threat pose and look target are cleared before running. In RUSH,
                        // end() no longer clears them.
                        tilted.setFinale(TiltedEntity.Finale.NONE);
                        tilted.cancelAction(TiltedAnimations.Action.THREAT);
                        tilted.setLookTarget(null);
                        next(Phase.RUSH);
                    } else {
                        director.replaceScene(ChaseScene.charging(director, target), target);
                    }
                }
            }
            case RUSH -> {
                // Breaking in no longer allowed: charge instead.
                if (!permits(Escalation.BREAK)) {
                    director.replaceScene(ChaseScene.charging(director, target), target);
                    return true;
                }
                // RUSH is only entered with a spot set, so stand is not null here.
                double distanceSq = tilted.m_20182_().m_82557_(stand);
                // A timeout past RUSH_MAX still breaks in if Tilted got within 2 blocks of the
                // spot. Otherwise it charges.
                if (distanceSq < 0.5 * 0.5 || phaseTicks > RUSH_MAX) {
                    // Arrived near the spot: break in; otherwise charge.
                    if (distanceSq < 2.0 * 2.0)
                        director.replaceScene(BreakInScene.at(director, target, opening), target);
                    else
                        director.replaceScene(ChaseScene.charging(director, target), target);
                    return true;
                }
                // Run to the spot outside the opening.
                go(stand, TiltedAnimations.Gait.RUN, 0.2, 2.5);
            }
        }
        return true;
    }

    private void stand(ServerPlayer target) {
        tilted.halt();
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.body().face(target);
    }

    private void go(Vec3 point, TiltedAnimations.Gait gait, double speed, double straightWithin) {
        // Beyond straightWithin it tries pathfinding. When that fails, or when Tilted is already
        // close, it steps straight at the point.
        if (tilted.m_20182_().m_82557_(point) > straightWithin * straightWithin
                && tilted.walkTo(point, gait, speed)) return;
        tilted.stepToward(point, gait, speed);
    }

    /**
     * Picks the closed, unblocked opening with a standing spot outside that is
     * nearest to Tilted and, at half weight, to the player. Doors win over
     * windows; without a door, the opening the player is under wins.
     */
    @Nullable
    private Openings.Opening openingToAttack(ServerLevel level, ServerPlayer target) {
        Openings.Opening bestDoor = null;
        Openings.Opening bestWindow = null;
        double doorScore = Double.MAX_VALUE;
        double windowScore = Double.MAX_VALUE;
        for (Openings.Opening candidate : Openings.find(level, director.home(target), TiltedConfig.SERVER.baseRadius.get())) {
            if (candidate.isHole(level) || candidate.isOpenDoor(level)
                    || candidate.isBlocked(level) || !candidate.canStandOutside(level)) continue;
            Vec3 outside = candidate.standOutside(level);
            // Squared distances, with the player's distance at half weight. Tilted's own distance
            // to the spot counts most.
            double score = outside.m_82557_(tilted.m_20182_()) + 0.5 * outside.m_82557_(target.m_20182_());
            if (candidate.type() == Openings.Type.DOOR) {
                if (score < doorScore) {
                    doorScore = score;
                    bestDoor = candidate;
                }
            } else if (score < windowScore) {
                windowScore = score;
                bestWindow = candidate;
            }
        }
        if (bestDoor != null) return bestDoor;
        // With no usable door, the opening the player is under wins even over a closer window.
        return atOpening != null ? atOpening : bestWindow;
    }

    private void beginThreat(ServerPlayer target, ServerLevel level) {
        next(Phase.THREAT);
        stand(target);
        tilted.trigger(TiltedAnimations.Action.THREAT);
        // Scream to every player within 80 blocks.
        Vec3 at = tilted.facePosition(1.0F);
        float pitch = 0.94F + director.random().m_188501_() * 0.08F;
        // Squared range: 80 blocks gives 6400. The pitch is jittered between 0.94 and 1.02.
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20182_().m_82557_(at) < 80 * 80)
                director.playTo(player, TiltedSounds.SCREAM, at, 2.4F, pitch);
    }

    private void next(Phase to) {
        phase = to;
        phaseTicks = 0;
    }

    @Override
    public void end() {
        // The threat pose is cleared only when the scene ends mid-threat, and only if Tilted is
        // still alive.
        if (phase == Phase.THREAT && tilted != null && tilted.m_6084_()) {
            tilted.setFinale(TiltedEntity.Finale.NONE);
            tilted.cancelAction(TiltedAnimations.Action.THREAT);
        }
    }
}
