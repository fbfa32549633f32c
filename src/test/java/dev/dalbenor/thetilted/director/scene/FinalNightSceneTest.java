/*
 * Plays the final_night beat in the house world and checks three ways it can end: the player taken
 * and killed, dawn ending it harmlessly, and the Director starting it by itself once a close call
 * at presence 4 has made it due. One Forge listener, registered on the first call to night,
 * records the message id of every attack on a player into a static list. Each world start clears
 * that list, so the kill test can require that exactly one kind of harm reached the player.
 */
package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds2.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dalbenor.thetilted.director.Director;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FinalNightSceneTest {
    /**
     * Static because the listener outlives each test; only night clears it.
     */
    private static final List<String> PLAYER_DAMAGE = new ArrayList<>();
    /**
     * Guards the registration, so repeated calls to night do not add further listeners that would
     * record every attack once per earlier call.
     */
    private static boolean listening;

    @TempDir Path dir;

    /**
     * Registers the recorder on first use, empties it, then builds the house world with the given
     * server config; tests call this rather than house so PLAYER_DAMAGE holds only this world's
     * attacks.
     */
    private static Main night(Path dir, String toml) throws Exception {
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.addListener((LivingAttackEvent e) -> {
                if (e.getEntity() instanceof Player) PLAYER_DAMAGE.add(e.getSource().type().m_203334_().msgId());
            });
        }
        PLAYER_DAMAGE.clear();
        return house(dir, toml);
    }

    /** Stalk, hunt, siege, breach the door in three blows, grab, lift, black out and kill with thetilted:taken; then the long quiet. */
    @Test
    void finalNightTakesThePlayer() throws Exception {
        Main h = night(dir, "");
        // With respawn off, the player's state after the kill stays as the scene left it for the
        // checks below.
        h.autoRespawn = false;
        try {
            assertEquals(List.of("Started beat final_night"), h.command("/thetilted beat Dev final_night"));
            List<String> phases = new ArrayList<>();
            double lifted = 0;
            // The pattern binding s exists only while a FinalNightScene runs; the loop stops at
            // the first tick with another scene or none, or after 3000 ticks.
            for (int t = 0; t < 3000 && Director.get().scene() instanceof FinalNightScene s; t++) {
                // A name is appended only when it differs from the last one, so phases is the
                // ordered list of distinct phases; stalk, stalk, hunt gives [final_night_stalk,
                // final_night_hunt].
                if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(s.name())) phases.add(s.name());
                // Height above the floor at y=64 is tracked only during the taking phase; its
                // maximum must exceed 0.1 below.
                if (s.name().endsWith("taking")) lifted = Math.max(lifted, h.player().m_20186_() - 64);
                h.tick();
            }
            assertFalse(Director.get().scene() instanceof FinalNightScene, phases::toString);
            assertTrue(phases.containsAll(List.of("final_night_stalk", "final_night_hunt", "final_night_siege",
                    "final_night_breach", "final_night_taking")), phases::toString);
            // Exactly three pound sounds, the three blows of the breach, before break_door.
            assertEquals(3, count("entity.the_tilted.pound_door"), HEARD::toString);
            assertTrue(HEARD.contains("entity.the_tilted.break_door") && HEARD.contains("entity.the_tilted.taken"));
            assertTrue(lifted > 0.1, "lifted " + lifted);
            assertEquals(List.of("thetilted.taken"), PLAYER_DAMAGE);
            assertFalse(h.player().m_6084_());
            assertEquals(1, profile(h).taken);
            assertFalse(profile(h).finalNightDue);
            // The quiet must last at least 24,000 ticks past the current game time.
            assertTrue(profile(h).quietUntil - Director.get().gameTime() >= 24_000);
        } finally {
            h.stop();
        }
    }

    /** Dawn ends the night with the player untouched, counted as a night survived. */
    @Test
    void dawnEndsTheNightUnplayed() throws Exception {
        Main h = night(dir, "");
        try {
            h.command("/thetilted beat Dev final_night");
            h.tick(20);
            // 25,000 is past the 24,000-tick length of one day, which puts the clock at dawn; the
            // scene then has 200 ticks to stop.
            h.player().m_284548_().dayTime = 25_000;
            runOut(h, "final_night", 200);
            assertTrue(PLAYER_DAMAGE.isEmpty() && h.player().m_6084_());
            assertEquals(1, profile(h).nightsSurvived);
            assertEquals(0, profile(h).taken);
            assertFalse(profile(h).finalNightDue);
        } finally {
            h.stop();
        }
    }

    /** A close call at presence 4 (here the one needed) makes the final night due; the Director starts it late the next night. */
    @Test
    void closeCallsAtPresenceFourMakeItDue() throws Exception {
        // finalNightAfter = 1 makes a single close call enough.
        Main h = night(dir, "[behaviour]\nfinalNightAfter = 1\n");
        try {
            h.player().f_8906_.m_9774_(0.5, 64, 30.5, 0, 0);
            h.tick(2);
            h.command("/thetilted presence Dev 4");
            h.command("/thetilted beat Dev chase_fake");
            runOut(h, "chase", 400);
            assertTrue(profile(h).finalNightDue);
            h.command("/thetilted quiet Dev 0");
            // Back to the middle of the house at (0.5, 64, 0.5) after the chase was staged at
            // z=30.5.
            h.player().f_8906_.m_9774_(0.5, 64, 0.5, 0, 0);
            // 24,000 + 14,000 puts the clock 14,000 ticks into the next day, late in its night;
            // the loop gives the Director 100 ticks to start the scene unprompted.
            h.player().m_284548_().dayTime = 24_000 + 14_000;
            for (int t = 0; t < 100 && !(Director.get().scene() instanceof FinalNightScene); t++) h.tick();
            assertTrue(Director.get().scene() instanceof FinalNightScene);
        } finally {
            h.stop();
        }
    }
}
