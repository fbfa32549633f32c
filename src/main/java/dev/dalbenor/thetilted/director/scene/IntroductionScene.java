/*
 * Stages a one-off first encounter for a single owner. beginScene tries nine spots behind the
 * player and places the figure in a study stance, then tick moves it through WAITING, STUDYING,
 * STARTLED and FLEEING. The client's discovery report reaches discovered, directly or through
 * onAttacked, and may end in a close startle or a retreat. Meanwhile tick withdraws the figure
 * when either of them moves, the screen state changes or the wait runs long. resolve writes the
 * outcome and a quiet period into the owner's profile, and end either closes an admitted scene as
 * unnoticed or schedules a retry.
 */
package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A first encounter: the figure is placed just behind the player, studying them.
 *
 * <p>If the owner's client reports that they turned and found it close, face to
 * face, it is startled and then flees. Any other discovery makes it retreat, and
 * if the moment passes unnoticed it withdraws out of sight.
 */
public final class IntroductionScene extends Scene {
    /**
     * WAITING lasts until the contact gate answers READY, STUDYING until something withdraws it or
     * a report arrives, STARTLED for 23 ticks, and FLEEING until the figure can vanish.
     */
    private enum Phase { WAITING, STUDYING, STARTLED, FLEEING }

    /**
     * The only player whose ticks and reports this scene acts on; every other player is ignored in
     * tick and discovered.
     */
    private final ServerPlayer owner;
    /** Identifies this scene in the discovery report sent back by the client. */
    private final UUID token = UUID.randomUUID();
    private Phase phase = Phase.WAITING;
    /**
     * Player position at placement; moving more than 0.25 from it withdraws the figure or turns a
     * report into a retreat.
     */
    private Vec3 playerAt;
    /**
     * Figure position at placement; a drift past 0.2 (squared 0.04) counts as the figure having
     * been moved.
     */
    private Vec3 placedAt;
    /**
     * Placement version captured at spawn; reports or ticks seeing a different version treat the
     * figure as moved.
     */
    private int placement;
    /**
     * Reset to 0 on every phase change, so each phase's thresholds count from its own start.
     */
    private int phaseTicks;
    /**
     * Set once the contact gate has returned READY; from then on a withdrawal records UNNOTICED
     * instead of scheduling a retry.
     */
    private boolean admitted;
    /**
     * Set only by resolve for a non-UNNOTICED outcome, so the sighting is counted at most once.
     */
    private boolean noticed;
    private boolean resolved;
    private boolean breathed;
    /**
     * Retreat route; discovered ignores reports until one exists, so WAITING must find it before a
     * report can count.
     */
    private Path escape;
    /**
     * Reason logged by end when the attempt never resolved; each withdrawal path overwrites it.
     */
    private String withdrawnBecause = "the moment passed";

    /**
     * The target is kept separately as owner so checks compare against the player this scene was
     * built for.
     */
    public IntroductionScene(Director director, ServerPlayer target) {
        super(director, target);
        this.owner = target;
    }

    @Override public Escalation escalation() { return Escalation.WATCH; }

    @Override
    protected boolean contextEligible(ServerPlayer player) {
        return Feature.INTRODUCTION.enabled();
    }

    @Override public String name() { return "introduction"; }

    @Override public boolean allowsMenuAdvance() { return false; }

    // It watches the player. It does not also answer being stared at.
    @Override public boolean answersStaring() { return false; }

    /** Everything that is cheap to know before placing something in a world. */
    public static boolean eligible(Director director, ServerPlayer player) {
        Watch watch = director.watch(player);
        // Beyond the player-state checks, the player must have been still for 30 ticks and the
        // discovery menu open for at least 30 game ticks.
        return player.m_6084_() && !player.m_213877_()
            && !player.m_7500_() && !player.m_5833_()
            && player.m_20096_() && player.m_20089_() == Pose.STANDING
            && !player.m_20159_() && !player.m_20072_() && !player.m_20077_()
            && outdoors(player)
            && Watchers.firstPerson(player)
            && watch.inDiscoveryMenu && watch.stillTicks >= 30
            && director.gameTime() - watch.discoveryMenuSince >= 30;
    }

