/*
 * Lets a text script drive the running client so visual reviews can be repeated exactly. On the
 * first title screen it opens or creates a fixed creative world. At the end of each client tick it
 * first advances timed actions (turns, held movement keys, sneaking, screenshot bursts), then
 * honours blocking waits, and only then reads commands.txt and runs at most one new line through
 * run. Commands that need server data post work to the integrated server and log the result back
 * through mc.execute. Results, errors and chat lines are appended to log.txt beside the script.
 */
package dev.dalbenor.thetilted.client.dev;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.client.fx.Dread;
import dev.dalbenor.thetilted.client.fx.PostEffects;
import dev.dalbenor.thetilted.client.render.GroundContacts;
import dev.dalbenor.thetilted.client.render.TiltedRenderTypes;
import dev.dalbenor.thetilted.client.render.TiltedRenderer;
import dev.dalbenor.thetilted.client.render.TiltedShaders;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.director.scene.ChaseScene;
import dev.dalbenor.thetilted.director.scene.IntroductionScene;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Spots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalTime;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Development-only command bridge for reproducible visual review.
 *
 * <p>Activated with {@code -Dthetilted.dev=true}. The game polls a command file,
 * executes one command per client tick, and writes a timestamped log.</p>
 */
public final class DevBridge {

    /**
     * Read once at class load from the system property, so changing the property later has no
     * effect on this flag.
     */
    public static final boolean ENABLED = Boolean.getBoolean("thetilted.dev");
    /**
     * World name used both to look up an existing save and to create a new one; defaults to
     * tilted_dev when the property is absent.
     */
    private static final String WORLD = System.getProperty("thetilted.devWorld", "tilted_dev");

    /**
     * Script, log and pid file all live in one tilted-dev directory under the same f_91069_ path
     * that screenshots are written to.
     */
    private final Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("tilted-dev");
    private final Path script = dir.resolve("commands.txt");
    private final Path log = dir.resolve("log.txt");

    /**
     * Set before any world work starts, so the title-screen hook acts at most once per client run,
     * even if opening the world fails.
     */
    private boolean worldRequested;
    /**
     * One-time client setup flag for the first tick that has a player and a level.
     */
    private boolean prepared;
    /**
     * Countdowns for held keys; when one reaches zero in onTick, its keys are released.
     */
    private int moveTicks;
    private int sneakTicks;
    private int turnTicks;
    /**
     * Length of the current turn, kept so onTick can turn the remaining turnTicks into a progress
     * fraction.
     */
    private int turnDuration;
    private float turnFromYaw, turnFromPitch;
    private float turnToYaw, turnToPitch;
    /**
     * Index of the next script line to run; it is reset to 0 when the file shrinks.
     */
    private int executed;
    private int waitTicks;
    /**
     * Starts at -1 so the first size read can never look like a shrink.
     */
    private long lastSize = -1;
    /**
     * A non-null burstName means a burst is in progress; while it is, onTick reads no script
     * lines.
     */
    private String burstName;
    private int burstShots;
    private int burstTaken;
    private int burstEvery;
    private int burstTimer;
    /**
     * A fixed effect state that onTick feeds to Dread every tick, holding the effects steady until
     * fx off clears it.
     */
    private TiltedNetwork.Dread effectFixture;
    /**
     * Countdown for until taking; it stops early when a creature nearby reaches the TAKING finale.
     */
    private int waitTakingTicks;
    /**
     * Set on an until timeout, so the next script read drops every line still unread at that
     * point.
     */
    private boolean skipRemaining;

