package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.scene.BreakInScene;
import dev.dalbenor.thetilted.director.scene.ChaseScene;
import dev.dalbenor.thetilted.director.scene.FinalNightScene;
import dev.dalbenor.thetilted.director.scene.IntroductionScene;
import dev.dalbenor.thetilted.director.scene.KnockScene;
import dev.dalbenor.thetilted.director.scene.MenuApproachScene;
import dev.dalbenor.thetilted.director.scene.MirrorScene;
import dev.dalbenor.thetilted.director.scene.RepairScene;
import dev.dalbenor.thetilted.director.scene.Scene;
import dev.dalbenor.thetilted.director.scene.SightingScene;
import dev.dalbenor.thetilted.director.scene.StareScene;
import dev.dalbenor.thetilted.director.scene.WatchScene;
import dev.dalbenor.thetilted.director.scene.WithdrawScene;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.world.AversionField;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Central pacing: chooses beats, runs one
 * {@link dev.dalbenor.thetilted.director.scene.Scene} at a time, and owns the
 * single creature and the timeline of delayed actions.
 */
public final class Director {

    /**
     * The idle instance has no server, so get() never returns null and tick() returns at once
     * between server runs.
     */
    private static final Director IDLE = new Director(null);
    private static Director instance = IDLE;

    @Nullable private final MinecraftServer server;
    private TiltedData data;
    private final RandomSource random = RandomSource.m_216327_();
    private final Map<UUID, Watch> watches = new HashMap<>();
    private final List<Timed> timeline = new ArrayList<>();
    @Nullable private TiltedEntity creature;
    @Nullable private Scene scene;

    private record Timed(long at, Runnable action) {}

    @Nullable private ServerPlayer forcedPlayer;
    private long tick;
    private long nextNoteListenAt;
    private static final int STARE_NOTICED = 100;

    private Director(@Nullable MinecraftServer server) {
        this.server = server;
    }

    public static Director get() {
        return instance;
    }

    public static void start(MinecraftServer server) {
        instance = new Director(server);
        // Data is loaded before the tick is read, and profiles are pruned against the wall clock,
        // not game time.
        instance.data = TiltedData.get(server);
        instance.tick = server.m_129783_().m_46467_();
        instance.data.pruneProfiles(System.currentTimeMillis());
        Cost.reset();
        KnockListener.reset();
    }

    public static void stop() {
        Director d = instance;
        if (d.server != null) {
            // A copy of the list is iterated while onLogout runs for each player. Logging everyone
            // out first saves a running chase into its target's profile before the scene is ended.
            for (ServerPlayer p : new ArrayList<>(d.server.m_6846_().m_11314_())) {
                d.onLogout(p); // persist pacing and clear per-player runtime
            }
            if (d.scene != null) {
                d.scene.end();
            }
        }
        Cost.reset();
        KnockListener.reset();
        instance = IDLE;
    }

    public boolean running() {
        return server != null;
    }

    public MinecraftServer server() {
        return server;
    }

    public TiltedData data() {
        return data;
    }

    public RandomSource random() {
        return random;
    }

    public Profile profile(ServerPlayer player) {
        return data.profile(player.m_20148_());
    }

    public Watch watch(ServerPlayer player) {
        return watches.computeIfAbsent(player.m_20148_(), Watch::new);
    }

