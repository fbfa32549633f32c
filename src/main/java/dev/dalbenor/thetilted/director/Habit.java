package dev.dalbenor.thetilted.director;

/**
 * Habits a player can show, each tracked as a strength that decays over time.
 */
public enum Habit
{
    PILLAR,
    HOLE,
    STRAIGHT,
    WATER,
    TUNNEL,
    STOPPING,
    ATTACK;

    /** Habit strength at which a habit counts. */
    public static final float THRESHOLD = 1.0f;
    /**
     * Multipliers on a strength; one day takes 1.0 to 0.97, below THRESHOLD.
     */
    public static final float DECAY_PER_DAY = 0.97f;
    public static final float DECAY_PER_CHASE = 0.86f;
}
