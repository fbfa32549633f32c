/*
 * Defines the GeckoLib clips as RawAnimation values, each key built from a shared prefix: looping
 * stances, locomotion clips carrying a natural speed and stride, ducked and turning clips, and
 * one-shot actions. Many stances and actions pair a normal clip with a "folded" low variant;
 * Terrain.foldedPose classifies a clip's base name as folded, and Action.key picks the low key
 * when one exists. Gait maps each Heading to a clip through the heading's ordinal.
 */
package dev.dalbenor.thetilted.entity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Animation clip names and composite one-shots. */
public final class TiltedAnimations {
    private static final String PREFIX = "animation.the_tilted.";

    public enum Stance {
        IDLE("idle"),
        WATCH("watch"),
        CROUCH("crouch"),
        /**
         * Two-argument stances carry a low variant in folded; the rest leave it null.
         */
        KNOCK_READY("knock_hold", "knock_hold_low"),
        PUSH("push", "push_low"),
        PEER("peer"),
        SEARCH("search"),
        REPAIR("repair"),
        PEEK_LEFT("peek_left"),
        PEEK_RIGHT("peek_right"),
        STUDY("study"),
        /**
         * Reuses the watch clip, so FROZEN and WATCH play the same animation.
         */
        FROZEN("watch");

        public final RawAnimation animation;
        @Nullable
        public final RawAnimation folded;

        Stance(String animation) {
            this(animation, null);
        }

        Stance(String animation, @Nullable String folded) {
            // Every stance and its folded variant loop indefinitely.
            this.animation = RawAnimation.begin().thenLoop(PREFIX + animation);
            this.folded = folded == null ? null : RawAnimation.begin().thenLoop(PREFIX + folded);
        }
    }

    /**
     * Declaration order must match the clip order in the Gait constructor, since clip() indexes by
     * ordinal.
     */
    public enum Heading {
        FORWARD,
        BACK,
        LEFT,
        RIGHT
    }

    /** A locomotion clip's natural traversal speed and the distance covered per footfall. */
    public record Clip(RawAnimation animation, double blocksPerSecond, double footfall) {
        static Clip of(String name, double blocksPerSecond, double period) {
            // Footfall is half the distance covered in one period: walk gives 1.21 × 1.45 / 2 ≈
            // 0.877 blocks.
            return new Clip(RawAnimation.begin().thenLoop(PREFIX + name), blocksPerSecond, blocksPerSecond * period / 2D);
        }

        /** The clip's natural speed in blocks per tick. */
        public double blocksPerTick() {
            // At 20 ticks per second, walk's 1.21 blocks per second becomes 0.0605 per tick.
            return blocksPerSecond / 20D;
        }
    }

    public enum Gait {
        WALK(Clip.of("walk", 1.21D, 1.45D), Clip.of("walk_back", 0.70D, 1.60D),
                Clip.of("walk_left", 0.30D, 1.50D), Clip.of("walk_right", 0.30D, 1.50D)),
        SLOW(Clip.of("slow_walk", 0.57D, 2.40D), Clip.of("slow_back", 0.42D, 2.40D),
                Clip.of("walk_left", 0.30D, 1.50D), Clip.of("walk_right", 0.30D, 1.50D)),
        /**
         * RUN plays the same clip for every heading.
         */
        RUN(Clip.of("run", 5.00D, 0.56D), Clip.of("run", 5.00D, 0.56D),
                Clip.of("run", 5.00D, 0.56D), Clip.of("run", 5.00D, 0.56D));

        private final Clip[] clips;

        Gait(Clip forward, Clip back, Clip left, Clip right) {
            clips = new Clip[]{forward, back, left, right};
        }

        public Clip clip(Heading heading) {
            return clips[heading.ordinal()];
        }

        public double blocksPerTick() {
            // Uses the forward clip's pace as the gait's pace.
            return clips[0].blocksPerTick();
        }
    }

    /** Turning and ducked movement clips. */
    public static final class Terrain {
        public static final RawAnimation TURN_LEFT = RawAnimation.begin().thenLoop(PREFIX + "turn_left");
        public static final RawAnimation TURN_RIGHT = RawAnimation.begin().thenLoop(PREFIX + "turn_right");
        public static final RawAnimation DUCK_TURN_LEFT = RawAnimation.begin().thenLoop(PREFIX + "duck_turn_left");
        public static final RawAnimation DUCK_TURN_RIGHT = RawAnimation.begin().thenLoop(PREFIX + "duck_turn_right");
        /**
         * A plain constant; none of the code here reads it.
         */
        public static final float TURN_DEGREES_PER_TICK = 2.5F;

