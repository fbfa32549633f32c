/*
 * Runs one scripted night against a single player as a phase machine that moves through stalk,
 * hunt, siege, breach, taking and dawn. Each tick dispatches on the current phase; phase methods
 * place the actor through Spots searches filtered by walkable and switch phases through next,
 * which restarts the per-phase tick counter. Callbacks scheduled with later recheck phase, actor
 * placement and the captured breach plan before acting, because any of these can change in
 * between. The night reaches an outcome either in kill or in dawn; both set the over flag and
 * update the player's Profile, and end releases a player still held.
 */
package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Cost;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Habit;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.GrabSpace;
import dev.dalbenor.thetilted.world.OpeningDamage;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The final night: stalk from cover, hunt the player, besiege their shelter, break in
 * through an opening, and take them unless dawn comes first.
 */
public class FinalNightScene extends Scene {

    /** Damage type used when the player is taken. */
    public static final ResourceKey<DamageType> TAKEN = ResourceKey.m_135785_(Registries.f_268580_, TheTilted.id("taken"));

    /** Taking tick at which the blackout starts. */
    private static final int BLACKOUT_AT = 56;
    /** Taking tick at which the held player is killed. */
    private static final int KILL_AT = 86;
    /** Stalk moves before the hunt begins. */
    private static final int STALK_STEPS = 4;
    /**
     * Phase-tick limit after which the stalk turns into the hunt regardless of steps or distance,
     * though still not before declarationUntil.
     */
    private static final int STALK_MAX = 2000;
    /** Hits an opening takes before it breaks. */
    private static final int POUNDS_TO_BREAK = 3;

    /**
     * Transitions: STALK goes to HUNT; HUNT and SIEGE switch back and forth and can both enter
     * TAKING; SIEGE enters BREACH, which leaves for HUNT or SIEGE; any phase except TAKING and
     * DAWN drops to DAWN in daylight.
     */
    private enum Phase { STALK, HUNT, SIEGE, BREACH, TAKING, DAWN }

    private Phase phase = Phase.STALK;
    /**
     * Set to 0 by next and incremented at the top of tick, so the first tick of a phase sees 1 and
     * the tick that switches into DAWN sees 0.
     */
    private int phaseTicks;
    /**
     * Consecutive ticks the player has not seen the actor; moveTo also resets it.
     */
    private int unseenTicks;
    /**
     * Successful stalk relocations; reaching STALK_STEPS lets the stalk end.
     */
    private int stalkSteps;
    /** Age before which the stalk cannot end. */
    private int declarationUntil;
    /**
     * Age before which stalk and hunt may not try another relocation; both phases share it.
     */
    private int nextMoveAt;
    /** Ticks without a usable path to the player. */
    private int lostTicks;
    /**
     * HUNT ticks in which the actor moved no more than 0.01 blocks (squared 1.0E-4) while at least
     * 3 blocks from the player.
     */
    private int stuckTicks;
    /**
     * Measured in phaseTicks of the siege, not in age.
     */
    private int nextKnockAt;
    /**
     * Starts far in the past so the first attack-triggered scream is not held back by the 200-tick
     * cooldown.
     */
    private int lastScreamAt = -1000;
    private Vec3 lastPos = Vec3.f_82478_;
    /**
     * Opening chosen by siege; cleared after a successful break.
     */
    @Nullable private Openings.Opening breach;
    /** Damage plan captured for the opening being breached. */
    private OpeningDamage breachTarget;
    /**
     * Set by onBlockChanged when a block in the captured plan changes; breach and its pending hits
     * both check it.
     */
    private boolean breachChanged;
    /**
     * Hits that landed on the current opening; reset when an opening is chosen.
     */
    private int pounds;
    /**
     * Grab position the player is pinned to during the taking.
     */
    private Vec3 hold = Vec3.f_82478_;
    /**
     * Highest allowed lift; taking only ever lowers it, to the clearance measured each tick.
     */
    private double holdLift;
    private GrabSpace grabSpace;
    /** Actor position when the taking began; moving away from it ends the taking. */
    private Vec3 holdActorAt;
    /**
     * Actor placementVersion at the grab; any change means the actor was repositioned and the
     * taking ends.
     */
    private int holdPlacement;
    private boolean over;
    /**
     * Makes the next tick return false and end the scene.
     */
    private boolean contactAborted;
    /**
     * Set at the grab so end can send the release cue.
     */
    private ServerPlayer heldPlayer;