    private static boolean outdoors(ServerPlayer player) {
        // The dimension must equal Level.f_46428_ and Shelter must report outdoors at the player's
        // block.
        return player.m_9236_().m_46472_() == Level.f_46428_
            && Shelter.isOutdoors(player.m_9236_(), player.m_20183_());
    }

    @Override
    protected boolean beginScene(ServerPlayer player) {
        // A scene that already owns a figure never places a second one.
        if (tilted != null || !eligible(director, player)) return false;
        Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
        // Forward turned a quarter turn in the horizontal plane, (x, z) to (-z, x), so shift
        // slides a candidate left or right.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        playerAt = player.m_20182_();
        // Nine candidates, nearest distance first, centred before offset; the first that passes
        // every check wins, e.g. 1.35 behind with shift 0 before 1.35 with shift -0.25.
        for (double distance : new double[]{1.35, 1.55, 1.75}) {
            for (double shift : new double[]{0.0, -0.25, 0.25}) {
                Vec3 wanted = playerAt.m_82546_(forward.m_82490_(distance)).m_82549_(side.m_82490_(shift));
                Optional<BlockPos> ground = Spots.ground(player.m_9236_(),
                    BlockPos.m_274446_(wanted).m_123341_(), BlockPos.m_274446_(wanted).m_123343_(),
                    player.m_20183_().m_123342_(), 1);
                // The ground must sit within 0.12 of the player's height, so the figure stands
                // level with them.
                if (ground.isEmpty() || Math.abs(ground.get().m_123342_() - playerAt.f_82480_) > 0.12) continue;
                Vec3 feet = new Vec3(wanted.f_82479_, ground.get().m_123342_(), wanted.f_82481_);
                // A box 1.8 wide and 3.34 tall, starting 0.01 above the feet, must be free, and no
                // one may see a figure at that spot.
                AABB space = new AABB(feet.f_82479_ - 0.9, feet.f_82480_ + 0.01, feet.f_82481_ - 0.9,
                    feet.f_82479_ + 0.9, feet.f_82480_ + 3.35, feet.f_82481_ + 0.9);
                if (!player.m_9236_().m_45756_(null, space)
                    || Watchers.anyoneSeesFigureAt(player.m_284548_(), feet)) continue;

                tilted = director.manifest(player.m_284548_(), feet,
                    Spots.yawTowards(feet, playerAt), actor -> {
                        actor.m_20225_(true);
                        actor.setStance(TiltedAnimations.Stance.STUDY);
                        actor.setLookTarget(null);
                    });
                // If manifesting fails here, the next candidate is tried rather than giving up.
                if (tilted == null) continue;
                placedAt = tilted.m_20182_();
                placement = tilted.placementVersion();
                // The client gets the entity ids, this scene's token and the placement version so
                // its later report can be matched in discovered.
                TiltedNetwork.send(player, new TiltedNetwork.IntroductionWatch(
                    tilted.m_19879_(), tilted.m_20148_(), token, placement,
                    placedAt.f_82479_, placedAt.f_82480_, placedAt.f_82481_));
                if (TheTilted.DEBUG) {
                    TheTilted.LOG.info("Introduction placed at {} behind {}", placedAt, playerAt);
                }
                return true;
            }
        }
        // Reached only after all nine candidates failed.
        withdrawnBecause = "no clear, level ground right behind them, out of everyone's view";
        return false;
    }

