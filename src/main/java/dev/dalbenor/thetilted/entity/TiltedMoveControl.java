/*
 * Turns the movement target each tick into body steering and speed, or into forward and sideways
 * inputs while the smooth body's facing is held elsewhere. Climbing zeroes all inputs, operations
 * other than MOVE_TO fall through to the base behaviour, and a target the entity cannot move
 * toward halts it. After steering or strafing it decides whether to trigger a jump.
 */
package dev.dalbenor.thetilted.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Move control that steers the smooth body toward the waypoint, or strafes toward it
 * while something else holds the facing.
 */
public class TiltedMoveControl extends MoveControl {
    private final TiltedEntity tilted;

    public TiltedMoveControl(TiltedEntity tilted) {
        super(tilted);
        this.tilted = tilted;
    }

    /**
     * Zeroes speed and both movement inputs and leaves the control waiting.
     */
    public void stop() {
        this.f_24981_ = Operation.WAIT;
        this.f_24974_.m_7910_(0.0F);
        this.f_24974_.m_21570_(0.0F);
        this.f_24974_.m_21564_(0.0F);
    }

    @Override
    public void m_8126_() {
        if (this.tilted.climbing()) {
            this.f_24974_.m_7910_(0.0F);
            this.f_24974_.m_21570_(0.0F);
            this.f_24974_.m_21564_(0.0F);
            return;
        }
        // The sideways input is cleared before delegating, so strafing from an earlier tick does
        // not persist.
        if (this.f_24981_ != Operation.MOVE_TO) {
            this.f_24974_.m_21570_(0.0F);
            super.m_8126_();
            return;
        }

        if (!this.tilted.canMoveTowards(new Vec3(this.f_24975_, this.f_24976_, this.f_24977_))) {
            this.tilted.halt();
            return;
        }

        // The order is consumed here, so moving continues only while a new MOVE_TO is set each
        // tick.
        this.f_24981_ = Operation.WAIT;

        double dx = this.f_24975_ - this.f_24974_.m_20185_();
        double dz = this.f_24977_ - this.f_24974_.m_20189_();
        double dy = this.f_24976_ - this.f_24974_.m_20186_();
        double horizontalSq = dx * dx + dz * dz;
        // The threshold equals a distance of about 0.0005 blocks, squared.
        if (dx * dx + dy * dy + dz * dz < 2.500000277905201E-7) {
            this.f_24974_.m_21564_(0.0F);
            this.f_24974_.m_21570_(0.0F);
            return;
        }

        float speed = (float) (this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_));
        // While something else holds the facing, strafe toward the waypoint instead of turning.
        if (this.tilted.body().holdsFacing()) {
            double horizontal = Math.sqrt(horizontalSq);
            if (horizontal > 1.0E-4) {
                float radians = this.f_24974_.m_146908_() * 0.017453292F;
                double unitX = dx / horizontal;
                double unitZ = dz / horizontal;
                // Projects the unit direction onto the facing (−sin, cos) for forward and its
                // perpendicular for strafe.
                double forward = -unitX * Mth.m_14031_(radians) + unitZ * Mth.m_14089_(radians);
                double strafe = unitX * Mth.m_14089_(radians) + unitZ * Mth.m_14031_(radians);
                TiltedAnimations.Heading heading;
                // Sideways clips are chosen only when strafe exceeds forward by more than 1.3
                // times.
                if (Math.abs(strafe) > Math.abs(forward) * 1.3) {
                    heading = strafe > 0
                            ? TiltedAnimations.Heading.LEFT
                            : TiltedAnimations.Heading.RIGHT;
                } else {
                    heading = forward < 0
                            ? TiltedAnimations.Heading.BACK
                            : TiltedAnimations.Heading.FORWARD;
                }
                // Cap the speed slightly above the matching clip's natural pace.
                double clipSpeed = TiltedEntity.speedValue(this.tilted.gait().clip(heading).blocksPerTick() * 1.10);
                speed = (float) Math.min(speed, clipSpeed);
                this.f_24974_.m_7910_(speed);
                this.f_24974_.m_21564_((float) (speed * forward));
                this.f_24974_.m_21570_((float) (speed * strafe));
            }
        } else {
            // atan2 in degrees minus 90 matches the yaw convention used for entity facing.
            float target = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
            this.tilted.body().steer(target);
            float offAxis = Mth.m_14145_(this.f_24974_.m_146908_(), target);
            // Full speed within 25° of the target, none beyond 105°; at 65° alignment is 0.5 and
            // speed scales by √0.5 ≈ 0.71.
            float alignment = Mth.m_14036_(1.0F - (offAxis - 25.0F) / 80.0F, 0.0F, 1.0F);
            this.f_24974_.m_7910_((float) (speed * Math.sqrt(alignment)));
            this.f_24974_.m_21570_(0.0F);
        }

        // Jump when the waypoint is above step height and close by, or when standing inside
        // a collision shape that is neither a door nor a fence.
        BlockPos pos = this.f_24974_.m_20183_();
        BlockState state = this.f_24974_.m_9236_().m_8055_(pos);
        VoxelShape shape = state.m_60812_(this.f_24974_.m_9236_(), pos);
        // Compares squared horizontal distance against the larger of 1 and the entity's width.
        boolean aboveStep = dy > this.f_24974_.getStepHeight() && horizontalSq
                < Math.max(1.0F, this.f_24974_.m_20205_());
        // True when the entity's feet are below the top of the collision shape at its own block
        // position.
        boolean stuck = !shape.m_83281_() && this.f_24974_.m_20186_() < shape.m_83297_(Direction.Axis.Y) + pos.m_123342_()
                && !state.m_204336_(BlockTags.f_13103_) && !state.m_204336_(BlockTags.f_13039_);
        if (aboveStep || stuck) {
            this.f_24974_.m_21569_().m_24901_();
            this.f_24981_ = Operation.JUMPING;
        }
    }
}
