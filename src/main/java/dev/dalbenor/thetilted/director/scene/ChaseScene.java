package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Cost;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Habit;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.PillarBlock;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A pursuit of the target: the figure appears out of sight and chases, then either strikes through
 * the contact gate ({@link Cost}) or freezes and lets go, depending on the variant. Variants: a
 * sprint, a walk, a <i>fake</i> (freezes once within 9 blocks), a <i>let-go</i> (freezes when its
 * time runs out) and an <i>indoor</i> rush that starts inside a shelter or at a nearby door.
 */
public class ChaseScene extends Scene {

    public enum Variant { SPRINT, WALKING, FAKE, LET_GO, INSIDE }
    private enum Phase { CHASING, ARRIVING, STRIKING, FROZEN }

    private static final int ARRIVE_LEAD = 70;      // ticks left at which the chase turns into the arrival
    private static final int ARRIVE_MAX = 90;       // base arrival budget in ticks
    private static final int ARRIVE_WALK_MAX = 400; // cap on the distance-based part of the arrival budget
    private static final int SEARCH_COOLDOWN = 20;  // pause between reposition attempts
    private static final int INTRUDER_HOLD = 40;    // indoor rush: ticks to hold still before moving
    private static final int INTRUDER_WALK = 70;

    private final Variant variant;
    private final @Nullable Habit counter;
    private final boolean resumed;
    private float resumedPresence;
    private int ticksLeft;
    private boolean hitOwed;   // whether the chase should end in a strike

    private Phase phase = Phase.CHASING;
    private int phaseTicks;
    private int unseenTicks;
    private int stuckTicks;
    private boolean moved;
    private int frozenFor;
    private int knockedAt = -1;
    private boolean counterUsed;
    private int nextSearchAt;
    private int arriveBudget = ARRIVE_MAX;
    private Vec3 lastPos = Vec3.f_82478_;
    private boolean charging;  // runs at full speed until it can reach the target
    private boolean screamed;  // screams at most once per scene

    private ChaseScene(Director d, ServerPlayer target, Variant variant, @Nullable Habit counter,
                       int ticks, boolean hitOwed, boolean resumed) {
        super(d, target);
        this.variant = variant;
        this.counter = counter;
        this.ticksLeft = ticks;
        this.hitOwed = hitOwed;
        this.resumed = resumed;
        this.resumedPresence = d.profile(target).presence;
    }

    public static ChaseScene fromSighting(Director d, ServerPlayer target) {
        return new ChaseScene(d, target, pickVariant(d), d.profile(target).strongestHabit(), duration(d), true, false);
    }

    /** A chase of the given variant. */
    public static ChaseScene ofVariant(Director d, ServerPlayer target, Variant variant) {
        return new ChaseScene(d, target, variant, d.profile(target).strongestHabit(), duration(d), true, false);
    }

    /** A sprinting chase lasting at least 230 ticks that closes in as soon as it can reach the target. */
    public static ChaseScene charging(Director d, ServerPlayer target) {
        ChaseScene c = new ChaseScene(d, target, Variant.SPRINT, d.profile(target).strongestHabit(),
                Math.max(duration(d), 230), true, false);
        c.charging = true;
        return c;
    }

    /** A chase continuing an earlier encounter, starting from the target's current presence. */
    public static ChaseScene resumed(Director d, ServerPlayer target, int ticksLeft, boolean hitOwed) {
        return resumed(d, target, ticksLeft, hitOwed, d.profile(target).presence);
    }

    /** A chase continuing an earlier encounter, starting from the given presence clamped to [0, 5]. */
    public static ChaseScene resumed(Director d, ServerPlayer target, int ticksLeft, boolean hitOwed,
                                     float originalPresence) {
        ChaseScene scene = new ChaseScene(d, target, hitOwed ? Variant.SPRINT : Variant.LET_GO, null,
                Math.max(130, ticksLeft), hitOwed, true);
        // A non-finite presence is replaced by 0 before clamping.
        scene.resumedPresence = Mth.m_14036_(
                Float.isFinite(originalPresence) ? originalPresence : 0f,
                0f, 5f);
        return scene;
    }

    @Override protected float initialPresence(ServerPlayer player) {
        return resumed ? resumedPresence : super.initialPresence(player);
    }

