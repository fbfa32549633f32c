package dev.dalbenor.thetilted.client.fx;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.registry.TiltedSounds;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The tilted's sounds. Owns the looping room-tone bed, the behind-you breath, the delayed
 * chase echoes, and the handful of one-shots the scripted beats call into.
 */
public final class SoundEffects {

    /**
     * One shared source feeds the cooldowns, the pitches and every sound instance built here.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static RoomTone roomTone;
    private static Swell swell;
    private static int breathCooldown;
    /**
     * Every echo is queued at ticks + 10 while ticks only grows, so the queue stays ordered by
     * playAt. The drain loop in tick() relies on that order.
     */
    private static final Deque<Echo> echoes = new ArrayDeque<>();
    /**
     * reset() zeroes this and clears the queue together, so no stale playAt survives.
     */
    private static long ticks;

    private SoundEffects() {}

    /** Stops the looping sounds and clears all state. */
    public static void reset() {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        if (roomTone != null) {
            manager.m_120399_(roomTone);
            roomTone = null;
        }
        if (swell != null) {
            manager.m_120399_(swell);
            swell = null;
        }
        echoes.clear();
        breathCooldown = 0;
        ticks = 0;
    }

    /**
     * Volume factor for other sounds: lowered linearly with {@link Dread#silence()} when sound
     * ducking is enabled.
     */
    public static float duckFactor() {
        if (!TiltedConfig.CLIENT_SPEC.isLoaded() || !TiltedConfig.CLIENT.soundDucking.get()) {
            return 1.0F;
        }
        // Silence at 1 gives 0.06, so other sounds are damped but never fully muted.
        return 1.0F - Dread.silence() * 0.94F;
    }

    public static boolean isOurs(SoundInstance sound) {
        // The thetilted namespace marks our own sounds, and echoStep skips them.
        return sound.m_7904_().m_135827_().equals("thetilted");
    }

    /** Called once per client tick. */
    static void tick() {
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            // The reference is dropped without a stop; a new hum is started once a player exists
            // and dread is up.
            roomTone = null;
            echoes.clear();
            return;
        }

        // (re)start the hum while there is any dread
        if (Dread.dread() > 0.005F) {
            // Restarts the hum when the old one stopped itself after fading out, or when the
            // manager no longer plays it.
            if (roomTone == null || roomTone.m_7801_() || !mc.m_91106_().m_120403_(roomTone)) {
                roomTone = new RoomTone();
                mc.m_91106_().m_120367_(roomTone);
            }
        }
        // something is near: a breath from behind, then a cooldown
        if (breathCooldown > 0) {
            breathCooldown--;
        } else if (Dread.near()) {
            breathBehind(0.55F);
            // The cooldown is 70..129 ticks.
            breathCooldown = 70 + RANDOM.m_188503_(60);
        }

