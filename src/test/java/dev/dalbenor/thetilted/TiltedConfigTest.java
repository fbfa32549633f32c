package dev.dalbenor.thetilted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.director.Director;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiltedConfigTest {
    @TempDir Path dir;

    /** Starts the world at night with the player in a plank house (door south, window east) recorded as the base. */
    private Main houseAtNight() throws Exception {
        Main h = Main.start(dir, "world");
        ServerLevel level = h.player().m_284548_();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                level.m_7731_(new BlockPos(x, 67, z), Blocks.OAK_PLANKS.m_49966_(), 3);
                for (int y = 64; y <= 66 && (Math.abs(x) == 4 || Math.abs(z) == 4); y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.OAK_PLANKS.m_49966_(), 3);
                }
            }
        }
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH);
        level.m_7731_(new BlockPos(0, 64, 4), door, 2);
        level.m_7731_(new BlockPos(0, 65, 4), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        level.m_7731_(new BlockPos(4, 65, 0), Blocks.GLASS.m_49966_(), 3);
        level.dayTime = 18000;
        h.tick(2);
        h.command("/thetilted base Dev");
        return h;
    }

    @Test
    void breakInsFalseInTheWorldsServerConfigRefusesABreakIn() throws Exception {
        Main h = houseAtNight();
        try {
            assertEquals(List.of("Started beat break_in"), h.command("/thetilted beat Dev break_in"));
            assertEquals("break_in", Director.get().scene().name());
        } finally {
            h.stop();
        }
        Path file = dir.resolve("saves/world/serverconfig/thetilted-server.toml");
        String toml = Files.readString(file);
        assertTrue(toml.contains("breakIns = true"));
        Files.writeString(file, toml.replace("breakIns = true", "breakIns = false"));
        h = houseAtNight();
        try {
            assertTrue(h.command("/thetilted beat Dev break_in").get(0).startsWith("Can't start break_in"));
            assertNull(Director.get().scene());
        } finally {
            h.stop();
        }
    }
}