    // Listening applies only while chasing and before a hole knock.
    @Override protected boolean allowsListening() {
        return phase == Phase.CHASING && knockedAt < 0;
    }

    @Override protected boolean listeningTick(ServerPlayer player) {
        // The chase clock keeps running down while listening.
        ticksLeft = Math.max(0, ticksLeft - 1);
        return true;
    }

    private static Variant pickVariant(Director d) {
        // 58 run / 18 walk / 12 fake / 12 let-go.
        float r = d.random().m_188501_();
        if (r < 0.58f) return Variant.SPRINT;
        if (r < 0.76f) return Variant.WALKING;
        if (r < 0.88f) return Variant.FAKE;
        return Variant.LET_GO;
    }

    private static int duration(Director d) {
        int min = TiltedConfig.SERVER.chaseMinSeconds.get();
        int max = Math.max(min, TiltedConfig.SERVER.chaseMaxSeconds.get());
        // The range is inclusive, min to max seconds, converted at 20 ticks a second. A max set
        // below min is raised to min, so the random bound is at least 1. Example: 20 to 30 seconds
        // gives 400 to 600 ticks.
        return (min + d.random().m_188503_(max - min + 1)) * 20;
    }

    @Override public Escalation escalation() {
        return variant == Variant.INSIDE ? Escalation.ENTER : Escalation.CHASE;
    }
    @Override public String name() {
        return "chase_" + variant.name().toLowerCase(Locale.ROOT);
    }
    @Override public boolean isSpike() { return true; }
    @Override public boolean continuesEncounter() { return resumed; }
    @Override public boolean allowsMenuAdvance() { return false; }
    @Override public boolean answersStaring() { return false; }

    /** Ticks left in the chase: the countdown while chasing, kept while a hit is still owed during the
     *  arrival and strike, 0 once frozen. */
    public int ticksLeft() {
        return switch (phase) {
            // Reports at least 1 while chasing, even though the countdown keeps decrementing past
            // 0 in the CHASING branch.
            case CHASING -> Math.max(1, ticksLeft);
            case ARRIVING, STRIKING -> hitOwed() ? Math.max(1, ticksLeft) : 0;
            case FROZEN -> 0;
        };
    }

    public boolean hitOwed() {
        // LET_GO and FAKE never owe a hit, whatever the stored flag says. In the arrival they
        // freeze at once.
        return hitOwed && variant != Variant.LET_GO && variant != Variant.FAKE;
    }

    @Override
    protected boolean beginScene(ServerPlayer target) {
        Profile profile = director.profile(target);
        Watch w = director.watch(target);
        ServerLevel level = target.m_284548_();
        // Appear where no one is looking.
        boolean atDoor = false;
        // The figure is placed only if none exists yet, the chase is resumed, or it is an indoor
        // rush. Otherwise a fresh chase reuses the figure where it stands.
        if (tilted == null || resumed || variant == Variant.INSIDE) {
            Optional<BlockPos> start = startSpot(target, level);
            // An indoor rush without a start spot falls back to an unwatched door nearby.
            if (start.isEmpty() && variant == Variant.INSIDE) {
                atDoor = atTheDoor(target, level);
                if (!atDoor) return false;
            } else if (start.isEmpty()) {
                // A non-indoor chase with no start spot fails only if it has no figure or is
                // resumed.
                if (tilted == null || resumed) return false;   // otherwise stay where it is
            } else {
                Vec3 feet = Spots.feet(start.get());
                if (tilted == null) {
                    if (!appear(target, start.get(), target.m_20182_())) return false;
                } else if (!director.relocate(tilted, target, feet,
                        Spots.yawTowards(feet, target.m_20182_()))) return false;
            }
        }
        w.startChase();
        // Only a fresh chase counts towards the profile; a resumed one continues an earlier encounter.
        if (!resumed) {
            profile.chases++;
            profile.raisePresence(0.25f);
            profile.decayHabits(Habit.DECAY_PER_CHASE);
            director.data().m_77762_();
        }
        if (variant == Variant.INSIDE && !atDoor) {
            // a floor creak where it appeared
            level.m_5594_(null, tilted.m_20183_(), TiltedSounds.CREAK_FLOOR.get(),
                    SoundSource.HOSTILE, 0.9f, 0.85f);
        }

        // When you try to get away in a pit, it comes down after you.
        if (counter == Habit.HOLE && Shelter.isPit(level, target.m_20183_())) {
            // If the target is already in a pit at the start, the knock happens here. While
            // knockedAt is set, listening is off.
            knockOnTheHole(target, level);
        }

        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.setLookTarget(target);
        // the walking and indoor variants walk; everything else runs.
        tilted.setGait(variant == Variant.WALKING || variant == Variant.INSIDE
                ? TiltedAnimations.Gait.WALK : TiltedAnimations.Gait.RUN);
        lastPos = tilted.m_20182_();
        return true;
    }

