// Stand-in for GeckoLib's AnimationController: keeps the current clip, its tick and any triggered clip
// (no keyframes are sampled).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    public enum State {
        RUNNING,
        TRANSITIONING,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    /** A clip being played, with the loop type it plays with. */
    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected Function<T, Double> animationSpeedModifier = animatable -> 1D;
    protected int transitionLength;
    protected Map<String, Animation> clips = Map.of();
    @Nullable protected RawAnimation currentRawAnimation;
    @Nullable protected RawAnimation triggeredAnimation;
    @Nullable protected QueuedAnimation currentAnimation;
    protected int stage;
    protected State animationState = State.STOPPED;
    protected boolean shouldResetTick;
    protected double tickOffset;
    /** Ticks into the current clip. */
    protected double animationTick;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    public AnimationController<T> transitionLength(int ticks) {
        transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedModifier) {
        animationSpeedModifier = speedModifier;
        return this;
    }

    public double getAnimationSpeed() {
        return animationSpeedModifier.apply(animatable);
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    /** Plays a triggerable clip in place of the handler's, from its start. */
    public void tryTriggerAnimation(String animName) {
        // An unknown name is ignored silently, and nothing reports success, unlike GeckoLib, which
        // returns a boolean.
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation != null) {
            triggeredAnimation = animation;
            currentRawAnimation = null;
        }
    }

    public void stopTriggeredAnimation(@Nullable String animName) {
        if (triggeredAnimation != null && (animName == null || triggerableAnimations.get(animName) == triggeredAnimation)) {
            triggeredAnimation = null;
            currentRawAnimation = null;
        }
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null;
    }

    /** Starts the animation unless it is the one already playing; it blends in when a clip was playing. */
    public void setAnimation(RawAnimation animation) {
        // Compared by identity, so an equal but separately built animation restarts here, unlike
        // GeckoLib, which compares by equals.
        if (animation == currentRawAnimation) {
            return;
        }
        currentRawAnimation = animation;
        animationState = transitionLength > 0 && currentAnimation != null ? State.TRANSITIONING : State.RUNNING;
        // An empty animation, or a null one while another plays, throws here; GeckoLib stops the
        // controller instead.
        startStage(0);
    }

    protected void startStage(int index) {
        RawAnimation.Stage next = currentRawAnimation.getAnimationStages().get(index);
        Animation clip = clips.getOrDefault(next.animationName(), new Animation(next.animationName(), 0, Animation.LoopType.PLAY_ONCE));
        stage = index;
        currentAnimation = new QueuedAnimation(clip, next.loopType() == Animation.LoopType.DEFAULT ? clip.loopType() : next.loopType());
        shouldResetTick = true;
    }

    /** Ticks since the last reset, scaled by the animation speed. */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
            return 0;
        }
        return getAnimationSpeed() * Math.max(tick - tickOffset, 0);
    }

    /** One frame: asks the handler (or takes the triggered clip), then advances the clip to {@code tick}. */
    public void process(AnimationState<T> state, double tick, Map<String, Animation> clips) {
        this.clips = clips;
        state.withController(this);
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            currentRawAnimation = null;
            currentAnimation = null;
            animationState = State.STOPPED;
        }
        if (currentAnimation == null || animationState == State.STOPPED) {
            return;
        }
        double time = adjustTick(tick);
        if (animationState == State.TRANSITIONING) {
            // The clip waits at its first frame until the blend is over.
            animationTick = 0;
            if (time >= transitionLength) {
                animationState = State.RUNNING;
                shouldResetTick = true;
            }
            return;
        }
        double length = currentAnimation.animation().length();
        if (time < length) {
            animationTick = time;
        } else if (currentAnimation.loopType() == Animation.LoopType.LOOP) {
            // A looping clip starts over by resetting the controller's tick.
            shouldResetTick = true;
            animationTick = adjustTick(tick);
        } else if (currentAnimation.loopType() == Animation.LoopType.HOLD_ON_LAST_FRAME) {
            animationTick = length;
        } else if (stage + 1 < currentRawAnimation.getAnimationStages().size()) {
            startStage(stage + 1);
            animationTick = 0;
        } else if (triggeredAnimation != null) {
            // A triggered clip that played out hands back to the handler.
            triggeredAnimation = null;
            currentRawAnimation = null;
        } else {
            animationTick = length;
            currentAnimation = null;
            animationState = State.STOPPED;
        }
    }
}