    public FinalNightScene(Director director, ServerPlayer target) {
        super(director, target);
    }

    @Override public Escalation escalation() { return Escalation.WATCH; }

    /**
     * Also rechecked by kill right before the damage, so failing any of these checks during the
     * taking skips the kill.
     */
    @Override
    protected boolean contextEligible(ServerPlayer target) {
        // Overworld only.
        return Feature.FINAL_NIGHT.enabled()
                && target.m_9236_().m_46472_() == Level.f_46428_
                && !target.m_7500_() && !target.m_5833_();
    }

    /**
     * Listening is off from the siege onward.
     */
    @Override
    protected boolean allowsListening() { return phase == Phase.STALK || phase == Phase.HUNT; }

    /**
     * Includes the current phase, e.g. "final_night_siege".
     */
    @Override
    public String name() { return "final_night_" + phase.name().toLowerCase(Locale.ROOT); }

    @Override
    public boolean isSpike() { return true; }

    @Override
    public boolean allowsMenuAdvance() { return false; }

    @Override
    public boolean answersStaring() {
        return false;
    }

    /**
     * Only raises a flag; breach sees it on its next tick and returns to HUNT, and a hit already
     * scheduled does not land.
     */
    @Override
    public void onBlockChanged(ServerLevel level, BlockPos pos) {
        if (breachTarget != null && breachTarget.dimension().equals(level.m_46472_())
                && breachTarget.parts().contains(pos)) {
            breachChanged = true;
        }
    }

    /**
     * The 144.0 limit is a squared distance, so the scream needs the actor within 12 blocks.
     */
    @Override
    public void onAttacked(ServerPlayer target) {
        // A nearby hit gets a scream, at most once every 200 ticks.
        if (tilted != null && tilted.m_6084_()
                && phase != Phase.TAKING && phase != Phase.DAWN && age - lastScreamAt >= 200
                && tilted.m_20280_(target) <= 144.0) {
            lastScreamAt = age;
            tilted.scream(2.2F);
        }
    }

    /** False once dawn has come. */
    public boolean hunting() {
        return phase != Phase.DAWN;
    }

    /**
     * Needs the profile's finalNightDue unless progression is forced. Spots are searched 6 to 12
     * blocks away in corridors for a confined player, otherwise 20 to 30 in roomy places, and a
     * protecting music request asks for 28 to 42. Scoring adds 3 for a spot against the sky and 1
     * for darkness, so a dark skyline spot scores 4.
     */
    @Override
    protected boolean beginScene(ServerPlayer target) {
        if (!progressionForced() && !director.profile(target).finalNightDue) return false;

        ServerLevel level = target.m_284548_();
        if (level.m_46472_() != Level.f_46428_ || target.m_7500_() || target.m_5833_()) return false;

        Spots.Search search = director.places(level, target.m_20182_()).attempts(80);
        if (Spots.confined(target)) search.radius(6, 12).corridors();
        else search.radius(20, 30).roomy();
        if (director.musicProtects(target)) search.radius(28, 42);
        Optional<BlockPos> spot = search
                .where(Spots.unseen(level))
                .where(Spots.inSightLine(target))
                .prefer(p -> (Spots.againstSky(target, p) ? 3.0 : 0.0)
                        + (Darkness.isDark(level, p) ? 1.0 : 0.0))
                .find(director.random());

        // A new actor needs a spot or the scene does not start; an existing actor with no spot
        // found stays where it is.
        if (tilted == null || !tilted.m_6084_()) {
            if (spot.isEmpty() || !appear(target, spot.get(), target.m_20182_())) return false;
        } else if (spot.isPresent()) {
            Vec3 feet = Spots.feet(spot.get());
            director.relocate(tilted, target, feet, Spots.yawTowards(feet, target.m_20182_()));
        }

        tilted.setFinale(TiltedEntity.Finale.HUNTING);
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.setLookTarget(target);
        tilted.body().face(target);
        // Seeds the stuck check with the starting position.
        lastPos = tilted.m_20182_();

        director.cue(target, TiltedNetwork.Cue.Kind.FINAL_NIGHT, tilted.m_20182_(), 1.0F);

        // Opening scream; the stalk cannot end until a while after it.
        TiltedEntity opener = tilted;
        int openingAt = 80 + director.random().m_188503_(40);
        // Compared with age; e.g. a random draw of 20 schedules the scream 100 ticks on and lets
        // the stalk end from age 150.
        declarationUntil = openingAt + 50;
        later(openingAt, () -> {
            if (opener.m_6084_() && opener.finale() == TiltedEntity.Finale.HUNTING) opener.scream(2.0F);
        });
        return true;
    }

