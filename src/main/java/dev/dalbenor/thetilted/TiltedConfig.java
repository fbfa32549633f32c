/*
 * Builds two Forge config specs in one static initializer. The Server constructor fills one
 * builder and the Client constructor fills another, and each spec is built only after its
 * constructor has defined every value, so the public value handles and their spec are created
 * together. TheTilted registers SERVER_SPEC and CLIENT_SPEC with Forge, and other code reads
 * settings through the handles on SERVER and CLIENT. Each constructor pushes named sections and
 * pops them again to group keys in the file, and every numeric key gets a default and allowed
 * bounds through defineInRange.
 */
package dev.dalbenor.thetilted;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server and client settings. Every system is enabled by default.
 */
public final class TiltedConfig {

    /**
     * Registered by TheTilted as the SERVER config type; SERVER holds the handles that read its
     * values.
     */
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    /**
     * Registered as the CLIENT config type; CLIENT holds the handles for these comfort and
     * accessibility values.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        // Each holder must be constructed before build is called, because the spec contains only
        // what was defined on the builder up to that point; building first would give a spec with
        // none of these keys.
        final ForgeConfigSpec.Builder s = new ForgeConfigSpec.Builder();
        SERVER = new Server(s);
        SERVER_SPEC = s.build();

        // A separate builder keeps client keys out of the server spec; sharing one builder would
        // mix both sets into one file.
        final ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        CLIENT = new Client(c);
        CLIENT_SPEC = c.build();
    }

    public static final class Server {
        /**
         * Each field is a handle into SERVER_SPEC, filled once in the constructor below and read
         * through the handle, so a changed config file shows up without rebuilding this object.
         */
        public final ForgeConfigSpec.DoubleValue activity;
        public final ForgeConfigSpec.DoubleValue dayActivity;
        public final ForgeConfigSpec.IntValue chaseMinSeconds;
        public final ForgeConfigSpec.IntValue chaseMaxSeconds;
        public final ForgeConfigSpec.DoubleValue hitCost;
        public final ForgeConfigSpec.IntValue quietAfterSpikeMinutes;
        public final ForgeConfigSpec.IntValue baseRadius;
        public final ForgeConfigSpec.BooleanValue finalNight;
        public final ForgeConfigSpec.IntValue finalNightAfter;
        public final ForgeConfigSpec.DoubleValue nightlyBoldness;
        public final ForgeConfigSpec.IntValue stareSeconds;
        public final ForgeConfigSpec.BooleanValue firstEncounter;
        public final ForgeConfigSpec.BooleanValue offlineTurn;
        public final ForgeConfigSpec.BooleanValue menuMechanic;
        public final ForgeConfigSpec.BooleanValue breakIns;
        public final ForgeConfigSpec.BooleanValue mimicry;
        public final ForgeConfigSpec.BooleanValue theCopy;
        public final ForgeConfigSpec.BooleanValue snuffing;
        public final ForgeConfigSpec.BooleanValue callAndResponse;
        public final ForgeConfigSpec.BooleanValue mirrorEncounters;
        public final ForgeConfigSpec.BooleanValue sleepInterference;
        public final ForgeConfigSpec.BooleanValue onlyThreat;