    /** Places the figure outside the nearest closed, unblocked door that no one watches, then opens the
     *  door with a drifting sound. */
    private boolean atTheDoor(ServerPlayer target, ServerLevel level) {
        List<Openings.Opening> doors = new ArrayList<>(
                Openings.find(level, target.m_20183_(), 10));
        // Only closed, unblocked doors qualify, and they are tried nearest first.
        doors.removeIf(o -> o.type() != Openings.Type.DOOR
                || o.isBlocked(level) || o.isOpenDoor(level));
        doors.sort(Comparator.comparingDouble(o -> o.pos().m_123331_(target.m_20183_())));
        for (Openings.Opening o : doors) {
            Vec3 stand = o.standOutside(level);
            if (o.canStandOutside(level) && !Watchers.anyoneSeesFigureAt(level, stand)) {
                // A new figure is manifested if there is none alive; otherwise the existing one is
                // relocated. If placement fails, the next door is tried.
                TiltedEntity placed = tilted == null || !tilted.m_6084_()
                        ? director.manifest(level, stand, o.facingIn())
                        : director.relocate(tilted, target, stand, o.facingIn()) ? tilted : null;
                if (placed == null) continue;
                tilted = placed;
                BlockState state = level.m_8055_(o.pos());
                // The door is opened only if the block there is still a door.
                if (state.m_60734_() instanceof DoorBlock door) {
                    door.m_153165_(tilted, level, state, o.pos(), true);
                }
                level.m_5594_(null, o.pos(), TiltedSounds.DOOR_DRIFT.get(),
                        SoundSource.HOSTILE, 1f, 0.9f);
                return true;
            }
        }
        return false;
    }

    private Optional<BlockPos> startSpot(ServerPlayer target, ServerLevel level) {
        float facing = target.m_146908_();
        Spots.Search s = director.places(level, target.m_20182_())
                .where(Spots.unseen(level));
        if (Spots.confined(target)) s.corridors();
        if (variant == Variant.INSIDE) {
            // inside a shelter, preferring spots with a clear line to the target, then farther ones
            s.radius(3, 12).verticalRange(3)
                    .where(p -> Shelter.isInside(level, p))
                    .prefer(p -> (reachable(level, p, target) ? 10.0 : 0.0)
                            + Math.min(6.0, Spots.feet(p).m_82554_(target.m_20182_())));
        } else if (resumed) {
            // The cone is centred on the back of the target's facing. A resumed chase starts
            // closer, 5 to 8 blocks.
            s.radius(5, 8).cone(facing + 180f, 70f);
        } else {
            s.radius(10, 16).cone(facing + 180f, 80f);
        }
        avoidRunningWater(level, s);
        // A throwaway body checks that each candidate has a full path to the target.
        TiltedEntity probe = TiltedEntities.TILTED.get().m_20615_(level);
        if (probe == null) return Optional.empty();
        // Caches each candidate's result, so a candidate tested again does not pathfind again.
        Map<BlockPos, Boolean> routes = new HashMap<>();
        try {
            return s.attempts(60).where(p -> routes.computeIfAbsent(p, candidate -> {
                probe.place(Spots.feet(candidate), 0.0f);
                probe.m_6853_(true);
                Path path = probe.m_21573_().m_6570_(target, 1);
                // A candidate counts only if a path exists and it reaches the target.
                return path != null && path.m_77403_();
            })).find(director.random());
        } finally {
            // The probe is discarded whether the search finds a spot, finds none or throws.
            probe.m_146870_();
        }
    }