    /**
     * Handles a client's report that the player found the figure.
     *
     * <p>Only a report from the owner that matches this scene's token and the
     * current placement is accepted.
     */
    public void discovered(ServerPlayer player, UUID request, UUID actor,
                           int reportedPlacement, boolean firedWhileAimingNearby) {
        // Silently ignores the report unless every check holds: owner, live scene, not yet
        // noticed, matching token, actor and placement, an escape path found, age within 1200, no
        // menu open, within 32 blocks, and either the client flagged a close aimed shot or the
        // server sees the figure.
        if (player != owner || !canAct() || noticed || !token.equals(request)
            || !tilted.m_20148_().equals(actor)
            || placement != reportedPlacement
            || tilted.placementVersion() != placement || escape == null
            || age > 1200 || director.watch(player).inMenu
            || tilted.m_20280_(player) > 32 * 32
            || !firedWhileAimingNearby && !Watchers.sees(player, tilted)) return;

        // Noticed while fleeing is always a retreat; this replaces an UNNOTICED outcome already
        // recorded by a missed flee.
        if (phase == Phase.FLEEING) { resolve(Profile.IntroductionOutcome.RETREAT); return; }
        // A figure shifted more than 0.2 from its placement no longer makes a valid close
        // encounter, so the report is dropped.
        if (tilted.m_20182_().m_82557_(placedAt) > 0.04) return;
        // The gate is consulted only until it first returns READY; after that admitted lets later
        // reports through.
        if (!admitted && contactStatus(player) != ContactGate.Status.READY) return;
        admitted = true;
        Vec3 face = studyFace();
        // Vector from the player's eye to the figure's face, used both for the 2.5 distance limit
        // and the debug gaze value.
        Vec3 direction = face.m_82546_(player.m_146892_());
        if (firedWhileAimingNearby && TheTilted.DEBUG) {
            TheTilted.LOG.info("Introduction close-face report: server gaze {}, yaw {}, head {}",
                direction.m_82541_().m_82526_(player.m_20252_(1.0F)),
                player.m_146908_(), player.m_6080_());
        }
        // Any failing close-face condition gives a retreat: no close aimed report, not first
        // person, the player moved over 0.25, the face over 2.5 away, or no line of sight to it.
        if (!firedWhileAimingNearby || !Watchers.firstPerson(player)
            || player.m_20182_().m_82557_(playerAt) > 0.25 * 0.25
            || direction.m_82556_() > 2.5 * 2.5 || !Watchers.hasLineOfSight(player, face)) {
            resolve(Profile.IntroductionOutcome.RETREAT);
            flee(player, false);
            return;
        }

        resolve(Profile.IntroductionOutcome.CLOSE);
        phase = Phase.STARTLED;
        phaseTicks = 0;
        tilted.setFinale(TiltedEntity.Finale.THREAT);
        tilted.trigger(TiltedAnimations.Action.STARTLE);
        // The startle sound goes to every player within 32 blocks of the face, not only the owner.
        for (ServerPlayer witness : player.m_284548_().m_6907_()) {
            if (witness.m_20182_().m_82557_(face) < 32 * 32) {
                director.playTo(witness, TiltedSounds.STARTLED, face, 1f, 1f);
            }
        }
        if (TheTilted.DEBUG) TheTilted.LOG.info("Introduction discovered by {}; face {}",
            player.m_6302_(), face);
    }

