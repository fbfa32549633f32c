/*
 * Maps each director beat to a feature and each feature to a server config check, so a beat can be
 * gated by asking its feature whether it is enabled.
 */
package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TiltedConfig;

import java.util.function.BooleanSupplier;

/**
 * The features of The Tilted, each with the check that tells whether it is enabled.
 */
public enum Feature
{
    /**
     * Enabled regardless of config; the catch-all for beats with no switch of their own.
     */
    ALWAYS(() -> true),
    INTRODUCTION(() -> TiltedConfig.SERVER.firstEncounter.get()),
    MIRROR(() -> TiltedConfig.SERVER.mirrorEncounters.get()),
    MIMICRY(() -> TiltedConfig.SERVER.mimicry.get()),
    COPY(() -> TiltedConfig.SERVER.theCopy.get()),
    SNUFFING(() -> TiltedConfig.SERVER.snuffing.get()),
    MENUS(() -> TiltedConfig.SERVER.menuMechanic.get()),
    BREAK_INS(() -> TiltedConfig.SERVER.breakIns.get()),
    FINAL_NIGHT(() -> TiltedConfig.SERVER.finalNight.get()),
    CALL_AND_RESPONSE(() -> TiltedConfig.SERVER.callAndResponse.get()),
    SLEEP(() -> TiltedConfig.SERVER.sleepInterference.get()),
    /**
     * Stare has no on/off switch: it counts as enabled only while stareSeconds is above zero, so
     * zero turns it off.
     */
    STARE(() -> TiltedConfig.SERVER.stareSeconds.get() > 0);

    private final BooleanSupplier enabled;

    Feature(BooleanSupplier enabled)
    {
        this.enabled = enabled;
    }

    public boolean enabled()
    {
        // Reads the config on each call, so a changed setting is seen at once.
        return this.enabled.getAsBoolean();
    }

    /**
     * The feature a beat belongs to.
     */
    static Feature forBeat(final Director.Beat beat)
    {
        // A switch expression over the beats with no default, so a new beat will not compile until
        // it is given a feature here.
        return switch (beat)
        {
            case INTRODUCTION -> INTRODUCTION;
            case MIRROR -> MIRROR;
            case MIMIC, RESTORE, REPAIR -> MIMICRY;
            case COPY -> COPY;
            case SNUFF -> SNUFFING;
            case MENU -> MENUS;
            case BREAK_IN -> BREAK_INS;
            case FINAL_NIGHT -> FINAL_NIGHT;
            case ANSWER -> CALL_AND_RESPONSE;
            case NOTHING, CREAK, HUSH, DISTANT_STEPS, SCREAM_FAR, FALSE_KNOCK, DOOR_DRIFT,
                    DOOR_ECHO, WATCH_FAR, PEEK, WATCH_WINDOW, KNOCK, TRY_DOOR, INTRUDER,
                    SIGHTING, CHASE -> ALWAYS;
        };
    }
}
