package dev.dalbenor.thetilted.entity;

import software.bernie.geckolib.core.animation.AnimationController;

/**
 * Animation controller with its own playback clock: it advances by the tick delta scaled
 * by the animation speed, and runs at normal speed while transitioning.
 */
public class TiltedAnimationController extends AnimationController<TiltedEntity> {
    /**
     * NaN marks that no tick has been seen yet.
     */
    private double lastTick = Double.NaN;
    private double elapsed;

    public TiltedAnimationController(TiltedEntity tilted, String name, int transitionTicks, AnimationStateHandler<TiltedEntity> handler) {
        super(tilted, name, transitionTicks, handler);
    }

    /** Current sample time in seconds for the active body clip. */
    public double sampleSeconds() {
        // Elapsed is in ticks; clamped to the clip length and divided by 20 for seconds.
        return currentAnimation == null ? 0D : Math.min(elapsed, currentAnimation.animation().length()) / 20D;
    }

    @Override
    protected double adjustTick(double tick) {
        // A non-finite tick holds the current time.
        if (!Double.isFinite(tick)) {
            return elapsed;
        }
        // The superclass still runs on reset; the clock restarts at zero from this tick.
        if (shouldResetTick) {
            super.adjustTick(tick);
            lastTick = tick;
            elapsed = 0D;
            return 0D;
        }
        // The first finite tick only sets the baseline.
        if (!Double.isFinite(lastTick)) {
            lastTick = tick;
            return elapsed;
        }
        // A tick going backwards adds nothing, so the clock never rewinds.
        double delta = Math.max(0D, tick - lastTick);
        lastTick = tick;
        double speed = getAnimationSpeed();
        if (!Double.isFinite(speed) || speed < 0D) {
            speed = 0D;
        }
        // Transitions run at 1x, but a speed of zero still pauses them.
        if (animationState == State.TRANSITIONING && speed > 0D) {
            speed = 1D;
        }
        elapsed += delta * speed;
        return elapsed;
    }
}
