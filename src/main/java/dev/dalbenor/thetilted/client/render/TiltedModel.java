package dev.dalbenor.thetilted.client.render;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.BoneAim;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class TiltedModel extends GeoModel<TiltedEntity> {

    private static final ResourceLocation MODEL =
            TheTilted.id("geo/entity/the_tilted.geo.json");
    private static final ResourceLocation TEXTURE =
            TheTilted.id("textures/entity/the_tilted.png");
    private static final ResourceLocation ANIMATIONS =
            TheTilted.id("animations/entity/the_tilted.animation.json");

    private static final float TILT_X = -12, TILT_Y = 6, TILT_Z = -30;

    private static final String[] FINGERS =
            {"finger_index", "finger_middle", "finger_ring", "finger_pinky"};
    /** Bones posed by this model each frame; their state changes are reset
     *  once posing is done. */
    private static final String[] LAYERED = {
            "body", "spine", "chest", "neck", "head", "skull", "mouth",
            "leg_upper_r", "leg_upper_l", "leg_lower_r", "leg_lower_l",
            "foot_r", "foot_l"};
    /** Ticks after a peek during which finger twitches stay suppressed. */
    private static final float PEEK_QUIET = 10f;

    /**
     * Motion state per entity. Weak keys let an entry go once nothing else holds its entity.
     */
    private final Map<TiltedEntity, Motion> motion = new WeakHashMap<>();
    private final GroundContacts groundContacts = new GroundContacts();

    @Override
    public ResourceLocation getModelResource(TiltedEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TiltedEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TiltedEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(TiltedEntity animatable, long instanceId,
            AnimationState<TiltedEntity> animationState) {
        // Seeded from the entity's m_19879_, so equal values give the same sequence of twitch and
        // jerk draws.
        Motion track = motion.computeIfAbsent(animatable, e -> new Motion(e.m_19879_()));
        float time = animatable.f_19797_ + animationState.getPartialTick();
        // dt is 0 on an entity's first frame, so update does nothing then. The cap of 4 ticks
        // keeps a stall from snapping every eased value toward its target at once.
        float dt = track.lastTime < 0 ? 0
                : Mth.m_14036_(time - track.lastTime, 0, 4);
        // Recorded even while frozen, so unfreezing carries on from now instead of catching up the
        // frozen time.
        track.lastTime = time;

        // A frozen stance holds the pose: motion state isn't advanced.
        boolean frozen = animatable.stance() == TiltedAnimations.Stance.FROZEN;
        if (!frozen) {
            track.update(animatable, animationState.getPartialTick(), dt);
        }

        // The pose steps below add onto current rotations. Only applyMouth sets values outright,
        // and it does so on mouth bones that no other step touches.
        applyMouth(animatable, track, time);
        applyFinale(track);
        applyLook(track);
        // Folded poses keep their own body shape; no stoop on top of them.
        if (!TiltedAnimations.Terrain.foldedPose(animatable.currentClip())) {
            applyStoop(track);
        }
        applyThreat(track, time);
        applyLean(track);

        // No finger twitches shortly after peeking, nor while running.
        String clip = animatable.currentClip();
        if (animatable.stance() == TiltedAnimations.Stance.PEEK_LEFT
                || animatable.stance() == TiltedAnimations.Stance.PEEK_RIGHT
                || (clip != null && clip.startsWith("peek_"))) {
            track.lastPeek = time;
        }
        // lastPeek starts at -1000, so twitches are allowed from the first frame.
        boolean recentlyPeeked = time - track.lastPeek < PEEK_QUIET;
        if (!recentlyPeeked && (animatable.gait() != TiltedAnimations.Gait.RUN
                || animatable.groundSpeed() < 0.008)) {
            applyTwitch(track, time);
        }
        applyJerk(track, time);
        // Missing bones reach groundContacts as null, not as an empty Optional.
        groundContacts.apply(animatable, animationState.getPartialTick(),
                name -> getBone(name).orElse(null));

        // Runs last, after every step including groundContacts has posed these bones.
        for (String name : LAYERED) {
            bone(name).ifPresent(CoreGeoBone::resetStateChanges);
        }
        for (String finger : FINGERS) {
            bone(finger + "_r").ifPresent(CoreGeoBone::resetStateChanges);
            bone(finger + "_l").ifPresent(CoreGeoBone::resetStateChanges);
        }
    }

    /** Opens the mouth: the cavity stretches with the aperture, lips and
     *  teeth move away from the mouth pivot, and each lip is re-angled and
     *  lengthened to follow the stretched opening. When torn, the aperture
     *  is wider and wobbles. */
    private void applyMouth(TiltedEntity animatable, Motion track, float time) {
        // At rest the aperture is 1. Fully open it is 2.9, and fully torn 6.4 before the wobble,
        // which scales only with torn.
        float aperture = (1.0f + 1.9f * track.open + 4.5f * track.torn)
                * (1.0f + 0.10f * track.torn * Mth.m_14031_(time * 4.7f));
        bone("mouth").ifPresent(mouth -> {
            mouth.setScaleX(animatable.mouthWidth()
                    * (1.0f + 0.15f * track.open + 0.35f * track.torn));
            mouth.setScaleY(1.0f);
            for (CoreGeoBone child : mouth.getChildBones()) {
                String name = child.getName();
                if (name.equals("mouth_cavity")) {
                    child.setScaleY(aperture);
                } else if (name.startsWith("lip_") || name.startsWith("tooth_")) {
                    // Offsets grow with distance from the mouth pivot. At aperture 1 every lip and
                    // tooth sits at its rest position.
                    child.setPosY((child.getPivotY() - mouth.getPivotY()) * (aperture - 1.0f));
                    if (name.startsWith("lip_")) {
                        float rest = child.getInitialSnapshot().getRotZ();
                        float x = Mth.m_14089_(rest);
                        float y = Mth.m_14031_(rest) * aperture;
                        child.setRotZ((float) Mth.m_14136_(y, x));
                        child.setScaleX(Mth.m_14116_(x * x + y * y));
                        child.setScaleY(1.0f);
                    }
                }
                // Mouth children aren't in LAYERED, so they are reset here.
                child.resetStateChanges();
            }
        });
    }

    /** Turns neck and head toward the look target: the neck takes a share
     *  of the yaw, the head the rest of it plus the pitch. */
    private void applyLook(Motion track) {
        float yaw = track.lookYaw * 0.017453292f;
        float pitch = track.lookPitch * 0.017453292f;
        // With no turn, nothing is added and the bones keep their animated rotation.
        if (Math.abs(yaw) + Math.abs(pitch) < 1e-5f) {
            return;
        }
        // 0.017453292 converts degrees to radians. The neck takes 22% of the yaw.
        Quaternionf neckTurn = new Quaternionf().rotationY(yaw * 0.22f);
        // The head inherits the neck's turn, so take it back out of the
        // head's rotation instead of doubling it.
        Optional<? extends CoreGeoBone> neck = bone("neck");
        neck.ifPresent(b -> BoneAim.rotateInModel(b, neckTurn));
        Quaternionf headTurn = new Quaternionf().rotationY(yaw).rotateX(-pitch);
        if (neck.isPresent()) {
            headTurn.mul(new Quaternionf(neckTurn).invert());
        }
        bone("head").ifPresent(b -> BoneAim.rotateInModel(b, headTurn));
    }

    /** Final-night pose: the skull tilts and turns sideways and the head
     *  pitches, scaled by how far the pose has set in. */
    private void applyFinale(Motion track) {
        // The skull offsets are 12°, 6° and 30° in radians, the same sizes as TILT_X, TILT_Y and
        // TILT_Z. The head pitch adds 14°.
        float s = track.straight;
        if (s < 0.001f) return;
        bone("skull").ifPresent(b -> {
            b.setRotX(b.getRotX() - -0.20943952f * s);   // chin up a touch
            b.setRotY(b.getRotY() - 0.10471976f * s);
            b.setRotZ(b.getRotZ() - -0.5235988f * s);   // mostly turned sideways
        });
        bone("head").ifPresent(b -> b.setRotX(b.getRotX() + 0.2443461f * s));
    }

    /** Torn pose: the head shakes and the chest sways. */
    private void applyThreat(Motion track, float time) {
        float s = track.torn;
        if (s < 0.001f) return;
        // Coefficients are in degrees and are converted at the end, scaled by how torn the pose
        // is.
        float shake = (Mth.m_14031_(time * 3.1f) * 1.6f
                + Mth.m_14031_(time * 5.3f) * 1.1f) * s * 0.017453292f;
        bone("head").ifPresent(b -> {
            b.setRotZ(b.getRotZ() + shake);
            b.setRotY(b.getRotY() + shake * 0.7f);
        });
        bone("chest").ifPresent(b ->
                b.setRotX(b.getRotX() + Mth.m_14031_(time * 2.3f) * 0.9f * s * 0.017453292f));
    }

    /** Crouches under a low ceiling: the body drops, the torso bends
     *  forward, the head lifts to compensate and the knees bend. */
    private void applyStoop(Motion track) {
        float s = track.stoop;
        if (s < 0.001f) return;
        bone("body").ifPresent(b -> {
            b.setPosY(b.getPosY() - 5f * s);
            b.setRotX(b.getRotX() - 0.16f * s);
        });
        bone("spine").ifPresent(b -> b.setRotX(b.getRotX() - 0.26f * s));
        bone("chest").ifPresent(b -> b.setRotX(b.getRotX() - 0.34f * s));
        bone("neck").ifPresent(b -> b.setRotX(b.getRotX() - 0.20f * s));
        bone("head").ifPresent(b -> b.setRotX(b.getRotX() + 0.46f * s));
        for (String side : new String[]{"r", "l"}) {
            // The three leg rotations sum to zero (0.50 − 0.96 + 0.46), so a foot inheriting both
            // leg turns ends at its unposed angle.
            bone("leg_upper_" + side).ifPresent(b -> b.setRotX(b.getRotX() + 0.50f * s));
            bone("leg_lower_" + side).ifPresent(b -> b.setRotX(b.getRotX() - 0.96f * s));
            bone("foot_" + side).ifPresent(b -> b.setRotX(b.getRotX() + 0.46f * s));
        }
    }

    /** Leans into turns: the neck rolls a little, the head more. */
    private void applyLean(Motion track) {
        // lean is held to ±9°, so the head rolls at most 2.25° and the neck 0.9°.
        if (Math.abs(track.lean) < 1e-5f) return;
        bone("neck").ifPresent(b -> BoneAim.rotateInModel(b,
                new Quaternionf().rotationZ(track.lean * 0.10f * 0.017453292f)));
        bone("head").ifPresent(b -> BoneAim.rotateInModel(b,
                new Quaternionf().rotationZ(track.lean * 0.25f * 0.017453292f)));
    }

    /** Occasional finger twitch: one finger curls, then slowly returns. */
    private void applyTwitch(Motion track, float time) {
        // Suppressed frames leave twitchBone set. Because t counts from twitchStart, a long
        // suppression resumes late in the decay, where it soon ends.
        if (track.twitchBone == null) return;
        float t = time - track.twitchStart;
        if (t < 0) return;
        // Ease in over 1.2 ticks, then decay exponentially.
        float k;
        if (t < 1.2f) {
            k = Mth.m_14031_(t / 1.2f * (float) Math.PI * 0.5f);
        } else {
            k = (float) Math.exp(-(t - 1.2f) / 7f);
        }
        // The t > 2 guard keeps the start of the ease-in, where k is still small, from ending the
        // twitch. After the peak, k drops below 0.01 once t − 1.2 exceeds 7·ln 100 ≈ 32 ticks.
        if (k < 0.01f && t > 2f) {
            track.twitchBone = null;
            return;
        }
        float amount = track.twitchAmount * k;
        bone(track.twitchBone).ifPresent(b -> b.setRotZ(b.getRotZ() + amount));
    }

    /** Occasional head jerk: a quick snap, then a wobbling decay that ends
     *  after 40 ticks. */
    private void applyJerk(Motion track, float time) {
        float t = time - track.jerkStart;
        // jerkStart stays -1 until the first jerk is scheduled.
        if (track.jerkStart < 0 || t < 0 || t > 40f) return;
        // Ramps to 1 over 1.5 ticks, then decays with a 6-tick time constant. At 40 ticks
        // exp(-38.5/6) ≈ 0.002, so the cut-off doesn't show.
        float k = t < 1.5f
                ? t / 1.5f
                : (float) Math.exp(-(t - 1.5f) / 6f)
                        * (1f + 0.15f * Mth.m_14031_((t - 1.5f) * 2.2f));
        float roll = track.jerkRoll * k * 0.017453292f;
        float yaw = track.jerkYaw * k * 0.017453292f;
        bone("head").ifPresent(b -> {
            b.setRotZ(b.getRotZ() + roll);
            b.setRotY(b.getRotY() + yaw);
        });
        bone("neck").ifPresent(b -> b.setRotZ(b.getRotZ() + roll * 0.30f));
    }

    private Optional<? extends CoreGeoBone> bone(String name) {
        return getBone(name);
    }

    private static final class Motion {
        final Random random;
        float lastTime = -1f;
        float lastPeek = -1000f;
        float lookYaw, lookPitch;
        float stoop; // 0 upright → 1 crouched under a low ceiling
        float lean;  // roll into turns, degrees
        float straight; // 0 normal → 1 final-night pose
        float open; // 0 closed → 1 wide (taking aperture)
        float torn; // threat pose posture
        float lastBodyYaw = Float.NaN;
        String twitchBone;
        float twitchStart, twitchAmount, nextTwitch;
        float jerkStart = -1f, jerkRoll, jerkYaw, nextJerk;

        Motion(int seed) {
            this.random = new Random(seed * 31L + 7L);
            // The first twitch comes after 60-259 ticks, the first jerk after 200-599.
            this.nextTwitch = 60 + random.nextInt(200);
            this.nextJerk = 200 + random.nextInt(400); // ticks
        }

        void update(TiltedEntity animatable, float partial, float dt) {
            // With no time passed (first frame, or the same moment drawn again), nothing eases and
            // the countdowns hold.
            if (dt <= 0) {
                return;
            }
            TiltedEntity.Finale fin = animatable.finale();
            float wantStraight = animatable.isFinalNight() ? 1f : 0f;
            // Torn while threatening or torn, never while taking; it closes
            // faster once taking starts.
            float wantTorn = fin == TiltedEntity.Finale.TAKING ? 0f
                    : (fin == TiltedEntity.Finale.THREAT || animatable.torn() ? 1f : 0f);
            float closeRate = fin == TiltedEntity.Finale.TAKING ? 0.18f : 0.02f;
            // The step x += (target − x)·(1 − e^(−dt·rate)) gives the same result however the time
            // is split into frames. At rate 0.5 one tick closes 39% of the gap, at 0.02 about 2%.
            torn += (wantTorn - torn) * (1f - (float) Math.exp(-dt * (wantTorn > torn ? 0.5f : closeRate)));
            // Slow ease both ways, slower on the way back.
            straight += (wantStraight - straight) * (1f - (float) Math.exp(-dt * (wantStraight > straight ? 0.025f : 0.012f)));
            // The mouth opens while taking.
            float wantOpen = fin == TiltedEntity.Finale.TAKING ? 1f : 0f;
            open += (wantOpen - open) * (1f - (float) Math.exp(-dt * 0.04f));

            // Look toward the target, relative to the body's yaw.
            float bodyYaw = Mth.m_14189_(partial, animatable.f_20884_, animatable.f_20883_);
            Vec3 eye = animatable.facePosition(partial);
            float wantYaw = 0;
            float wantPitch = 0;
            Entity target = animatable.lookTarget();
            if (target != null) {
                Vec3 to = target.m_20299_(partial).m_82546_(eye);
                float yawTo =
                        (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90f;
                // Yaw is taken relative to the body, wrapped, then limited to ±100°. Pitch is
                // limited to ±35°.
                wantYaw = Mth.m_14036_(
                        Mth.m_14177_(yawTo - bodyYaw), -100f, 100f);
                double flat = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
                wantPitch = Mth.m_14036_(
                        (float) (-Mth.m_14136_(to.f_82480_, flat) * 57.2957763671875), -35f, 35f);
            }
            // Ease the look toward the target.
            float k = 1f - (float) Math.exp(-dt * 0.09f);
            lookYaw += (-wantYaw - lookYaw) * k;
            // Only 60% of the pitch is followed, so lookPitch stays within ±21°.
            lookPitch += (wantPitch * 0.6f - lookPitch) * k;

            // Crouch when a block two blocks above the feet has collision
            // (less if only the one above that), unless in a folded pose.
            float wantStoop = 0f;
            boolean folded =
                    TiltedAnimations.Terrain.foldedPose(animatable.currentClip());
            Level level = animatable.m_9236_();
            BlockPos feet = animatable.m_20183_();
            // Checks two, then three blocks above the feet, and the first hit wins. A ceiling two
            // up always means a full crouch. In a folded pose the target stays 0.
            for (int i = 0; i < 2; i++) {
                BlockPos above = feet.m_6630_(2 + i);
                if (!folded && !level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                    wantStoop = i == 0 ? 1f : 0.55f;
                    break;
                }
            }
            stoop += (wantStoop - stoop) * (1f - (float) Math.exp(-dt * 0.12f));

            // Lean from the body's turn rate, scaled by ground speed.
            if (!Float.isNaN(lastBodyYaw)) {
                // Wrapped, so crossing ±180° doesn't read as a huge spin. dt is positive here
                // because of the early return.
                float turnRate = Mth.m_14177_(bodyYaw - lastBodyYaw) / dt; // degrees per tick
                // Example: turning 5° per tick at ground speed 0.1 gives a lean of -4.5°. Faster
                // turns are held to ±9°.
                float wantLean = Mth.m_14036_(-turnRate * (float) animatable.groundSpeed() * 9f, -9f, 9f);
                lean += (wantLean - lean) * (1f - (float) Math.exp(-dt * 0.15f));
            }
            lastBodyYaw = bodyYaw;

            nextTwitch -= dt;
            // A new twitch replaces any twitch still playing. Right-hand amounts run from -0.60 to
            // -0.25, left-hand from 0.25 to 0.60.
            if (nextTwitch <= 0f) {
                String side = random.nextBoolean() ? "r" : "l";
                twitchBone = FINGERS[random.nextInt(FINGERS.length)] + "_" + side;
                twitchStart = animatable.f_19797_ + partial;
                // Right-hand fingers curl the opposite way to the left.
                twitchAmount = (side.equals("r") ? -1f : 1f) * (0.25f + random.nextFloat() * 0.35f);
                nextTwitch = 80 + random.nextInt(260); // 4-17s at 20 tps
            }

            // Schedule head jerks; they come sooner on the final night.
            nextJerk -= dt;
            if (nextJerk <= 0f) {
                // A new jerk replaces one still decaying. Roll is 5-12° either way and yaw within
                // ±5°, both in degrees until applyJerk converts them.
                jerkStart = animatable.f_19797_ + partial;
                jerkRoll = (random.nextBoolean() ? 1f : -1f)
                        * (5f + random.nextFloat() * 7f);
                jerkYaw = (random.nextFloat() - 0.5f) * 10f;
                nextJerk = animatable.isFinalNight()
                        ? 60 + random.nextInt(140) // ~3-10s at 20 tps
                        : 220 + random.nextInt(480); // ~11-35s at 20 tps
            }
        }
    }
}
