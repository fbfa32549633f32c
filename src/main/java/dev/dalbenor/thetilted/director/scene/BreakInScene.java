package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Cost;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.OpeningDamage;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Wanting in, then breaking in for real.
 *
 * Two versions from one implementation:
 *
 *   1. break_in - knocking, trying the handle, throwing itself at the opening, until the panel gives.
 *   2. try_door - only trying the handle of a door, never any damage.
 *
 * Once inside, it searches the room and closes in on the player once it sees them.
 */
public class BreakInScene extends KnockScene {

    private enum Phase {
        /** Outside, knocking. You hear him, nothing more. */
        KNOCK,
        /** Outside, worrying the handle. */
        PUSH,
        /** Outside, battering. */
        POUND,
        /** Through, walking into the room. */
        ENTER,
        /** No way into the room: standing at the opening, peering in. */
        LOOK_IN,
        /** Inside, turning over the room for the player. */
        SEARCH,
        /** Inside, coming in close. */
        APPROACH,
        /**
         * Holding still after contact, before running.
         */
        STRIKE,
        /** Running back out after a strike. */
        FLEE,
        /**
         * Backing off while watching the target, until the walk ends or time runs out.
         */
        GIVE_UP
    }

    /** True for try-the-door: the handle only, no breaking, no damage. */
    private final boolean tryingOnly;

    /** Opening to start at directly, or null to choose one. */
    @Nullable
    private final Openings.Opening startAt;

    private Phase phase = Phase.KNOCK;
    private int phaseTicks;
    private int knocksLeft;
    private int nextBeat;
    private int pushFor;
    private int pounds;
    private int poundsNeeded;
    private boolean broke;
    /** Set once he breaks in, gets inside or lands a strike. */
    private boolean earnedCloseCall;

    public BreakInScene(Director director, ServerPlayer target) {
        this(director, target, false, null);
    }

    private BreakInScene(Director director, ServerPlayer target, boolean tryingOnly, @Nullable Openings.Opening startAt) {
        super(director, target);
        this.tryingOnly = tryingOnly;
        this.startAt = startAt;
    }

    /** Starts at the given opening, skipping the knocks and going straight to the handle. */
    public static BreakInScene at(Director director, ServerPlayer target, Openings.Opening opening) {
        return new BreakInScene(director, target, false, opening);
    }

    /** A door-only visit: tries the handle, never breaks anything. */
    public static BreakInScene tryingOnly(Director director, ServerPlayer target) {
        return new BreakInScene(director, target, true, null);
    }

    @Override
    public Escalation escalation() {
        // Only a real break-in escalates; it becomes a chase once the opening is broken.
        return tryingOnly ? Escalation.ENTER : broke ? Escalation.CHASE : Escalation.BREAK;
    }

    @Override
    protected boolean contextEligible(ServerPlayer player) {
        // Trying the door is always allowed; breaking in answers to its own switch.
        return tryingOnly || Feature.BREAK_INS.enabled();
    }

    @Override
    public String name() {
        return tryingOnly ? "try_door" : "break_in";
    }

    @Override
    public boolean isSpike() {
        // pounds counts from the swing, before the delayed blow lands.
        return !tryingOnly && (pounds > 0 || broke || earnedCloseCall);
    }

    /** Only a real break-in that earned it counts as a close call. */
    @Override
    public boolean countsAsCloseCall() {
        return !tryingOnly && earnedCloseCall && super.countsAsCloseCall();
    }

    /** Set when a block of the captured opening changes during the scene. */
    private boolean openingChanged;

    @Override
    public void onBlockChanged(ServerLevel level, BlockPos pos) {
        // Only changes to the captured blocks, in the same dimension, mark the opening changed.
        if (originalOpening != null && originalOpening.dimension().equals(level.m_46472_())
                && originalOpening.parts().contains(pos))
            openingChanged = true;
    }

    /** The menu may not advance past this scene. */
    @Override
    public boolean allowsMenuAdvance() {
        return false;
    }

    @Override
    public boolean answersStaring() {
        return false;
    }

    private boolean entered;

    /** The opening as captured at the start; the only thing blows and breaking ever apply to. */
    private OpeningDamage originalOpening;
    /** Where he stood when the opening was captured. */
    private Vec3 surfaceOrigin;
    private int surfacePlacement;
    /** A point past the opening that he walks to once through. */
    private Vec3 inside;
    private int searchFor;
    private int searchMoves;
    private boolean searchWalking;
    private int lookInFor;