    @Override
    public boolean tick(ServerPlayer target) {
        // A dead player ends the scene in every phase except TAKING, which keeps running to finish
        // its own tail after the kill.
        if (contactAborted || tilted == null || !tilted.m_6084_() || target.m_9236_() != tilted.m_9236_()
                || (!target.m_6084_() && phase != Phase.TAKING)) return false;

        ServerLevel level = target.m_284548_();
        phaseTicks++;
        boolean seen = Watchers.sees(target, tilted);
        unseenTicks = seen ? 0 : unseenTicks + 1;
        double dist = Math.sqrt(tilted.m_20280_(target));

        // Stuck ticks only accumulate in HUNT; any other phase, or any real movement, resets them
        // to 0.
        stuckTicks = (phase == Phase.HUNT && tilted.m_20182_().m_82557_(lastPos) <= 1.0E-4 && dist >= 3.0)
                ? stuckTicks + 1
                : 0;
        lastPos = tilted.m_20182_();

        // Daylight ends the night.
        if (phase != Phase.TAKING && phase != Phase.DAWN && !level.m_46462_()) {
            // dawn switches the phase before the switch below, so the DAWN case already runs on
            // this tick with phaseTicks 0.
            dawn(target);
        }

        switch (phase) {
            case STALK -> stalk(target, level, dist);
            case HUNT -> hunt(target, level, dist, seen);
            case SIEGE -> siege(target, level);
            case BREACH -> breach(target, level);
            case TAKING -> { return taking(target, level); }
            case DAWN -> {
                tilted.halt();
                tilted.body().face(target);
                // Counts from 0 at the switch, so the scene ends once phaseTicks reaches 80.
                return phaseTicks < 80; // linger briefly, then end
            }
        }
        return true;
    }

    // --- Phases ----------------------------------------------------------------------------------

    private void stalk(ServerPlayer target, ServerLevel level, double dist) {
        // The actor stands still facing the player between relocations, which happen only after
        // more than 30 unseen ticks.
        boolean confined = Spots.confined(target);
        tilted.halt();
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.body().face(target);

        if (unseenTicks > 30 && age >= nextMoveAt) {
            // Set before the search so a failed search retries after 40 ticks; a successful move
            // replaces it with a longer 70 to 159 tick wait.
            nextMoveAt = age + 40;
            // Close in gradually, never nearer than a minimum distance.
            double want = Math.max(confined ? 4.0 : 9.0, dist * 0.62);
            Spots.Search s = director.places(level, target.m_20182_())
                    .radius(want - 2.0, want + 1.5).attempts(40)
                    .where(Spots.unseen(level)).where(Spots.inSightLine(target));
            if (confined) s.corridors(); else s.roomy();
            Optional<BlockPos> spot = walkable(s);
            if (spot.isPresent() && moveTo(target, spot.get())) {
                stalkSteps++;
                nextMoveAt = age + 70 + director.random().m_188503_(90);
                director.playTo(target, TiltedSounds.DISTANT_STEP, tilted.m_20182_(), 0.9F, 0.85F);
            }
        }

        // Once declarationUntil has passed, any one of four steps taken, the player within 13
        // blocks (confined) or 11 (open), or more than STALK_MAX phase ticks starts the hunt.
        if (age >= declarationUntil
                && (stalkSteps >= STALK_STEPS || dist < (confined ? 13 : 11) || phaseTicks > STALK_MAX)) {
            next(Phase.HUNT);
            director.cue(target, TiltedNetwork.Cue.Kind.STATIC_SWELL, tilted.m_20182_(), 1.0F);
        }
    }