    @Override
    public boolean tick(ServerPlayer target) {
        // Any of these ends the scene: the figure is gone or dead, it is in another level than the
        // target, or the target is dead.
        if (tilted == null || !tilted.m_6084_() || target.m_9236_() != tilted.m_9236_()
                || !target.m_6084_()) {
            return false;
        }
        phaseTicks++;
        Watch w = director.watch(target);
        Profile profile = director.profile(target);
        w.observeChase(target, profile);
        double dist = Math.sqrt(tilted.m_20280_(target));
        boolean seen = Watchers.sees(target, tilted);
        unseenTicks = seen ? 0 : unseenTicks + 1;
        // The target counts as standing after more than 22 still ticks, or while in a menu.
        boolean standing = w.stillTicks > 22 || w.inMenu;
        // Squared distance, so the figure counts as moved past 0.01 blocks a tick.
        moved = tilted.m_20182_().m_82557_(lastPos) > 0.0001;
        lastPos = tilted.m_20182_();

        switch (phase) {
            case CHASING -> {
                // The countdown runs only in this phase; the arrival and strike keep the value
                // reached here.
                ticksLeft--;
                // Indoor rush: hold still facing the target first.
                if (variant == Variant.INSIDE && age < INTRUDER_HOLD) {
                    tilted.halt();
                    tilted.body().face(target);
                    return true;
                }
                // After a hole knock, come down to the target and close in.
                if (knockedAt >= 0 && age - knockedAt > 34) {
                    knockedAt = -1;
                    reachDownIntoTheHole(target);
                    arrive();
                    return true;
                }
                // Indoor rush: close in once in reach, otherwise keep pursuing.
                if (variant == Variant.INSIDE && age < INTRUDER_HOLD + INTRUDER_WALK) {
                    if (Cost.canReach(tilted, target)) arrive();
                    else pursue(target, w, dist);
                    return true;
                }
                boolean releases = variant == Variant.LET_GO || variant == Variant.FAKE;
                // Grouped as (FAKE and within 9) or (releasing and out of time). A fake caught
                // early freezes for 60 ticks; every other release freezes for 70.
                if (variant == Variant.FAKE && dist < 9 || releases && ticksLeft <= 0) {
                    tilted.halt();
                    tilted.setStance(TiltedAnimations.Stance.WATCH);
                    hitOwed = false;
                    freeze(variant == Variant.FAKE && ticksLeft > 0 ? 60 : 70);
                    return true;
                }
                // Only the striking variants turn into the arrival, with 70 ticks left.
                if (!releases && ticksLeft <= ARRIVE_LEAD) {
                    arrive();
                    return true;
                }
                // Against a target who habitually stops: stand still within 9 blocks while they do.
                if (standing && counter == Habit.STOPPING) {
                    if (dist < 9) {
                        tilted.halt();
                        tilted.setStance(TiltedAnimations.Stance.WATCH);
                        tilted.body().face(target);
                        return true;
                    }
                } else if (standing && !releases && !charging) {
                    arrive();
                    return true;
                }
                if (charging && Cost.canReach(tilted, target)) {
                    arrive();
                    return true;
                }
                pursue(target, w, dist);
                takeThePillar(target, w);
            }
            case ARRIVING -> {
                if (!hitOwed()) {
                    freeze(70);
                    return true;
                }
                if (Cost.canReach(tilted, target)) {
                    // The callback clears the owed hit. BLOCKED ends the scene. READY starts the
                    // strike. Any other status keeps the arrival going next tick.
                    ContactGate.Status contact = Cost.strike(director, tilted, target,
                            () -> hitOwed = false);
                    if (contact == ContactGate.Status.BLOCKED) return false;
                    if (contact == ContactGate.Status.READY) {
                        phase = Phase.STRIKING;
                        phaseTicks = 0;
                    }
                    return true;
                }
                // Give up when the approach runs out of time or stays stuck.
                if (phaseTicks > arriveBudget || stuckTicks > 80) return false;
                takeThePillar(target, w);
                closeIn(target, w, dist, standing);
            }
            case STRIKING -> {
                tilted.halt();
                // The strike holds for 30 ticks, then the figure freezes for 40 to 89 ticks.
                if (phaseTicks > 30) freeze(40 + director.random().m_188503_(50));
            }
            case FROZEN -> {
                tilted.halt();
                // The scene ends once the frozen time has run.
                return phaseTicks < frozenFor;
            }
        }
        return true;
    }

