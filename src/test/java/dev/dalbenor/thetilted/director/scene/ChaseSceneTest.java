package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds2.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Habit;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ChaseSceneTest {
    @TempDir Path dir;

    /**
     * Each variant from its start to its own end, the player standing still and turning to watch it
     * come: sprint, walking and the indoor rush grab and throw through the contact gate; fake and
     * let_go freeze and let go.
     */
    @ParameterizedTest
    @CsvSource({"sprint, 1", "walking, 1", "inside, 1", "fake, 0", "let_go, 0"})
    void variantRunsToItsEnd(String variant, int hits) throws Exception {
        Main h = house(dir);
        try {
            // Only the indoor rush starts in the house. The other variants first move the player
            // to (0.5, 64, 30.5), well south of the door at z=4 on open ground.
            if (!variant.equals("inside")) {
                h.player().f_8906_.m_9774_(0.5, 64, 30.5, 0, 0);
                // Two ticks let the server take the teleport before the beat chooses where to
                // begin.
                h.tick(2);
            }
            assertEquals(List.of("Started beat chase_" + variant), h.command("/thetilted beat Dev chase_" + variant));
            Set<TiltedAnimations.Stance> stances = EnumSet.noneOf(TiltedAnimations.Stance.class);
            // Each variant gets at most 800 ticks. The loop ends as soon as no chase scene is
            // running.
            for (int t = 0; t < 800 && Director.get().scene() instanceof ChaseScene; t++) {
                TiltedEntity c = Director.get().creature();
                stances.add(c.stance());
                // First straight away from it, so a body that came in at the edge of view is not held back undrawn.
                Vec3 eye = h.player().m_146892_();
                // For t 0..5 the aim point is eye + (eye − creature), the eye mirrored away from
                // the creature. From t=6 on it is the creature's eyes.
                face(h, t > 5 ? c.m_146892_() : eye.m_82549_(eye.m_82546_(c.m_146892_())));
                h.tick();
            }
            assertFalse(Director.get().scene() instanceof ChaseScene);
            assertEquals(1, profile(h).chases);
            assertEquals(hits, profile(h).hits);
            // Health is only checked as lowered or not: a hit must leave it below maximum, and no
            // hit must leave it full.
            assertEquals(hits == 1, h.player().m_21223_() < h.player().getMaxHealth());
            // Every variant, whether it grabs or lets go, must pass through FROZEN at least once.
            assertTrue(stances.contains(TiltedAnimations.Stance.FROZEN), stances::toString);
        } finally {
            h.stop();
        }
    }

    /** Against a player known to pillar, it breaks the pillar blocks they place under themselves. */
    @Test
    void chaseCountersPillaring() throws Exception {
        Main h = house(dir);
        try {
            var level = h.player().m_284548_();
            h.player().f_8906_.m_9774_(0.5, 64, 30.5, 0, 0);
            h.tick(2);
            // The PILLAR habit is written straight into the profile, so this chase starts against
            // a known pillarer.
            profile(h).habits[Habit.PILLAR.ordinal()] = 2f;
            h.command("/thetilted beat Dev chase_sprint");
            // This builds a four-block pillar at (0, 64..67, 30). Before each block is placed, the
            // player is lifted 1.2 above it.
            for (int y = 64; y <= 67; y++) {
                BlockPos at = new BlockPos(0, y, 30);
                h.player().f_8906_.m_9774_(0.5, y + 1.2, 30.5, 0, 0);
                level.m_7731_(at, Blocks.f_50069_.m_49966_(), 3);
                // Setting the block directly raises no player place event, so the event the chase
                // listens for is posted by hand.
                MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                        new BlockSnapshot(level, at, Blocks.f_50016_.m_49966_()), Blocks.f_50069_.m_49966_(), h.player()));
            }
            h.player().f_8906_.m_9774_(0.5, 68, 30.5, 0, 0);
            boolean taken = false;
            for (int t = 0; t < 600 && !taken && Director.get().scene() instanceof ChaseScene; t++) {
                h.tick();
                // The counter succeeds once the top block at y=67 is taken. The loop stops on the
                // first tick that sees this.
                taken = level.m_8055_(new BlockPos(0, 67, 30)).m_60795_();
            }
            assertTrue(taken);
        } finally {
            h.stop();
        }
    }

    /** A chase running at logout is stored in the profile and resumed a few seconds after the next login. */
    @Test
    void chaseIsStoredAtLogoutAndResumedAtLogin() throws Exception {
        Main h = house(dir);
        try {
            h.player().f_8906_.m_9774_(0.5, 64, 30.5, 0, 0);
            h.tick(2);
            h.command("/thetilted presence Dev 2");
            h.command("/thetilted beat Dev chase_sprint");
            h.tick(3);
            // Stopping the world three ticks into the chase stands for the logout.
            h.stop();
            // Restarting the same save in the same directory is the next login. The profile comes
            // back from disk.
            h = Main.start(dir, "world");
            // Right after login the chase is only pending, stored as ticks, and not yet running.
            assertTrue(profile(h).pendingChaseTicks > 0);
            for (int t = 0; t < 200 && !(Director.get().scene() instanceof ChaseScene); t++) h.tick();
            // The resumed chase must be marked as continuing. Pending ticks drop to 0 and the
            // chase count stays 1, so resuming does not count as a new chase.
            assertTrue(Director.get().scene() instanceof ChaseScene chase && chase.continuesEncounter());
            assertEquals(0, profile(h).pendingChaseTicks);
            assertEquals(1, profile(h).chases);
        } finally {
            h.stop();
        }
    }
}
