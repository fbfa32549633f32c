/*
 * Drives the break_in and try_door beats end to end in the house world from SceneWorlds2. Each
 * test issues the beat command, ticks until the scene runs out, then checks the sounds heard, the
 * door block, the Director's broken-block records and the profile counters. Each test starts its
 * own world in the JUnit temp directory and stops it in a finally block, so a failed assertion
 * still shuts the game down.
 */
package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds2.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dalbenor.thetilted.director.Director;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BreakInSceneTest {
    @TempDir Path dir;

    /** Knock, rattle, pound, break the door (recorded for repair), come in, grab and throw, flee. */
    @Test
    void breakInBreaksTheDoorAndThrowsThePlayer() throws Exception {
        Main h = house(dir);
        try {
            // The reply is a list of chat lines, and exactly one success line is expected, so a
            // refusal or any extra line fails here before any ticking.
            assertEquals(List.of("Started beat break_in"), h.command("/thetilted beat Dev break_in"));
            // 2500 ticks is the ceiling for the whole beat; runOut throws if a scene whose name
            // starts with break_in is still running by then.
            runOut(h, "break_in", 2500);
            // HEARD was cleared at the end of house, so it holds only this beat's sounds; each of
            // the six must appear at least once, in any order.
            for (String s : new String[] {"knock_wood", "rattle_door", "pound_door", "break_door", "grab", "throw"}) {
                assertTrue(HEARD.contains("entity.the_tilted." + s), s + " in " + HEARD);
            }
            assertTrue(h.player().m_284548_().m_8055_(DOOR).m_60795_());
            assertTrue(Director.get().data().broken().stream().anyMatch(b -> b.positions().contains(DOOR)));
            assertEquals(1, profile(h).breakIns);
            assertEquals(1, profile(h).hits);
            assertTrue(h.player().m_21223_() < h.player().getMaxHealth());
        } finally {
            h.stop();
        }
    }

    /** try_door only rattles the closed door and leaves it as it was; with breakIns=false it still may. */
    @Test
    void tryDoorRattlesWithoutDamageAndBreakInsOffRefusesBreakIn() throws Exception {
        // The TOML is written as the world's server config before the world starts, so breakIns is
        // already off when the commands run.
        Main h = house(dir, "[systems]\nbreakIns = false\n");
        try {
            assertTrue(h.command("/thetilted beat Dev break_in").get(0).startsWith("Can't start break_in"));
            assertNull(Director.get().scene());
            assertEquals(List.of("Started beat try_door"), h.command("/thetilted beat Dev try_door"));
            runOut(h, "try_door", 1000);
            // At least one rattle and no pound: try_door stops short of the stages break_in goes
            // through.
            assertTrue(count("entity.the_tilted.rattle_door") > 0, HEARD::toString);
            assertEquals(0, count("entity.the_tilted.pound_door"));
            var door = h.player().m_284548_().m_8055_(DOOR);
            assertTrue(door.m_60713_(Blocks.f_50154_) && !door.m_61143_(DoorBlock.f_52727_));
            assertTrue(Director.get().data().broken().isEmpty());
        } finally {
            h.stop();
        }
    }
}
