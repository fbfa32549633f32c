package dev.dalbenor.thetilted.client.fx;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Every meter on this side: the smoothed dread and silence the packets ease
 * them into, one-shot cues, and the latched flags that open and close things.
 *
 * <p>All of it is advisory: this only decides how things should look and sound.
 */
public final class Dread {

    private Dread() {}

    //the targets the packets set, and the eased values effects read
    private static float dreadTarget, silenceTarget;
    private static float dread, silence;

    //ambient and pushed every so often: the meaning of the state you're in
    private static boolean chase, near;
    private static long lastPacket;

    //the static comes up and it cuts
    private static float staticLevel, staticTarget;
    private static int staticCutIn;
    private static float glitch, shake;

    private static float hushTicks;
    private static boolean lastNight;

    //smoothed on its own slow timescale
    private static float lastNightLevel;
    //the hold: ticks left and where it was cued
    private static int takenTicks;
    private static Vec3 takenAt = Vec3.f_82478_;
    //the power cut
    private static int blackoutTicks;

    //where the last cue came from
    private static Vec3 lastCuePos = Vec3.f_82478_;

    private static long ticks;

    //darkening toward both screen edges on a killer night or during a chase
    private static float gutter;

    /**
     * The targets are clamped to 0..1. The stamp feeds the 40-tick link timeout in tick().
     */
    public static void receive(TiltedNetwork.Dread packet) {
        dreadTarget = Mth.m_14036_(packet.dread(), 0f, 1f);
        silenceTarget = Mth.m_14036_(packet.silence(), 0f, 1f);
        chase = packet.chase();
        near = packet.near();
        lastNight = packet.last();
        lastPacket = ticks;
    }

    public static void cue(TiltedNetwork.Cue cue) {
        lastCuePos = new Vec3(cue.x(), cue.y(), cue.z());
        switch (cue.kind()) {
            case STATIC_SWELL -> {
                staticTarget = Math.max(staticTarget, Mth.m_14036_(cue.strength(), 0f, 1f));
                // Strength 0 gives 8 ticks before the cut, and strength 1 gives 14.
                staticCutIn = 8 + (int) (Mth.m_14036_(cue.strength(), 0f, 1f) * 6f);
                SoundEffects.staticSwell(cue.strength());
            }
            case STATIC_CUT -> {
                staticTarget = 0f;
                // It drops to 20% at once instead of fading.
                staticLevel *= 0.2f;
                SoundEffects.cutStatic();
            }
            case VANISH -> {
                glitch = 1f;
                SoundEffects.rewind();
            }
            case HIT -> {
                shake = 1f;
                glitch = Math.max(glitch, 0.55f);
                //ringing, not a thump
                SoundEffects.ringing();
            }
            case BREATH -> SoundEffects.breathBehind(cue.strength());
            case SILENCE -> {
                // Strength is taken as seconds: 3 gives 60 ticks. It only ever extends a hush.
                hushTicks = Math.max(hushTicks, cue.strength() * 20f);
                SoundEffects.hush();
            }
            case FINAL_NIGHT -> {
                //not loud: certain. A long hush, and the last night latches on.
                hushTicks = Math.max(hushTicks, 160f);
                lastNight = true;
                SoundEffects.lastNight();
            }
            case TAKEN -> { //the world narrows to it, and holds
                // Strength in seconds plus 2 seconds: strength 3 gives 100 ticks.
                takenTicks = (int) (cue.strength() * 20f) + 40;
                // The camera hold searches for the face around this point.
                takenAt = lastCuePos;
                shake = Math.max(shake, 0.35f);
                SoundEffects.cutStatic();
            }
            case RELEASE -> { //let go: end the hold and any blackout
                takenTicks = 0;
                blackoutTicks = 0;
            }
            case BLACKOUT -> { //the power goes: hold the black
                blackoutTicks = (int) (cue.strength() * 20f);
                SoundEffects.cutStatic();
            }
            case SCREAM -> {
                //one hard beat: a brief shove, a jolt of static, and a darkening
                //down the edges so it lands in your peripheral vision.
                shake = Math.max(shake, 0.7f * cue.strength());
                glitch = Math.max(glitch, 0.3f * cue.strength());
                staticTarget = Math.max(staticTarget, 0.22f * cue.strength());
                staticCutIn = 10;
                // Additive per scream and capped at 1. tick() then eases it back at 3% per tick.
                gutter = Math.min(1f, gutter + 0.6f);
            }
            default -> {}
        }
    }