    @Override
    public boolean tick(ServerPlayer player) {
        // Returns false when called for anyone but the owner or when the scene can no longer act.
        if (player != owner || !canAct()) return false;
        phaseTicks++;

        if (phase == Phase.WAITING || phase == Phase.STUDYING) {
            // Reasons are checked in this order and the first match is used, so a moved figure is
            // reported even if the player also moved.
            String whyNot = tilted.placementVersion() != placement
                || tilted.m_20182_().m_82557_(placedAt) > 0.04 ? "it was moved"
                : player.m_20182_().m_82557_(playerAt) > 0.25 * 0.25 ? "they moved"
                : !outdoors(player) ? "they were no longer outdoors"
                : !Watchers.firstPerson(player) ? "they left first person"
                : age > 220 ? "it waited too long"
                : director.watch(player).inMenu && !director.watch(player).inDiscoveryMenu
                    ? "they opened another screen" : null;
            if (whyNot != null) {
                withdrawnBecause = whyNot;
                // Passing true lets flee record UNNOTICED when the gate had already admitted the
                // scene.
                flee(player, true);
            } else if (phase == Phase.WAITING) {
                // While the figure lacks footing it keeps waiting, giving up after 40 ticks.
                if (!tilted.m_20096_()) {
                    if (phaseTicks > 40) { withdrawnBecause = "it found no footing"; flee(player, false); }
                    return true;
                }
                if (escape == null) {
                    // The escape is planned once before contact is checked; without one the scene
                    // withdraws, since discovered needs it.
                    escape = findEscape(player);
                    if (escape == null) {
                        if (TheTilted.DEBUG) TheTilted.LOG.info("Introduction deferred: no reachable retreat");
                        withdrawnBecause = "it had no way to retreat out of sight";
                        flee(player, false);
                        return true;
                    }
                }
                // Any status other than BLOCKED or READY keeps the figure waiting for a later
                // tick.
                ContactGate.Status status = contactStatus(player);
                if (status == ContactGate.Status.BLOCKED) {
                    withdrawnBecause = "their game did not confirm it was out of view";
                    flee(player, false);
                } else if (status == ContactGate.Status.READY) {
                    admitted = true;
                    phase = Phase.STUDYING;
                    phaseTicks = 0;
                }
            } else if (!breathed && phaseTicks >= 12) {
                breathed = true;
                director.playTo(player, TiltedSounds.STUDY_BREATH, studyFace(), 0.85f, 1f);
                if (TheTilted.DEBUG) TheTilted.LOG.info("Introduction breath at {}", studyFace());
            }
        } else if (phase == Phase.STARTLED && phaseTicks >= 23) {
            flee(player, false);
        } else if (phase == Phase.FLEEING) {
            boolean distant = tilted.m_20182_().m_82557_(placedAt) >= 3 * 3;
            boolean immovable = phaseTicks >= 100
                && (tilted.m_21573_().m_26571_() || tilted.groundSpeed() < 0.015);
            // From 35 ticks on, the scene ends once the figure is 3 blocks from its spot, or stuck
            // after 100 ticks, provided vanishQuietly succeeds; otherwise fleeing continues.
            if (phaseTicks >= 35 && (distant || immovable) && director.vanishQuietly()) return false;

            // The route counts as finished when the figure is within 2.5 of its last node.
            boolean reachedEnd = escape != null && escape.m_77395_() != null
                && Vec3.m_82539_(escape.m_77395_().m_77288_()).m_82557_(tilted.m_20182_()) < 2.5 * 2.5;
            // Every 10 ticks a finished, completed or stalled route is replanned; with no new
            // route and navigation done, the figure crouches where it is.
            if (phaseTicks % 10 == 0 && (reachedEnd || tilted.m_21573_().m_26571_()
                    || tilted.groundSpeed() < 0.015)) {
                Path next = findEscape(player);
                if (next != null) { escape = next; followEscape(); }
                else if (tilted.m_21573_().m_26571_()) tilted.setStance(TiltedAnimations.Stance.CROUCH);
            }
        }
        return true;
    }

    /**
     * Face point 0.825 along the direction from the figure's yaw and 1.62 up, where the breath and
     * startle sounds play and the player's gaze is checked.
     */
    private Vec3 studyFace() {
        return tilted.m_20182_().m_82549_(Vec3.m_82498_(0.0F, tilted.m_146908_()).m_82490_(0.825))
            .m_82520_(0.0, 1.62, 0.0);
    }

    private void flee(ServerPlayer player, boolean missed) {
        // A withdrawal after admission is recorded as UNNOTICED, but never over an outcome already
        // resolved.
        if (missed && admitted && !resolved) resolve(Profile.IntroductionOutcome.UNNOTICED);
        phase = Phase.FLEEING;
        phaseTicks = 0;
        tilted.setFinale(TiltedEntity.Finale.NONE);
        tilted.cancelAction(TiltedAnimations.Action.STARTLE);
        tilted.m_20225_(!noticed);
        tilted.setStance(TiltedAnimations.Stance.IDLE);
        tilted.setLookTarget(null);
        // A fresh route replaces the old one only if found; otherwise the previous escape, if any,
        // is kept.
        Path better = findEscape(player);
        if (better != null) escape = better;
        if (escape != null) followEscape();
        if (TheTilted.DEBUG) {
            TheTilted.LOG.info("Introduction fleeing; noticed={}, outcome={}", noticed,
                director.profile(owner).introductionOutcome);
        }
    }

