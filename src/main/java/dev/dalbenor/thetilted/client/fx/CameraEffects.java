package dev.dalbenor.thetilted.client.fx;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.Comparator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The first-person side of the presence: field of view, camera angles, fog
 * distance and fog colour, all driven by {@link Dread}.
 */
public final class CameraEffects {

    //how far the nighttime mist carries
    private static final float MIST_FAR = 56f;
    //the colour the night fog is pulled toward
    private static final float MIST_R = 0.070f, MIST_G = 0.080f, MIST_B = 0.104f;

    //eased exposure of the fog to the current night, so it rolls in over a
    //couple of seconds instead of switching the instant the sky does
    private float mist;
    /**
     * Zero means no earlier sample, so the next mist update steps as if a full second had passed.
     */
    private long mistAt;

    @SubscribeEvent
    public void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The next world starts with no mist and a fresh clock.
        mist = 0f;
        mistAt = 0;
    }

    @SubscribeEvent
    public void fov(ViewportEvent.ComputeFov event) {
        // Forge config values throw if read before the spec is loaded. Only the configured world
        // FOV is scaled, not the hand pass.
        if (!TiltedConfig.CLIENT_SPEC.isLoaded()
                || !event.usedConfiguredFov()
                || !TiltedConfig.CLIENT.narrowFov.get()) return;
        if (Dread.taken()) {
            //true tunnel for the hold. It eases the moment it lets go.
            event.setFOV(event.getFOV() * 0.62);
            return;
        }
        float d = Dread.dread();
        // At d = 1 the FOV is multiplied by 0.84, and at d = 0.5 by 0.96.
        event.setFOV(event.getFOV() * (1.0 - 0.16 * d * d));
    }

    @SubscribeEvent
    public void shake(ViewportEvent.ComputeCameraAngles event) {
        //while it has you, the camera is turned onto its face
        if (Dread.taken()) holdOnItsFace(event);

        Minecraft mc = Minecraft.m_91087_();
        // Game ticks plus the partial tick, or just the partial tick with no level loaded.
        float t = (mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_()) + (float) event.getPartialTick();

        //the slow, seasick tilt of having it close in. It wanders rather than
        //holding a pose, and gives way completely while it has you.
        if (TiltedConfig.CLIENT.cameraTilt.get() && !Dread.taken()) {
            float d = Dread.dread();
            //grows with the square of dread, and leans further on the last night
            float lean = d * d * (2.6f + 1.8f * Dread.lastNight())
                    * (1f + 0.12f * Mth.m_14031_(t * 0.021f));
            event.setRoll(event.getRoll() + lean);
        }

        float s = Dread.shake();
        if (s < 0.01f || !TiltedConfig.CLIENT.cameraShake.get()) return;
        //a muted, seasick shudder keyed to the hit: snap, crest, settle.
        float amount = s * s;
        // Each axis has its own rate and seed so they never move in step.
        event.setYaw(event.getYaw() + noise(t * 0.9f, 1.3f) * 3.2f * amount);
        event.setPitch(event.getPitch() + noise(t * 1.1f, 7.1f) * 2.4f * amount);
        event.setRoll(event.getRoll() + noise(t * 0.7f, 3.7f) * 6.0f * amount);
    }

    @SubscribeEvent
    public void fog(ViewportEvent.RenderFog event) {
        //the power cut comes first and is absolute: the frame drops to black
        if (Dread.blackout()) {
            // Forge only applies plane distances set on a cancelled RenderFog event.
            event.setNearPlaneDistance(0f);
            event.setFarPlaneDistance(0.05f);
            event.setCanceled(true);
            return;
        }

        //leave water, lava and powder snow fog alone
        if (event.getType() != FogType.NONE) return;

        float d = Dread.dread();
        // Only the terrain pass advances the easing, so it steps once per frame. Other passes
        // reuse the last value.
        float m = event.getMode() == FogRenderer.FogMode.FOG_TERRAIN ? updateMist((float) event.getPartialTick()) : mist;
        if (d < 0.02f && m < 0.02f) return;

        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();

        if (m >= 0.02f && event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
            //a killer night's mist closes in tighter
            float mistFar = Mth.m_14179_(Dread.lastNight(), MIST_FAR, MIST_FAR * 0.55f);
            far = Mth.m_14179_(m, far, Math.min(far, mistFar));
            // Near is computed from the far plane already pulled in above.
            near = Mth.m_14179_(m, near, Math.min(near, far * 0.18f));
        }

        if (d >= 0.02f) {
            //pull the far plane in with dread, eased so the room grows tighter
            //rather than a wall arriving, and never closer than 24 blocks
            float k = Mth.m_14179_((float) Math.pow(d, 1.3), 1f, 0.55f);
            far = Math.min(far, Math.max(24f, far * k));
            near = Math.min(near, far * 0.25f);
        }

        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(near);
        // Cancelled so Forge applies the new distances.
        event.setCanceled(true);
    }

    /** The mist's exposure to the night, eased so it arrives rather than switches. */
    private float updateMist(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        float target = 0f;
        float strength = TiltedConfig.CLIENT.nightMist.get().floatValue();
        if (level != null && strength > 0f && level.m_6042_().f_223549_()
                && !level.m_6042_().m_63967_()) {
            //full in the deep of night, gone well before dawn
            float night = Mth.m_14036_((1f - level.m_104805_(partialTick)) / 0.8f, 0f, 1f);
            //at the camera: out in the open and gone under a roof
            BlockPos at = BlockPos.m_274446_(mc.f_91063_.m_109153_().m_90583_());
            // Sky light of 4 or less gives 0, and 12 or more gives 1.
            float open = Mth.m_14036_((level.m_45517_(LightLayer.SKY, at) - 4f) / 8f, 0f, 1f);
            target = night * night * open * strength;
        }
        long now = Util.m_137550_();
        // Capped at one second, so after a stall the mist closes at most about a third of the gap
        // in one step.
        float dt = mistAt == 0 ? 1f : Math.min(1f, (now - mistAt) / 1000f);
        mistAt = now;
        //~2.5s to set in or burn off, and the same going either way
        mist += (target - mist) * (1f - (float) Math.exp(-dt / 2.5f));
        return mist;
    }

    @SubscribeEvent
    public void fogColor(ViewportEvent.ComputeFogColor event) {
        if (Dread.blackout()) {
            event.setRed(0f);
            event.setGreen(0f);
            event.setBlue(0f);
            return;
        }
        if (event.getCamera().m_167685_() != FogType.NONE) return;
        //blend toward the mist colour before dread bleaches it; the killer
        //night darkens it further
        float m = mist;
        if (m >= 0.02f) {
            float dim = 1f - 0.45f * Dread.lastNight();
            // At full mist the colour moves 55% of the way to the mist colour.
            event.setRed(Mth.m_14179_(0.55f * m, event.getRed(), MIST_R * dim));
            event.setGreen(Mth.m_14179_(0.55f * m, event.getGreen(), MIST_G * dim));
            event.setBlue(Mth.m_14179_(0.55f * m, event.getBlue(), MIST_B * dim));
        }
        float d = Dread.dread();
        if (d < 0.02f) return;
        //desaturate, darken and keep the cold
        float keep = 1f - 0.35f * d;
        float grey = (event.getRed() + event.getGreen() + event.getBlue()) / 3f;
        // At d = 1 each channel goes halfway to grey and is then scaled by 0.65.
        event.setRed(Mth.m_14179_(0.5f * d, event.getRed(), grey) * keep);
        event.setGreen(Mth.m_14179_(0.5f * d, event.getGreen(), grey) * keep);
        // Blue gets an extra 4% to keep the cold cast.
        event.setBlue(Mth.m_14179_(0.5f * d, event.getBlue(), grey) * keep * 1.04f);
    }

    /**
     * Points your own camera at the face of the thing holding you for the
     * whole hold. The facing is computed entirely locally.
     */
    private static void holdOnItsFace(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = (float) event.getPartialTick();
        Vec3 at = Dread.takenAt();
        //the nearest one in its taking finale around where the take was cued
        mc.f_91073_.m_45976_(TiltedEntity.class, new AABB(at, at).m_82400_(6.0))
                .stream().filter(c -> c.finale() == TiltedEntity.Finale.TAKING)
                .min(Comparator.comparingDouble(c -> c.m_20182_().m_82557_(at)))
                .ifPresent(c -> {
                    Vec3 face = c.facePosition(partial);
                    Vec3 to = face.m_82546_(event.getCamera().m_90583_());
                    // The angle is converted to degrees and offset by 90 to match the yaw
                    // convention.
                    event.setYaw((float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * (180f / (float) Math.PI)) - 90f);
                    event.setPitch((float) -(Mth.m_14136_(to.f_82480_, to.m_165924_()) * (180f / (float) Math.PI)));
                });
    }

    /** Smooth value noise in [-1, 1]: hashed per whole step, smoothstepped between. */
    private static float noise(float t, float seed) {
        int i = Mth.m_14143_(t);
        float f = t - i;
        float a = hash(i, seed);
        float b = hash(i + 1, seed);
        // Smoothstep has zero slope at whole steps, so the noise has no kinks between hashes.
        float u = f * f * (3f - 2f * f);
        return a + (b - a) * u;
    }

    private static float hash(int i, float seed) {
        float x = Mth.m_14031_(i * 12.9898f + seed * 78.233f) * 43758.5453f;
        // The fractional part is mapped onto -1..1.
        return (x - Mth.m_14143_(x)) * 2f - 1f;
    }
}
