/*
 * Tests the world-reading rules against a level that a new Main starts in a temporary folder
 * before each test and stops after it, so blocks set by one test never reach the next. The tests
 * cover several rules: darkness from the time of day, roofs and light; shelter and the openings of
 * houses built by BehavingWorlds.house; the aversion field around a playing jukebox and around
 * running water; and the filtered spot search.
 */
package dev.dalbenor.thetilted.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.BehavingWorlds;
import dev.dalbenor.thetilted.director.Quirks;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRulesTest {
    /**
     * JUnit gives each test its own empty folder, and the world is started inside it.
     */
    @TempDir Path dir;
    Main h;
    ServerLevel level;

    @BeforeEach
    void start() throws Exception {
        h = Main.start(dir, "world");
        level = h.server().m_129783_();
    }

    @AfterEach
    void stop() throws Exception {
        // AfterEach runs even after a failed assertion, so the world is stopped in every case.
        h.stop();
    }

    @Test
    void darknessComesWithNightRoofsAndNoLight() {
        BehavingWorlds.house(level, 10, 10, false);
        // inside is within the shut house built at (10,10), and open lies well clear of it.
        BlockPos open = new BlockPos(30, 64, 30), inside = new BlockPos(13, 64, 13);
        // 6000 is midday, so the open spot is lit by the sky while the shut room is still dark.
        level.dayTime = 6000;
        assertFalse(Darkness.isDark(level, open));
        assertFalse(Darkness.nightAround(level, open));
        assertTrue(Darkness.isDark(level, inside), "a shut room by day");
        assertTrue(Darkness.nightAround(level, inside));
        // A torch one block west of inside gives it 13, one less than the torch's 14, and that is
        // enough to lift the darkness.
        level.m_7731_(new BlockPos(12, 64, 13), Blocks.f_50081_.m_49966_(), 3);
        assertEquals(13, Darkness.light(level, inside));
        assertFalse(Darkness.isDark(level, inside), "a torch beside");
        // At 18000, midnight, the open spot is dark too and counts as night around.
        level.dayTime = 18000;
        assertTrue(level.m_46462_());
        assertTrue(Darkness.isDark(level, open) && Darkness.nightAround(level, open));
        level.dayTime = 0; // sunrise
        assertFalse(level.m_46462_());
    }

    @Test
    void aHouseShelterIsInsideAndHasItsDoorAndWindow() {
        // This house is built at (-3,-3) with the flag set and returns its door position; middle
        // is its centre and out lies eight blocks south.
        BlockPos door = BehavingWorlds.house(level, -3, -3, true), middle = new BlockPos(0, 64, 0), out = new BlockPos(0, 64, 8);
        assertTrue(Shelter.isInside(level, middle) && Shelter.isRoofed(level, middle) && !Shelter.isOutdoors(level, middle));
        assertFalse(Shelter.isInside(level, out));
        assertTrue(Shelter.isOutdoors(level, out));
        // Set comparison ignores order and needs exactly the west window at (-3,65,0) and the
        // south-facing door, nothing more.
        List<Openings.Opening> found = Openings.find(level, middle, 16);
        Openings.Opening window = new Openings.Opening(Openings.Type.WINDOW, new BlockPos(-3, 65, 0), Direction.WEST),
                entrance = new Openings.Opening(Openings.Type.DOOR, door, Direction.SOUTH);
        assertEquals(Set.of(window, entrance), Set.copyOf(found));
        // Glass in the frame makes a window that is not a hole, and the freshly built door starts
        // shut.
        assertTrue(window.isGlass(level) && !window.isHole(level) && !entrance.isOpenDoor(level));
        assertTrue(entrance.canStandOutside(level));
        // Once the glass is cleared, the frame must still be found as the same window, now
        // reporting a hole.
        level.m_7731_(window.pos(), Blocks.f_50016_.m_49966_(), 3);
        assertTrue(Openings.find(level, middle, 16).contains(window) && window.isHole(level), "a framed hole is still a window");
        // After the door block's state is changed, entrance must read as an open door.
        level.m_7731_(door, level.m_8055_(door).m_61124_(DoorBlock.f_52727_, true), 3);
        assertTrue(entrance.isOpenDoor(level));
        level.m_7731_(out.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        // A point far from any house has no shelter, so find returns an empty list rather than
        // failing.
        assertTrue(Openings.find(level, new BlockPos(40, 64, 40), 16).isEmpty(), "no shelter, no openings");
    }

    @Test
    void theAversionFieldPushesAwayFromMusicAndRunningWater() {
        BlockPos jukebox = new BlockPos(0, 64, 0), near = new BlockPos(10, 64, 0), far = new BlockPos(30, 64, 0);
        // Marking the block entity as playing is what makes this jukebox count as music for the
        // field.
        level.m_7731_(jukebox, Blocks.JUKEBOX.m_49966_(), 3);
        ((JukeboxBlockEntity) level.m_7702_(jukebox)).playing = true;
        AversionField music = AversionField.capture(level, Quirks.Aversion.JUKEBOX, near, 16);
        // near is 10 blocks from the jukebox and gets pressure 14, which is too high to be
        // permitted; far, 30 blocks off, is permitted.
        assertEquals(14, music.pressure(near), 1e-9);
        assertFalse(music.permits(near));
        assertTrue(music.permits(far));
        // A bells aversion ignores the jukebox, so the same spot passes.
        assertTrue(AversionField.capture(level, Quirks.Aversion.BELLS, near, 16).permits(near));
        BlockPos stream = new BlockPos(50, 64, 0);
        // Water with level 3 is flowing, so it counts as running.
        level.m_7731_(stream, Blocks.WATER.m_49966_().m_61124_(LiquidBlock.LEVEL, 3), 3);
        AversionField water = AversionField.capture(level, Quirks.Aversion.RUNNING_WATER, stream, 8);
        // With range 8, one block east of the stream is refused but three blocks east is allowed.
        assertFalse(water.permits(stream.m_121945_(Direction.EAST)));
        assertTrue(water.permits(stream.m_5484_(Direction.EAST, 3)));
        level.m_7731_(stream, Blocks.WATER.m_49966_(), 3); // a still source
        // Once the water is a still source, the running-water field permits the neighbouring block
        // again.
        assertTrue(AversionField.capture(level, Quirks.Aversion.RUNNING_WATER, stream, 8).permits(stream.m_121945_(Direction.EAST)));
    }

    @Test
    void aSpotSearchFindsStandableGroundThatPassesItsFilters() {
        RandomSource random = RandomSource.m_216327_();
        Vec3 center = new Vec3(0.5, 64, 0.5);
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-9, 64, -9), new BlockPos(-1, 65, 9))) {
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3); // the west half is rock up to y 65
        }
        // Only spots with z above 0 and within radius 4 to 8 pass, ranked by z; the assertion
        // below expects a spot past z 5.
        Optional<BlockPos> spot = Spots.around(level, center).radius(4, 8).where(p -> p.m_123343_() > 0)
                .prefer(p -> p.m_123343_()).find(random);
        BlockPos found = spot.orElseThrow();
        assertTrue(Spots.standable(level, found) && found.m_123343_() > 5, "found " + found);
        // r is taken at the found spot's own height, so only the horizontal distance from the
        // column at (0,0) counts, with slack around 4 to 8.
        double r = Math.sqrt(found.m_123331_(new BlockPos(0, found.m_123342_(), 0)));
        assertTrue(r >= 3 && r <= 9.5, "at " + r);
        // West of x 0 the rock fills y 64 and 65, so standing there means y 66; east of it, the
        // ground is at 64.
        assertTrue(found.m_123341_() >= 0 ? found.m_123342_() == 64 : found.m_123342_() == 66, "on the ground or the rock: " + found);
        // At y 200, within a vertical range of 6, there is no ground, so find must come back empty
        // rather than throw.
        assertTrue(Spots.around(level, new Vec3(0.5, 200, 0.5)).verticalRange(6).find(random).isEmpty(), "nothing to stand on in the sky");
    }
}
