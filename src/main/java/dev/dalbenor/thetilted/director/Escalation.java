/*
 * Maps each director beat to a permission level and checks a profile's presence against that
 * level's minimum. permits needs a finite presence at or above the minimum, so a NaN or infinite
 * presence permits nothing. A presence of 1.2 permits WATCH through MIMIC but not COPY.
 */
package dev.dalbenor.thetilted.director;

/** Presence-indexed permission ladder: choosing a beat can never exceed what the observed player has earned. */
public enum Escalation {
    WATCH(0),
    MIRROR(0.5f),
    WINDOW(1),
    MIMIC(1),
    COPY(1.5f),
    DOOR(2),
    LIGHTS(2),
    APPROACH(2),
    CHASE(2),
    ENTER(3),
    FAR_SCREAM(3),
    BREAK(4);

    private final float minimumPresence;

    Escalation(float minimumPresence) {
        this.minimumPresence = minimumPresence;
    }

    public boolean permits(Profile profile) {
        return Float.isFinite(profile.presence) && profile.presence >= this.minimumPresence;
    }

    public float minimumPresence() {
        return minimumPresence;
    }

    /**
     * True for seven of the twelve levels; WATCH, MIRROR, WINDOW, COPY and FAR_SCREAM return
     * false.
     */
    public boolean requiresCloseAccess() {
        return switch (this) {
            case MIMIC, DOOR, LIGHTS, APPROACH, CHASE, ENTER, BREAK -> true;
            default -> false;
        };
    }

    /** The escalation level a beat requires. */
    static Escalation forBeat(Director.Beat beat) {
        // Exhaustive switch with no default, so adding a Beat constant fails to compile until it
        // is mapped here.
        return switch (beat) {
            case WATCH_WINDOW -> WINDOW;
            case MIRROR -> MIRROR;
            case MIMIC -> MIMIC;
            case COPY -> COPY;
            case FALSE_KNOCK, DOOR_ECHO, DOOR_DRIFT, KNOCK, ANSWER -> DOOR;
            case SNUFF -> LIGHTS;
            case MENU -> APPROACH;
            case CHASE -> CHASE;
            case TRY_DOOR, INTRUDER -> ENTER;
            case SCREAM_FAR -> FAR_SCREAM;
            case BREAK_IN -> BREAK;
            case NOTHING, CREAK, HUSH, DISTANT_STEPS, RESTORE, WATCH_FAR,
                    PEEK, SIGHTING, REPAIR, FINAL_NIGHT, INTRODUCTION -> WATCH;
        };
    }
}