    /** Switches to the arrival, with a time budget that grows with the distance to the target. */
    private void arrive() {
        phase = Phase.ARRIVING;
        phaseTicks = 0;
        ServerPlayer t = director.player(targetId);
        double dist = t != null && tilted != null ? Math.sqrt(tilted.m_20280_(t)) : 0;
        // Example: a target 14 blocks away gives 90 + 14 / 0.07 = 290 ticks. The distance part
        // hits its 400 cap at 28 blocks, so the budget never exceeds 490 ticks. If the target is
        // gone, dist is 0 and the budget is 90.
        arriveBudget = ARRIVE_MAX + (int) Math.min(ARRIVE_WALK_MAX, dist / 0.07);
    }

    private void freeze(int ticks) {
        phase = Phase.FROZEN;
        phaseTicks = 0;
        frozenFor = ticks;
        tilted.setStance(TiltedAnimations.Stance.FROZEN);
        ServerPlayer t = director.player(targetId);
        if (t != null) {
            director.cue(t, TiltedNetwork.Cue.Kind.STATIC_CUT, tilted.m_20182_(), 1f);
        }
    }

    private void pursue(ServerPlayer target, Watch w, double dist) {
        ServerLevel level = target.m_284548_();
        int patience = variant == Variant.WALKING ? 24 : 34;
        // The figure counts as stuck only while it is not moving and at least 3 blocks away. It is
        // treated as stuck after 31 such ticks.
        stuckTicks = moved || dist < 3 ? 0 : stuckTicks + 1;
        boolean stuck = stuckTicks > 30;

        // Unseen for long enough: reposition, using a habit counter once if one applies. Without a
        // counter it only repositions when far away or stuck; a stuck pursuer needs a clear line too.
        if (unseenTicks > patience && age >= nextSearchAt && tilted.m_20096_()) {
            nextSearchAt = age + SEARCH_COOLDOWN;
            Optional<BlockPos> spot = counterUsed ? Optional.empty()
                    : counterSpot(target, level, w);
            boolean countering = spot.isPresent();
            if (!countering && (dist > 9 || stuck)) {
                Spots.Search s = director.places(level, target.m_20182_())
                        .radius(6.5, 10.5).cone(target.m_146908_() + 180f, 110f)
                        .where(Spots.unseen(level)).attempts(40);
                if (stuck) s.where(p -> reachable(level, p, target));
                avoidRunningWater(level, s);
                spot = walkable(s);
            }
            // counters relocate only once
            if (spot.isPresent() && moveTo(target, spot.get())) {
                // counterUsed is set only when a countering relocation succeeds, so a failed
                // counter move can be tried again later.
                counterUsed |= countering;
                director.cue(target, TiltedNetwork.Cue.Kind.BREATH,
                        tilted.m_20182_(), 0.6f);
            }
        }

        // An indoor rush walks only while its own position is inside a shelter; elsewhere it runs.
        if (variant == Variant.WALKING || (variant == Variant.INSIDE && Shelter.isInside(level, tilted.m_20183_()))) {
            // walks at the target's pace, capped
            tilted.walkTo(target, TiltedAnimations.Gait.WALK, capped(w, 0.09));
        } else {
            tilted.walkTo(target, TiltedAnimations.Gait.RUN, charging ? 0.25 : capped(w, 0.25));
        }
    }

    /** Screams once when hit while the attacker sees it within 12 blocks, unless frozen or fake. */
    @Override
    public void onAttacked(ServerPlayer player) {
        if (screamed || tilted == null || !tilted.m_6084_() || phase == Phase.FROZEN
                || variant == Variant.FAKE || tilted.m_20280_(player) > 144
                || !Watchers.sees(player, tilted)) return;
        screamed = true;
        tilted.scream(2.2f);
    }