        /**
         * Defines keys under "behaviour" and then under "systems". Every push is matched by a pop,
         * because without it the next section would nest inside the previous one.
         */
        Server(ForgeConfigSpec.Builder b) {
            b.comment("How often and how boldly The Tilted acts.").push("behaviour");
            this.firstEncounter = b.comment(
                            "Begin new players with one close outdoor inspection while inventory or crafting is open.",
                            "It gives one breath, screams when discovered, and flees without attacking. Daylight is allowed.",
                            "Ignoring it or leaving resolves the opportunity unnoticed; it does not repeat the scare or block normal encounters.",
                            "If no suitable moment occurs in ten minutes of survival, normal stalking starts without this setup.",
                            "Existing players keep their progression; false skips this introduction.")
                    .define("firstEncounter", true);
            // Bounds 0.1 to 4.0 keep activity above zero; the default 1.0 leaves behaviour
            // unscaled.
            this.activity = b.comment("Overall activity multiplier. 1.0 is the intended experience.")
                    .defineInRange("activity", 1.0, 0.1, 4.0);
            // The range stops at 1.0, so bright daylight can never be more active than normal; the
            // default 0.25 gives a quarter.
            this.dayActivity = b.comment(
                            "Share of normal activity in bright daylight. Dark caves, storms and night retain normal activity.",
                            "0 disables scheduled bright-day beats, not encounters in dark places or encounters already in progress.")
                    .defineInRange("dayActivity", 0.25, 0.0, 1.0);
            // The minimum may be 4 to 60 seconds and the maximum below 4 to 90. With the defaults
            // 8 and 15, chases fall in an 8 to 15 second window.
            this.chaseMinSeconds = b.comment("Shortest chase, in seconds. The timer, not the player's speed, ends a chase.")
                    .defineInRange("chaseMinSeconds", 8, 4, 60);
            this.chaseMaxSeconds = b.comment("Longest chase, in seconds.")
                    .defineInRange("chaseMaxSeconds", 15, 4, 90);
            // Worked example: at the default 0.45, a player with 20 maximum health loses 0.45 × 20
            // = 9 health to the hit. The bounds keep the share between 5% and 95%.
            this.hitCost = b.comment(
                            "Share of maximum health its one hit takes. The hit never kills, ignores armor, totems and absorption.")
                    .defineInRange("hitCost", 0.45, 0.05, 0.95);
            // Minutes, from 0 to 60; 0 allows no quiet period at all.
            this.quietAfterSpikeMinutes = b.comment("Minimum quiet period after a chase or a break-in.")
                    .defineInRange("quietAfterSpikeMinutes", 4, 0, 60);
            // Default 24, bounds 8 to 96.
            this.baseRadius = b.comment("Radius around the place a player sleeps or spends the most time that counts as their base.")
                    .defineInRange("baseRadius", 24, 8, 96);
            this.finalNight = b.comment(
                            "Once it is at its boldest and has come close enough times, one night it stops playing: its head",
                            "is straight, it hunts the player until dawn, and if it gets its hands on them they die. Surviving",
                            "until sunrise buys time. Turn this off and its one hit never kills.")
                    .define("finalNight", true);
            // At least 1 and at most 50 close calls; the default is 4. This count only matters
            // while finalNight is true.
            this.finalNightAfter = b.comment(
                            "Close calls (chases, break-ins and hits while it is at its boldest) before the final night.")
                    .defineInRange("finalNightAfter", 4, 1, 50);
            // The bounds are 0.0 to 2.0 per night; 0.0 means nights add no boldness.
            this.nightlyBoldness = b.comment(
                            "How much bolder it grows with every night a player lives through in the Overworld, slept through or not.",
                            "Its boldness runs from 0 to 5: watching from afar, then windows, doors, trying to get in, breaking in.")
                    .defineInRange("nightlyBoldness", 0.4, 0.0, 2.0);
            // The range 0 to 120 includes 0, the value the text reserves for turning the stare
            // off; the default is 10.
            this.stareSeconds = b.comment(
                            "A player who keeps it in view holds it there, so it answers the stare in stages: it stops and turns to",
                            "them; after about this many seconds it starts toward them, slowly; and if they still watch, it screams",
                            "and runs at them. Watched from inside, with it at a door or window, it starts on that opening instead.",
                            "Looking away at any point makes it vanish at once. 0 turns the stare off.")
                    .defineInRange("stareSeconds", 10, 0, 120);
            // Closes "behaviour" so that "systems" below is a sibling section, not a child.
            b.pop();

            b.comment("Individual systems. Every one of them is part of the intended experience.").push("systems");
            // Every toggle in this section defaults to true; setting one to false turns off only
            // the behaviour its text names.
            this.offlineTurn = b.comment("It takes a turn while players are offline (never destructive).")
                    .define("offlineTurn", true);
            this.menuMechanic = b.comment("It advances while a player has a menu open.").define("menuMechanic", true);
            this.breakIns = b.comment("It can break the one door or window it is attacking. Also follows the mobGriefing game rule.")
                    .define("breakIns", true);
            this.mimicry = b.comment("It repairs what it broke and leaves slightly wrong copies of base pieces nearby.")
                    .define("mimicry", true);
            this.theCopy = b.comment("It slowly builds a wrong copy of the player's base somewhere in the world.")
                    .define("theCopy", true);
            this.snuffing = b.comment("It puts out torches near the base while nobody is looking.").define("snuffing", true);
            this.callAndResponse = b.comment("It answers knocks on doors.").define("callAndResponse", true);
            this.mirrorEncounters = b.comment("Distant encounters where it copies the player's movement.")
                    .define("mirrorEncounters", true);
            this.sleepInterference = b.comment("It keeps players from sleeping while it is near, and acts while they sleep.")
                    .define("sleepInterference", true);
            // Defaults to true. The text describes which spawns stay allowed and which are
            // removed; the spawn and join listeners in TiltedEvents apply this through
            // OtherMonsters.
            this.onlyThreat = b.comment(
                            "It is the only thing out there: no other hostile mob appears in the Overworld (zombies, skeletons,",
                            "creepers, spiders, endermen, phantoms, patrols, spawners, structures, the warden), and ones already in an older",
                            "world are gone when their chunk loads. Mobs spawned on purpose (spawn eggs, commands) and bosses still appear.",
                            "The Nether and the End keep their own, since getting through the game needs them.")
                    .define("onlyThreat", true);
            b.pop();
        }
    }

    public static final class Client {
        /**
         * Handles into CLIENT_SPEC, so these are read from each player's own client config rather
         * than from the server.
         */
        public final ForgeConfigSpec.DoubleValue overlayStrength;
        public final ForgeConfigSpec.BooleanValue postProcessing;
        public final ForgeConfigSpec.BooleanValue narrowFov;
        public final ForgeConfigSpec.BooleanValue cameraShake;
        public final ForgeConfigSpec.BooleanValue cameraTilt;
        public final ForgeConfigSpec.BooleanValue reduceFlashing;
        public final ForgeConfigSpec.BooleanValue soundDucking;
        public final ForgeConfigSpec.DoubleValue nightMist;
        public final ForgeConfigSpec.BooleanValue gameMusic;

        /**
         * All client keys sit in the single "effects" section.
         */
        Client(ForgeConfigSpec.Builder b) {
            b.comment("Comfort and accessibility.").push("effects");
            // Range 0.0 to 1.0; 0.0 gives no overlay and the default 1.0 gives full strength.
            this.overlayStrength = b.comment(
                            "Strength of the screen effects: colour drain, vignette, grain, static and tape tears.")
                    .defineInRange("overlayStrength", 1.0, 0.0, 1.0);
            this.postProcessing = b.comment(
                            "Use the full-screen shader. Turn off to use the overlay fallback with shader packs that replace post processing.")
                    .define("postProcessing", true);
            this.narrowFov = b.comment("Narrow the field of view as it gets close.").define("narrowFov", true);
            this.cameraShake = b.comment("Camera shake when it strikes.").define("cameraShake", true);
            this.cameraTilt = b.comment("Let the picture lean a few degrees, the way its head does, when it is close.")
                    .define("cameraTilt", true);
            // One of two client toggles that default to false, alongside gameMusic; setting it to
            // true softens the effects listed.
            this.reduceFlashing = b.comment(
                            "Soften sudden static flashes and disable frame rolls and moving tear bands.")
                    .define("reduceFlashing", false);
            this.soundDucking = b.comment("Let it silence other sounds as it gets close.").define("soundDucking", true);
            // Range 0.0 to 1.0; 0.0 turns the mist off and the default is full thickness.
            this.nightMist = b.comment("How thick the cold mist that settles outdoors at night is (0 turns it off).")
                    .defineInRange("nightMist", 1.0, 0.0, 1.0);
            // Defaults to false; setting it to true lets the game's own music play.
            this.gameMusic = b.comment(
                            "Let Minecraft's own music play, on the title screen and in game. Off by default: the quiet is part",
                            "of it. Jukeboxes always play.")
                    .define("gameMusic", false);
            b.pop();
        }
    }

    /**
     * Only static members are used, so instances are never needed.
     */
    private TiltedConfig() {}
}