    /**
     * When the player can be reached, beginTaking is tried first; if it neither grabs nor aborts,
     * the phase stays HUNT and the same check repeats next tick.
     */
    private void hunt(ServerPlayer target, ServerLevel level, double dist, boolean seen) {
        if (Cost.canReach(tilted, target)) {
            beginTaking(target);
            return;
        }

        Watch w = director.watch(target);

        // While unseen, reposition closer behind the player, or where its habits say they are heading.
        if (!seen && unseenTicks > 36 && dist > 7 && age >= nextMoveAt && tilted.m_20096_()) {
            nextMoveAt = age + 24;
            // tighten rises from 0 to 1 over 3600 phase ticks (0.5 at 1800), narrowing the ring
            // from 5 to 8.5 blocks toward 3.2 to 5.5.
            float tighten = Mth.m_14036_(phaseTicks / 3600F, 0.0F, 1.0F); // fully tightened after three minutes
            Optional<BlockPos> spot = learnedSpot(target, level, w);
            if (spot.isEmpty()) {
                Spots.Search s = director.places(level, target.m_20182_())
                        .radius(Mth.m_14139_(tighten, 5.0, 3.2), Mth.m_14139_(tighten, 8.5, 5.5))
                        .cone(target.m_146908_() + 180.0F, 110.0F)
                        .attempts(40).where(Spots.unseen(level));
                spot = walkable(s);
            }
            if (spot.isPresent() && moveTo(target, spot.get())) {
                director.cue(target, TiltedNetwork.Cue.Kind.BREATH, tilted.m_20182_(), 0.7F);
            }
        }

        // Pace follows the player's speed scaled by 0.93 and clamped to 0.065 to 0.11; e.g. speed
        // 0.1 gives 0.093.
        double pace = Math.min(0.11, Math.max(0.065, w.speed * 0.93));
        boolean going = tilted.walkTo(target, TiltedAnimations.Gait.WALK, pace);

        // Without a complete path for a while, or when stuck, fall back to besieging the shelter.
        Path path = tilted.m_21573_().m_26570_();
        boolean way = going && path != null && path.m_77403_();
        lostTicks = way ? 0 : lostTicks + 1;
        // After more than 60 ticks without a complete path or more than 80 stuck ticks, the siege
        // begins, with its first knock 20 siege ticks later.
        if (lostTicks > 60 || stuckTicks > 80) {
            next(Phase.SIEGE);
            nextKnockAt = phaseTicks + 20;
        }
    }

    /** A spot ahead of a moving player, chosen from their learned habits. */
    private Optional<BlockPos> learnedSpot(ServerPlayer target, ServerLevel level, Watch w) {
        float[] habits = director.profile(target).habits;
        Vec3 heading = w.heading();
        boolean moving = heading.m_82556_() > 0.3 && w.speed > 0.15F;
        if (!moving || director.random().m_188501_() > 0.45F) return Optional.empty();

        // Converts the heading's angle from radians to degrees and shifts it by 90 so it can serve
        // as a cone yaw.
        float movingYaw = (float) (Mth.m_14136_(heading.f_82481_, heading.f_82479_) * 57.2957763671875) - 90.0F;
        // Habit scores of 0.5 or more count as learned.
        if (target.m_20069_() && habits[Habit.WATER.ordinal()] >= 0.5F) {
            // Swimmer: wait by the water ahead of them.
            return walkable(director.places(level, target.m_20182_()).radius(4, 16)
                    .cone(movingYaw, 80F).attempts(40).where(Spots.unseen(level))
                    .where(p -> Spots.nearWater(level, p, 1)));
        }
        // Scores are negative yaw gaps, so the candidate most nearly on the player's line of
        // travel wins.
        if (habits[Habit.STRAIGHT.ordinal()] >= 0.5F) {
            // Straight-line runner: ahead, as close to their line as possible.
            return walkable(director.places(level, target.m_20182_()).radius(9, 16)
                    .cone(movingYaw, 70F).attempts(40).where(Spots.unseen(level))
                    .prefer(p -> -Math.abs(Mth.m_14177_(
                            Spots.yawTowards(target.m_20182_(), Spots.feet(p)) - movingYaw))));
        }
        return Optional.empty();
    }

