/*
 * Checks the client's dread effects driven by packets and cues. It covers easing dread and silence
 * levels with ducked audio, the sounds and flags each cue sets, camera shake, field-of-view
 * narrowing, roll and turning, fog distance and colour, and the overlay fallback once post effects
 * fail. It also covers room tone, breath from behind and echoed steps, and how the breath and spit
 * particles move and fade. A static listener records every sound instance the client starts in
 * HEARD. Each test clears HEARD after startup and on stop, so lookups see only that test's sounds.
 * Many assertions pin exact factors, so changing a tuning constant breaks the matching check.
 */
package dev.dalbenor.thetilted.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.network.TiltedNetwork.Cue.Kind;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.registry.TiltedParticles;
import dev.dalbenor.thetilted.registry.TiltedSounds;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreadEffectsTest {
    /** Every sound the client started since the test began. */
    private static final List<SoundInstance> HEARD = new ArrayList<>();

    static {
        // Added once when the class loads, so the same listener feeds HEARD for every test in the
        // class.
        MinecraftForge.EVENT_BUS.addListener((PlaySoundEvent e) -> {
            if (e.getSound() != null) HEARD.add(e.getSound());
        });
    }

    @TempDir Path dir;
    private Main h;

    @BeforeEach
    void start() throws Exception {
        h = Main.start(dir, "world");
        h.tick();
        // Cleared after the first tick, so sounds from startup are not counted.
        HEARD.clear();
    }

    @AfterEach
    void stop() throws IOException {
        h.stop();
        HEARD.clear();
    }

    private void send(Object message) {
        TiltedNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> h.player()), message);
    }

    /**
     * One tick after sending, so the cue has been handled before the caller asserts.
     */
    private void cue(Kind kind, Vec3 at, float strength) throws IOException {
        send(TiltedNetwork.Cue.at(kind, at, strength));
        h.tick();
    }

    /** The last instance of the sound the client started, or null. */
    private static SoundInstance heard(RegistryObject<SoundEvent> sound) {
        // Matches on the sound's location against the registered event's m_11660_ and keeps the
        // last match, so a sound started twice yields its newest instance.
        return HEARD.stream().filter(s -> s.m_7904_().equals(sound.get().m_11660_())).reduce((a, b) -> b).orElse(null);
    }

    private boolean playing(RegistryObject<SoundEvent> sound) {
        // True only when the client started the sound and the sound manager still reports that
        // same instance through m_120403_.
        return heard(sound) != null && h.mc().m_91106_().m_120403_(heard(sound));
    }

    private double fov() {
        // Posts a FOV event with a base of 70, so any change comes from a handler on the bus; 70
        // read back means nothing narrowed the view.
        ViewportEvent.ComputeFov e = new ViewportEvent.ComputeFov(camera(), 1, 70, true);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getFOV();
    }

    private ViewportEvent.ComputeCameraAngles angles() {
        // Starts from yaw, pitch and roll of 0, so any value read back is an offset added by a
        // handler.
        ViewportEvent.ComputeCameraAngles e = new ViewportEvent.ComputeCameraAngles(camera(), 1, 0, 0, 0);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    private Camera camera() {
        return h.mc().f_91063_.m_109153_();
    }

    @Test
    void dreadEasesTowardPacketsAndCuesDoTheirPart() throws Exception {
        Vec3 at = h.player().m_20182_();
        // The first tick must ease dread 6% of the way from 0 toward 0.8, giving 0.8 x 0.06 =
        // 0.048.
        send(new TiltedNetwork.Dread(0.8F, 0.5F, true, false, false));
        h.tick();
        assertEquals(0.8F * 0.06F, Dread.dread(), 1.0E-4F);
        assertTrue(Dread.chasing());
        // If dread keeps moving 6% of the remaining gap each tick, 40 ticks give 0.8 x (1 -
        // 0.94^40), about 0.73, above the 0.6 checked.
        h.tick(39);
        float peak = Dread.dread();
        assertTrue(peak > 0.6F && Dread.silence() > 0.45F, "eased to " + peak);
        assertTrue(SoundEffects.duckFactor() < 0.6F, "ducked to " + SoundEffects.duckFactor());
        // Fifty ticks after the only packet; by the assertion message, targets drop once no packet
        // has come for 40 ticks, so dread is already falling.
        h.tick(10);
        assertTrue(Dread.dread() < peak && !Dread.chasing(), "no packet for 40 ticks: targets drop");

        cue(Kind.STATIC_SWELL, at, 1);
        assertTrue(Dread.staticLevel() > 0.3F && playing(TiltedSounds.STATIC_SWELL));
        cue(Kind.STATIC_CUT, at, 1);
        assertTrue(Dread.staticLevel() < 0.1F && !playing(TiltedSounds.STATIC_SWELL));
        cue(Kind.VANISH, at, 1);
        // Compared exactly one tick after each cue, so a change to either effect's start value or
        // its first tick's change shows up here.
        assertEquals(0.9F, Dread.glitch(), 1.0E-4F);
        cue(Kind.HIT, at, 1);
        assertEquals(0.88F, Dread.shake(), 1.0E-4F);
        cue(Kind.BREATH, at, 1);
        // Together with the earlier cues, BREATH and SILENCE at strength 2 must have started all
        // four sounds listed; the check does not tie each sound to a cue.
        cue(Kind.SILENCE, at, 2);
        for (var one : List.of(TiltedSounds.REWIND, TiltedSounds.RINGING, TiltedSounds.BREATH, TiltedSounds.HUSH)) {
            assertTrue(heard(one) != null, one.getId().toString());
        }
        send(new TiltedNetwork.Dread(0, 0, false, false, false));
        cue(Kind.FINAL_NIGHT, at, 1);
        assertTrue(Dread.lastNight() > 0 && heard(TiltedSounds.LAST_NIGHT) != null);
        // The point is offset from at, so takenAt must be the cue's position and not the player's.
        Vec3 there = at.m_82520_(3, 0, 0);
        cue(Kind.TAKEN, there, 1);
        assertTrue(Dread.taken() && Dread.takenAt().equals(there));
        cue(Kind.BLACKOUT, at, 1);
        assertTrue(Dread.blackout());
        cue(Kind.RELEASE, at, 1);
        assertFalse(Dread.taken() || Dread.blackout());
        // gutter is sampled before SCREAM, and the cue must raise it by more than 0.5 within one
        // tick.
        float gutter = Dread.gutter();
        cue(Kind.SCREAM, at, 1);
        assertTrue(Dread.gutter() > gutter + 0.5F, "the scream darkens the edges (the light flicker reads this)");
    }

    @Test
    void cameraShakesNarrowsLeansTurnsToItAndFogs() throws Exception {
        Vec3 at = h.player().m_20182_();
        // A single HIT must give the camera some nonzero angle offset, while FOV stays at the base
        // 70 with no dread.
        cue(Kind.HIT, at, 1);
        ViewportEvent.ComputeCameraAngles shaken = angles();
        assertTrue(Math.abs(shaken.getYaw()) + Math.abs(shaken.getPitch()) + Math.abs(shaken.getRoll()) > 0.01F, "shaken");
        assertEquals(70, fov(), 1.0E-6);
        send(new TiltedNetwork.Dread(1, 0, false, false, false));
        h.tick(40);
        float d = Dread.dread();
        // With dread d, FOV is expected at 70 x (1 - 0.16d²); for example d = 0.9 gives 70 x
        // 0.8704, about 60.9.
        assertEquals(70 * (1 - 0.16 * d * d), fov(), 1.0E-4);
        float roll = angles().getRoll();
        // Roll must fall within 13% either side of 2.6d², leaving room for sway around that value.
        assertTrue(roll > d * d * 2.6F * 0.87F && roll < d * d * 2.6F * 1.13F, "roll " + roll);
        // With a render distance of 192, far fog must come in below 70% of it (134.4) but not
        // under 24, and the near plane must be at most a quarter of the far.
        float[] fog = FogRenderer.setupFog(camera(), FogRenderer.FogMode.FOG_TERRAIN, 192, 1);
        assertTrue(fog[1] < 192 * 0.7F && fog[1] >= 24 && fog[0] <= fog[1] * 0.25F, "fog far " + fog[1]);
        assertTrue(FogRenderer.setupColor(camera(), 1, 1)[2] < 0.8F, "fog colour darkened");

        // The creature is set to Finale.TAKING, added to the level and ticked once before TAKEN is
        // cued at its position, so the camera has a body to turn toward.
        TiltedEntity it = TiltedEntities.TILTED.get().m_20615_(h.player().m_284548_());
        it.m_7678_(at.f_82479_ + 5, 64, at.f_82481_, 90, 0);
        it.setFinale(TiltedEntity.Finale.TAKING);
        h.player().m_284548_().m_7967_(it);
        h.tick();
        cue(Kind.TAKEN, it.m_20182_(), 1);
        // While taken, FOV is 70 x 0.62 = 43.4, and yaw must be within 5 degrees of -90.
        assertEquals(70 * 0.62, fov(), 1.0E-4);
        assertEquals(-90, angles().getYaw(), 5, "turned east, onto its face");
        assertTrue(angles().getPitch() < -5, "looking up at it");

        cue(Kind.BLACKOUT, at, 1);
        // Blackout sets far fog to exactly 0.05 and the first fog colour component to 0.
        assertEquals(0.05F, FogRenderer.setupFog(camera(), FogRenderer.FogMode.FOG_TERRAIN, 192, 1)[1]);
        assertEquals(0, FogRenderer.setupColor(camera(), 1, 1)[0]);
    }

    @Test
    void nightMistClosesTheFogInAndColoursIt() throws Exception {
        // Night on the server level; after a tick the client's far fog must be under 192 and its
        // first colour component below 0.75.
        h.player().m_284548_().dayTime = 18000;
        h.tick();
        assertTrue(FogRenderer.setupFog(camera(), FogRenderer.FogMode.FOG_TERRAIN, 192, 1)[1] < 192);
        assertTrue(FogRenderer.setupColor(camera(), 1, 1)[0] < 0.75F, "pulled toward the mist colour");
        // Out of its range, the setting is corrected to the nearest bound, 0: the mist is off.
        h.stop();
        Path config = dir.resolve("config/thetilted-client.toml");
        Files.writeString(config, Files.readString(config).replace("nightMist = 1.0", "nightMist = -3.0"));
        // Restarting is what re-reads the file, and the correction must reach both the in-memory
        // value and the file on disk.
        h = Main.start(dir, "world");
        assertEquals(0.0, TiltedConfig.CLIENT.nightMist.get());
        assertTrue(Files.readString(config).contains("nightMist = 0.0"));
    }

    @Test
    void aFrameWithDreadReachesTheOverlayThroughThePostEffectFallback() throws Exception {
        // After 20 ticks of full dread, PostEffects.available turns false, so the overlay must
        // draw the effect itself. The anonymous GuiGraphics counts m_280411_ calls in blits[0] and
        // m_280509_ calls in blits[1] instead of drawing.
        assertTrue(PostEffects.available(), "post processing is on by default");
        send(new TiltedNetwork.Dread(1, 0, false, false, false));
        h.tick(20);
        assertFalse(PostEffects.available(), "the chain could not load: marked broken");
        int[] blits = new int[2];
        GuiGraphics counting = new GuiGraphics() {
            @Override
            public void m_280411_(ResourceLocation texture, int x, int y, int w, int hh, float u, float v, int rw, int rh, int tw, int th) {
                blits[0]++;
            }

            @Override
            public void m_280509_(int x1, int y1, int x2, int y2, int color) {
                blits[1]++;
            }
        };
        h.mc().f_91065_.renderOverlays(counting, 1);
        // blits is not reset between the two renders, so the single m_280509_ call expected after
        // BLACKOUT also means the first render made none.
        assertEquals(1, blits[0], "the vignette drawn by DreadOverlay");
        cue(Kind.BLACKOUT, h.player().m_20182_(), 1);
        h.mc().f_91065_.renderOverlays(counting, 1);
        assertEquals(1, blits[1], "the blackout filled");
    }

    @Test
    void roomToneBreathAndStepEchoes() throws Exception {
        // After five ticks ROOM_TONE must be playing above 0.0001 volume. BREATH must come from
        // behind: the horizontal offset from the eye, dotted with the look vector, must be
        // negative.
        send(new TiltedNetwork.Dread(0.5F, 0, true, true, false));
        h.tick(5);
        assertTrue(playing(TiltedSounds.ROOM_TONE) && heard(TiltedSounds.ROOM_TONE).getVolume() > 0.0001F, "the room tone swells");
        SoundInstance breath = heard(TiltedSounds.BREATH);
        Vec3 look = h.localPlayer().m_20154_();
        Vec3 eye = h.localPlayer().m_146892_();
        assertTrue((breath.m_7772_() - eye.f_82479_) * look.f_82479_ + (breath.m_7778_() - eye.f_82481_) * look.f_82481_ < 0,
                "breath from behind");
        HEARD.clear();
        h.mc().f_91066_.f_92085_.m_7249_(true);
        // Holds the key until a sound is heard, for at most 20 ticks, then releases it; the first
        // sound heard must be the player's step on the PLAYERS source.
        for (int t = 0; t < 20 && HEARD.isEmpty(); t++) h.tick();
        h.mc().f_91066_.f_92085_.m_7249_(false);
        SoundInstance step = HEARD.get(0);
        assertEquals(SoundSource.PLAYERS, step.m_8070_(), "the player's own step, played on its client");
        Predicate<SoundInstance> echo = s -> s.m_8070_() == SoundSource.HOSTILE && s.m_7904_().equals(step.m_7904_());
        // Any HOSTILE sound with the step's location counts as the echo. It must be absent after 8
        // more ticks and present after the 9th, which pins its delay to a single tick.
        h.tick(8);
        assertTrue(HEARD.stream().noneMatch(echo));
        h.tick();
        assertTrue(HEARD.stream().anyMatch(echo), "the step echoed ten ticks after the tick it played in");
    }

    @Test
    void breathAndSpitParticlesMoveAndFade() throws Exception {
        // Particles are read by index in the order they were added: breath from the client level
        // first, then spit sent through the server level.
        Vec3 at = h.localPlayer().m_146892_().m_82520_(2, 0, 0);
        h.level().m_7106_(TiltedParticles.BREATH.get(), at.f_82479_, at.f_82480_, at.f_82481_, 0.03, 0, 0);
        h.player().m_284548_().m_8767_(TiltedParticles.SPIT.get(), at.f_82479_, 64.5, at.f_82481_, 0, 0.1, 0, 0, 1);
        h.tick();
        Particle breath = h.mc().particleEngine.particles.get(0), spit = h.mc().particleEngine.particles.get(1);
        assertTrue(breath instanceof BreathParticle && spit instanceof SpitParticle);
        h.tick(4);
        // Four ticks later the breath must be past at in x, with its f_107230_ above 0.2.
        assertTrue(get(breath, "x") > at.f_82479_ && get(breath, "f_107230_") > 0.2, "the breath drifts out, fading in");
        h.tick(25);
        // After 25 more ticks the spit's y must be within 0.05 of 64.05, past at by over 0.5 in x,
        // with f_107230_ under 0.9 and f_107215_ at 0.
        assertEquals(64.05, get(spit, "y"), 0.05, "the spit arced down and landed");
        assertTrue(get(spit, "x") > at.f_82479_ + 0.5 && get(spit, "f_107230_") < 0.9 && get(spit, "f_107215_") == 0);
        // Forty more ticks, 70 since spawning, and the engine's particle list must be empty.
        h.tick(40);
        assertTrue(h.mc().particleEngine.particles.isEmpty(), "both faded away");
    }

    /**
     * Reads a declared field of Particle by reflection as a double; a missing or unreadable field
     * fails the test with an AssertionError.
     */
    private static double get(Particle p, String name) {
        try {
            Field f = Particle.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(p)).doubleValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