    /** A relocation spot that counters the target's strongest habit, if one applies. A target in a
     *  pit gets a knock instead of a relocation. */
    private Optional<BlockPos> counterSpot(ServerPlayer target, ServerLevel level, Watch w) {
        if (counter == null) return Optional.empty();
        Vec3 heading = w.heading();
        // Squared length, so the target is moving when its heading is longer than about 0.55.
        boolean moving = heading.m_82556_() > 0.3;
        float movingYaw = moving
                ? (float)(Mth.m_14136_(heading.f_82481_, heading.f_82479_) * 57.2957763671875) - 90f
                : target.m_146908_();
        Spots.Search s = director.places(level, target.m_20182_()).where(Spots.unseen(level));
        switch (counter) {
            case STRAIGHT -> { // ahead, along the direction of travel
                if (!moving || w.speed < 0.15f) return Optional.empty();
                s.radius(12, 22).cone(movingYaw, 75f)
                        .prefer(p -> -Math.abs(Mth.m_14177_(
                                Spots.yawTowards(target.m_20182_(), Spots.feet(p)) - movingYaw)));
            }
            case WATER -> { // near the water, while swimming or in a boat
                if (!target.m_20069_() && !(target.m_20202_() instanceof Boat)) {
                    return Optional.empty();
                }
                s.radius(4, 18).cone(movingYaw, 80f)
                        .where(p -> Spots.nearWater(level, p, 1));
            }
            case TUNNEL -> { // behind the target, under cover
                if (level.m_45527_(target.m_20183_())) return Optional.empty(); // only when the target is under cover
                s.radius(3, 7).cone(target.m_146908_() + 180f, 50f).verticalRange(2)
                        .where(p -> !level.m_45527_(p))
                        .where(p -> reachable(level, p, target));
            }
            case HOLE -> {
                // only when the target is in a pit: knock, then come down after them
                if (Shelter.isPit(level, target.m_20183_())) {
                    knockOnTheHole(target, level);
                    // The knock uses up the counter even though no spot is returned.
                    counterUsed = true; // the knock is the counter
                }
                return Optional.empty();
            }
            case ATTACK -> s.radius(4, 7).cone(target.m_146908_() + 180f, 40f); // close behind the target
            default -> { return Optional.empty(); }
        }
        avoidRunningWater(level, s);
        return walkable(s.attempts(48));
    }

    /** Two knocks from a wall beside the target's head. */
    private void knockOnTheHole(ServerPlayer target, ServerLevel level) {
        // Only one knock until the reach-down resets knockedAt.
        if (knockedAt >= 0) return;
        knockedAt = age;
        BlockPos wall = target.m_20183_().m_7494_()
                .m_121945_(Direction.Plane.HORIZONTAL.m_235690_(director.random()));
        level.m_5594_(null, wall, TiltedSounds.KNOCK_WOOD.get(), SoundSource.HOSTILE, 1f, 0.8f);
        later(26, () -> level.m_5594_(null, wall, TiltedSounds.KNOCK_WOOD.get(),
                SoundSource.HOSTILE, 1f, 0.78f));
    }

    /** Relocates to an unseen spot right around the target that has a clear line to them. */
    private void reachDownIntoTheHole(ServerPlayer target) {
        ServerLevel level = target.m_284548_();
        Spots.Search rim = director.places(level, target.m_20182_()).radius(1, 2.2)
                .verticalRange(4).attempts(36).where(Spots.unseen(level))
                .where(p -> reachable(level, p, target));
        walkable(rim).ifPresent(p -> moveTo(target, p));
    }

    private void closeIn(ServerPlayer target, Watch w, double dist, boolean standing) {
        ServerLevel level = target.m_284548_();
        stuckTicks = moved || dist < 3 ? 0 : stuckTicks + 1;
        // an indoor rush only reappears behind the target while still more than 6 blocks away
        boolean reappears = variant != Variant.INSIDE
                || dist > 6.0;
        // In the arrival, the figure reappears once unseen for more than 2 ticks. It also needs
        // one of: more than 4 blocks away, stuck for more than 20 ticks, or no clear line from its
        // spot.
        if (reappears && unseenTicks > 2 && age >= nextSearchAt && tilted.m_20096_()
                && (dist > 4.0 || stuckTicks > 20
                    || !reachable(level, tilted.m_20183_(), target))) {
            // A shorter cooldown than the pursuit, so it repositions faster at close range.
            nextSearchAt = age + 8;
            // reappear close behind the target, as near as possible
            Spots.Search behind = director.places(level, target.m_20182_())
                    .radius(1.2, 3).cone(target.m_146908_() + 180f, 100f).verticalRange(4)
                    .attempts(36).where(Spots.unseen(level))
                    .where(p -> reachable(level, p, target))
                    .prefer(p -> -Spots.feet(p).m_82557_(target.m_20182_()));
            Optional<BlockPos> spot = walkable(behind);
            if (spot.isPresent() && moveTo(target, spot.get())) {
                return;
            }
        }
        // walks the last steps or towards a standing target, unless charging
        TiltedAnimations.Gait g = charging ? TiltedAnimations.Gait.RUN
                : standing || dist < 5.5 ? TiltedAnimations.Gait.WALK : TiltedAnimations.Gait.RUN;
        // A standing target is walked to at a fixed slow pace: 0.085 beyond 6 blocks, 0.07 within.
        double speed = g == TiltedAnimations.Gait.RUN
                ? (charging ? 0.25 : capped(w, 0.25))
                : standing
                        ? (dist > 6 ? 0.085 : 0.07)
                        : capped(w, 0.105);
        tilted.approach(target, g, speed);
    }