        // echoes: played once their tick comes up
        while (!echoes.isEmpty() && echoes.peekFirst().playAt() <= ticks) {
            mc.m_91106_().m_120367_(echoes.removeFirst().sound());
        }
    }

    /**
     * While chasing, queues a copy of a sound that is not ours to replay ten ticks later from
     * behind the player.
     */
    public static void echoStep(SoundInstance original) {
        if (!Dread.chasing() || isOurs(original)) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // from behind you
        Vec3 behind = player.m_20182_().m_82546_(player.m_20154_().m_82542_(1.6, 0.0, 1.6));
        SimpleSoundInstance late = new SimpleSoundInstance(original.m_7904_(), SoundSource.HOSTILE,
                0.75F, 0.97F, RANDOM, false, 0, SoundInstance.Attenuation.LINEAR,
                behind.f_82479_, behind.f_82480_, behind.f_82481_, false);
        echoes.addLast(new Echo(late, ticks + 10));
    }

    private record Echo(SoundInstance sound, long playAt) {}

    /** An exhale from behind the player's head. */
    public static void breathBehind(float volume) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // This uses the eye position, 1.1 blocks back. Y is scaled by 0.2, so looking up or down
        // moves the point only a little.
        Vec3 behind = player.m_146892_().m_82546_(player.m_20154_().m_82542_(1.1, 0.2, 1.1));
        play(TiltedSounds.BREATH.get(), SoundSource.HOSTILE, volume, 0.94F + RANDOM.m_188501_() * 0.1F,
                behind, SoundInstance.Attenuation.LINEAR);
    }

    /** A swell of static that fades on its own; replaces any running one. */
    static void staticSwell(float strength) {
        Minecraft mc = Minecraft.m_91087_();
        if (swell != null) {
            // Stopping the old swell first means two swells never overlap.
            swell.cut();
        }
        // Strength is clamped to 0.1..1, so the swell peaks between 0.045 and 0.45 volume.
        swell = new Swell(Mth.m_14036_(strength, 0.1F, 1.0F));
        mc.m_91106_().m_120367_(swell);
    }

    /** Hard-cuts the static swell. */
    static void cutStatic() {
        if (swell != null) {
            swell.cut();
            swell = null;
        }
    }

    /** The hush one-shot, non-positional. */
    static void hush() {
        play(TiltedSounds.HUSH.get(), SoundSource.AMBIENT, 0.6F, 1.0F,
                Vec3.f_82478_, SoundInstance.Attenuation.NONE);
    }

    /** A rewind grind, non-positional. */
    static void rewind() {
        play(TiltedSounds.REWIND.get(), SoundSource.HOSTILE, 0.8F, 1.0F,
                Vec3.f_82478_, SoundInstance.Attenuation.NONE);
    }

    /** The last-night sting at full volume, non-positional. */
    static void lastNight() {
        play(TiltedSounds.LAST_NIGHT.get(), SoundSource.AMBIENT, 1.0F, 1.0F,
                Vec3.f_82478_, SoundInstance.Attenuation.NONE);
    }

    /** A ringing tone on the master channel, non-positional. */
    static void ringing() {
        play(TiltedSounds.RINGING.get(), SoundSource.MASTER, 0.55F, 1.0F,
                Vec3.f_82478_, SoundInstance.Attenuation.NONE);
    }

    private static void play(SoundEvent event, SoundSource source, float volume,
                             float pitch, Vec3 at, SoundInstance.Attenuation attenuation) {
        boolean relative = attenuation == SoundInstance.Attenuation.NONE; // non-positional sounds follow the listener
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(event.m_11660_(),
                source, volume, pitch, RANDOM, false, 0, attenuation, at.f_82479_, at.f_82480_, at.f_82481_, relative));
    }

    /** The looping bed. Volume and pitch follow the dread. */
    private static final class RoomTone extends AbstractTickableSoundInstance {

        RoomTone() {
            super(TiltedSounds.ROOM_TONE.get(), SoundSource.AMBIENT, SoundEffects.RANDOM);
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119573_ = 0.0001F; // ramps up from near silence — never a pop
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91073_ == null) {
                m_119609_();
                return;
            }
            float d = Dread.dread();
            float last = Dread.lastNight();
            // louder and lower as dread and the last night rise
            float target = d * 0.30F + last * 0.08F;
            float tau = 0.05F; // ~1s swell
            // Closes 5% of the gap each tick; after 20 ticks it has covered about 64%.
            f_119573_ += (target - f_119573_) * tau;
            f_119574_ = 1.0F - d * 0.14F - last * 0.12F;
            // Stops only when both the target and the current volume are below 0.001, so the hum
            // fades out before it ends.
            if (target < 0.001F && f_119573_ < 0.001F) {
                m_119609_();
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }

    /** One-shot swell of static, then gone. */
    private static final class Swell extends AbstractTickableSoundInstance {

        private final float peak;
        private int age;

        Swell(float peak) {
            super(TiltedSounds.STATIC_SWELL.get(), SoundSource.HOSTILE, SoundEffects.RANDOM);
            this.peak = peak;
            this.f_119578_ = true;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119573_ = 0.0001F;
        }

        @Override
        public void m_7788_() {
            age++;
            // t reaches 1 at age 4.
            float t = Mth.m_14036_(age / 4.0F, 0.0F, 1.0F); // fast attack
            f_119573_ = peak * 0.45F * t;
            f_119574_ = 0.9F + 0.15F * t;
            // The swell lives 17 ticks.
            if (age > 16) { // ~0.8 s then gone
                m_119609_();
            }
        }

        void cut() {
            m_119609_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