        public static final Clip DUCK_WALK = Clip.of("duck_walk", 0.78D, 1.60D);
        public static final Clip DUCK_BACK = Clip.of("duck_back", 0.70D, 1.60D);
        public static final Clip DUCK_LEFT = Clip.of("duck_left", 0.30D, 1.60D);
        public static final Clip DUCK_RIGHT = Clip.of("duck_right", 0.30D, 1.60D);
        public static final Clip DUCK_RUN = Clip.of("duck_run", 5.00D, 0.56D);
        public static final RawAnimation DUCK_IDLE = RawAnimation.begin().thenLoop(PREFIX + "duck_idle");

        /**
         * Matches by base-name pattern: any duck_ or mantle_ prefix, any _low suffix, or one of
         * the exact names run, crouch, study and startle.
         */
        public static boolean foldedPose(@Nullable String base) {
            return base != null && (base.startsWith("duck_") || base.endsWith("_low")
                    || base.equals("run") || base.equals("crouch") || base.equals("study")
                    || base.equals("startle") || base.startsWith("mantle_"));
        }

        public static Clip movement(Gait gait, Heading heading) {
            // Running ducked ignores heading and always uses DUCK_RUN.
            if (gait == Gait.RUN) {
                return DUCK_RUN;
            }
            return switch (heading) {
                case FORWARD -> DUCK_WALK;
                case BACK -> DUCK_BACK;
                case LEFT -> DUCK_LEFT;
                case RIGHT -> DUCK_RIGHT;
            };
        }

        private Terrain() {
        }
    }

    /** One-shot interactions, some with a low variant. */
    public enum Action {
        /**
         * Plays the strike once, then loops the matching hold pose; BREAK follows the same shape
         * into the push loop.
         */
        KNOCK("knock", RawAnimation.begin().thenPlay(PREFIX + "knock").thenLoop(PREFIX + "knock_hold"),
                RawAnimation.begin().thenPlay(PREFIX + "knock_low").thenLoop(PREFIX + "knock_hold_low")),
        /**
         * Actions built with thenPlayAndHold freeze on their last frame instead of looping.
         */
        REACH("reach", RawAnimation.begin().thenPlayAndHold(PREFIX + "reach"),
                RawAnimation.begin().thenPlayAndHold(PREFIX + "reach_low")),
        BREAK("break", RawAnimation.begin().thenPlay(PREFIX + "break").thenLoop(PREFIX + "push"),
                RawAnimation.begin().thenPlay(PREFIX + "break_low").thenLoop(PREFIX + "push_low")),
        THROW("throw", RawAnimation.begin().thenPlayAndHold(PREFIX + "throw"),
                RawAnimation.begin().thenPlayAndHold(PREFIX + "throw_low")),
        TAKE("take", RawAnimation.begin().thenPlayAndHold(PREFIX + "take"),
                RawAnimation.begin().thenPlayAndHold(PREFIX + "take_low")),
        THREAT("threat", RawAnimation.begin().thenPlayAndHold(PREFIX + "threat"),
                RawAnimation.begin().thenPlayAndHold(PREFIX + "threat_low")),
        /**
         * The mantle and startle actions have no low variant, so their folded fields stay null.
         */
        MANTLE("mantle", RawAnimation.begin().thenPlay(PREFIX + "mantle_2")),
        MANTLE_HIGH("mantle_high", RawAnimation.begin().thenPlay(PREFIX + "mantle_3")),
        STARTLE("startle", RawAnimation.begin().thenPlayAndHold(PREFIX + "startle"));

        public final String key;
        public final RawAnimation animation;
        @Nullable
        public final String foldedKey;
        @Nullable
        public final RawAnimation folded;

        Action(String key, RawAnimation animation) {
            this(key, animation, null);
        }

        Action(String key, RawAnimation animation, @Nullable RawAnimation folded) {
            this.key = key;
            this.animation = animation;
            // The low key is derived as key plus "_low", matching the suffix foldedPose
            // recognises.
            this.foldedKey = folded == null ? null : key + "_low";
            this.folded = folded;
        }

        public String key(boolean foldedDown) {
            // Falls back to the normal key when no low variant exists, even if foldedDown is true.
            return foldedDown && foldedKey != null ? foldedKey : key;
        }
    }

    private TiltedAnimations() {
    }
}