    /** Records the outcome in the owner's profile and starts a quiet period. */
    private void resolve(Profile.IntroductionOutcome outcome) {
        // Non-UNNOTICED outcomes also count a sighting and set noticed, but only the first time.
        Profile profile = director.profile(owner);
        if (outcome != Profile.IntroductionOutcome.UNNOTICED && !noticed) {
            noticed = true;
            profile.sightings++;
            profile.lastSighting = director.gameTime();
            if (tilted != null && tilted.m_6084_()) tilted.m_20225_(false);
        }
        resolved = true;
        profile.introduced = true;
        profile.introductionOutcome = outcome;
        profile.lastBeat = "INTRODUCTION";
        // The quiet period never shortens an existing one: at game time 10000 with a random 250 it
        // becomes 12050 unless quietUntil was already later.
        profile.quietUntil = Math.max(profile.quietUntil,
            director.gameTime() + 1800L + director.random().m_188503_(600));
        director.watch(owner).nextBeatAt = profile.quietUntil;
        director.data().m_77762_();
        TheTilted.LOG.info("First encounter with {}: {}", owner.m_6302_(),
            outcome.name().toLowerCase(Locale.ROOT));
    }

    private Path findEscape(ServerPlayer player) {
        float away = Spots.yawTowards(player.m_20182_(), tilted.m_20182_());
        // The destination must clear whichever is larger, 8 blocks or the current gap plus 5, e.g.
        // a gap of 6 needs 11.
        double needed = Math.max(8.0F, tilted.m_20270_(player) + 5.0F);
        for (int i = 0; i < 4; i++) {
            // Up to four searches within 8 to 18 blocks in a 75 degree cone away from the player,
            // preferring spots hidden from the player (+30) and then nearer to the figure.
            Optional<BlockPos> spot = director.places(player.m_284548_(), tilted.m_20182_())
                .radius(8.0, 18.0).cone(away, 75.0F).attempts(24)
                .where(pos -> Spots.feet(pos).m_82557_(player.m_20182_()) > needed * needed)
                .prefer(pos -> (!Watchers.hasLineOfSight(player, Spots.feet(pos).m_82520_(0.0, 1.5, 0.0)) ? 30 : 0)
                    - Spots.feet(pos).m_82557_(tilted.m_20182_()) * 0.03)
                .find(director.random());
            if (spot.isEmpty()) continue;
            Path path = tilted.m_21573_().m_7864_(spot.get(), 0);
            // A path is accepted only if m_77403_() holds; otherwise the next search is tried.
            if (path != null && path.m_77403_()) return path;
        }
        return null;
    }

    private void followEscape() {
        // When the path is unstarted, has more than one node, and its next position is within one
        // block of the figure, m_77374_() is called once before following.
        if (escape.m_77399_() == 0 && escape.m_77398_() > 1
            && escape.m_77380_(tilted).m_82557_(tilted.m_20182_()) < 1.0) escape.m_77374_();
        tilted.setStance(TiltedAnimations.Stance.IDLE);
        tilted.follow(escape, TiltedAnimations.Gait.RUN);
    }

    @Override
    public void onAttacked(ServerPlayer attacker) {
        // An owner's attack before notice is treated as a close aimed report with this scene's own
        // token and placement.
        if (attacker == owner && !noticed && canAct()) {
            discovered(attacker, token, tilted.m_20148_(), placement, true);
            if (noticed) return;
        }
        // Any attack that did not count as a notice sends a still-live figure fleeing, unless it
        // already is.
        if (canAct() && phase != Phase.FLEEING) flee(owner, true);
    }

    @Override
    public void end() {
        // An admitted scene that never resolved is recorded as UNNOTICED here, so it counts as
        // introduced.
        if (admitted && !resolved) resolve(Profile.IntroductionOutcome.UNNOTICED);
        if (tilted != null && tilted.m_6084_()) {
            tilted.m_20225_(false);
            tilted.setFinale(TiltedEntity.Finale.NONE);
            tilted.cancelAction(TiltedAnimations.Action.STARTLE);
            tilted.setStance(TiltedAnimations.Stance.WATCH);
        }
        // A withdrawn attempt is not counted as the introduction; it is retried after a delay.
        if (!resolved) {
            // Retry delay of 600 to 1199 ticks, logged in whole seconds, e.g. 900 ticks gives 45
            // s.
            int wait = 600 + director.random().m_188503_(600);
            director.profile(owner).introductionRetryAt = director.gameTime() + wait;
            director.data().m_77762_();
            TheTilted.LOG.info("First encounter with {} withdrawn before it was shown: {}. "
                + "Next chance in {} s", owner.m_6302_(), withdrawnBecause,
                wait / 20);
        }
    }
}
