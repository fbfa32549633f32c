package dev.dalbenor.thetilted.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The body's facing as its own damped spring. Locomotion only steers it as input, so
 * heading changes become targets inside a continuous, gait-limited turn; looks take
 * their own routes through {@link #face}.
 */
public final class SmoothBody {
    private final TiltedEntity entity;
    private float yaw;
    private float velocity;
    @Nullable
    private Float steer;
    @Nullable
    private Float forced;
    @Nullable
    private Entity faceEntity;
    @Nullable
    private Vec3 facePoint;

    SmoothBody(TiltedEntity entity) {
        this.entity = entity;
        this.yaw = entity.m_146908_();
    }

    /** Turn toward an entity, tracked live (watch it move); null clears the face target. */
    public void face(@Nullable Entity target) {
        faceEntity = target;
        facePoint = null;
        forced = null;
    }

    /** Turn toward a fixed point until released or replaced. */
    public void face(Vec3 point) {
        facePoint = point;
        faceEntity = null;
        forced = null;
    }

    /** Turn toward a yaw until released or replaced. */
    public void faceYaw(float yaw) {
        forced = yaw;
        faceEntity = null;
        facePoint = null;
    }

    /** Let movement steer heading again. */
    public void release() {
        forced = null;
        faceEntity = null;
        facePoint = null;
    }

    /** True while something beyond locomotion owns the facing. */
    public boolean holdsFacing() {
        return forced != null || faceEntity != null || facePoint != null;
    }

    /** Locomotion asks the body to turn toward this yaw; applied at the next server tick. */
    void steer(float yaw) {
        steer = yaw;
    }

    /** Hard-set the facing at rest — no catching up to the pose. */
    void snap(float newYaw) {
        yaw = newYaw;
        velocity = 0f;
        steer = null;
    }

    public float yaw() {
        return yaw;
    }

    void serverTick() {
        // The face setters clear one another, so at most one of entity, point or fixed yaw is set;
        // locomotion steer applies only when none is.
        Float target = forced;
        if (faceEntity != null) {
            target = yawTo(faceEntity.m_20182_());
            // A dead entity is still aimed at this tick, then dropped.
            if (!faceEntity.m_6084_()) {
                faceEntity = null;
            }
        } else if (facePoint != null) {
            target = yawTo(facePoint);
        }
        if (target == null) {
            target = steer;
        }
        // Steer is consumed every tick; without a fresh request the turn coasts down.
        steer = null;

        if (target != null) {
            // Shortest signed difference, so the turn never goes the long way round.
            float diff = Mth.m_14177_(target - yaw);
            // Caps in degrees per tick: 3.6 slow, 6 walk, 13 for any other gait.
            float maxRate = entity.gait() == TiltedAnimations.Gait.SLOW ? 3.6F
                    : entity.gait() == TiltedAnimations.Gait.WALK ? 6.0F : 13.0F;
            // Spring with stiffness 0.10 and damping 0.42 per tick.
            velocity += diff * 0.10F - velocity * 0.42F;
            velocity = Mth.m_14036_(velocity, -maxRate, maxRate);
            yaw += velocity;
        } else {
            // No target: velocity keeps 60% each tick and coasts out.
            velocity *= 0.6F;
            yaw += velocity;
        }
        yaw = Mth.m_14177_(yaw);
        // Pushed to the entity's yaw and both rotation fields every tick so none drifts from the
        // spring.
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    private float yawTo(Vec3 point) {
        double dx = point.f_82479_ - entity.m_20185_();
        double dz = point.f_82481_ - entity.m_20189_();
        // Within 0.01 blocks horizontally the angle is unstable, so the current yaw is kept.
        if (dx * dx + dz * dz < 1.0E-4) {
            return yaw;
        }
        // atan2 in degrees minus 90 gives yaw with 0 facing +Z; a point due +Z gives 90 - 90 = 0.
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
    }
}
