// Stand-in for GeckoLib's Animation: a clip of the animation file, by name, length (ticks) and loop type.
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType {
        /** Whatever the animation file says. */
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
