/*
 * Checks the repair beat in the house world in two forms. After a break_in has left a broken-door
 * record, repair either restores the door unseen or, when the player watches, stares back and
 * leaves the record. With no record at all, the same command runs as mimic and records a placed
 * piece near the base. Each test starts a fresh world, so the break-in is replayed inside the
 * first test rather than shared.
 */
package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds2.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.entity.TiltedAnimations;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RepairSceneTest {
    @TempDir Path dir;

    /** After a break-in, an unseen repair puts the door back after 110 ticks; a watched one stares back and leaves it broken. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void repairRestoresTheBrokenDoorUnlessWatched(boolean watched) throws Exception {
        Main h = house(dir);
        try {
            h.command("/thetilted beat Dev break_in");
            runOut(h, "break_in", 2500);
            assertFalse(Director.get().data().broken().isEmpty());
            // The player moves to z=-2.5, the far side from the door at z=4, with yaw 180, turned
            // away from the door.
            h.player().f_8906_.m_9774_(0.5, 64, -2.5, 180, 0);
            h.tick(2);
            assertEquals(List.of("Started beat repair"), h.command("/thetilted beat Dev repair"));
            // The name is repair here because a broken record exists; the second test gets mimic
            // from the same command.
            assertEquals("repair", Director.get().scene().name());
            int ticks = 0;
            boolean staredBack = false;
            // The counter is declared outside the loop, so after it ends it holds how many ticks
            // the scene ran, which is checked against 110; the cap is 300.
            for (; ticks < 300 && Director.get().scene() instanceof RepairScene; ticks++) {
                if (watched) face(h, Director.get().creature().m_146892_());
                // Once the creature has looked at the player on any tick, staredBack stays true.
                staredBack |= Director.get().creature().lookTarget() == h.player();
                h.tick();
            }
            assertFalse(Director.get().scene() instanceof RepairScene);
            assertEquals(watched, staredBack);
            // One broken record must remain only when watched; unwatched, the repair leaves the
            // list empty.
            assertEquals(watched, Director.get().data().broken().size() == 1);
            assertEquals(!watched, h.player().m_284548_().m_8055_(DOOR).m_60713_(Blocks.f_50154_));
            if (!watched) assertTrue(ticks >= 110);
        } finally {
            h.stop();
        }
    }

    /** With nothing broken it plays at repairing: a mimic piece is placed near the base. */
    @Test
    void mimicPlacesAPieceNearTheBase() throws Exception {
        Main h = house(dir);
        try {
            h.command("/thetilted beat Dev repair");
            assertEquals("mimic", Director.get().scene().name());
            runOut(h, "mimic", 300);
            var data = Director.get().data();
            boolean placed = false;
            // Scans an inclusive box, x and z from -21 to 21 and y from 60 to 70 (43 by 11 by 43
            // positions), for any mimic record in Level.f_46428_.
            for (BlockPos p : BlockPos.m_121940_(new BlockPos(-21, 60, -21), new BlockPos(21, 70, 21))) {
                placed |= data.hasMimicRecord(Level.f_46428_, p);
            }
            assertTrue(placed);
        } finally {
            h.stop();
        }
    }
}