    @Nullable
    public ServerPlayer player(UUID id) {
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    public long gameTime() {
        return tick;
    }

    @Nullable
    public Scene scene() {
        return scene;
    }

    @Nullable
    public TiltedEntity creature() {
        // A dead creature reads as absent here, but the field keeps it until it is cleared
        // elsewhere.
        return creature != null && creature.m_6084_() ? creature : null;
    }

    /** The Director's main beat: once per server tick. */
    public void tick() {
     if (server == null) {
        return;
    }
        tick = server.m_129783_().m_46467_();

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // Watches, turn samples and stares are updated before timed actions and scenes, so both
        // see this tick's samples.
        for (ServerPlayer p : players) {
            watch(p).record(p, tick);
            Watchers.sampleTurn(p);
            trackStare(p);
        }

        runTimeline();
        tickScene();
        stillAnimals();

        // Every 5 ticks is four dread updates a second; 20 is once a second; 1,200 is once a
        // minute; 24,000 is once a game day.
        if (tick % 5 == 0) {
            sendDread(players);
        }

        if (tick % 20 == 0) {
             for (ServerPlayer p : players) {
                everySecond(p);
            }
        }

        if (tick % 1200 == 0) {
             for (ServerPlayer p : players) {
                Profile pr = profile(p);
                 pr.base.decay(BaseMemory.DECAY_PER_MINUTE);
                 pr.base.recompute();
            }
            data.m_77762_();
        }
        if (tick % 24000 == 0) {
             for (Profile pr : data.profiles()) {
                pr.decayHabits(Habit.DECAY_PER_DAY);
            }
        }
    }

    private void tickScene() {
        if (scene == null) {
            return;
        }
        if (creature != null && !creature.m_6084_()) {
            creature = null;
        }
        // The scene is copied to a local because advance() may replace the field during the call.
        Scene current = scene;
        ServerPlayer target = player(current.targetId());
        boolean keep;
        if (target == null || target.m_213877_()) {
            keep = false;
        } else {
            try {
                keep = current.advance(target);
            } catch (RuntimeException e) {
                TheTilted.LOG.error("Scene {} failed", current.name(), e);
                keep = false;
            }
        }
        // advance() may already have replaced the scene; never overwrite the newer one.
        if (scene != current) {
            return;
        }
        if (!keep) {
            Scene finished = current;
            finished.end();
            scene = null;
            if (finished.isSpike()) {
                quietAfterSpike(finished.targetId());
                if (finished instanceof FinalNightScene last) {
                    // Only a finale that actually played out earns the long quiet.
                    if (last.over()) {
                        Profile p = data.profile(finished.targetId());
                        // The long quiet lasts 24,000 to 35,999 ticks, one to one and a half game
                        // days.
                        p.quietUntil = Math.max(p.quietUntil, tick + 24_000 + random.m_188503_(12_000));
                    }
                } else {
                    noteCloseCall(finished);
                }
            }
            // The creature outlives the scene. It is handed to a withdrawal unless the finished
            // scene was itself a withdrawal or the target is gone; otherwise it is removed once
            // unseen.
            if (creature != null && creature.m_6084_()) {
                ServerPlayer t = player(finished.targetId());
                if (t != null && !(finished instanceof WithdrawScene)) {
                if (!startScene(new WithdrawScene(this, t), t)) {
                    discardWhenUnseen();
                }
            } else {
                discardWhenUnseen();
            }
            }
        }
    }

    private void everySecond(ServerPlayer player) {
        Profile profile = profile(player);
        Watch w = watch(player);

        if (needsIntroduction(profile)) {
            if (!player.m_6084_() || player.m_213877_()
                    || player.m_7500_() || player.m_5833_()) {
                return;
            }
            // Both counters are capped, so they cannot grow without bound while a player waits.
            profile.introductionTicks =
                    Math.min(1200, profile.introductionTicks + 20);
            profile.introductionWaitTicks =
                    Math.min(Profile.INTRODUCTION_WINDOW_TICKS, profile.introductionWaitTicks + 20);
            data.m_77762_();

            // An introduction already running for this player keeps the timeout fallback from
            // firing under it.
            boolean ownIntroduction = scene instanceof IntroductionScene
                    && scene.targetId().equals(player.m_20148_());
            if (profile.introductionWaitTicks >= Profile.INTRODUCTION_WINDOW_TICKS
                    && !ownIntroduction) {
                // After waiting too long for an introduction, fall back to the normal
                // cycle behind a short quiet.
                profile.normalCycleStarted();
                profile.quietUntil = Math.max(profile.quietUntil, tick + 600);
                w.nextBeatAt = profile.quietUntil;
                return;
            }
            if (profile.introductionTicks >= 1200
                    && scene == null
                    && creature() == null
                    && tick >= profile.quietUntil
                    && tick >= profile.introductionRetryAt
                    && IntroductionScene.eligible(this, player)) {
                // Each attempt spaces the next one 600 to 1,199 ticks later, whether or not the
                // scene starts.
                profile.introductionRetryAt = tick + 600 + random.m_188503_(600);
                startScene(new IntroductionScene(this, player), player);
            }
            // Until introduced, no ordinary beats, presence growth or base tracking run.
            return;
        }
        // While a chase is pending, it takes the whole per-second slot, and no beats run.
        if (resumePendingChase(player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();

        boolean night = Darkness.nightAround(level, pos);
        boolean bright = isDaytime(level) && !night;
        // pacingInitialized keeps the first sample after login from counting as a change to dark.
        // On that change the next beat comes within 400 to 1,199 ticks.
        if (w.pacingInitialized && w.wasBright && !bright) {
            // When it turns dark, the next beat is pulled closer.
            w.nextBeatAt = Math.min(w.nextBeatAt, tick + 400 + random.m_188503_(800));
        }
        w.pacingInitialized = true;
        w.wasBright = bright;
        boolean inside = Shelter.isInside(level, pos);

        /* Time spent indoors counts three times toward the base. */
        profile.base.addTime(level.m_46472_(), pos, inside ? 3.0f : 1.0f);
        // everySecond runs on multiples of 20, so this holds on every tenth call, once per 200
        // ticks.
        if (tick % 200 == 0) {
            profile.base.recompute();
        }
        int radius = TiltedConfig.SERVER.baseRadius.get();
        w.atBase = profile.base.contains(level.m_46472_(), pos, radius);
        w.inside = inside;
        // Trail points are taken between the base radius and 72 blocks from the base centre, once
        // per 200 ticks.
        if (!w.atBase && profile.base.center() != null
                && profile.base.contains(level.m_46472_(), pos, 72)
                && tick % 200 == 0) {
            profile.addTrail(pos);
        }
        if (w.atBase && tick - w.openingsCheckedAt > 1200) { // rescanned once a minute
            w.openingsCheckedAt = tick;
            w.baseHasOpenings = !Openings.find(level, profile.base.center(), radius).isEmpty();
        }
        boolean sealed = w.atBase && inside && !w.baseHasOpenings;
        // sealedSince is stamped on entering the sealed state. The exit watch needs more than
        // 3,600 ticks (three minutes) sealed, then stepping outside with no scene running.
        if (sealed && !w.sealed) {
            w.sealedSince = tick;
        } else if (!sealed && w.sealed && !inside && tick - w.sealedSince > 3600
                && scene == null) {
            // Leaving a base that was sealed for a long while is watched.
            startScene(new WatchScene(this, player, WatchScene.Kind.EXIT), player);
        }
        w.sealed = sealed;

        /* Presence grows faster at night and while sealed in. */
        float growth = night ? 0.0002f : 0.00007f;
        if (sealed) {
            growth += 0.0006f;
        }
        profile.raisePresence(growth * TiltedConfig.SERVER.activity.get().floatValue());

        // Each night spent in the overworld raises presence once, at dawn.
        if (level.m_46472_() == Level.f_46428_) {
            if (level.m_46462_()) {
                w.nightCounted = true;
            } else if (w.nightCounted) {
                w.nightCounted = false;
                profile.raisePresence((float) (TiltedConfig.SERVER.nightlyBoldness.get()
                        * TiltedConfig.SERVER.activity.get()));
                data.m_77762_();
            }
        }

        if (w.inMenu && scene instanceof MenuApproachScene approach
                && approach.targetId().equals(player.m_20148_())) {
            approach.tell(player);
        }

        // Zero means no beat is scheduled yet. The first one comes after 400 to 1,599 ticks.
        if (w.nextBeatAt == 0) {
            w.nextBeatAt = tick + 400 + random.m_188503_(1200); // ~20s - 80s
        }
        // A due final night takes precedence over the ordinary beat schedule.
        OfflineTurn.takeIfReady(this, player, profile);
        if (finalNightReady(player, profile)
                && startScene(new FinalNightScene(this, player), player)) {
            // After the finale starts, ordinary beats wait at least 2,400 ticks.
            w.nextBeatAt = Math.max(w.nextBeatAt, tick + 2_400);
            return;
        }
        if (tick >= w.nextBeatAt) {
            chooseBeat(player, profile, w, night);
        }

        // Save every ten seconds so profiles survive a crash.
        if (tick % 200 == 0) {
            data.m_77762_();
        }
    }

    /**
     * Counts the ticks a player keeps looking at the creature; looking long enough
     * hands the encounter to a StareScene.
     */
    private void trackStare(ServerPlayer player) {
        int seconds = TiltedConfig.SERVER.stareSeconds.get();
        TiltedEntity c = creature();
        Watch w = watch(player);
        // A running scene allows staring only if it answers stares and is not listening. The quiet
        // window blocks staring only while no scene runs.
        if (seconds <= 0
                || needsIntroduction(profile(player))
                || c == null || c.m_21525_()
                || (scene != null && !(scene.answersStaring() && !scene.isListening()))
                || c.m_9236_() != player.m_9236_()
                || player.m_5833_()
                || w.inMenu
                || (scene == null && tick < profile(player).quietUntil)) {
            w.stareTicks = 0;
            w.stareUnseen = 0;
            return;
        }
        // A different player object, a different creature or a new placement restarts the count,
        // so a moved or replaced creature must be stared at afresh.
        if (w.starePlayer != player || !c.m_20148_().equals(w.stareActor)
                || c.placementVersion() != w.starePlacement) {
            w.stareUnseen = 0;
            w.stareTicks = 0;
            w.starePlayer = player;
            w.stareActor = c.m_20148_();
            w.starePlacement = c.placementVersion();
        }
        // Attention adds one tick. Looking away takes one back, and more than 20 ticks in a row
        // unseen clears the count. With STARE_NOTICED at 100, this means about five seconds of
        // attention, and short glances away cost little.
        if (attends(player, c)) {
            w.stareUnseen = 0;
            w.stareTicks++;
            if (w.stareTicks >= STARE_NOTICED) {
                int stared = w.stareTicks;
                w.stareTicks = 0;
                // inheritForced is false: a stare follow-up does not inherit forcing from the
                // scene it replaces.
                replaceScene(new StareScene(this, player, stared), player, false);
            }
            return;
        }
        w.stareTicks = Math.max(0, w.stareTicks - 1);
        if (++w.stareUnseen > 20) {
            w.stareTicks = 0;
        }
    }

    /** The closed opening of the player's home the creature stands outside of, if any. */
    @Nullable
    public Openings.Opening openingUnder(ServerLevel level, ServerPlayer player,
                                         TiltedEntity c) {
        Openings.Opening best = null;
        // Only openings whose outside spot is within 2.2 blocks of the creature count. Holes, open
        // doors and blocked openings are skipped.
        double bestDist = 2.2 * 2.2;
        for (Openings.Opening o : Openings.find(level, home(player),
                TiltedConfig.SERVER.baseRadius.get())) {
            if (o.isHole(level) || o.isOpenDoor(level) || o.isBlocked(level)) {
                continue;
            }
            double d = o.standOutside(level).m_82557_(c.m_20182_());
            if (d < bestDist) {
                bestDist = d;
                best = o;
            }
        }
        return best;
    }

    private void noteCloseCall(Scene finished) {
        Profile p = data.profile(finished.targetId());
        if (!TiltedConfig.SERVER.finalNight.get()
                || p.finalNightDue
                || !finished.countsAsCloseCall()
                || finished.admittedPresence() < Escalation.BREAK.minimumPresence()) {
            return;
        }
        p.closeCalls++;
        if (p.closeCalls >= TiltedConfig.SERVER.finalNightAfter.get()) {
            long time = server.m_129783_().m_46468_();
            p.finalNightDue = true;
            // Day index of the finale. The current day counts if the close call happened in its
            // first half, otherwise the next day: time 30,000 gives day 1, and time 37,000 gives
            // day 2.
            p.finalNightDay = time / 24_000 + ((time % 24_000) >= 12_000 ? 1 : 0);
        }
        data.m_77762_();
    }

    /**
     * The final night becomes ready only late on an overworld night, on or after its
     * due day, and only while no other scene but a withdrawal is running.
     */
    boolean finalNightReady(ServerPlayer player, Profile profile) {
        if (!profile.finalNightDue
                || !TiltedConfig.SERVER.finalNight.get()
                || player.m_7500_()
                || player.m_5833_()
                || !player.m_6084_()
                || player.m_213877_()
                || tick < profile.quietUntil) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        long time = level.m_46468_();
        return level.m_46472_() == Level.f_46428_
                && level.m_46462_()
                && (time % 24_000) > 13_200
                && (time / 24_000) >= profile.finalNightDay
                && (scene == null || scene instanceof WithdrawScene);
    }

    /** Everything the Director can do at a beat. */
    enum Beat {
        NOTHING, CREAK, HUSH, DISTANT_STEPS, SCREAM_FAR,
        FALSE_KNOCK, DOOR_DRIFT, DOOR_ECHO, SNUFF, MIMIC, RESTORE, COPY, ANSWER,
        WATCH_FAR, PEEK, WATCH_WINDOW, KNOCK, TRY_DOOR, BREAK_IN, INTRUDER, SIGHTING,
        MIRROR, REPAIR, CHASE, MENU,
        /** The finale. Hidden from ordinary Director selection. */
        FINAL_NIGHT,
        /** Resets the one-time introduction. */
        INTRODUCTION
    }

    static boolean isDaytime(Level level) {
        long time = Math.floorMod(level.m_46468_(), 24_000);
        // floorMod keeps negative times inside 0 to 23,999. Daytime spans 13,000 ticks of the day
        // and needs both dimension-type checks to pass.
        return level.m_6042_().f_223549_()
                && !level.m_6042_().m_63967_()
                && (time < 13_000 || time >= 23_000);
    }

    void chooseBeat(ServerPlayer player, Profile profile, Watch w, boolean night) {
        double activity = TiltedConfig.SERVER.activity.get();
        double share = activityShare(player.m_9236_(), night);
        if (share <= 0.0) {
            // No activity now; look again in a second.
            w.nextBeatAt = tick + 20;
            return;
        }
        // Delay until the next beat, in ticks. At activity 1 and full share, 55 + 0..94 seconds
        // gives 1,100 to 2,980 ticks. A day share of 0.5 doubles that. The floor is 20 ticks.
        double interval = (55 + random.m_188503_(95))
                * 20 / activity / share;
        long delay = (long) Math.max(20.0, interval);
        // A tiny or zero activity makes the interval huge or infinite, and the cast turns that
        // into Long.MAX_VALUE. This guard keeps tick + delay from overflowing, so such a player
        // simply gets no further beat.
        w.nextBeatAt = delay > Long.MAX_VALUE - tick ? Long.MAX_VALUE : tick + delay;

        // The schedule above advances even for spectators and creative players, so beats do not
        // pile up while they are skipped.
        if (player.m_5833_() || (player.m_7500_() && !TheTilted.DEBUG)) {
            return;
        }
        EnumMap<Beat, Double> weights = beatWeights(player, profile, w, night);
        Beat beat = pick(weights);
        if (beat != null && run(beat, player, profile, w)) {
            profile.lastBeat = beat.name();
            if (beat != Beat.NOTHING) {
                profile.normalCycleStarted();
            }
        }
    }

    /**
     * Share of the nominal activity rate: the configured day share in daylight,
     * the full rate at night or when it is dark around the player.
     */
    static double activityShare(Level level, boolean darkAroundPlayer) {
        return darkAroundPlayer || !isDaytime(level)
                ? 1.0
                : TiltedConfig.SERVER.dayActivity.get();
    }

    /** The weighted table the Director samples beats from. */
    EnumMap<Beat, Double> beatWeights(ServerPlayer player, Profile profile, Watch w,
                                      boolean night) {
        boolean quiet = tick < profile.quietUntil;
        EnumMap<Beat, Double> weights = new EnumMap<>(Beat.class);
        ServerLevel level = player.m_284548_();
        // Creature scenes need a free slot, and any running scene, even a withdrawal, blocks them
        // here.
        boolean creatureFree = scene == null;
        boolean isolated = isolated(player);
        // Openings are looked for within 10 blocks of the player, not around the base.
        boolean hasOpenings = w.inside && Escalation.WINDOW.permits(profile)
                && !Openings.find(level, player.m_20183_(), 10).isEmpty();

        // NOTHING keeps some beats empty.
        weights.put(Beat.NOTHING, 3.0);

        // Cheap, grounded, safe: the floor of the dread curve.
        if (w.atBase) {
            weights.put(Beat.CREAK, 4.0);
        }
        weights.put(Beat.HUSH, 1.2);
        if (night) {
            weights.put(Beat.DISTANT_STEPS, 1.6);
        }

        // This runs on every beat choice, before the broken-block list is read.
        Mimicry.forgetRebuilt(server(), data);
        if (!data.broken().isEmpty()
                && TiltedConfig.SERVER.mimicry.get()
                && griefing(level)) {
            weights.put(Beat.RESTORE, 4.0);
        }

        if (Escalation.MIMIC.permits(profile) && TiltedConfig.SERVER.mimicry.get()) {
            weights.put(Beat.MIMIC, 1.4);
        }
        if (Escalation.COPY.permits(profile) && TiltedConfig.SERVER.theCopy.get()) {
            weights.put(Beat.COPY, 1.3);
        }

        if (!quiet) {
            if (hasOpenings) {
                weights.put(Beat.FALSE_KNOCK, 2.0);
                weights.put(Beat.DOOR_DRIFT, 2.0);
                weights.put(Beat.DOOR_ECHO, 1.4);
            }

            if (Escalation.LIGHTS.permits(profile) && night
                    && TiltedConfig.SERVER.snuffing.get()) {
                weights.put(Beat.SNUFF, 2.4);
            }

            // Only worth doing if the player has actually knocked recently.
            if (hasOpenings && profile.knockPattern.length >= 2
                    && tick - profile.knockHeardAt < 6_000
                    && TiltedConfig.SERVER.callAndResponse.get()) {
                weights.put(Beat.ANSWER, 6.0);
            }

            if (creatureFree && night && Escalation.FAR_SCREAM.permits(profile)
                    && tick - w.lastFarScream > 24_000) {
                weights.put(Beat.SCREAM_FAR, 1.0);
            }

            // Creature scenes need a free creature and night; company nearby makes them rarer.
            if (creatureFree && night) {
                // Company within 48 blocks cuts creature-scene weights to 35 percent.
                double lone = isolated ? 1.0 : 0.35;
                weights.put(Beat.WATCH_FAR, 4.0 * lone);
                weights.put(Beat.PEEK, 3.0 * lone);
                if (hasOpenings) {
                    weights.put(Beat.WATCH_WINDOW, 3.0 * lone);
                }
                if (hasOpenings && Escalation.DOOR.permits(profile)) {
                    weights.put(Beat.KNOCK, 2.6 * lone);
                }
                if (hasOpenings && Escalation.ENTER.permits(profile)) {
                    weights.put(Beat.TRY_DOOR, 2.0 * lone);
                    weights.put(Beat.INTRUDER, 0.7 * lone);
                }
                if (hasOpenings && Escalation.BREAK.permits(profile)
                        && TiltedConfig.SERVER.breakIns.get()) {
                    weights.put(Beat.BREAK_IN, 1.6 * lone);
                }
                weights.put(Beat.SIGHTING, 2.8 * lone);
                if (Escalation.MIRROR.permits(profile) && TiltedConfig.SERVER.mirrorEncounters.get()) {
                    weights.put(Beat.MIRROR, 1.1 * lone);
                }
                if (w.atBase && TiltedConfig.SERVER.mimicry.get()
                        && (Escalation.MIMIC.permits(profile) || !data.broken().isEmpty())) {
                    // With broken blocks to restore, repair is weighted more than twice as high.
                    weights.put(Beat.REPAIR, data.broken().isEmpty() ? 0.9 : 2.2);
                }
            }
        }

        // Never the same beat twice in a row.
        if (profile.lastBeat != null) {
            // lastBeat is stored as text. A name that no longer matches a Beat (such as a chase
            // variant) throws here and is ignored.
            try {
                weights.remove(Beat.valueOf(profile.lastBeat));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // While music protects the player, beats that need close access are dropped.
        boolean music = musicProtects(player);
        // This final filter applies the escalation grade of every beat, including the ones added
        // above without an explicit grade check.
        weights.entrySet().removeIf(entry -> !Escalation.forBeat(entry.getKey()).permits(profile)
                || (music && Escalation.forBeat(entry.getKey()).requiresCloseAccess()));
        return weights;
    }

    @Nullable
    private Beat pick(EnumMap<Beat, Double> weights) {
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return null;
        }
        // Weighted draw. For example, with NOTHING 3.0 and HUSH 1.2 the total is 4.2, and r below
        // 3.0 picks NOTHING. EnumMap iterates in declaration order, so the draw is repeatable for
        // a given random value. The trailing null is reached only by rounding.
        double r = random.m_188500_() * total;
        for (Map.Entry<Beat, Double> e : weights.entrySet()) {
            r -= e.getValue();
            if (r <= 0) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Runs one beat. Returns false only if it could not happen this time. */
    public boolean run(Beat beat, ServerPlayer player, Profile profile, Watch w) {
        if (!Feature.forBeat(beat).enabled() || !allows(player, Escalation.forBeat(beat))
                || (forcedPlayer != player && needsIntroduction(profile) && beat != Beat.NOTHING)) {
            return false;
        }
        return switch (beat) {
            case NOTHING -> true;
            case CREAK -> Tells.creak(this, player, profile);
            case HUSH -> Tells.hush(this, player);
            case DISTANT_STEPS -> Tells.distantSteps(this, player);
            case SCREAM_FAR -> Tells.screamFar(this, player, w);
            case FALSE_KNOCK -> Tells.falseKnock(this, player, profile);
            case DOOR_DRIFT -> Tells.doorDrift(this, player, profile);
            case DOOR_ECHO -> Tells.echoNearestDoor(this, player);
            case SNUFF -> Tells.snuff(this, player, profile);
            case MIMIC -> Tells.mimic(this, player, profile);
            case RESTORE -> Tells.restore(this, player);
            case COPY -> Tells.copyStep(this, player, profile,
                    24 + random.m_188503_(40));
            case ANSWER -> Tells.answerKnock(this, player, profile);
            case WATCH_FAR -> startScene(new WatchScene(this, player, WatchScene.Kind.FAR), player);
            case PEEK -> startScene(new WatchScene(this, player, WatchScene.Kind.COVER), player);
            case WATCH_WINDOW -> startScene(
                    new WatchScene(this, player, WatchScene.Kind.WINDOW), player);
            case KNOCK -> startScene(new KnockScene(this, player), player);
            case TRY_DOOR -> startScene(BreakInScene.tryingOnly(this, player), player);
            case BREAK_IN -> startScene(new BreakInScene(this, player), player);
            case INTRUDER -> startScene(
                    ChaseScene.ofVariant(this, player, ChaseScene.Variant.INSIDE), player);
            case SIGHTING -> startScene(new SightingScene(this, player), player);
            case MIRROR -> startScene(new MirrorScene(this, player), player);
            case REPAIR -> startScene(new RepairScene(this, player), player);
            case CHASE -> startScene(ChaseScene.fromSighting(this, player), player);
            case MENU -> startScene(new MenuApproachScene(this, player), player);
            case INTRODUCTION -> {
                // Reset this player's one-time introduction so it becomes due again.
                profile.introduced = false;
                profile.introductionOutcome = Profile.IntroductionOutcome.PENDING;
                // Setting the counter to the 1200-tick threshold makes the introduction eligible
                // at the next per-second pass.
                profile.introductionTicks = 1200;
                profile.introductionWaitTicks = 0;
                profile.introductionRetryAt = 0;
                profile.quietUntil = 0;
                data.m_77762_();
                yield true;
            }
            case FINAL_NIGHT -> {
                // Mark the finale due now and start it at once if it is already night.
                profile.finalNightDue = true;
                // Day 0 makes the due-day check always pass. By day the beat reports success and
                // the finale starts on the next qualifying night.
                profile.finalNightDay = 0;
                data.m_77762_();
                // Outside the night the beat counts as done without starting a scene.
                yield !player.m_284548_().m_46462_()
                        || startScene(new FinalNightScene(this, player), player);
            }
        };
    }

    /** Runs a specific beat on a specific player, bypassing its escalation grade. */
    public boolean run(String beat, ServerPlayer player) {
        // The previous forced player is restored in finally, so nested or failing forced runs do
        // not leak the forced state.
        ServerPlayer previousForce = forcedPlayer;
        forcedPlayer = player;
        try {
            boolean ran;
            if (beat.startsWith("CHASE_")) {
                ChaseScene.Variant variant =
                        ChaseScene.Variant.valueOf(beat.substring("CHASE_".length()));
                ran = startScene(ChaseScene.ofVariant(this, player, variant), player);
            } else {
                // Beat.valueOf is case-sensitive, so names must arrive in upper case, while
                // beatNames() lists them in lower case. An unknown name throws
                // IllegalArgumentException, which is caught below and reported as false.
                ran = run(Beat.valueOf(beat), player, profile(player), watch(player));
            }
            if (ran && !beat.equals(Beat.INTRODUCTION.name())) {
                // Only a beat that actually ran restarts the normal cycle.
                profile(player).normalCycleStarted();
                data.m_77762_();
            }
            return ran;
        } catch (IllegalArgumentException unknown) {
            return false;
        } finally {
            forcedPlayer = previousForce;
        }
    }

    /**
     * The single gate for escalation and proximity policy. A forced player skips the
     * escalation grade but not the proximity rule.
     */
    public boolean allows(ServerPlayer player, Escalation action) {
        // Proximity is checked even for a forced player.
        return allowsProximity(player, action)
                && (forcedPlayer == player || action.permits(profile(player)));
    }

    /** With the jukebox aversion, music around the player keeps the creature away. */
    public boolean musicProtects(ServerPlayer player) {
        return data.quirks().aversion == Quirks.Aversion.JUKEBOX
                && avoids(player.m_284548_(), player.m_20183_());
    }

    /** Actions that need close access are refused while music protects the player. */
    public boolean allowsProximity(ServerPlayer player, Escalation action) {
        return !action.requiresCloseAccess() || !musicProtects(player);
    }

    /** Whether the creature's aversion forbids this exact spot. */
    public boolean avoids(ServerLevel level, BlockPos feet) {
        // A radius of 0 captures only the single spot being tested.
        return !AversionField.capture(level, data.quirks().aversion, feet, 0).permits(feet);
    }

    /**
     * Captures the field once, then reuses that predicate for the sweep.
     */
    public Spots.Search places(ServerLevel level, Vec3 center) {
        // The field is captured once with a 64-block reach and reused for every candidate spot.
        AversionField field = AversionField.capture(level, data.quirks().aversion,
                BlockPos.m_274446_(center), 64);
        return Spots.around(level, center).where(field::permits);
    }

    /** Simulation hook: drive offline turns directly. */
    public int simulateAbsence(ServerPlayer player, long minutes) {
        return OfflineTurn.simulate(this, player, profile(player), minutes);
    }

    public static List<String> beatNames() {
        List<String> names = new ArrayList<>();
        for (Beat b : Beat.values()) {
            names.add(b.name().toLowerCase(Locale.ROOT));
        }
        for (ChaseScene.Variant v : ChaseScene.Variant.values()) {
            names.add("chase_" + v.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    public boolean startScene(Scene next, ServerPlayer target) {
        if (creature() != null && creature.m_9236_() != target.m_9236_()) {
            return false;
        }
        // Forcing is applied before eligible() runs, so a forced scene is judged as forced.
        if (forcedPlayer == target) {
            next.forceProgression();
        }
        if (!next.eligible(target)) {
            return false;
        }
        // A forced scene may occupy a quiet player. Ordinary scenes must still wait
        // out the quiet window.
        if (!next.progressionForced() && !(next instanceof WithdrawScene)
                && !(next instanceof IntroductionScene)
                && !next.continuesEncounter()
                && tick < profile(target).quietUntil) {
            return false;
        }
        if (scene != null && !(scene instanceof WithdrawScene)) {
            return false;
        }
        /*
         * Only a withdrawal can be superseded. It is put back if the new scene fails
         * to begin while the creature is still alive.
         */
        Scene previous = scene;
        if (previous != null) {
            scene = null;
        }
        if (creature != null && creature.m_6084_()) {
            next.adopt(creature);
        }
        boolean ok;
        try {
            ok = next.begin(target);
        } catch (RuntimeException e) {
             TheTilted.LOG.error("Scene {} could not begin", next.name(), e);
            ok = false;
        }
        if (!ok) {
            next.end();
            if (previous != null && creature != null && creature.m_6084_()) {
                scene = previous;
            }
            return false;
        }
        if (previous != null) {
            previous.end();
        }
        scene = next;
        if (next.creature() != null) {
            creature = next.creature();
        }
        return true;
    }

    /**
     * Ends the current scene and hands the living creature to the next one; an
     * ineligible or failing follow-up becomes a withdrawal.
     */
    public void replaceScene(Scene next, ServerPlayer target) {
        replaceScene(next, target, true);
    }

    private void replaceScene(Scene next, ServerPlayer target, boolean inheritForced) {
        if (creature() != null && creature.m_9236_() != target.m_9236_()) {
            return;
        }
        // A follow-up of a forced scene stays forced for the same player.
        if (forcedPlayer == target
                || (inheritForced && scene != null
                && scene.progressionForced()
                && scene.targetId().equals(target.m_20148_()))) {
            next.forceProgression();
        }
        if (!next.eligible(target)) {
            next = new WithdrawScene(this, target);
        }
        // Unlike startScene(), this ends any current scene first, whatever its kind. If the
        // follow-up cannot begin and the creature is dead, no scene runs afterwards.
        if (scene != null) {
            scene.end();
        }
        scene = null;
        if (creature != null && creature.m_6084_()) {
            next.adopt(creature);
        }
        boolean ok;
        try {
            ok = next.begin(target);
        } catch (RuntimeException e) {
            TheTilted.LOG.error("Scene {} could not begin", next.name(), e);
            ok = false;
        }
        if (ok) {
            scene = next;
            if (next.creature() != null) {
                creature = next.creature();
            }
        } else if (creature != null && creature.m_6084_()) {
            // If the next scene could not begin, withdraw the creature instead of
            // leaving it standing.
            Scene withdraw = new WithdrawScene(this, target);
            withdraw.adopt(creature);
            if (withdraw.begin(target)) {
                scene = withdraw;
            } else {
                discardWhenUnseen();
            }
        }
    }

    /**
     * A completed spike is followed by a configured quiet window, and the next
     * scheduled beat is pushed back at least a minute.
     */
    public void quietAfterSpike(UUID playerId) {
        Profile p = data.profile(playerId);
        int minutes = TiltedConfig.SERVER.quietAfterSpikeMinutes.get();
        p.quietUntil = Math.max(p.quietUntil,
                tick + minutes * 1_200L
                        + random.m_188503_(Math.max(1, minutes * 1_200)));
        p.lastSpike = tick;
        // An offline player has no Watch, and only the profile quiet applies.
        Watch w = watches.get(playerId);
        if (w != null) {
            w.nextBeatAt = Math.max(w.nextBeatAt, tick + 1_200L);
        }
        data.m_77762_();
    }

    /** Cancels the current scene and removes the creature. */
    public void dismiss(@Nullable ServerPlayer witness) {
        Scene cancelled = scene;
        // The field is cleared before end() runs, so anything end() triggers sees no current
        // scene.
        scene = null;
        if (cancelled != null) {
            cancelled.end();
            if (cancelled.isSpike()) {
                quietAfterSpike(cancelled.targetId());
            }
        }
        TiltedEntity actor = creature();
        if (actor == null) {
            return;
        }
        // An introduction leaves no trace behind.
        boolean gone = cancelled instanceof IntroductionScene
                ? vanishQuietly() : vanish(witness);
        // A creature still in sight is removed at once, without a trace.
        if (!gone) {
            // Still watched: remove it anyway.
            actor.m_146870_();
            creature = null;
        }
    }

    /** Where night threats are oriented: the current shelter, else the claimed base. */
    @Nullable
    public BlockPos home(ServerPlayer player) {
        if (Shelter.isInside(player.m_9236_(), player.m_20183_())) {
            return player.m_20183_();
        }
        Profile p = profile(player);
        return p.base.center() != null && p.base.dimension().equals(player.m_9236_().m_46472_())
                ? p.base.center() : null;
    }

    public String whyNot(String beat, ServerPlayer player) {
        TiltedEntity c = creature();
        if (c != null && c.m_9236_() == player.m_9236_()
                && Watchers.seenByAnyone((ServerLevel) c.m_9236_(), c)) {
            return "seen";
        }
        ServerLevel level = player.m_284548_();
        return switch (beat) {
            case "KNOCK", "TRY_DOOR", "BREAK_IN", "WATCH_WINDOW", "ANSWER",
                    "FALSE_KNOCK", "DOOR_DRIFT", "DOOR_ECHO" -> {
                var home = home(player);
                if (home == null) {
                    yield "nobase";
                }
                var all = Openings.find(level, home, TiltedConfig.SERVER.baseRadius.get());
                if (all.isEmpty()) {
                    yield "noopenings";
                }
                yield switch (beat) {
                    case "TRY_DOOR", "DOOR_DRIFT", "DOOR_ECHO" -> (beat.equals("TRY_DOOR")
                            ? all.stream().anyMatch(o -> o.type() == Openings.Type.DOOR
                            && !o.isOpenDoor(level))
                            : all.stream().anyMatch(o -> o.type() == Openings.Type.DOOR))
                            ? "unseenspot" : "nodoor";
                    case "KNOCK", "BREAK_IN" ->
                            all.stream().allMatch(o -> o.isHole(level) || o.isOpenDoor(level))
                                    ? "nothingtoknock" : "unseenspot";
                    case "WATCH_WINDOW" -> all.stream().anyMatch(o -> o.type() == Openings.Type.WINDOW)
                            ? "windowview" : "nowindow";
                    case "ANSWER" -> profile(player).knockPattern.length < 2
                            ? "noknock" : "unseenspot";
                    default -> "unseenspot";
                };
            }
            case "INTRUDER", "CHASE_INSIDE" ->
                    Shelter.isInside(level, player.m_20183_()) ? "unseenspot" : "notinside";
            case "PEEK" -> "nocover";
            default -> "failed";
        };
    }

    /** No other non-spectating player within 48 blocks. */
    public boolean isolated(ServerPlayer player) {
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other != player && !other.m_5833_()
                    && other.m_20280_(player) < 2304.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the single creature at the given feet position, moving the existing one
     * when possible. Returns null where it must not appear.
     */
    @Nullable
    public TiltedEntity manifest(ServerLevel level, Vec3 feet, float yaw) {
        return manifest(level, feet, yaw, entity -> {});
    }

    /** As above, letting the caller prepare the entity before it is placed in the world. */
    @Nullable
    public TiltedEntity manifest(ServerLevel level, Vec3 feet, float yaw,
                                 Consumer<TiltedEntity> prepare) {
        if (avoids(level, BlockPos.m_274446_(feet))
                || Watchers.anyoneSeesFigureAt(level, feet)) {
            return null;
        }
        TiltedEntity c = creature();
        if (c != null) {
            // An unseen creature in the same level is moved instead of spawned. A seen one, or one
            // in the same level that is watched, blocks the manifestation.
            if (c.m_9236_() == level && !Watchers.seenByAnyone((ServerLevel) c.m_9236_(), c)) {
                // One copy per world. Move the existing one rather than spawning another.
                c.setAversion(data.quirks().aversion);
                c.place(feet, yaw);
                c.rerollMouth();
                prepare.accept(c);
                return c;
            }
            if (c.m_9236_() == level || Watchers.seenByAnyone((ServerLevel) c.m_9236_(), c)) {
                return null;
            }
            // An unseen copy in another dimension is dropped before spawning here.
            c.m_146870_();
            creature = null;
        }
        TiltedEntity e = TiltedEntities.TILTED.get().m_20615_(level);
        if (e == null) {
            return null;
        }
        e.setAversion(data.quirks().aversion);
        e.place(feet, yaw);
        e.m_6518_(level, level.m_6436_(BlockPos.m_274446_(feet)),
                MobSpawnType.EVENT, null, null);
        e.m_21530_(); // never despawns on its own
        prepare.accept(e);
        // Only a spawn the world accepted becomes the creature.
        if (!level.m_7967_(e)) {
            e.m_146870_();
            return null;
        }
        creature = e;
        return e;
    }

    /** Moves the living copy immediately, rechecking placement only at this commit. */
    public boolean relocate(TiltedEntity c, ServerPlayer target, Vec3 feet, float yaw) {
        ServerLevel level = (ServerLevel) c.m_9236_();
        // All checks are repeated at the moment of the move, so a spot chosen earlier may be
        // refused now.
        if (target.m_9236_() != level || avoids(level, BlockPos.m_274446_(feet))
                || Watchers.seenByAnyone(level, c) || Watchers.anyoneSeesFigureAt(level, feet)) {
            return false;
        }
        c.place(feet, yaw);
        return true;
    }

    /** Removes the body only once no observer can witness the disappearance. */
    public boolean vanish(@Nullable ServerPlayer witness) {
        return vanish(witness, true);
    }

    /** Like {@link #vanish(ServerPlayer)}, but leaves no trace behind. */
    public boolean vanishQuietly() {
        return vanish(null, false);
    }

    private boolean vanish(@Nullable ServerPlayer witness, boolean leaveTrace) {
        TiltedEntity c = creature();
        if (c == null) {
            return true;
        }
        if (Watchers.seenByAnyone((ServerLevel) c.m_9236_(), c)) {
            return false;
        }
        if (leaveTrace) {
            leaveCandle(c);
        }
        c.m_146870_();
        creature = null;
        return true;
    }

    /** With the candle obsession, sometimes leaves a candle where it stood, if griefing is on. */
    private void leaveCandle(TiltedEntity c) {
        if (data.quirks().obsession == Quirks.Obsession.CANDLES
                && random.m_188501_() < 0.35f
                && griefing((ServerLevel) c.m_9236_())) {
            Mimicry.placeCandleAt((ServerLevel) c.m_9236_(), data, c.m_20183_(), random);
        }
    }

    /** Re-tries removal of an unseen body every two seconds. */
    private void discardWhenUnseen() {
        TiltedEntity c = creature();
        if (c == null) {
            return;
        }
        // Leave a creature the current scene has adopted.
        if (scene != null && scene.creature() == c) {
            return;
        }
        if (!Watchers.seenByAnyone((ServerLevel) c.m_9236_(), c)) {
            c.m_146870_();
            creature = null;
        } else {
            // Retries every 40 ticks for as long as the creature stays in sight.
            later(40,
                    this::discardWhenUnseen);
        }
    }

    /**
     * Takes over a creature entity the Director does not own yet; a second one is
     * removed so only one copy exists.
     */
    public void adoptStray(TiltedEntity entity) {
        if (server == null || entity.m_21525_()) {
            return;
        }
        // The stray is removed rather than adopted when a different living creature already
        // exists.
        if (creature() != null && creature() != entity) {
            entity.m_146870_();
            return;
        }
        creature = entity;
        entity.setAversion(data.quirks().aversion);
        if (scene == null) {
            // Without a scene an adopted copy would stand forever. Start the
            // smallest scene for whoever is nearest.
            ServerPlayer nearest = (ServerPlayer) entity.m_9236_().m_45930_(
                    entity, 96.0);
            if (nearest != null) {
                Scene s = new WatchScene(this, nearest, WatchScene.Kind.STAY);
                s.adopt(entity);
                if (s.begin(nearest)) {
                    scene = s;
                }
            }
        }
    }

    /** Runs an action after the given number of ticks (at least one). */
    public void later(int ticks, Runnable action) {
        // Every action is scheduled at least one tick ahead. runTimeline() collects the due
        // entries before running any of them, so an action that schedules another always lands on
        // a later tick and never in the pass that is already running.
        timeline.add(new Timed(tick + Math.max(1, ticks), action));
    }

    /**
     * Schedules an action for one concrete player; it runs only if that same player
     * object is still online, alive and in the same level.
     */
    public void later(ServerPlayer recipient, int ticks, Runnable action) {
        ServerLevel level = recipient.m_284548_();
        later(ticks, () -> {
            // Comparing the object rather than only the UUID drops the action after a relog,
            // because a new login brings a different player object. A level change since
            // scheduling also drops it.
            if (player(recipient.m_20148_()) == recipient
                    && recipient.m_6084_()
                    && !recipient.m_213877_()
                    && recipient.m_9236_() == level) {
                action.run();
            }
        });
    }

    /** As below, without a feature toggle. */
    public void later(ServerPlayer recipient, Escalation requirement, int ticks, Runnable action) {
        later(recipient, requirement, Feature.ALWAYS, ticks, action);
    }

    /** Commit-time identity, global enablement, and current policy gate. */
    public void later(ServerPlayer recipient, Escalation escalation,
                      Feature feature, int ticks, Runnable action) {
        if (!feature.enabled()) {
            return;
        }
        // A forced player stays forced when the action runs; everyone else is
        // rechecked against grade, introduction and quiet at that moment.
        boolean forced = forcedPlayer == recipient;
        later(recipient, ticks, () -> {
            if (!feature.enabled()) {
                return;
            }
            Profile profile = profile(recipient);
            if (!allowsProximity(recipient, escalation)) {
                return;
            }
            if (!forced
                    && (!escalation.permits(profile)
                    || needsIntroduction(profile)
                    || tick < profile.quietUntil)) {
                return;
            }
            ServerPlayer previousForce = forcedPlayer;
            if (forced) {
                forcedPlayer = recipient;
            }
            try {
                action.run();
            } finally {
                forcedPlayer = previousForce;
            }
        });
    }

    /**
     * A delayed action owned by a scene runs only while that scene is still current;
     * while it is listening, the action waits tick by tick.
     */
    public void later(@Nullable Scene owner, int ticks, Runnable action) {
        if (owner == null) {
            return;
        }
        later(ticks, () -> {
            if (scene != owner) {
                return;
            }
            // While its scene is listening, the action is pushed back one tick at a time. It runs
            // as soon as listening ends, and it is dropped if the scene can no longer act or is no
            // longer current.
            if (owner.isListening()) {
                later(owner, 1, action);
            } else if (owner.canAct()) {
                action.run();
            }
        });
    }

    private void runTimeline() {
        if (timeline.isEmpty()) {
            return;
        }
        // Due entries are moved out first and run afterwards. Actions can then call later() while
        // this list is being processed without touching the iterator, and one failing action is
        // logged without stopping the rest.
        List<Timed> due = new ArrayList<>();
        Iterator<Timed> it = timeline.iterator();
        while (it.hasNext()) {
            Timed t = it.next();
            if (t.at() <= tick) {
                due.add(t);
                it.remove();
            }
        }
        for (Timed t : due) {
            try {
                t.action().run();
            } catch (RuntimeException e) {
                TheTilted.LOG.error("Timed action failed", e);
            }
        }
    }

    /** Whether the mob griefing gamerule is on. */
    public boolean griefing(ServerLevel level) {
        return level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /**
     * Animals and villagers near the creature stop moving horizontally and look at it.
     */
    private void stillAnimals() {
        TiltedEntity c = creature();
        if (c == null || scene instanceof IntroductionScene) {
            return;
        }
        for (Mob m : c.m_9236_().m_6443_(Mob.class,
                c.m_20191_().m_82400_(14.0),
                m -> m instanceof Animal || m instanceof TamableAnimal
                        || m instanceof AbstractVillager)) {
            m.m_21573_().m_26573_();
            // Multiplying by (0, 1, 0) clears horizontal motion but keeps falling.
            m.m_20256_(m.m_20184_().m_82542_(0, 1, 0));
            m.m_21563_().m_24960_(c, 10.0f, 30.0f); // eyes on it
            m.f_21363_ = -200; // holds back its ambient sound
        }
    }

    /** Screen dread is personal: it follows what this player has recently seen. */
    TiltedNetwork.Dread dreadFor(ServerPlayer player) {
        Watch w = watch(player);
        TiltedEntity actor = creature();
        boolean chase = scene instanceof ChaseScene;
        boolean last = scene instanceof FinalNightScene finale && finale.hunting();
        // 81.0 is 9 blocks squared. Breathing is signalled only while the creature is close but
        // not in sight.
        boolean breathing = actor != null && actor.m_9236_() == player.m_9236_()
                && actor.m_20280_(player) < 81.0
                && !(scene instanceof IntroductionScene)
                && !needsIntroduction(profile(player))
                && !Watchers.sees(player, actor);

        boolean threat = (chase || last) && actor != null && actor.m_9236_() == player.m_9236_()
                && scene.creature() == actor && scene.targetId().equals(player.m_20148_())
                && scene.eligible(player) && !needsIntroduction(profile(player));
        UUID actorId = actor == null ? null : actor.m_20148_();
        int placement = actor == null ? -1 : actor.placementVersion();
        // Any change of scene, actor or placement clears recognition. The threat effect then shows
        // only after the player has observed the creature again.
        if (!threat || w.effectScene != scene
                || !Objects.equals(w.effectActor, actorId)
                || w.effectPlacement != placement) {
            // A new scene, actor or placement must be seen again before the threat shows.
            w.threatRecognized = false;
            w.effectScene = threat ? scene : null;
            w.effectActor = threat ? actorId : null;
            w.effectPlacement = placement;
        }
        if (threat && recentlyObserved(player, actor)) {
            w.threatRecognized = true;
        }
        if (threat && w.threatRecognized) {
            return new TiltedNetwork.Dread(last ? 0.32f : 0.28f,
                    0.18f, chase, breathing, last);
        }
        return new TiltedNetwork.Dread(0f, 0f, false, breathing, false);
    }

    private void sendDread(List<ServerPlayer> players) {
        for (ServerPlayer p : players) {
            var state = dreadFor(p);
            float dread = state.dread();
            float silence = state.silence();
            boolean chase = state.chase();
            boolean near = state.near();
            boolean last = state.last();
            Watch w = watch(p);
            boolean active = dread > 0 || silence > 0 || chase || near || last;
            boolean changed = Math.abs(dread - w.sentDread) > 0.01f
                    || Math.abs(silence - w.sentSilence) > 0.01f
                    || chase != w.sentChase
                    || near != w.sentNear
                    || last != w.sentLast;
            // Unchanged states are resent at most once every 20 ticks while active, and never
            // while idle. Changes smaller than 0.01 do not count. This runs every fifth tick.
            if (!changed && (!active || tick - w.sentAt < 20)) {
                continue;
            }
            w.sentDread = dread;
            w.sentSilence = silence;
            w.sentChase = chase;
            w.sentNear = near;
            w.sentLast = last;
            w.sentAt = tick;
            TiltedNetwork.send(p, new TiltedNetwork.Dread(dread, silence, chase, near, last));
        }
    }

    public void cue(ServerPlayer player, TiltedNetwork.Cue.Kind kind, Vec3 pos, float strength) {
        if (!allowsCue(player, kind)) {
            return;
        }
        if (kind == TiltedNetwork.Cue.Kind.STATIC_SWELL) {
            watch(player).staticAt = tick;
        }
        TiltedNetwork.send(player,
                TiltedNetwork.Cue.at(kind, pos, strength));
    }

    boolean allowsCue(ServerPlayer player, TiltedNetwork.Cue.Kind kind) {
        // During an introduction every other cue is suppressed, whoever it is meant for.
        if (scene instanceof IntroductionScene) {
            // During the introduction only breath, static cut and release are sent.
            return kind == TiltedNetwork.Cue.Kind.BREATH
                    || kind == TiltedNetwork.Cue.Kind.STATIC_CUT
                    || kind == TiltedNetwork.Cue.Kind.RELEASE;
        }
        if (kind != TiltedNetwork.Cue.Kind.STATIC_SWELL
                && kind != TiltedNetwork.Cue.Kind.SCREAM) {
            if (kind != TiltedNetwork.Cue.Kind.FINAL_NIGHT
                    && kind != TiltedNetwork.Cue.Kind.HIT
                    && kind != TiltedNetwork.Cue.Kind.VANISH) {
                return true;
            }
            TiltedEntity actor = creature();
            // These cues need the creature in this world and recently noticed by the player.
            return player.m_6084_() && !player.m_213877_()
                    && actor != null
                    && actor.m_9236_() == player.m_9236_()
                    && notices(player, actor)
                    && (kind != TiltedNetwork.Cue.Kind.STATIC_SWELL
                    || tick - watch(player).staticAt >= 80L);
        }
        // Static swells and screams likewise need the noticed creature; swells are
        // also spaced at least four seconds apart.
        TiltedEntity actor = creature();
        return player.m_6084_() && !player.m_213877_()
                && actor != null
                && actor.m_9236_() == player.m_9236_()
                && notices(player, actor)
                && (kind != TiltedNetwork.Cue.Kind.STATIC_SWELL
                || tick - watch(player).staticAt >= 80L);
    }

    /**
     * Records a client report that the player saw the creature at a point near it,
     * after checking the report against the server's own state.
     */
    public void onObserved(ServerPlayer player, UUID actorId,
                           int placement, Vec3 point) {
        TiltedEntity actor = creature();
        // The client report is accepted only for the current creature, its current placement and
        // UUID, finite coordinates, a point within 6 blocks of it (36 squared), a loaded position,
        // and a point the server agrees is in view.
        if (actor == null || actor.m_9236_() != player.m_9236_()
                || (scene != null && scene.creature() != actor)
                || !actor.m_20148_().equals(actorId)
                || actor.placementVersion() != placement
                || watch(player).inMenu
                || !Double.isFinite(point.f_82479_)
                || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)
                || actor.m_20182_().m_82557_(point) > 36.0
                || !player.m_284548_().m_46805_(BlockPos.m_274446_(point))
                || !Watchers.sees(player, actor)
                || !Watchers.seesPointInView(player, point)) {
            return;
        }
        Watch w = watch(player);
        w.observedScene = scene;
        w.observedActor = actorId;
        w.observedPlacement = placement;
        w.observedAt = tick;
        w.observedOffset = point.m_82546_(actor.m_20182_());
        w.observedPlayer = player;
    }

    /** The player is focusing on the point of the creature they were seen observing. */
    public boolean attends(ServerPlayer player, TiltedEntity actor) {
        Watch w = watch(player);
        return !w.inMenu && player.m_9236_() == actor.m_9236_()
                && actor.m_6084_()
                && observedPlacement(player, w, actor)
                && Watchers.focuses(player, actor.m_20182_().m_82549_(w.observedOffset));
    }

    /** The observed point is still inside the player's current view. */
    public boolean notices(ServerPlayer player, TiltedEntity actor) {
        Watch w = watch(player);
        return !w.inMenu && actor.m_9236_() == player.m_9236_() && actor.m_6084_()
                && recentlyObserved(player, actor)
                && w.observedOffset != null
                && Watchers.seesPointInView(player, actor.m_20182_().m_82549_(w.observedOffset));
    }

    /** Observed within the last second, during the current scene. */
    private boolean recentlyObserved(ServerPlayer player, TiltedEntity actor) {
        Watch w = watch(player);
        return w.observedScene == scene && observedPlacement(player, w, actor);
    }

    private boolean observedPlacement(ServerPlayer player, Watch w, TiltedEntity actor) {
        long elapsed = tick - w.observedAt;
        return w.observedPlayer == player
                && actor.m_20148_().equals(w.observedActor)
                && actor.placementVersion() == w.observedPlacement
                && w.observedOffset != null
                && elapsed >= 0 && elapsed <= 20;
    }

    /** A positional sound sent to this client only. */
    public void playTo(ServerPlayer player, Supplier<SoundEvent> sound,
                       Vec3 pos, float volume, float pitch) {
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                Holder.m_205709_(sound.get()), SoundSource.HOSTILE,
                pos.f_82479_, pos.f_82480_, pos.f_82481_,
                volume, pitch, random.m_188505_()));
    }

    /** Records the attack habit and lets the owning scene react. */
    public void onAttacked(TiltedEntity entity, ServerPlayer player) {
        Watch w = watch(player);
        // 600 ticks is 30 seconds. Each counted attack adds 0.5 to the habit.
        if (tick - w.attackCountedAt > 600) { // counted at most once per 30 seconds
            w.attackCountedAt = tick;
            profile(player).habits[Habit.ATTACK.ordinal()] += 0.5f;
        }
        if (scene != null && scene.creature() == entity && scene.canAct()) {
            scene.onAttacked(player);
        }
    }

    public void onFellOutOfWorld(TiltedEntity entity) {
        if (!vanish(null)) {
            entity.m_146870_();
            creature = null;
        }
    }

    public void onScreen(ServerPlayer player, boolean open, boolean discoveryMenu) {
        Watch w = watch(player);
        w.inMenu = open;
        // The discovery-menu start time is stamped only on entering that menu, not on every
        // report.
        if (discoveryMenu && !w.inDiscoveryMenu) {
            w.discoveryMenuSince = tick;
        }
        w.inDiscoveryMenu = open && discoveryMenu;
        if (!open || needsIntroduction(profile(player))
                || !Escalation.APPROACH.permits(profile(player))
                || !TiltedConfig.SERVER.menuMechanic.get()) {
            return;
        }
        /*
         * An open menu either lets a running scene that allows it advance to the
         * menu approach, or, at night with nothing running, gets a small chance to
         * start one.
         */
        Profile profile = profile(player);
        if (scene != null && !scene.isListening()
                && scene.targetId().equals(player.m_20148_())
                && scene.allowsMenuAdvance()
                && creature() != null) {
            replaceScene(new MenuApproachScene(this, player), player, false);
        } else if (scene == null && Darkness.nightAround(player.m_9236_(), player.m_20183_())
                && tick >= profile.quietUntil
                && tick - w.menuGambleAt > 6_000
                && !Beat.MENU.name().equals(profile.lastBeat)
                && random.m_188501_() < 0.16f
                        * TiltedConfig.SERVER.activity.get()
                && startScene(new MenuApproachScene(this, player), player)) {
            w.menuGambleAt = tick;
            profile.lastBeat = Beat.MENU.name();
            // After a menu approach the next beat waits at least a minute.
            w.nextBeatAt = Math.max(w.nextBeatAt, tick + 1_200);
        }
    }

    public void onLogin(ServerPlayer player) {
        Profile profile = profile(player);
        Watch w = watch(player);

        // The grace after login is 600 to 1,499 ticks.
        w.nextBeatAt = tick + 600 + random.m_188503_(900); // 30s - 75s grace

        // Settle the time spent offline.
        profile.lastSeenMillis = System.currentTimeMillis();
        if (needsIntroduction(profile)) {
            // Nothing is owed for time before the introduction.
            profile.lastLogoutMillis = 0;
            profile.pendingTurnActions = 0;
        } else {
            OfflineTurn.owe(profile);
        }

        // A chase interrupted by logout resumes a few seconds after login.
        if (profile.pendingChaseTicks > 0) {
            // The chase resumes 100 to 159 ticks after login.
            w.pendingChaseAt = tick + 100 + random.m_188503_(60);
        }
        data.m_77762_();
    }

    boolean resumePendingChase(ServerPlayer player) {
        Profile profile = profile(player);
        if (profile.pendingChaseTicks <= 0) {
            return false;
        }
        if (!Escalation.CHASE.permits(profile)) {
            // Drop a pending chase the profile no longer permits.
            profile.pendingChaseTicks = 0;
            profile.pendingHit = false;
            profile.pendingChasePresence = 0.0f;
            data.m_77762_();
            return false;
        }
        Watch w = watch(player);
        if (!player.m_6084_() || player.m_213877_()
                || player.m_7500_() || player.m_5833_()
                || tick < w.pendingChaseAt) {
            // Returning true while the chase waits keeps ordinary beats away until it resumes or
            // is dropped.
            return true;
        }
        if (scene != null && !(scene instanceof WithdrawScene)) {
            return true;
        }
        // The retry is armed before the attempt, so a failed start is tried again after 40 ticks.
        w.pendingChaseAt = tick + 40; // retry in two seconds if it cannot start
        if (startScene(ChaseScene.resumed(this, player, profile.pendingChaseTicks,
                profile.pendingHit, profile.pendingChasePresence), player)) {
            profile.pendingChaseTicks = 0;
            profile.pendingHit = false;
            profile.pendingChasePresence = 0.0f;
            data.m_77762_();
        }
        return true;
    }

    public void onLogout(ServerPlayer player) {
        Profile profile = profile(player);
        // Login settles the offline time from this timestamp.
        profile.lastLogoutMillis = System.currentTimeMillis();
        profile.lastSeenMillis = profile.lastLogoutMillis;
        // A running chase is stored so the next login continues it.
        if (scene instanceof ChaseScene chase && chase.targetId().equals(player.m_20148_())) {
            profile.pendingChaseTicks = chase.ticksLeft();
            profile.pendingHit = chase.hitOwed();
            profile.pendingChasePresence = profile.pendingChaseTicks > 0
                    ? chase.admittedPresence() : 0.0f;
        }
        if (scene != null && scene.targetId().equals(player.m_20148_())) {
            scene.end();
            scene = null;
            discardWhenUnseen();
        }
        // Per-player runtime state is dropped, and a fresh Watch is created on the next access.
        watches.remove(player.m_20148_());
        Watchers.forget(player.m_20148_());
        data.m_77762_();
    }

    public void onBedSet(ServerPlayer player, BlockPos bed) {
        profile(player).base.slept(player.m_284548_().m_46472_(), bed);
        data.m_77762_();
    }

    public void onSlept(ServerPlayer player, BlockPos bed) {
        Profile profile = profile(player);
        profile.base.slept(player.m_284548_().m_46472_(), bed);
        if (needsIntroduction(profile)) {
            data.m_77762_();
            return;
        }
        if (TiltedConfig.SERVER.sleepInterference.get()
                && Escalation.MIMIC.permits(profile)) {
            OfflineTurn.sleepTurn(this, player, profile);
        }
        if (TiltedConfig.SERVER.sleepInterference.get()
                && Escalation.APPROACH.permits(profile)
                && scene == null && random.m_188501_() < 0.35f) {
            // Shortly after waking: watched through a window, else on the way out.
            later(player, Escalation.APPROACH, Feature.SLEEP, 30
                    + random.m_188503_(50), () -> {
                if (scene == null) {
                    if (!startScene(new WatchScene(this, player, WatchScene.Kind.WINDOW), player)) {
                        startScene(new WatchScene(this, player, WatchScene.Kind.EXIT), player);
                    }
                }
            });
        }
        data.m_77762_();
    }

    public void onDoorUsed(ServerPlayer player, BlockPos door) {
        Watch w = watch(player);
        Profile profile = profile(player);
        if (needsIntroduction(profile)
                || !Escalation.DOOR.permits(profile)
                || tick < profile.quietUntil
                || tick - w.lastDoorEcho < 2400 || !w.atBase
                || !Darkness.nightAround(player.m_9236_(), player.m_20183_())
                || random.m_188501_() > 0.3f * TiltedConfig.SERVER.activity.get()) {
            return;
        }
        w.lastDoorEcho = tick;
        Tells.echoDoor(this, player, door);
    }

    /** The creature near the bed, a due final night, or a running scene prevents sleep. */
    public boolean preventsSleep(ServerPlayer player, BlockPos bed) {
        if (needsIntroduction(profile(player))
                || scene instanceof IntroductionScene
                || !TiltedConfig.SERVER.sleepInterference.get()) {
            return false;
        }
        TiltedEntity c = creature();
        if (c != null && c.m_9236_() == player.m_9236_()
                && c.m_20238_(Vec3.m_82512_(bed)) < 784.0) {
            return true;
        }
        if (profile(player).finalNightDue
                && player.m_9236_().m_46462_()) {
            return true;
        }
        // Any scene aimed at this player also blocks sleep.
        return scene != null && scene.targetId().equals(player.m_20148_());
    }

    public void onBlockPlaced(ServerPlayer player, BlockPos pos) {
        onBlockChanged(player.m_284548_(), pos);
        if (scene instanceof ChaseScene chase
                && chase.targetId().equals(player.m_20148_())) {
            watch(player).onBlockPlaced(player, pos, profile(player), tick);
        }
    }

    public void onBlockBroken(ServerPlayer player, BlockPos pos) {
        onBlockChanged(player.m_284548_(), pos);
        if (scene instanceof ChaseScene chase
                && chase.targetId().equals(player.m_20148_())) {
            watch(player).onBlockBroken(player, pos, profile(player));
        }
    }

    /** Tells the running scene about a block change and, during a chase, the target's watch. */
    public void onBlockChanged(ServerLevel level, BlockPos pos) {
        if (scene != null) {
            scene.onBlockChanged(level, pos);
        }
        if (scene instanceof ChaseScene chase) {
            Watch w = watches.get(chase.targetId());
            if (w != null) {
                w.forgetPlacement(level, pos);
            }
        }
    }

    /** The player knocked on a door. */
    public void onPlayerKnock(ServerPlayer player, BlockPos door, boolean glass) {
        KnockListener.heard(this, player, door, glass);
    }

    public void onDimensionChange(ServerPlayer player) {
        Profile profile = profile(player);
        // Before the introduction, a dimension change ends only this player's scene and schedules
        // nothing.
        if (needsIntroduction(profile)
                || (scene instanceof IntroductionScene
                && scene.targetId().equals(player.m_20148_()))) {
            if (scene != null && scene.targetId().equals(player.m_20148_())) {
                scene.end();
                scene = null;
                discardWhenUnseen();
            }
            watch(player).inDiscoveryMenu = false;
            return;
        }
        if (scene instanceof ChaseScene chase
                && chase.targetId().equals(player.m_20148_())) {
            profile.pendingChaseTicks = chase.ticksLeft();
            profile.pendingHit = chase.hitOwed();
            profile.pendingChasePresence = profile.pendingChaseTicks > 0
                    ? chase.admittedPresence() : 0.0f;
            scene.end();
            scene = null;
            discardWhenUnseen();
            // A chase interrupted by a dimension change resumes after 50 to 99 ticks.
            watch(player).pendingChaseAt =
                    tick + 50 + random.m_188503_(50);
            data.m_77762_();
            return;
        }
        // A crossing soon after a sighting or during a scene may be watched from the portal.
        boolean recent = tick - profile.lastSighting < 2400
                || (scene != null && scene.targetId().equals(player.m_20148_()));
        if (scene != null && scene.targetId().equals(player.m_20148_())) {
            scene.end();
            scene = null;
            discardWhenUnseen();
        }
        if ((recent && Darkness.nightAround(player.m_9236_(), player.m_20183_()))
                || (recent && random.m_188501_() < 0.5f)) {
            later(player, Escalation.WINDOW,
                    120
                    + random.m_188503_(200), () -> {
                if (scene == null) {
                    startScene(new WatchScene(this, player, WatchScene.Kind.PORTAL), player);
                }
            });
        }
    }

    /**
     * With the bell aversion, a bell rung near the creature drives it off: the scene
     * is replaced by a withdrawal and a minute of quiet follows.
     */
    public void onBellRung(ServerLevel level, BlockPos bell) {
        if (scene instanceof IntroductionScene || data.quirks().aversion != Quirks.Aversion.BELLS) {
            return;
        }
        TiltedEntity c = creature();
        if (c != null && c.m_9236_() == level
                && c.m_20238_(Vec3.m_82512_(bell)) < 1600.0
                && scene != null && !(scene instanceof WithdrawScene)) {
            ServerPlayer target = player(scene.targetId());
            if (target != null) {
                if (scene.isSpike()) {
                    quietAfterSpike(scene.targetId());
                }
                Profile p = profile(target);
                // The bell adds at least a minute of quiet on top of any spike quiet, and the next
                // beat waits for it.
                p.quietUntil = Math.max(p.quietUntil,
                        tick + 1200L);
                watch(target).nextBeatAt = Math.max(watch(target).nextBeatAt,
                        p.quietUntil);
                data.m_77762_();
                replaceScene(new WithdrawScene(this, target), target);
            }
        }
    }


    /**
     * With the note block aversion, a note played near the creature makes the
     * running scene listen to it, at most once every twelve seconds.
     */
    public void onNoteBlock(ServerLevel level, BlockPos pos) {
        if (data.quirks().aversion != Quirks.Aversion.NOTE_BLOCKS
                || tick < nextNoteListenAt) {
            return;
        }
        TiltedEntity c = creature();
        if (c != null && c.m_9236_() == level
                && c.m_20238_(Vec3.m_82512_(pos)) < 1024.0
                && scene != null && scene.listenTo(Vec3.m_82512_(pos),
                40
                + random.m_188503_(21))) {
            nextNoteListenAt = tick + 240L;
        }
    }

    /** The first encounter defers all memory-derived and world-threat beats. */
    public boolean needsIntroduction(Profile profile) {
        // With the first encounter turned off in config, every profile counts as introduced.
        return TiltedConfig.SERVER.firstEncounter.get() && !profile.introduced;
    }
}