    /**
     * All rates here are per call, so this must run once per client tick.
     */
    public static void tick() {
        ticks++;
        //a dead link shouldn't leave you bracing for it indefinitely
        if (ticks - lastPacket > 40) {
            dreadTarget = 0f;
            silenceTarget = 0f;
            chase = false; near = false; lastNight = false;
        }

        //the truth arrives slowly and leaves slowly
        lastNightLevel += ((lastNight ? 1f : 0f) - lastNightLevel) * 0.010f;

        if (takenTicks > 0) takenTicks--;
        if (blackoutTicks > 0) blackoutTicks--;
        //dread builds faster than it fades: never snapping between levels
        dread += (dreadTarget - dread) * (dreadTarget > dread ? 0.06f : 0.025f);
        // A hush or a hold forces silence to at least 0.92 whatever the packets say.
        float wantSilence = Math.max(silenceTarget, hushTicks > 0 || takenTicks > 0 ? 0.92f : 0f);
        silence += (wantSilence - silence) * (wantSilence > silence ? 0.18f : 0.03f);
        // Decremented after it is read, so its last tick still counts.
        if (hushTicks > 0) hushTicks--;

        //the static comes up fast and it cuts
        if (staticCutIn > 0) {
            staticCutIn--;
            staticLevel += (staticTarget - staticLevel) * 0.32f;
            if (staticCutIn == 0) {
                staticTarget = 0f;
                staticLevel = 0f; //it cuts. Nothing fades away back here.
                SoundEffects.cutStatic();
            }
        } else {
            // With no cut pending, it loses 15% per tick.
            staticLevel *= 0.85f;
        }

        // After 20 ticks a full glitch is down to about 0.12.
        glitch *= 0.9f;
        shake *= 0.88f;

        //a steady pressure, not a flash. A player who opts out of flashing
        //gets a weaker darkening.
        boolean calm = TiltedConfig.CLIENT.reduceFlashing.get();
        // A latched last night plus a chase wants 0.6, or 0.24 with reduced flashing.
        float wantGutter = (lastNightLevel * 0.35f + (chase ? 0.25f : 0f)) * (calm ? 0.4f : 1f);
        gutter += (Math.min(1f, wantGutter) - gutter) * (wantGutter > gutter ? 0.08f : 0.03f);

        SoundEffects.tick();
    }

    //the readings effects are allowed to look at
    public static float gutter() { return gutter; }

    /** Currently always zero. */
    public static float nearLevel() { return 0f; }
    public static float dread() { return dread; }
    public static float silence() { return silence; }
    public static boolean chasing() { return chase; }
    public static boolean near() { return near; }
    public static float staticLevel() { return staticLevel; }
    public static float glitch() { return glitch; }
    public static float shake() { return shake; }
    public static float lastNight() { return lastNightLevel; }
    public static boolean taken() { return takenTicks > 0; }
    public static Vec3 takenAt() { return takenAt; }
    public static boolean blackout() { return blackoutTicks > 0; }

    public static void reset() {
        SoundEffects.reset();
        //a missed disconnect leaves nothing mid-decay to trip over
        hushTicks = 0f;
        shake = 0f;
        glitch = 0f;
        staticTarget = 0f;
        staticLevel = 0f;
        silenceTarget = 0f; silence = 0f;
        dreadTarget = 0f; dread = 0f;
        lastNightLevel = 0f;
        gutter = 0f;
        blackoutTicks = 0; takenTicks = 0;
        staticCutIn = 0;
        // Both counters restart at zero together, so the timeout counts from the reset.
        lastPacket = 0L; ticks = 0L;
        takenAt = Vec3.f_82478_; lastCuePos = Vec3.f_82478_;
        lastNight = near = chase = false;
    }
}
