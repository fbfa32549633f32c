/*
 * Runs the knock beat twice in the house world, once with the door shut and once with both door
 * halves open. It counts the knock sounds the client heard, to check that the opening chosen
 * follows the door's state. Wood knocks are expected on the shut door and glass knocks otherwise:
 * 3 to 7 of one kind and none of the other.
 */
package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds2.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class KnockSceneTest {
    @TempDir Path dir;

    /** It knocks 3 to 7 times on the closed door (wood), or on the window once the door stands open (glass). */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void knocksOnTheClosedOpeningThenEnds(boolean doorOpen) throws Exception {
        Main h = house(dir);
        try {
            if (doorOpen) {
                var level = h.player().m_284548_();
                // Both halves are opened, lower then upper, each with flag 2, which sends the
                // change to clients without neighbour updates, so the first half is not disturbed
                // while the other still differs.
                level.m_7731_(DOOR, level.m_8055_(DOOR).m_61124_(DoorBlock.f_52727_, true), 2);
                level.m_7731_(DOOR.m_7494_(), level.m_8055_(DOOR.m_7494_()).m_61124_(DoorBlock.f_52727_, true), 2);
            }
            assertEquals(List.of("Started beat knock"), h.command("/thetilted beat Dev knock"));
            // 1500 ticks is the ceiling for the beat to end.
            runOut(h, "knock", 1500);
            long knocks = count(doorOpen ? "entity.the_tilted.knock_glass" : "entity.the_tilted.knock_wood");
            assertTrue(knocks >= 3 && knocks <= 7, HEARD::toString);
            assertEquals(0, count(doorOpen ? "entity.the_tilted.knock_wood" : "entity.the_tilted.knock_glass"));
        } finally {
            h.stop();
        }
    }
}