    public DevBridge() {
        // The pid file is written once at construction; failing to write it is only logged, and
        // the bridge still runs.
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("client.pid"), Long.toString(ProcessHandle.current().pid()));
        } catch (IOException exception) {
            TheTilted.LOG.warn("Dev bridge could not write its process id", exception);
        }
    }

    @SubscribeEvent
    public void onScreen(final ScreenEvent.Init.Post event) {
        // Only the first TitleScreen init is handled; later title screens, such as after leaving
        // the world, are ignored.
        if (worldRequested || !(event.getScreen() instanceof TitleScreen screen)) return;
        worldRequested = true;
        final var mc = Minecraft.m_91087_();
        // When the named save passes this check, the client opens it from the title screen and no
        // new world is built.
        if (mc.m_91392_().m_78255_(WORLD)) {
            mc.m_231466_().m_233133_(screen, WORLD);
            return;
        }
        // A new world gets its own GameRules with three rules switched off before the creative,
        // normal-difficulty settings are built.
        final var rules = new GameRules();
        rules.m_46170_(GameRules.f_46140_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46150_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
        final var settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.NORMAL, true, rules,
                WorldDataConfiguration.f_244649_);
        // A fixed seed and a fixed preset from the registry lookup make every new review world
        // generate the same terrain.
        mc.m_231466_().m_233157_(WORLD, settings,
                new WorldOptions(20261006L, true, false),
                access -> access
                        .m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226437_)
                        .m_203334_()
                        .m_247748_());
    }

    @SubscribeEvent
    public void onChat(final ClientChatReceivedEvent event) {
        // Every chat line is logged, so server replies to cmd lines show up in the review log.
        log("chat: " + event.getMessage().getString());
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent event) {
        final var mc = Minecraft.m_91087_();
        // Runs only in the END phase and only while both a player and a level exist, so the title
        // screen and loading ticks do nothing.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.f_91073_ == null) return;

        // One-time setup on the first in-world tick: the tutorial is set to NONE and one options
        // flag is cleared.
        if (!prepared) {
            prepared = true;
            mc.m_91301_().m_120588_(TutorialSteps.NONE);
            mc.f_91066_.f_92126_ = false;
        }
        // Re-sent every tick, so a fixture overrides whatever live effect state arrived since the
        // last tick.
        if (effectFixture != null) Dread.receive(effectFixture);

        // Turn progress counts up to exactly 1: with a duration of 4, the ticks left go 3, 2, 1, 0
        // and progress goes 0.25, 0.5, 0.75, 1.0.
        if (turnTicks > 0) {
            final float progress = 1.0F - (--turnTicks) / (float) turnDuration;
            // The yaw difference goes through Mth.m_14177_ before it is scaled, while pitch is
            // handled separately by Mth.m_14179_ with the same progress.
            final float yaw = turnFromYaw + Mth.m_14177_(turnToYaw - turnFromYaw) * progress;
            final float pitch = Mth.m_14179_(progress, turnFromPitch, turnToPitch);
            mc.f_91074_.m_146922_(yaw);
            mc.f_91074_.m_146926_(pitch);
            // These two fields get the same yaw and pitch, as in every other place here that sets
            // the view.
            mc.f_91074_.f_19859_ = yaw;
            mc.f_91074_.f_19860_ = pitch;
        }
        // All three movement keys are released together when the countdown ends, whichever of
        // walk, run or back set them.
        if (moveTicks > 0 && --moveTicks == 0) {
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92087_.m_7249_(false);
            mc.f_91066_.f_92091_.m_7249_(false);
        }
        if (sneakTicks > 0 && --sneakTicks == 0) mc.f_91066_.f_92090_.m_7249_(false);

        // A burst owns the tick: the return below also pauses until-waits, plain waits and script
        // reading until every shot is taken.
        if (burstName != null) {
            // burstTimer starts at 1, so with burst clip 3 5 the shots clip_00, clip_01 and
            // clip_02 are taken on ticks 1, 6 and 11 after the command.
            if (--burstTimer <= 0) {
                final String shot = String.format(Locale.ROOT, "%s_%02d", burstName, burstTaken);
                // Burst shots pass an empty callback, so only the final burst line is logged, not
                // each file.
                Screenshot.m_92295_(mc.f_91069_, shot + ".png", mc.m_91385_(), component -> {});
                describeCreature(mc);
                burstTimer = burstEvery;
                if (++burstTaken >= burstShots) {
                    log("burst: " + burstName + " x" + burstShots);
                    burstName = null;
                }
            }
            return;
        }

        // A creature counts only if it lies within the player's box grown by 16 and its finale is
        // TAKING.
        if (waitTakingTicks > 0) {
            final boolean taking = mc.f_91073_.m_45976_(TiltedEntity.class,
                            mc.f_91074_.m_20191_().m_82400_(16.0))
                    .stream().anyMatch(creature -> creature.finale() == TiltedEntity.Finale.TAKING);
            if (taking) {
                waitTakingTicks = 0;
                log("until taking: reached");
            } else if (--waitTakingTicks == 0) {
                log("error: until taking timed out");
                skipRemaining = true;
            }
            return;
        }
        // A wait of N ticks blocks the script for N ticks; turns, movement and the effect fixture
        // still advance meanwhile.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }

        final List<String> lines;
        try {
            // The whole file is read again on every tick that gets this far, so new lines appended
            // to it are picked up without a restart.
            if (!Files.exists(script)) return;
            long size = Files.size(script);
            // A smaller file is treated as a new script and runs from its first line, while
            // appending keeps the place; a rewrite of the same or larger size does not restart.
            if (size < lastSize) executed = 0;
            lastSize = size;
            lines = Files.readAllLines(script, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return;
        }
        if (skipRemaining) {
            // Jumps past every line read so far; lines appended later still run.
            executed = lines.size();
            skipRemaining = false;
            return;
        }
        if (executed >= lines.size()) return;

        // The index moves on before the line runs, so a line that fails is never retried, and
        // blank or comment lines still use up a tick.
        final String line = lines.get(executed++).trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        run(mc, line);
    }

    @SuppressWarnings("deprecation")
    private void run(final Minecraft mc, final String line) {
        // Only the first space splits the line, so the argument keeps its own spaces, as cmd
        // needs.
        final String[] parts = line.split(" ", 2);
        final String arg = parts.length > 1 ? parts[1] : "";
        try {
            switch (parts[0]) {
                // A leading slash is stripped, so cmd /time set day and cmd time set day send the
                // same text.
                case "cmd" -> mc.f_91074_.f_108617_
                        .m_246623_(arg.startsWith("/") ? arg.substring(1) : arg);
                case "shot" -> {
                    // The shot is logged from the screenshot callback, separately from the ok line
                    // written after the switch.
                    Screenshot.m_92295_(mc.f_91069_, arg + ".png", mc.m_91385_(),
                            component -> log("shot: " + arg));
                    describeCreature(mc);
                }
                // Missing or non-numeric arguments throw runtime exceptions here and in the other
                // parsing cases; the catch below logs them and the script goes on.
                case "wait" -> waitTicks = Integer.parseInt(arg.trim());
                case "until" -> {
                    final String[] waitArgs = arg.trim().split("\\s+");
                    if (waitArgs.length != 2 || !waitArgs[0].equals("taking")) {
                        throw new IllegalArgumentException("Expected until taking <ticks>");
                    }
                    // Values below 1 are raised to 1, so until taking 0 still checks once before
                    // it times out.
                    waitTakingTicks = Math.max(1, Integer.parseInt(waitArgs[1]));
                }
                case "require" -> {
                    // Each check name is matched exactly after trimming; any other name fails,
                    // which closes the client.
                    final boolean valid = switch (arg.trim()) {
                        // actor passes when a TiltedEntity inside the player's box grown by 96
                        // also passes LivingEntity::m_6084_, the same check alive applies to the
                        // player.
                        case "actor" -> !mc.f_91073_.m_6443_(TiltedEntity.class,
                                mc.f_91074_.m_20191_().m_82400_(96.0), LivingEntity::m_6084_).isEmpty();
                        case "alive" -> mc.f_91074_.m_6084_();
                        case "floor" -> {
                            final var below = mc.f_91074_.m_20183_().m_7495_();
                            // floor checks the block below the player's position against the level
                            // for the UP face.
                            yield mc.f_91073_.m_8055_(below)
                                    .m_60783_(mc.f_91073_, below, Direction.UP);
                        }
                        default -> false;
                    };
                    if (!valid) {
                        log("error: required setup missing: " + arg + "; closing the review client");
                        // The return skips the ok line, and this calls the same m_91395_ that quit
                        // uses, so a review without its setup stops instead of producing
                        // misleading shots.
                        mc.m_91395_();
                        return;
                    }
                }
                case "burst" -> {
                    // burst <name> <count> <every>: a step of 0 or less is raised to 1, but the
                    // count is not bounded, so a count of 0 still takes one shot.
                    final String[] v = arg.trim().split("\\s+");
                    burstName = v[0];
                    burstShots = Integer.parseInt(v[1]);
                    burstEvery = Math.max(1, Integer.parseInt(v[2]));
                    burstTaken = 0;
                    // A timer of 1 makes the first shot fire on the very next tick.
                    burstTimer = 1;
                }
                case "look" -> {
                    final String[] v = arg.trim().split("\\s+");
                    final float yaw = Float.parseFloat(v[0]);
                    final float pitch = Float.parseFloat(v[1]);
                    // look sets the view at once; turn below moves there over several ticks.
                    mc.f_91074_.m_146922_(yaw);
                    mc.f_91074_.m_146926_(pitch);
                    mc.f_91074_.f_19859_ = yaw;
                    mc.f_91074_.f_19860_ = pitch;
                }
                case "turn" -> {
                    final String[] v = arg.trim().split("\\s+");
                    // A turn starts from the player's current yaw and pitch, read when the command
                    // runs, not from any earlier target.
                    turnFromYaw = mc.f_91074_.m_146908_();
                    turnFromPitch = mc.f_91074_.m_146909_();
                    turnToYaw = Float.parseFloat(v[0]);
                    turnToPitch = Float.parseFloat(v[1]);
                    // A duration below 1 is raised to 1, so the turn is applied whole on the next
                    // tick and no division by zero can happen.
                    turnTicks = turnDuration = Math.max(1, Integer.parseInt(v[2]));
                }
                // Any argument other than mouth aims at the creature's body.
                case "face" -> face(mc, arg.trim().equals("mouth"));
                case "away" -> {
                    // away aims at the body first and then adds 180 to that yaw with level pitch:
                    // a body yaw of 30 becomes 210.
                    face(mc, false);
                    mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + 180.0F);
                    mc.f_91074_.m_146926_(0.0F);
                    mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
                    mc.f_91074_.f_19860_ = 0.0F;
                }
                // Only inventory opens a screen; any other argument passes null.
                case "screen" -> mc.m_91152_(arg.trim().equals("inventory")
                        ? new InventoryScreen(mc.f_91074_) : null);
                // Unknown camera names fall back to FIRST_PERSON instead of failing.
                case "camera" -> mc.f_91066_.m_92157_(switch (arg.trim()) {
                    case "back" -> CameraType.THIRD_PERSON_BACK;
                    case "front" -> CameraType.THIRD_PERSON_FRONT;
                    default -> CameraType.FIRST_PERSON;
                });
                case "sneak" -> {
                    sneakTicks = Integer.parseInt(arg.trim());
                    // The sneak key stays held until onTick counts sneakTicks down to zero; sneak
                    // 0 holds it with no timed release.
                    mc.f_91066_.f_92090_.m_7249_(true);
                }
                // walk and run hold the first key, back holds only the second, and run also holds
                // the third; a new move command overwrites the countdown.
                case "walk", "run", "back" -> {
                    moveTicks = Integer.parseInt(arg.trim());
                    mc.f_91066_.f_92085_.m_7249_(!parts[0].equals("back"));
                    mc.f_91066_.f_92087_.m_7249_(parts[0].equals("back"));
                    mc.f_91066_.f_92091_.m_7249_(parts[0].equals("run"));
                }
                case "clean" -> {
                    mc.f_91065_.m_93076_().m_93795_(false);
                    mc.m_91300_().m_94919_();
                }
                // hud off sets the flag to true; any other argument sets it to false.
                case "hud" -> mc.f_91066_.f_92062_ = arg.trim().equals("off");
                case "fov" -> {
                    final int degrees = Integer.parseInt(arg.trim());
                    // The bounds are inclusive: 30 and 110 are accepted, 29 and 111 throw.
                    if (degrees < 30 || degrees > 110) {
                        throw new IllegalArgumentException("FOV must be from 30 to 110 degrees");
                    }
                    mc.f_91066_.m_231837_().m_231514_(degrees);
                }
                case "window" -> {
                    final String[] v = arg.trim().split("\\s+");
                    mc.m_91268_().m_166447_(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                }
                case "reload" -> mc.m_91391_();
                case "assetstats" -> describeAssets(mc);
                case "skin" -> {
                    // Unlike most commands, the argument is compared without trimming, so a
                    // trailing space makes it fail.
                    if (!arg.equals("plain") && !arg.equals("lit")) {
                        throw new IllegalArgumentException("skin plain|lit");
                    }
                    TiltedRenderTypes.reviewPlainSkin = arg.equals("plain");
                }
                case "relief" -> {
                    // When TiltedShaders.skin() returns null the value is dropped without an
                    // error, and ok is still logged.
                    final var skin = TiltedShaders.skin();
                    if (skin != null) {
                        // The parsed value goes through Mth.m_14036_ with bounds 0 and 2 before it
                        // reaches the shader's TiltedRelief uniform.
                        skin.m_173356_("TiltedRelief").m_5985_(
                                Mth.m_14036_(Float.parseFloat(arg), 0.0F, 2.0F));
                    }
                }
                case "fx" -> {
                    // fx off clears the fixture first, so onTick stops re-sending it, and then
                    // resets Dread.
                    if (arg.trim().equals("off")) {
                        effectFixture = null;
                        Dread.reset();
                    } else {
                        final String[] v = arg.trim().split("\\s+");
                        final float presence = Float.parseFloat(v[0]);
                        // presence is parsed before the count check, so a bad first token throws a
                        // parse error instead of the usage message.
                        if (!Float.isFinite(presence) || presence < 0.0F || presence > 1.0F || v.length != 3) {
                            throw new IllegalArgumentException("fx <0..1> <near:true|false> <last:true|false>");
                        }
                        // The second and third values stay fixed at 0 and false; only presence,
                        // near and last come from the script, and Boolean.parseBoolean turns any
                        // word but true into false.
                        effectFixture = new TiltedNetwork.Dread(presence, 0.0F, false,
                                Boolean.parseBoolean(v[1]), Boolean.parseBoolean(v[2]));
                    }
                }
                case "cue" -> {
                    final String[] v = arg.trim().split("\\s+");
                    // The kind name is uppercased, so cue names may be written in any case; an
                    // unknown name throws from valueOf.
                    final var kind = TiltedNetwork.Cue.Kind.valueOf(v[0].toUpperCase(Locale.ROOT));
                    final float strength = Float.parseFloat(v[1]);
                    if (!Float.isFinite(strength) || strength < 0.0F || strength > 10.0F) {
                        throw new IllegalArgumentException("Cue strength must be finite and in 0..10");
                    }
                    // The cue point is built from the player's m_20182_() with the offset (0.0,
                    // 0.0, 4.0).
                    Dread.cue(TiltedNetwork.Cue.at(kind,
                            mc.f_91074_.m_20182_().m_82520_(0.0, 0.0, 4.0), strength));
                }
                case "contactcase" -> contactFixture(mc);
                case "finalnight" -> {
                    if (!arg.equals("on") && !arg.equals("off")) {
                        throw new IllegalArgumentException("Expected finalnight on|off");
                    }
                    final var server = mc.m_91092_();
                    if (server == null) {
                        throw new IllegalStateException("Feature review requires an integrated server");
                    }
                    // The config is changed on the server thread, and the value read back there is
                    // logged on the client thread, so this line usually comes after the ok line.
                    final boolean enabled = arg.equals("on");
                    server.execute(() -> {
                        TiltedConfig.SERVER.finalNight.set(enabled);
                        mc.execute(() -> log("finalNight setting="
                                + TiltedConfig.SERVER.finalNight.get()));
                    });
                }
                case "fxstats" -> log("FX: dread=" + Dread.dread() + " silence=" + Dread.silence()
                        + " static=" + Dread.staticLevel() + " glitch=" + Dread.glitch()
                        + " near=" + Dread.nearLevel() + " last=" + Dread.lastNight()
                        + " chase=" + Dread.chasing() + " fixture=" + (effectFixture != null)
                        + " post=" + PostEffects.available());
                case "aistats" -> {
                    final var server = mc.m_91092_();
                    if (server == null) {
                        throw new IllegalStateException("AI review requires an integrated server");
                    }
                    // Only the UUID crosses threads; the server thread looks up its own player and
                    // returns quietly if that player is gone.
                    final var playerId = mc.f_91074_.m_20148_();
                    server.execute(() -> {
                        final var player = server.m_6846_().m_11259_(playerId);
                        if (player == null) return;
                        final var director = Director.get();
                        final var profile = director.profile(player);
                        final var scene = director.scene();
                        // The snapshot string is built entirely on the server thread, and only the
                        // finished text is passed back to be logged.
                        final String snapshot = "AI: presence=" + profile.presence
                                + " scene=" + (scene == null ? "-" : scene.name())
                                + " listening=" + (scene != null && scene.isListening())
                                + " finalNightEnabled=" + TiltedConfig.SERVER.finalNight.get()
                                + " forced=" + (scene != null && scene.progressionForced())
                                + " admitted=" + (scene == null ? "-" : scene.admittedPresence())
                                + " closeCalls=" + profile.closeCalls
                                + " actor=" + (director.creature() == null
                                        ? "-" : director.creature().m_20182_())
                                + " velocity=" + (director.creature() == null
                                        ? "-" : director.creature().m_20184_())
                                + " quiet=" + Math.max(0L, profile.quietUntil - director.gameTime())
                                + " health=" + player.m_21223_()
                                + " chases=" + profile.chases
                                + " hits=" + profile.hits
                                + " pending=" + profile.pendingChaseTicks;
                        mc.execute(() -> log(snapshot));
                    });
                }
                case "introstats" -> {
                    final var server = mc.m_91092_();
                    // Like aistats, the server work is posted and the result is logged back on the
                    // client thread after the ok line.
                    final var playerId = mc.f_91074_.m_20148_();
                    server.execute(() -> {
                        final ServerPlayer player = server.m_6846_().m_11259_(playerId);
                        if (player == null) return;
                        final Director director = Director.get(); final Watch watch = director.watch(player);
                        final String stats = "intro: eligible=" + IntroductionScene.eligible(director, player) + " ground=" + player.m_20096_()
                                + " pose=" + player.m_20089_() + " sky=" + player.m_9236_().m_45517_(LightLayer.SKY, player.m_20183_())
                                + " roof=" + Shelter.isRoofed(player.m_9236_(), player.m_20183_()) + " menu=" + watch.inDiscoveryMenu
                                + " still=" + watch.stillTicks + " held=" + (director.gameTime() - watch.discoveryMenuSince)
                                + " actor=" + (director.creature() != null) + " scene=" + (director.scene() == null ? "-" : director.scene().name());
                        mc.execute(() -> log(stats));
                    });
                }
                case "respawn" -> {
                    // The screen is cleared after respawning so play can resume at once.
                    mc.f_91074_.m_7583_();
                    mc.m_91152_(null);
                }
                case "quit" -> mc.m_91395_();
                // An unknown command logs its own line and then still reaches the ok line below.
                default -> log("unknown: " + line);
            }
            // Every case that finishes normally ends here; failures and the require failure path
            // skip it.
            log("ok: " + line);
        } catch (RuntimeException exception) {
            log("error: " + line + " -> " + exception);
            TheTilted.LOG.warn("Dev bridge command failed: {}", line, exception);
        }
    }

    private void describeAssets(final Minecraft mc) {
        // For each of three bundled resources, its size and SHA-256 hex are logged, so you can
        // check which asset build the client has loaded.
        for (final String path : new String[] {
                "geo/entity/the_tilted.geo.json",
                "textures/entity/the_tilted.png",
                "textures/entity/the_tilted_n.png"}) {
            try (var stream = mc.m_91098_().m_215595_(TheTilted.id(path))) {
                final byte[] bytes = stream.readAllBytes();
                // A new SHA-256 digest is fetched for each file, so nothing is carried over
                // between files.
                final String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                log("asset: " + path + " bytes=" + bytes.length + " sha256=" + hash);
            } catch (IOException | NoSuchAlgorithmException exception) {
                log("asset error: " + path + ": " + exception);
            }
        }
        // Only creatures whose renderer is a TiltedRenderer are checked, and a bone the model
        // lacks is skipped without a log line.
        for (final TiltedEntity entity : mc.f_91073_.m_45976_(TiltedEntity.class,
                mc.f_91074_.m_20191_().m_82400_(96.0))) {
            if (mc.m_91290_().m_114382_(entity) instanceof TiltedRenderer renderer) {
                for (final String bone : new String[] {
                        "arm_upper_r", "arm_lower_r", "leg_upper_r", "leg_lower_r"}) {
                    renderer.getGeoModel().getBone(bone).ifPresent(geoBone ->
                            log("baked " + bone + " cubes=" + geoBone.getCubes().size()));
                }
            }
        }
    }

    /** Spawns a creature beside the local player on the integrated server and starts a sprint chase with it. */
    private void contactFixture(final Minecraft mc) {
        // Both checks run on the client before anything is posted, so a missing server fails the
        // command with a logged error.
        final var server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            throw new IllegalStateException("Contact fixture needs a local audit world");
        }
        final var playerId = mc.f_91074_.m_20148_();
        // With the THIRD_PERSON_FRONT camera the creature is placed on the other side, so it stays
        // in front of a camera facing the player.
        final double side = mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT ? -1.0 : 1.0;
        server.execute(() -> {
            final var target = server.m_6846_().m_11259_(playerId);
            if (target == null) return;
            final Director director = Director.get();
            final TiltedEntity previous = director.creature();
            // Any creature the director already holds is removed first, so only one actor remains;
            // if creating the new one fails below, none is left.
            if (previous != null) previous.m_146870_();

            final var creature = TiltedEntities.TILTED.get().m_20615_(target.m_284548_());
            if (creature == null) return;
            // The offset runs 1.5 blocks along Vec3.m_82498_ for pitch 0 and the target's yaw,
            // with the side sign applied.
            final Vec3 offset = Vec3.m_82498_(0.0F, target.m_146908_())
                    .m_82490_(1.5 * side);
            final Vec3 position = target.m_20182_().m_82549_(offset);
            // The creature is placed facing the player before it is added to the level.
            creature.place(position, Spots.yawTowards(position, target.m_20182_()));
            target.m_284548_().m_7967_(creature);
            // The creature is handed to the director and to a new SPRINT ChaseScene, which then
            // replaces the current scene for this player.
            director.adoptStray(creature);

            final ChaseScene contact = ChaseScene.ofVariant(
                    director, target, ChaseScene.Variant.SPRINT);
            contact.adopt(creature);
            director.replaceScene(contact, target);
            // The watch's still counter is preset to 30 once the chase scene is in place.
            director.watch(target).stillTicks = 30;
        });
    }

    private void describeCreature(final Minecraft mc) {
        // Written with every shot and burst frame, so each image can be matched to the effect
        // settings and Dread state at that moment.
        log("effects: overlayStrength=" + TiltedConfig.CLIENT.overlayStrength.get()
                + ", fov=" + mc.f_91066_.m_231837_().m_231551_()
                + ", postProcessing=" + TiltedConfig.CLIENT.postProcessing.get()
                + ", reduceFlashing=" + TiltedConfig.CLIENT.reduceFlashing.get()
                + ", narrowFov=" + TiltedConfig.CLIENT.narrowFov.get()
                + ", cameraShake=" + TiltedConfig.CLIENT.cameraShake.get()
                + ", cameraTilt=" + TiltedConfig.CLIENT.cameraTilt.get()
                + ", taken=" + Dread.taken()
                + ", blackout=" + Dread.blackout());
        // Every TiltedEntity within the player's box grown by 128 gets one detail line; with none
        // nearby, only the two summary lines are written.
        mc.f_91073_.m_45976_(TiltedEntity.class, mc.f_91074_.m_20191_().m_82400_(128.0))
                .forEach(creature -> log(String.format(Locale.ROOT,
                        "  creature at %.1f %.1f %.1f, %.1f blocks away, stance %s, gait %s, speed %.3f, drawn %s, finale %s, face %s%s%s, clip %s, ground solve %.1f us/frame, phase %.4f%s",
                        creature.m_20185_(), creature.m_20186_(), creature.m_20189_(),
                        creature.m_20270_(mc.f_91074_), creature.stance(), creature.gait(),
                        creature.groundSpeed(), creature.drawnOffset(0.0F),
                        creature.finale(), creature.facePosition(0.0F),
                        creature.hiddenUntilUnseen ? ", held back (arrived in view)" : "",
                        creature.torn()
                                || creature.finale() == TiltedEntity.Finale.THREAT
                                ? ", mouth torn" : "",
                        creature.currentClip(),
                        GroundContacts.reviewMicrosPerFrame(),
                        creature.clipSeconds(),
                        GroundContacts.reviewContacts(creature))));
        // The player line ends with the result of m_45756_ for the player's box passed through
        // m_82406_ with 0.00001.
        log(String.format(Locale.ROOT, "  player at %.1f %.1f %.1f, yaw %.0f, pitch %.0f, body top %.3f, clear %s",
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(),
                mc.f_91074_.m_20191_().f_82292_,
                mc.f_91073_.m_45756_(mc.f_91074_,
                        mc.f_91074_.m_20191_().m_82406_(0.00001))));
    }

    private void face(final Minecraft mc, final boolean mouth) {
        final LocalPlayer player = mc.f_91074_;
        // Aims at the first creature in the player's box grown by 96; if there is none, the view
        // is left unchanged.
        mc.f_91073_.m_45976_(TiltedEntity.class, player.m_20191_().m_82400_(96.0))
                .stream().findFirst().ifPresent(creature -> {
                    // mouth aims at facePosition(1.0F); otherwise the target is 1.5 above the
                    // creature's position.
                    final Vec3 point = mouth ? creature.facePosition(1.0F)
                            : creature.m_20182_().m_82520_(0.0, 1.5, 0.0);
                    final Vec3 offset = point.m_82546_(player.m_146892_());
                    // Yaw comes from the offset's two horizontal fields with 90 subtracted; pitch
                    // is negated from the vertical field against offset.m_165924_().
                    final float yaw = (float) (Mth.m_14136_(offset.f_82481_, offset.f_82479_) * 57.2957763671875) - 90.0F;
                    final float pitch = (float) -(Mth.m_14136_(offset.f_82480_,
                            offset.m_165924_()) * 57.2957763671875);
                    player.m_146922_(yaw);
                    player.m_146926_(pitch);
                    player.f_19859_ = yaw;
                    player.f_19860_ = pitch;
                });
    }

    private void log(final String message) {
        try {
            // The directory is created again on each write, so logging still works if it was
            // deleted while the client runs.
            Files.createDirectories(dir);
            // Each line carries the local time to the second, and the file is opened in append
            // mode, so earlier runs stay in the log.
            Files.writeString(log, LocalTime.now().withNano(0) + " " + message +
                            System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
