// Stand-in for GeckoLib's RawAnimation: a chain of clip names, each with how it plays.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    public record Stage(String animationName, Animation.LoopType loopType) {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Plays the clip as its animation file says, then goes on to the next stage. */
    public RawAnimation thenPlay(String animationName) {
        return then(animationName, Animation.LoopType.DEFAULT);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }
}