    @Override
    protected boolean beginScene(ServerPlayer target) {
        ServerLevel level = target.m_284548_();

        if (startAt != null) {
            // A given opening: no knocks, straight to the handle.
            if (tilted == null || !tilted.m_6084_())
                return false;
            opening = startAt;
            if (!captureOpening(level)) return false;
            tilted.setLookTarget(null);
            tilted.body().faceYaw(opening.facingIn());
            push();
            // This must follow push(), which sets its own longer duration; a given opening gets
            // only 40 to 69 ticks at the handle.
            pushFor = 40 + director.random().m_188503_(30);
            return true;
        }

        opening = chooseOpening(target, level, tryingOnly ? Openings.Type.DOOR : null);
        if (opening == null)
            return false;
        if (!captureOpening(level))
            return false;
        tilted.setLookTarget(null);
        // Stand square to the opening, facing in.
        tilted.body().faceYaw(opening.facingIn());

        if (tryingOnly) {
            push();
        } else {
            // Two to four knocks, the first after 40 ticks.
            knocksLeft = 2 + director.random().m_188503_(3);
            nextBeat = 40;
            tilted.setStance(TiltedAnimations.Stance.KNOCK_READY);
        }
        return true;
    }

    /** Captures the opening, requires him to be standing right at it and remembers where he stood. */
    private boolean captureOpening(ServerLevel level) {
        originalOpening = OpeningDamage.capture(level, opening);
        // Squared distance: he must be within 0.5 blocks of the stand-outside point, or the
        // opening is not captured and the scene does not begin.
        if (originalOpening == null || tilted.m_20182_().m_82557_(opening.standOutside(level)) > 0.25)
            return false;
        surfaceOrigin = tilted.m_20182_();
        surfacePlacement = tilted.placementVersion();
        tilted.halt();
        return true;
    }

    /** Still at the captured opening: same placement, same spot, opening untouched. */
    private boolean atOriginalSurface() {
        // 0.09 is 0.3 squared, so drifting more than 0.3 blocks from where he stood at capture
        // counts as leaving the opening.
        return !openingChanged && originalOpening != null && tilted.placementVersion() == surfacePlacement
                && tilted.m_20182_().m_82557_(surfaceOrigin) <= 0.09;
    }