    private boolean moveTo(ServerPlayer target, BlockPos spot) {
        Vec3 feet = Spots.feet(spot);
        if (!director.relocate(tilted, target, feet, Spots.yawTowards(feet, target.m_20182_()))) return false;
        // The counters are reset so the jump itself does not count as movement or as time unseen.
        unseenTicks = 0;
        stuckTicks = 0;
        lastPos = tilted.m_20182_();
        return true;
    }

    /** Finds a spot the figure can fully path to, trying up to three candidates. */
    private Optional<BlockPos> walkable(Spots.Search search) {
        for (int tries = 0; tries < 3; tries++) {
            Optional<BlockPos> spot = search.find(director.random());
            // An empty search ends the loop at once, without using up the remaining tries.
            if (spot.isEmpty()) return spot;
            BlockPos p = spot.get();
            Path path = tilted.m_21573_().m_7864_(p, 1);
            if (path != null && path.m_77403_()) return spot;
            // Excludes a candidate that failed the path check. The filter adds to the caller's
            // search.
            search.where(q -> !q.equals(p));
        }
        return Optional.empty();
    }

    /** Whether the spot is within 3.2 blocks of the target's height and has a clear line to the
     *  target's body. */
    private static boolean reachable(ServerLevel level, BlockPos spot, ServerPlayer target) {
        Vec3 feet = Spots.feet(spot);
        // A spot more than 3.2 blocks above or below the target never counts.
        if (Math.abs(target.m_20186_() - feet.f_82480_) > 3.2) return false;
        Vec3 from = feet.m_82520_(0, 1.4, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        // Only block collision shapes stop the line; fluids are ignored. The line runs from 1.4
        // above the spot to 55% of the target's height.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target)).m_6662_() == HitResult.Type.MISS;
    }

    /** Keeps spots away from flowing water when the quirk is an aversion to running water. */
    private void avoidRunningWater(ServerLevel level, Spots.Search s) {
        if (director.data().quirks().aversion == Quirks.Aversion.RUNNING_WATER) {
            s.where(p -> !Spots.nearFlowingWater(level, p, 1));
        }
    }

    /** The target's pace, floored at 0.06 and capped at {@code max}. */
    private static double capped(Watch w, double max) {
        // Example: a target speed of 0.2 gives 0.186, under the 0.25 run cap. A still target gives
        // the floor of 0.06.
        double pace = Math.max(0.06, w.speed * 0.93);
        return Math.min(max, pace);
    }

    /** Against pillaring: breaks the pillar block under the target when it is close below them and
     *  griefing is allowed. */
    private void takeThePillar(ServerPlayer target, Watch w) {
        // Checked every 10 ticks, and only if the scene permits breaking.
        if (counter != Habit.PILLAR || age % 10 != 0 || !permits(Escalation.BREAK)) {
            return;
        }
        ServerLevel level = target.m_284548_();
        if (!director.griefing(level)) {
            return;
        }
        BlockPos under = target.m_20183_().m_7495_();
        double horizontal = Math.hypot(tilted.m_20185_() - target.m_20185_(), tilted.m_20189_() - target.m_20189_());
        // The figure must be within 3.5 blocks horizontally and the target more than 2 blocks
        // above it.
        if (horizontal < 3.5 && target.m_20186_() - tilted.m_20186_() > 2.0) {
            PillarBlock placed = w.pillarAt(level, under);
            if (placed != null) {
                // Only blocks recorded by the watch as placed are broken, and the record is
                // dropped before the break.
                w.forgetPlacement(level, under);
                placed.breakBlock(level, tilted);
            }
        }
    }
}