    /**
     * While music protects the player, the siege neither grabs, knocks nor breaks anything.
     */
    private void siege(ServerPlayer target, ServerLevel level) {
        if (director.musicProtects(target)) {
            // Protected: stand off and watch.
            tilted.halt();
            tilted.setStance(TiltedAnimations.Stance.WATCH);
            tilted.body().face(target);
            return;
        }

        if (Cost.canReach(tilted, target)) {
            beginTaking(target);
            return;
        }

        // Periodically look for an opening to break, or a path back to the player.
        if (phaseTicks % 40 == 1) {
            Openings.Opening o = nearestOpening(target, level);
            // Breaking needs both world griefing allowed and the breakIns setting; otherwise only
            // a path back to the player is tried.
            if (o != null && director.griefing(level) && TiltedConfig.SERVER.breakIns.get()) {
                breach = o;
                breachTarget = OpeningDamage.capture(level, o);
                breachChanged = false;
                pounds = 0;
                next(Phase.BREACH);
                return;
            }
            // The hunt resumes only with a complete path; a partial one keeps the siege going.
            if (tilted.walkTo(target, TiltedAnimations.Gait.WALK, 0.09)) {
                Path path = tilted.m_21573_().m_26570_();
                if (path != null && path.m_77403_()) {
                    next(Phase.HUNT);
                    return;
                }
            }
        }

        // Knocks repeat every 90 plus a random draw under 90 siege ticks.
        if (phaseTicks >= nextKnockAt) {
            nextKnockAt = phaseTicks + 90 + director.random().m_188503_(90);
            Spots.Search s = director.places(level, target.m_20182_()).radius(1.2, 4.5).verticalRange(3)
                    .attempts(40).where(pos -> !Shelter.isInside(level, pos)) // outside the shelter
                    .where(Spots.unseen(level)).prefer(p -> -Spots.feet(p).m_82557_(target.m_20182_()));
            Optional<BlockPos> spot = walkable(s);
            // If a spot was found but relocation fails, the actor walks there slowly instead.
            if (spot.isPresent() && !moveTo(target, spot.get())) {
                tilted.walkTo(Spots.feet(spot.get()), TiltedAnimations.Gait.SLOW);
            }
            tilted.body().face(target);
            tilted.setStance(TiltedAnimations.Stance.KNOCK_READY);
            tilted.trigger(TiltedAnimations.Action.KNOCK);

            // Midpoint between actor and player, one block up, where both knocks sound.
            Vec3 between = tilted.m_20182_().m_82549_(target.m_20182_()).m_82490_(0.5).m_82520_(0, 1, 0);
            level.m_6263_(null, between.f_82479_, between.f_82480_, between.f_82481_,
                    TiltedSounds.KNOCK_WOOD.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
            // A second, lower knock follows 22 ticks later unless the director avoids that
            // position.
            later(22, () -> {
                if (!director.avoids(level, BlockPos.m_274446_(between))) {
                    level.m_6263_(null, between.f_82479_, between.f_82480_, between.f_82481_,
                            TiltedSounds.KNOCK_WOOD.get(), SoundSource.HOSTILE, 1.2F, 0.66F);
                }
            });
        }
    }

    @Nullable
    private Openings.Opening nearestOpening(ServerPlayer target, ServerLevel level) {
        List<Openings.Opening> all = new ArrayList<>(Openings.find(level, target.m_20183_(), 10));
        // Only closed openings that can be stood outside of and whose breaking can be planned.
        all.removeIf(o -> o.isBlocked(level) || o.isOpenDoor(level) || o.isHole(level)
                || !o.canStandOutside(level) || OpeningDamage.capture(level, o) == null);
        return all.stream()
                .min(Comparator.comparingDouble(o -> o.pos().m_123331_(target.m_20183_())))
                .orElse(null);
    }

    /**
     * Any change to the plan, a blocked opening, or griefing or break-ins switched off returns to
     * HUNT, whose path check may lead back to SIEGE.
     */
    private void breach(ServerPlayer target, ServerLevel level) {
        if (breach == null || breachTarget == null || breachChanged
                || !breachTarget.unchanged(level)
                || breach.isBlocked(level)
                || !director.griefing(level) || !TiltedConfig.SERVER.breakIns.get()) {
            next(Phase.HUNT);
            return;
        }
        Vec3 stand = breach.standOutside(level);
        double away = tilted.m_20182_().m_82557_(stand);
        // 0.09 is 0.3 blocks squared; within 1.4 blocks the actor steps straight in, farther out
        // it repaths every 10 ticks.
        if (away > 0.09) {
            if (away < 1.4 * 1.4) {
                // Close: step the rest of the way directly.
                tilted.stepToward(stand, TiltedAnimations.Gait.WALK, 0.06);
            } else if (phaseTicks % 10 == 1 && !tilted.walkTo(stand, TiltedAnimations.Gait.WALK, 0.10)) {
                // Cannot walk to the opening: give up on it.
                next(Phase.SIEGE);
            }
            // The actor gets 400 phase ticks to reach the opening before the siege resumes.
            if (phaseTicks > 400) next(Phase.SIEGE);
            return;
        }
        tilted.halt();
        tilted.body().faceYaw(breach.facingIn()); // square to the opening

        // Once in place a hit winds up every 26 ticks, so three landed hits take roughly 78 to 91
        // ticks.
        if (phaseTicks % 26 == 0) {
            // Captured so the delayed hit can tell whether the plan was replaced in the meantime.
            OpeningDamage impact = breachTarget;
            if (!impact.valid(level, tilted)) { next(Phase.HUNT); return; }
            tilted.trigger(TiltedAnimations.Action.BREAK);
            BlockState state = level.m_8055_(breach.pos());
            Vec3 at = breach.surface(level);
            boolean glass = breach.isGlass(level);
            // The hit only lands if nothing changed and the actor has not moved since the wind-up.
            int placement = tilted.placementVersion();
            Vec3 origin = tilted.m_20182_();
            later(13, () -> { // lands on the visible hit
                // The hit is dropped if the phase changed, the plan was flagged or replaced, the
                // opening differs, the actor was repositioned or moved more than 0.3 blocks, or
                // the plan is no longer valid; dropped hits do not count toward pounds.
                if (phase != Phase.BREACH || breachChanged || impact != breachTarget
                        || !impact.opening().equals(breach)
                        || tilted.placementVersion() != placement
                        || tilted.m_20182_().m_82557_(origin) > 0.09
                        || !impact.valid(level, tilted)) return;
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        (glass ? TiltedSounds.POUND_GLASS : TiltedSounds.POUND_DOOR).get(),
                        SoundSource.HOSTILE, 1.6F, 0.9F + director.random().m_188501_() * 0.1F);
                if (!state.m_60795_()) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                            at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.25, 0.6, 0.25, 0.05);
                }
                // The third landed hit breaks the opening.
                if (++pounds >= POUNDS_TO_BREAK) breakOpening(target, level, impact);
            });
        }
    }

    /**
     * A null result from breakBlocks means nothing broke and the siege resumes; otherwise the
     * breakage is recorded in director data, the opening is cleared and the hunt resumes so the
     * actor can path through the gap.
     */
    private void breakOpening(ServerPlayer target, ServerLevel level, OpeningDamage impact) {
        boolean glass = breach.isGlass(level);
        Vec3 at = breach.surface(level);
        TiltedData.Broken broken = impact.breakBlocks(level, tilted);
        if (broken == null) {
            // Nothing was broken: go back to the siege.
            next(Phase.SIEGE);
            return;
        }

        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                (glass ? TiltedSounds.BREAK_GLASS : TiltedSounds.BREAK_DOOR).get(),
                SoundSource.HOSTILE, 1.8F, 0.95F);
        director.data().addBroken(broken);
        director.data().m_77762_();
        breach = null;
        breachTarget = null;
        next(Phase.HUNT);
    }

    /**
     * No grab space ends the scene. A BLOCKED contact status also ends it; any other non-READY
     * status leaves the phase as it was, so the caller retries next tick.
     */
    private void beginTaking(ServerPlayer target) {
        // No room to grab, or contact is blocked: abort the scene.
        Optional<GrabSpace> space = GrabSpace.plan(tilted, target);
        if (space.isEmpty()) { contactAborted = true; return; }
        ContactGate.Status contact = contactStatus(target);
        if (contact != ContactGate.Status.READY) {
            contactAborted = contact == ContactGate.Status.BLOCKED;
            return;
        }

        next(Phase.TAKING);
        tilted.halt();
        tilted.body().face(target);
        tilted.setFinale(TiltedEntity.Finale.TAKING);
        tilted.trigger(TiltedAnimations.Action.TAKE);

        // Snapshots used by taking to check every tick that the actor has stayed put and to place
        // the player.
        grabSpace = space.get();
        holdActorAt = tilted.m_20182_();
        holdPlacement = tilted.placementVersion();
        hold = grabSpace.feet();
        holdLift = grabSpace.lift();
        heldPlayer = target;
        target.m_6915_();
        target.m_5810_();

        tilted.m_9236_().m_5594_(null, tilted.m_20183_(), TiltedSounds.GRAB.get(),
                SoundSource.HOSTILE, 1.3F, 0.8F);
        director.cue(target, TiltedNetwork.Cue.Kind.TAKEN, tilted.m_20182_(), 2.8F);
    }

    /**
     * Ends the scene if the director avoids the player's or hold position, or if the actor was
     * repositioned or drifted more than 0.2 blocks (0.04 squared).
     */
    private boolean taking(ServerPlayer target, ServerLevel level) {
        if (director.avoids(level, target.m_20183_()) || director.avoids(level, BlockPos.m_274446_(hold))) return false;

        // The actor must not have been moved since the grab began.
        if (tilted.placementVersion() != holdPlacement
                || tilted.m_20182_().m_82557_(holdActorAt) > 0.04) return false;
        tilted.halt();

        // Hold the player in place, lifting them gradually, until the kill.
        if (phaseTicks <= KILL_AT && target.m_6084_()) {
            // Re-check the room above the player each tick; no room ends the taking.
            double clearance = GrabSpace.liftClearance(target, hold, grabSpace.body(), holdLift);
            // A negative clearance means no room at all above the held player.
            if (clearance < 0) return false;
            holdLift = Math.min(holdLift, clearance);
            // Lift ramps in over 26 ticks; e.g. at phaseTicks 13 with holdLift 1.0 the player is
            // raised 0.5.
            double lift = Math.min(1.0, phaseTicks / 26.0) * holdLift;
            float yaw = Spots.yawTowards(target.m_20182_(), tilted.m_20182_());
            // Position, motion and the field f_19789_ are reset every tick so the player cannot
            // drift while held.
            target.f_8906_.m_9774_(hold.f_82479_, hold.f_82480_ + lift, hold.f_82481_, yaw, target.m_146909_());
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0;
        }

        // The blackout comes 30 ticks before the kill.
        if (phaseTicks == BLACKOUT_AT) {
            level.m_6263_(null, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                    TiltedSounds.TAKEN.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
            director.cue(target, TiltedNetwork.Cue.Kind.BLACKOUT, tilted.m_20182_(), 3.0F);
        }

        if (phaseTicks == KILL_AT && target.m_6084_()) {
            kill(target, level);
        }

        // After the kill at 86 the scene runs until phaseTicks 116, then ends.
        return phaseTicks < KILL_AT + 30;
    }

    /**
     * Skipped when the context is no longer eligible, the scene may not act, or the player stands
     * where the director avoids. Otherwise the profile records the taking, clears the due flag and
     * close calls, and sets presence to 2.5 before the damage is applied.
     */
    private void kill(ServerPlayer target, ServerLevel level) {
        if (!contextEligible(target) || !canAct() || director.avoids(level, target.m_20183_())) return;

        Profile p = director.profile(target);
        over = true;
        p.taken++;
        p.finalNightDue = false;
        p.closeCalls = 0;
        p.presence = 2.5F;
        director.data().m_77762_();

        DamageSource source = new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(TAKEN), tilted);
        // Float.MAX_VALUE damage of the TAKEN type, with the actor as the source.
        target.m_6469_(source, Float.MAX_VALUE);
        if (target.m_6084_()) { // the hit did not kill: force the death
            target.m_21153_(0);
            target.m_6667_(source);
        }
    }

    /**
     * Marks the night survived and clears the due flag. closeCalls is set two below the
     * finalNightAfter setting, e.g. 7 gives 5 and 1 gives 0, and presence is only lowered, to at
     * most 3.5.
     */
    private void dawn(ServerPlayer target) {
        next(Phase.DAWN);
        tilted.setFinale(TiltedEntity.Finale.NONE);
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        director.cue(target, TiltedNetwork.Cue.Kind.STATIC_CUT, tilted.m_20182_(), 1.0F);

        Profile p = director.profile(target);
        over = true;
        p.nightsSurvived++;
        p.finalNightDue = false;
        // The next final night comes sooner.
        p.closeCalls = Math.max(0, TiltedConfig.SERVER.finalNightAfter.get() - 2);
        p.presence = Math.min(p.presence, 3.5F);
        director.data().m_77762_();
    }

    /**
     * Resets the actor if alive, and sends the release cue only when the director still resolves
     * targetId to the same held player object.
     */
    @Override
    public void end() {
        if (tilted != null && tilted.m_6084_()) {
            tilted.halt();
            tilted.setFinale(TiltedEntity.Finale.NONE);
            tilted.cancelAction(TiltedAnimations.Action.TAKE);
            tilted.setStance(TiltedAnimations.Stance.WATCH);
        }
        // Release a player still held when the scene ends.
        if (heldPlayer != null && director.player(targetId) == heldPlayer) {
            director.cue(heldPlayer, TiltedNetwork.Cue.Kind.RELEASE, hold, 0.0F);
        }
        heldPlayer = null;
    }

    /** Whether the night reached an outcome. */
    public boolean over() { return over; }

    /**
     * Entering HUNT also clears stuck and lost counts so a fresh hunt is not sent straight back to
     * the siege.
     */
    private void next(Phase p) {
        phase = p;
        phaseTicks = 0;
        if (p == Phase.HUNT) { stuckTicks = 0; lostTicks = 0; }
    }

    /**
     * After a successful relocation lastPos is reset so the jump is not counted as movement in the
     * stuck check.
     */
    private boolean moveTo(ServerPlayer target, BlockPos spot) {
        Vec3 feet = Spots.feet(spot);
        if (!director.relocate(tilted, target, feet, Spots.yawTowards(feet, target.m_20182_()))) return false;
        unseenTicks = 0;
        stuckTicks = 0;
        lastPos = tilted.m_20182_();
        return true;
    }

    /**
     * Finds a spot the actor has a complete path to, excluding unreachable candidates and
     * retrying a few times before giving up.
     */
    private Optional<BlockPos> walkable(Spots.Search search) {
        for (int tries = 0; tries < 3; tries++) {
            Optional<BlockPos> spot = search.find(director.random());
            // An empty search ends the retries at once.
            if (spot.isEmpty()) return spot;
            BlockPos candidate = spot.get();
            Path journey = tilted.m_21573_().m_7864_(candidate, 1);
            if (journey != null && journey.m_77403_()) return spot;
            search.where(p -> !p.equals(candidate));
        }
        return Optional.empty();
    }
}