    @Override
    public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_())
            return false;
        ServerLevel level = (ServerLevel) tilted.m_9236_();

        // Too far from the target: the scene ends.
        if (tilted.m_20280_(target) > 64 * 64)
            return false;

        // next() resets this to 0, so the first tick of any phase sees 1.
        phaseTicks++;

        // While working at the opening from outside, every phase has to prove he is still at the untouched opening.
        boolean working = phase == Phase.KNOCK || phase == Phase.PUSH || phase == Phase.POUND
                || phase == Phase.ENTER && !broke;
        if (working) {
            if (!atOriginalSurface() || opening.isBlocked(level)) {
                giveUp(target);
                return true;
            }
            // The door was opened on him: walk in through it, or leave when only trying.
            if (originalOpening.openedSameDoor(level)) {
                if (tryingOnly) {
                    giveUp(target);
                } else {
                    // Setting broke means the ENTER branch treats the open door as his way in, and
                    // crack(0) clears any cracks left from knocking.
                    doorEntry = true;
                    broke = true;
                    crack(level, 0);
                    tilted.setStance(TiltedAnimations.Stance.WATCH);
                    next(Phase.ENTER);
                }
                return true;
            }
            if (!originalOpening.unchanged(level)) {
                giveUp(target);
                return true;
            }
        }

        // Once set, entered stays true, so the open-and-unblocked check below only applies until
        // he is in.
        if (phase == Phase.ENTER && broke) {
            // He is in once past the threshold and under shelter.
            Vec3 inward = Vec3.m_82539_(opening.insideBlock());
            Vec3 delta = tilted.m_20182_().m_82546_(inward);
            // This projects his offset from the centre of the inside block onto the outward
            // direction; at most 0.15 blocks toward the outside, and sheltered, counts as in.
            if (delta.f_82479_ * opening.outward().m_122429_() + delta.f_82481_ * opening.outward().m_122431_() <= 0.15
                    && Shelter.isInside(level, tilted.m_20183_())) {
                entered = true;
                earnedCloseCall = true;
            }
            // Until he is in, the opening has to stay open and unblocked.
            if (!entered && (openingChanged || opening.isBlocked(level)
                    || (doorEntry ? !originalOpening.openedSameDoor(level) : !originalOpening.cleared(level)))) {
                giveUp(target);
                return true;
            }
        }

        switch (phase) {
            case KNOCK -> {
                if (--nextBeat <= 0) {
                    if (knocksLeft == 0) {
                        push();
                        return true;
                    }
                    if (!knock(level)) {
                        giveUp(target);
                        return true;
                    }
                    // The next knock comes 30 to 74 ticks later.
                    nextBeat = 30 + director.random().m_188503_(45);
                    knocksLeft--;
                    // When the count reaches zero, the next beat takes the knocksLeft == 0 branch
                    // above and moves to the handle.
                    if (knocksLeft <= 0)
                        nextBeat = KNOCK_RECOVERY; // Short gap after the last knock, then straight to the handle.
                }
            }
            case PUSH -> {
                // Rattles land on ticks 4, 20, 36 and so on, growing louder over time (tick 100
                // gives 0.75); rattle caps the volume at 1.
                if (phaseTicks % 16 == 4)
                    rattle(level, 0.5f + phaseTicks / 400f);
                if (phaseTicks > pushFor) {
                    // A door-only visit is over once the handle has been tried.
                    if (tryingOnly)
                        giveUp(target);
                    else
                        decide(target, level);
                }
            }
            case POUND -> {
                // Battering needs an unblocked opening, griefing allowed and break-ins enabled.
                if (opening.isBlocked(level) || !director.griefing(level) || !TiltedConfig.SERVER.breakIns.get()) {
                    giveUp(target);
                    return true;
                }
                if (--nextBeat <= 0) {
                    OpeningDamage impact = originalOpening;
                    if (!impact.valid(level, tilted)) {
                        giveUp(target);
                        return true;
                    }
                    // Hold the blow back until the animation is off its wind-up, so the crack
                    // in the wood and the hit on the ear are the same moment.
                    tilted.trigger(TiltedAnimations.Action.BREAK);
                    pounds++;
                    // Blow loudness rises with progress and is capped at 1: with 6 blows needed,
                    // blow 3 gives 0.55 + 0.25 = 0.8 and blow 6 would give 1.05, clamped to 1.
                    float strength = Math.min(1f, 0.55f + pounds / (float) poundsNeeded * 0.5f);
                    // Only land the blow if he is still at the same, still valid opening.
                    later(12, () -> {
                        if ((phase == Phase.POUND || phase == Phase.ENTER) && atOriginalSurface()
                                && impact.valid(level, tilted)) {
                            pound(level, strength);
                            crack(level, pounds);
                        }
                    });
                    // Gaps shrink as blows add up, with a floor of 20: blow 1 gives 41 to 50
                    // ticks, blow 8 gives 20 to 29.
                    nextBeat = Math.max(20, 44 - pounds * 3) + director.random().m_188503_(10);
                    if (pounds >= poundsNeeded) {
                        // Break the opening just after the last blow lands, if nothing changed meanwhile.
                        later(13, () -> {
                            if (phase == Phase.ENTER && !broke)
                                broke = breakOpening(target, level, impact);
                        });
                        next(Phase.ENTER);
                    }
                }
            }
            case ENTER -> {
                // The break was scheduled 13 ticks into ENTER, so by tick 20 broke must be set; if
                // it failed, he backs off instead of walking in.
                if (phaseTicks == 20) {
                    if (!broke) {
                        giveUp(target);
                        return true;
                    }
                    // Walk a couple of blocks past the opening into the room.
                    inside = Vec3.m_82539_(opening.insideBlock())
                            .m_82520_(opening.outward().m_122424_().m_122429_() * 2.5, 0,
                                    opening.outward().m_122424_().m_122431_() * 2.5);
                    tilted.setStance(TiltedAnimations.Stance.WATCH);
                    // No path inside: stay at the opening and peer in.
                    Path way = tilted.m_21573_().m_7864_(BlockPos.m_274446_(inside), 1);
                    // A null or unreachable path sends him to LOOK_IN instead of walking.
                    if (way == null || !way.m_77403_()) {
                        next(Phase.LOOK_IN);
                        tilted.halt();
                        tilted.setStance(TiltedAnimations.Stance.PEER);
                        tilted.body().faceYaw(opening.facingIn());
                        lookInFor = 90 + director.random().m_188503_(70);
                        return true;
                    }
                    tilted.walkTo(inside, TiltedAnimations.Gait.WALK, 0.06);
                }
                // Both distances are squared: the target is found within 7 blocks in the open.
                if (phaseTicks > 20 && canSee(target) && tilted.m_20280_(target) < 7 * 7) {
                    found(target);
                    return true;
                }
                // Searching starts when he arrives or after 160 ticks, whichever comes first.
                if (phaseTicks > 20 && (tilted.m_21573_().m_26571_() || phaseTicks > 160)) {
                    // Inside: start searching the room.
                    next(Phase.SEARCH);
                    tilted.halt();
                    tilted.setStance(TiltedAnimations.Stance.SEARCH);
                    tilted.setLookTarget(null);
                    // He pauses 50 to 99 ticks and makes one or two further moves.
                    searchFor = 50 + director.random().m_188503_(50);
                    searchMoves = 1 + director.random().m_188503_(2);
                }
            }
            case SEARCH -> {
                if (canSee(target)) {
                    found(target);
                    break;
                }
                if (searchWalking) {
                    // Each search walk is capped at 100 ticks; resetting phaseTicks makes the next
                    // pause count from the stop.
                    if (tilted.m_21573_().m_26571_() || phaseTicks > 100) {
                        searchWalking = false;
                        phaseTicks = 0;
                        tilted.halt();
                        tilted.setStance(TiltedAnimations.Stance.SEARCH);
                        searchFor = 45 + director.random().m_188503_(45);
                    }
                    break;
                }
                if (phaseTicks > searchFor) {
                    // Move on to another sheltered spot nearby, or give up and back out.
                    Optional<BlockPos> further = searchMoves-- > 0
                            ? director.places(level, tilted.m_20182_())
                                    .radius(2, 5.5).attempts(30)
                                    .where(p -> Shelter.isInside(level, p))
                                    .find(director.random())
                            : Optional.empty();
                    if (further.isPresent() && tilted.walkTo(Spots.feet(further.get()), TiltedAnimations.Gait.SLOW)) {
                        searchWalking = true;
                        phaseTicks = 0;
                        tilted.setStance(TiltedAnimations.Stance.WATCH);
                    } else {
                        next(Phase.GIVE_UP);
                        tilted.setStance(TiltedAnimations.Stance.WATCH);
                        tilted.walkTo(Spots.feet(opening.outsideBlock()).m_82520_(opening.outward().m_122429_() * 3, 0, opening.outward().m_122431_() * 3), TiltedAnimations.Gait.SLOW);
                    }
                }
            }
            case LOOK_IN -> {
                if (Cost.canReach(tilted, target)) {
                    ContactGate.Status contact = Cost.strike(director, tilted, target, () -> earnedCloseCall = true);
                    if (contact == ContactGate.Status.BLOCKED)
                        return false;
                    if (contact == ContactGate.Status.READY)
                        next(Phase.STRIKE);
                } else if (canSee(target)) {
                    // Watch the target through the opening.
                    tilted.setLookTarget(target);
                }
                if (phase == Phase.LOOK_IN && phaseTicks > lookInFor)
                    giveUp(target);
            }
            case APPROACH -> {
                if (Cost.canReach(tilted, target)) {
                    ContactGate.Status contact = Cost.strike(director, tilted, target, () -> earnedCloseCall = true);
                    if (contact == ContactGate.Status.BLOCKED)
                        return false;
                    if (contact == ContactGate.Status.READY)
                        next(Phase.STRIKE);
                    // After a strike attempt he does not also move this tick.
                    break;
                }
                approach(target, level);
                // The approach is abandoned after 300 ticks.
                if (phaseTicks > 300)
                    return false;
            }
            case STRIKE -> {
                tilted.halt();
                // He holds still 36 ticks after the strike before running.
                if (phaseTicks > 36) {
                    next(Phase.FLEE);
                    tilted.setLookTarget(null);
                    tilted.setStance(TiltedAnimations.Stance.WATCH);
                    // Run back out through the opening.
                    tilted.walkTo(wayOut(), TiltedAnimations.Gait.RUN, 0.22);
                }
            }
            case FLEE -> {
                if (director.vanish(target))
                    return false;
                // 3.24 is 1.8 squared: he stops running while the target is this close.
                if (tilted.m_20280_(target) < 3.24)
                    tilted.halt();
                else if (tilted.m_21573_().m_26571_())
                    tilted.walkTo(wayOut(), TiltedAnimations.Gait.RUN, 0.22);
                // FLEE ends on vanishing or after 300 ticks.
                return phaseTicks < 300;
            }
            case GIVE_UP -> {
                // Keep watching the target while backing off.
                tilted.setLookTarget(target);
                // GIVE_UP ends when the walk finishes or after 260 ticks.
                return phaseTicks < 260 && !tilted.m_21573_().m_26571_();
            }
        }
        return true;
    }

    private void next(Phase p) {
        phase = p;
        phaseTicks = 0;
    }

    private void push() {
        next(Phase.PUSH);
        tilted.setStance(TiltedAnimations.Stance.PUSH);
        pushFor = tryingOnly ? 70 + director.random().m_188503_(40) : 150 + director.random().m_188503_(80);
    }

    private void decide(ServerPlayer target, ServerLevel level) {
        if (opening.isBlocked(level) || !director.griefing(level) || !TiltedConfig.SERVER.breakIns.get()) {
            giveUp(target);
            return;
        }
        // Fewer blows are needed when the player is inside and cannot see the opening.
        boolean hiding = director.watch(target).inside && !Watchers.hasLineOfSight(target, opening.surface(level));
        // Hiding means 3 or 4 blows; otherwise 6 to 9.
        poundsNeeded = hiding ? 3 + director.random().m_188503_(2) : 6 + director.random().m_188503_(4);
        // The first blow comes 10 ticks into POUND.
        nextBeat = 10;
        next(Phase.POUND);
        tilted.setStance(TiltedAnimations.Stance.PUSH);
    }

    private void found(ServerPlayer target) {
        next(Phase.APPROACH);
        tilted.halt();
        tilted.setLookTarget(target);
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        director.cue(target, TiltedNetwork.Cue.Kind.STATIC_SWELL, tilted.m_20182_(), 0.9f);
    }

    /** A point well outside the opening to run off to. */
    private Vec3 wayOut() {
        // Ten blocks out from the outside block, further than the nine used when giving up.
        return Spots.feet(opening.outsideBlock())
                .m_82520_(opening.outward().m_122429_() * 10, 0, opening.outward().m_122431_() * 10);
    }

    private void giveUp(ServerPlayer target) {
        next(Phase.GIVE_UP);
        // Clears cracks left on the opening.
        if (opening != null)
            crack((ServerLevel) tilted.m_9236_(), 0);
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        // Backs off slowly, still watching the target.
        tilted.setLookTarget(target);
        Vec3 away = Spots.feet(opening.outsideBlock())
                .m_82520_(opening.outward().m_122429_() * 9, 0, opening.outward().m_122431_() * 9);
        tilted.walkTo(away, TiltedAnimations.Gait.SLOW);
    }

    /** Close the gap; while nobody is watching him, jump to an unseen spot behind the target instead. */
    private void approach(ServerPlayer target, ServerLevel level) {
        double d = Math.sqrt(tilted.m_20280_(target));
        // A jump is only tried every 10 ticks, on the ground, beyond 3.5 blocks, and while nobody
        // sees him.
        if (d > 3.5 && phaseTicks % 10 == 0 && tilted.m_20096_() && !Watchers.seenByAnyone(level, tilted)) {
            // Candidates lie 1.6 to at most 3 blocks out, within a 100-degree cone behind the
            // target's facing. The negative distance prefers the spot closest to the target.
            Optional<BlockPos> closer = director.places(level, target.m_20182_())
                    .radius(1.6, Math.min(3, d - 1)).cone(target.m_146908_() + 180, 100).verticalRange(2)
                    .attempts(30).where(p -> Shelter.isInside(level, p))
                    .where(Spots.unseen(level))
                    .prefer(p -> -Spots.feet(p).m_82557_(target.m_20182_())).find(director.random());
            if (closer.isPresent()) {
                Path path = tilted.m_21573_().m_7864_(closer.get(), 1);
                Vec3 feet = Spots.feet(closer.get());
                if (path != null && path.m_77403_()
                        && director.relocate(tilted, target, feet, Spots.yawTowards(feet, target.m_20182_())))
                    return;
            }
        }
        // He walks faster beyond 6 blocks.
        tilted.approach(target, TiltedAnimations.Gait.WALK, d > 6 ? 0.09 : 0.065);
    }

    private void rattle(ServerLevel level, float strength) {
        boolean glass = opening.isGlass(level);
        Vec3 at = opening.surface(level);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, glass ? TiltedSounds.RATTLE_GLASS.get() : TiltedSounds.RATTLE_DOOR.get(),
                SoundSource.HOSTILE, Math.min(1f, strength), 0.95f + director.random().m_188501_() * 0.1f);
        dust(level, at, 4);
    }

    private void pound(ServerLevel level, float strength) {
        boolean glass = opening.isGlass(level);
        Vec3 at = opening.surface(level);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, glass ? TiltedSounds.POUND_GLASS.get() : TiltedSounds.POUND_DOOR.get(),
                SoundSource.HOSTILE, 1f + strength * 0.6f, 0.92f + director.random().m_188501_() * 0.1f);
        dust(level, at, 10);
    }

    private void crack(ServerLevel level, int blows) {
        if (opening == null)
            return;
        // A stage of -1 clears the crack overlay. Otherwise blows map onto 0 to 9: with 6 blows
        // needed, 3 blows gives round(4.5) = 5. The max(1, …) keeps the division defined before
        // poundsNeeded is set.
        int stage = blows <= 0 ? -1 : Math.min(9, Math.round(blows * 9f / Math.max(1, poundsNeeded)));
        // Cracks only ever show on the captured opening's blocks.
        if (originalOpening == null)
            return;
        // Crack progress is tracked per breaker id, one position per id, so parts after the first
        // use the complemented id and do not replace the first part's crack.
        for (int i = 0; i < originalOpening.parts().size(); i++)
            level.m_6801_(i == 0 ? tilted.m_19879_() : ~tilted.m_19879_(), originalOpening.parts().get(i), stage);
    }

    @Override
    public void end() {
        super.end();
        if (tilted != null)
            tilted.cancelAction(TiltedAnimations.Action.BREAK);
        // Cracks are cleared on end as well, so none are left on the opening after the scene.
        if (tilted != null && opening != null && tilted.m_9236_() instanceof ServerLevel level)
            crack(level, 0);
    }

    private void dust(ServerLevel level, Vec3 at, int n) {
        BlockState s = level.m_8055_(opening.pos());
        if (!s.m_60795_())
            level.m_8767_(new BlockParticleOption(
                            ParticleTypes.f_123794_, s),
                    at.f_82479_, at.f_82480_, at.f_82481_, n, 0.25, 0.6, 0.25, 0.05);
    }

    /** True when he got in through a door opened on him rather than through a broken opening. */
    private boolean doorEntry;

    /** Breaks the captured opening and charges the target's profile for it. */
    private boolean breakOpening(ServerPlayer target, ServerLevel level, OpeningDamage impact) {
        // The reference comparison makes the break act only on the exact capture the blows were
        // scheduled against.
        if (!permits(Escalation.BREAK) || !canAct() || !atOriginalSurface() || impact != originalOpening)
            return false;
        boolean glass = opening.isGlass(level);
        Vec3 at = opening.surface(level);
        // Cracks are cleared before the blocks break, so no overlay is left on the gap.
        crack(level, 0);
        TiltedData.Broken broken = impact.breakBlocks(level, tilted);
        // A null result means nothing broke; broke stays false and ENTER gives up at tick 20.
        if (broken == null)
            return false;
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, glass ? TiltedSounds.BREAK_GLASS.get() : TiltedSounds.BREAK_DOOR.get(),
                SoundSource.HOSTILE, 1.6f, 1f);
        director.data().addBroken(broken);
        earnedCloseCall = true;
        Profile p = director.profile(target);
        p.breakIns++;
        // Presence drops by 1.5 per break-in but never below 1: 3.0 becomes 1.5, and 2.0 becomes
        // 1.0.
        p.presence = Math.max(1f, p.presence - 1.5f);
        director.data().m_77762_(); // Persist the profile change.
        return true;
    }

    private boolean canSee(ServerPlayer target) {
        // Sight is limited to the same level and 16 blocks.
        if (target.m_9236_() != tilted.m_9236_() || tilted.m_20280_(target) > 16 * 16)
            return false;
        Vec3 eye = tilted.m_20182_().m_82520_(0,
                Math.min(tilted.m_20192_(), tilted.m_20206_() - 0.1), 0);
        HitResult hit = tilted.m_9236_().m_45547_(new ClipContext(
                eye, target.m_146892_(), ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, tilted));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /** One scream per scene, when attacked up close by a player who can see him. */
    private boolean screamed;

    @Override
    public void onAttacked(ServerPlayer player) {
        // Within 8 blocks, and only while the attacker sees him.
        if (!screamed && tilted != null && tilted.m_6084_() && tilted.m_20280_(player) <= 8 * 8
                && Watchers.sees(player, tilted)) {
            screamed = true;
            tilted.scream(2.2f);
        }
    }
}
