package dev.dalbenor.thetilted.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Holds a tracked point at a fixed anchor while it is in contact, and after release eases
 * back to the raw input through a decaying, critically damped offset instead of snapping.
 */
public final class SupportLock {
    /**
     * Raw input more than 0.35 from the anchor ends a lock.
     */
    private static final double MAX_CORRECTION = 0.35;
    private static final double RELEASE_RATE = 24.0D;

    private Vec3 input;
    private Vec3 output;
    private Vec3 outputVelocity = Vec3.f_82478_;
    private Vec3 anchor;
    private Vec3 offset = Vec3.f_82478_;
    private Vec3 offsetVelocity = Vec3.f_82478_;
    private boolean locked;
    private boolean armed = true;

    public boolean locked() {
        return locked;
    }

    /**
     * Feed the next raw position. A lock is taken only on contact, when acquiring is allowed,
     * the lock is armed and the residual offset is small; it releases when contact ends or the
     * input drifts too far from the anchor.
     */
    public Vec3 update(
            Vec3 rawSolvedTransform,
            boolean contact,
            boolean acquire,
            double deltaSeconds
    ) {
        // Restart on first use, a gap over 0.25 s or an input jump over 0.8; output is checked
        // first, so input is never read while null.
        if (output == null || deltaSeconds > 0.250D
                || input.m_82557_(rawSolvedTransform) > 0.8D * 0.8D) {
            reset(rawSolvedTransform);
        }
        // Zero or negative time returns the last output and leaves velocities alone, avoiding a
        // divide by zero.
        if (deltaSeconds <= 0.0D) {
            return output;
        }

        Vec3 previousOutput = output;
        Vec3 inputVelocity = rawSolvedTransform.m_82546_(input).m_82490_(1.0D / deltaSeconds);
        input = rawSolvedTransform;

        boolean handback = locked && (!contact || anchor.m_82557_(rawSolvedTransform) > MAX_CORRECTION * MAX_CORRECTION);
        if (handback) {
            // Carry the current deviation over as the offset so the output does not jump.
            locked = false;
            // Disarmed until contact ends, so a lock lost while still touching is not taken again
            // at once.
            armed = false;
            offset = previousOutput.m_82546_(rawSolvedTransform);
            offsetVelocity = outputVelocity.m_82546_(inputVelocity);
        }
        if (!contact) {
            armed = true;
        }
        // Skipped on the handback tick so the carried offset applies in full first.
        if (!locked && !handback) {
            // Critically damped decay of the offset toward zero.
            Vec3 acceleration = offsetVelocity.m_82549_(offset.m_82490_(RELEASE_RATE));
            // Exact decay factor; at dt 0.05 it is e^-1.2, about 0.30.
            double decay = Math.exp(-RELEASE_RATE * deltaSeconds);
            offsetVelocity = offsetVelocity.m_82546_(acceleration.m_82490_(RELEASE_RATE * deltaSeconds))
                    .m_82490_(decay);
            offset = offset.m_82549_(acceleration.m_82490_(deltaSeconds)).m_82490_(decay);
        }
        if (!locked && contact && acquire && armed
                && offset.m_82556_() < 0.0064D) {
            // The anchor includes the offset so taking the lock does not move the output.
            anchor = rawSolvedTransform.m_82549_(offset);
            locked = true;
        }

        output = locked ? anchor : rawSolvedTransform.m_82549_(offset);
        // 0.2025 is 0.45 squared.
        if (output.m_82557_(rawSolvedTransform) > 0.2025D) {
            // Too far from the raw input: drop back to it and wait for a new contact to re-arm.
            reset(rawSolvedTransform);
            armed = false;
        }
        // Kept so a later handback can carry the output's motion into offsetVelocity.
        outputVelocity = output.m_82546_(previousOutput).m_82490_(1.0D / deltaSeconds);
        return output;
    }

    /**
     * Report where the point actually ended up. If it differs from the last output, the lock
     * is dropped and the difference becomes the offset that eases back to the input.
     */
    public void acceptSolved(Vec3 solvedTransform) {
        // Tolerance of squared distance 4e-6, about 0.002; the negated test also treats NaN as a
        // difference.
        if (output != null && !(solvedTransform.m_82557_(output) <= 2.0D * 2.0e-6D)) {
            locked = false;
            armed = false;
            output = solvedTransform;
            // Measured from the last input so it decays back toward that input.
            offset = solvedTransform.m_82546_(input);
            offsetVelocity = Vec3.f_82478_;
            outputVelocity = Vec3.f_82478_;
        }
    }

    private void reset(Vec3 transform) {
        anchor = transform;
        output = transform;
        input = transform;
        outputVelocity = Vec3.f_82478_;
        offsetVelocity = Vec3.f_82478_;
        offset = Vec3.f_82478_;
        locked = false;
        armed = true;
    }
}
