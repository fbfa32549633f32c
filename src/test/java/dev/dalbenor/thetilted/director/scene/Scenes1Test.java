/*
 * Exercises the part-1 scenes one at a time, mostly in the flat night world from SceneWorlds1.
 * Each test steers the client player by moving it and turning its view, then ticks with until
 * while it waits for a scene change, a counter to rise or the creature to arrive. Each test keeps
 * its world in the field h, so the AfterEach method stops it even when an assertion throws, and
 * profile reads from that same world. The checks read the Director's scene and creature, the
 * profile counters and the sounds heard since night cleared them.
 */
package dev.dalbenor.thetilted.director.scene;

import static dev.dalbenor.thetilted.director.scene.SceneWorlds1.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.world.Watchers;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scenes of part 1, each from its start to its end in the stand-in. */
class Scenes1Test {
    @TempDir Path dir;
    /**
     * Set by each test; it stays null if a test fails before starting a world, which the null
     * check in stop allows for.
     */
    private Main h;

    @AfterEach
    void stop() throws Exception {
        if (h != null) h.stop();
    }

    private Profile profile() { return Director.get().profile(h.player()); }

    /** Walks the player up to {@code blocks} from the creature, on the line between them. */
    private void closeIn(TiltedEntity it, double blocks) {
        // Scales the unit vector from player to creature by minus blocks and adds it to the
        // creature's position: with the creature at (0.5, 64, 20.5), the player at (0.5, 64, 0.5)
        // and blocks 8, the result is (0.5, 64, 12.5).
        Vec3 at = it.m_20182_().m_82546_(h.player().m_20182_()).m_82541_().m_82490_(-blocks).m_82549_(it.m_20182_());
        // Only x and z are used; moveTo sets y to 64, and the server takes the move on the next
        // tick.
        moveTo(h, at.f_82479_, at.f_82481_);
    }

    @Test
    void introductionEndsCloseRetreatOrUnnoticed() throws Exception {
        // Started with Main.start rather than night, so the player is not yet introduced; the
        // clock is set to day (1000) here.
        h = Main.start(dir, "world");
        level(h).dayTime = 1000;
        for (Profile.IntroductionOutcome outcome : new Profile.IntroductionOutcome[] {
                Profile.IntroductionOutcome.UNNOTICED, Profile.IntroductionOutcome.CLOSE, Profile.IntroductionOutcome.RETREAT}) {
            // The view is reset each pass, because the previous pass left the player turned toward
            // the creature.
            h.localPlayer().m_146922_(0);
            h.localPlayer().m_146926_(0);
            h.tick();
            // Only the number of reply lines is checked here, one.
            assertEquals(1, h.command("/thetilted beat Dev introduction").size());
            // Outdoors, still, with the inventory open: the Director places the figure behind the player.
            h.mc().m_91152_(new InventoryScreen(h.localPlayer()));
            assertTrue(until(h, 120, () -> Director.get().scene() instanceof IntroductionScene), outcome.name());
            TiltedEntity it = Director.get().creature();
            assertTrue(it.m_20182_().m_82546_(h.player().m_20182_()).m_82526_(h.player().m_20252_(1)) < -1, "behind");
            h.mc().m_91152_(null);
            h.tick(5);
            // CLOSE aims at the face position of the client's copy, RETREAT at 0.4 above its
            // position, and UNNOTICED never looks at it.
            if (outcome == Profile.IntroductionOutcome.CLOSE) lookAt(h, seen(h).facePosition(1));
            if (outcome == Profile.IntroductionOutcome.RETREAT) lookAt(h, seen(h).m_20182_().m_82520_(0, 0.4, 0));
            // Up to 300 ticks for the profile to record the introduction; the stored outcome is
            // compared once the scene and creature are both gone.
            assertTrue(until(h, 300, () -> profile().introduced), outcome.name());
            h.localPlayer().m_146922_(0);
            assertTrue(until(h, 300, () -> Director.get().scene() == null && Director.get().creature() == null));
            assertEquals(outcome, profile().introductionOutcome);
        }
    }

    @Test
    void sightingIsNoticedThenWatchesOrChases() throws Exception {
        h = night(dir);
        // Compared as the list's text, so the reply must be exactly that one line.
        assertEquals("[Started beat sighting]", h.command("/thetilted beat Dev sighting").toString());
        TiltedEntity it = Director.get().creature();
        // The spot is dark, out of view and in the sight line: turning to it notices it through EntitySeen.
        assertFalse(Watchers.sees(h.player(), it));
        h.tick(5);
        // Aims 2 blocks above the creature's position.
        lookAt(h, it.m_20182_().m_82520_(0, 2, 0));
        assertTrue(until(h, 30, () -> profile().sightings == 1));
        // Turning 180 degrees looks away; afterwards no scene, a withdraw or a chase are all
        // accepted.
        h.localPlayer().m_146922_(h.localPlayer().m_146908_() + 180);
        assertTrue(until(h, 300, () -> !(Director.get().scene() instanceof SightingScene)));
        assertTrue(Director.get().scene() == null || Director.get().scene() instanceof WithdrawScene
                || Director.get().scene() instanceof ChaseScene, scene());
    }

    @Test
    void menuApproachGrabsAndThrows() throws Exception {
        h = night(dir);
        assertEquals("[Started beat menu]", h.command("/thetilted beat Dev menu").toString());
        TiltedEntity it = Director.get().creature();
        double from = it.m_20270_(h.player());
        // It must appear more than 17 blocks off.
        assertTrue(from > 17, "appears far off: " + from);
        h.mc().m_91152_(new InventoryScreen(h.localPlayer()));
        // While the menu is open it walks up, grabs and throws the player.
        assertTrue(until(h, 900, () -> profile().hits == 1), "hits");
        // 20 is a default player's full health, so any lower value shows the throw hurt.
        assertTrue(h.player().m_21223_() < 20, "hurt");
        assertTrue(HEARD.contains("entity.the_tilted.throw"), HEARD.toString());
        assertTrue(until(h, 80, () -> !(Director.get().scene() instanceof MenuApproachScene)), scene());
    }

    @Test
    void stagedWalkWalksToThePointAndHolds() throws Exception {
        h = night(dir);
        h.command("/thetilted beat Dev watch_far");
        TiltedEntity it = Director.get().creature();
        // The goal is the midpoint of creature and player, shifted 0.5 in x and then snapped to
        // its block centre at y=64: with the creature at (0.5, 64, 20.5) and the player at (0.5,
        // 64, 0.5), the midpoint (0.5, 64, 10.5) becomes (1.0, 64, 10.5) and then (1.5, 64, 10.5).
        Vec3 to = it.m_20182_().m_82549_(h.player().m_20182_()).m_82490_(0.5).m_82520_(0.5, 0, 0);
        to = new Vec3(Math.floor(to.f_82479_) + 0.5, 64, Math.floor(to.f_82481_) + 0.5);
        // Locale.ROOT keeps a dot as the decimal point in the command whatever the default locale;
        // %.1f prints the .5 centres exactly.
        h.command(String.format(Locale.ROOT, "/thetilted walk %.1f 64 %.1f slow watching", to.f_82479_, to.f_82481_));
        assertEquals("staged_walk", scene());
        Vec3 goal = to;
        // It backs away to the point (a path ends within a block of it) facing the player, then holds still.
        assertTrue(until(h, 600, () -> it.m_21573_().m_26571_() && it.m_20182_().m_82554_(goal) < 1.6), "arrives: " + it.m_20182_());
        Vec3 held = it.m_20182_();
        h.tick(100);
        assertEquals("staged_walk", scene());
        // After arriving, 100 more ticks must leave the scene running and the creature within 0.01
        // of where it stopped.
        assertEquals(0, it.m_20182_().m_82554_(held), 0.01);
        // Then up to 260 ticks for the hold to end by itself.
        assertTrue(until(h, 260, () -> !"staged_walk".equals(scene())));
    }

    @Test
    void stareHoldsApproachesScreamsThenCharges() throws Exception {
        h = night(dir);
        // Presence is set before the beat, so the watch begins at 2.5.
        h.command("/thetilted presence Dev 2.5");
        h.command("/thetilted beat Dev watch_far");
        TiltedEntity it = Director.get().creature();
        double from = it.m_20270_(h.player());
        h.tick(5);
        // Looking at it long enough hands it to the stare: it holds, walks closer, screams, then charges.
        assertTrue(until(h, 800, () -> {
            // The player re-aims every tick because the creature moves as it approaches; the wait
            // ends once a ChaseScene runs, within 800 ticks.
            lookAt(h, it.m_20182_().m_82520_(0, 2, 0));
            return Director.get().scene() instanceof ChaseScene;
        }), scene());
        // Came closer means at least 3 blocks nearer than its starting distance.
        assertTrue(it.m_20270_(h.player()) < from - 3, "came closer");
        assertTrue(HEARD.contains("entity.the_tilted.scream"), HEARD.toString());
        h.command("/thetilted dismiss");
    }

    @Test
    void stareThroughTheWindowRushesToTheDoorAndBreaksIn() throws Exception {
        h = night(dir);
        // Presence 4.5 with an open hut, so the player is indoors behind the pane.
        h.command("/thetilted presence Dev 4.5");
        hut(h, true);
        h.command("/thetilted beat Dev watch_window");
        TiltedEntity it = Director.get().creature();
        h.tick(5);
        // Indoors and bold enough: it holds at the window, screams, then runs round to the door to break in.
        assertTrue(until(h, 600, () -> {
            lookAt(h, it.m_20182_().m_82520_(0, 1.5, 0));
            return "break_in".equals(scene());
        }), scene());
        // The hut's door stands at (0, 64, 3), so a point within 2 of (0.5, 64, 4) lies just
        // outside it.
        assertTrue(it.m_20182_().m_82554_(new Vec3(0.5, 64, 4)) < 2, "at the door: " + it.m_20182_());
        assertTrue(HEARD.contains("entity.the_tilted.scream"), HEARD.toString());
        h.command("/thetilted dismiss");
    }

    @Test
    void mirrorReplaysMovement13TicksLate() throws Exception {
        h = night(dir);
        assertEquals("[Started beat mirror]", h.command("/thetilted beat Dev mirror").toString());
        TiltedEntity it = Director.get().creature();
        // The start position is read after 20 ticks.
        h.tick(20);
        Vec3 start = it.m_20182_(), to = start.m_82546_(h.player().m_20182_());
        // side is the horizontal perpendicular of the player-to-creature offset; an offset of (0,
        // 0, 20) gives side (-1, 0, 0).
        Vec3 side = new Vec3(-to.f_82481_, 0, to.f_82479_).m_82541_();
        int followed = -1;
        // The player walks sideways for three seconds; the figure sets off the same way 13 ticks later.
        for (int t = 1; t <= 60; t++) {
            // Each tick the player stands 0.2 further along side, 12 blocks over 60 ticks.
            moveTo(h, 0.5 + side.f_82479_ * 0.2 * t, 0.5 + side.f_82481_ * 0.2 * t);
            h.tick();
            if (followed < 0 && !it.m_21573_().m_26571_()) followed = t;
        }
        // 14 rather than 13, since each move reaches the server one tick after moveTo sets it.
        assertEquals(14, followed);
        // It must have moved more than 1 block along side from its start.
        assertTrue(it.m_20182_().m_82546_(start).m_82526_(side) > 1, "mirrored " + it.m_20182_().m_82546_(start));
        // Walking up to it breaks the scene off.
        closeIn(it, 8);
        assertTrue(until(h, 5, () -> !(Director.get().scene() instanceof MirrorScene)), scene());
    }

    @Test
    void withdrawWalksOutOfSightAndVanishes() throws Exception {
        h = night(dir);
        h.command("/thetilted beat Dev watch_far");
        TiltedEntity it = Director.get().creature();
        h.tick(5);
        // Come close: the watch ends and the creature withdraws behind a wall built past it.
        Vec3 away = it.m_20182_().m_82546_(h.player().m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // away is the flattened, normalised direction from player to creature, and side is its
        // horizontal perpendicular.
        Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_);
        // Builds a wall 7 wide (w from -3 to 3) and 5 tall (y 64 to 68), 3 blocks beyond the
        // creature, for it to withdraw behind.
        for (int w = -3; w <= 3; w++) {
            Vec3 p = it.m_20182_().m_82549_(away.m_82490_(3)).m_82549_(side.m_82490_(w));
            fill(h, BlockPos.m_274561_(p.f_82479_, 64, p.f_82481_), BlockPos.m_274561_(p.f_82479_, 68, p.f_82481_), true);
        }
        closeIn(it, 7);
        assertTrue(until(h, 5, () -> Director.get().scene() instanceof WithdrawScene), scene());
        Vec3 was = it.m_20182_();
        // The player keeps looking 2 blocks above the spot where it stood, so it must walk out of
        // that view; up to 1200 ticks for it to be removed.
        assertTrue(until(h, 1200, () -> {
            lookAt(h, was.m_82520_(0, 2, 0));
            return it.m_213877_();
        }), "vanished");
        assertTrue(it.m_20182_().m_82554_(was) > 2, "walked off");
        assertFalse(Watchers.sees(h.player(), it));
        assertNull(Director.get().scene());
    }

    @Test
    void peekFromCoverRevealsWatchesAndRetracts() throws Exception {
        h = night(dir);
        // A stone wall, x from -1 to 2 and y from 64 to 68, at z=12, 12 blocks south along the
        // player's view, gives it cover to peek from.
        fill(h, new BlockPos(-1, 64, 12), new BlockPos(2, 68, 12), true);
        assertEquals("[Started beat peek]", h.command("/thetilted beat Dev peek").toString());
        assertEquals("peek_hidden", scene());
        assertTrue(until(h, 60, () -> "peek_watch".equals(scene())), scene());
        TiltedEntity it = Director.get().creature();
        // Looking at where it leans out makes it duck back long before its exposure runs out.
        assertTrue(until(h, 60, () -> {
            // Checking for retract before looking stops the loop on the tick it ducks back, so the
            // player only aims at the lean point while the watch lasts.
            if ("peek_retract".equals(scene())) return true;
            lookAt(h, it.leanPoint());
            return false;
        }), scene());
        assertTrue(until(h, 60, () -> !scene().startsWith("peek")), scene());
    }

    @Test
    void watchThroughTheWindowUntilItLeaves() throws Exception {
        h = night(dir);
        hut(h, true);
        assertEquals("[Started beat watch_window]", h.command("/thetilted beat Dev watch_window").toString());
        TiltedEntity it = Director.get().creature();
        // Beyond x=3, the hut's east wall where the pane sits.
        assertTrue(it.m_20185_() > 3, "outside the window: " + it.m_20182_());
        h.tick(5);
        for (int t = 0; t < 30; t++) {
            // 30 ticks looking at (3.5, 65.5, 0.5), just outside the pane at (3, 65, 0), must
            // yield exactly one sighting.
            lookAt(h, new Vec3(3.5, 65.5, 0.5));
            h.tick();
        }
        assertEquals(1, profile().sightings);
        // Then the player looks west at the opposite wall; up to 1300 ticks for the watch to end.
        lookAt(h, new Vec3(-3, 65.5, 0.5));
        assertTrue(until(h, 1300, () -> !"watch_window".equals(scene())), scene());
    }

    @Test
    void watchExitAfterLeavingASealedBase() throws Exception {
        h = night(dir);
        h.command("/thetilted presence Dev 2.5");
        hut(h, false);
        h.command("/thetilted base Dev");
        // The Director's watch must mark the closed hut sealed within 40 ticks of recording the
        // base.
        assertTrue(until(h, 40, () -> Director.get().watch(h.player()).sealed));
        level(h).gameTime += 3600; // three minutes shut in, then out of the door
        // Places the player at z=6.5, outside the hut's south wall at z=3.
        moveTo(h, 0.5, 6.5);
        assertTrue(until(h, 40, () -> "watch_exit".equals(scene())), scene());
        TiltedEntity it = Director.get().creature();
        double d = it.m_20270_(h.player());
        // It must watch from 6 to 14 blocks; walking to 6 then ends the scene within 5 ticks.
        assertTrue(d >= 6 && d <= 14, "watches from " + d);
        closeIn(it, 6);
        assertTrue(until(h, 5, () -> !"watch_exit".equals(scene())), scene());
    }

    @Test
    void watchPortalAfterADimensionChange() throws Exception {
        h = night(dir);
        h.command("/thetilted presence Dev 1.5");
        h.command("/thetilted beat Dev watch_far");
        ServerLevel nether = h.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether")));
        h.player().changeDimension(nether);
        h.tick();
        // Right after the dimension change no scene runs; watch_portal must then start within 340
        // ticks with the creature in the nether level.
        assertNull(Director.get().scene());
        assertTrue(until(h, 340, () -> "watch_portal".equals(scene())), scene());
        assertSame(nether, Director.get().creature().m_9236_());
        assertTrue(until(h, 1600, () -> !"watch_portal".equals(scene())), scene());
    }

    @Test
    void watchStayAdoptsAStrayThatJoinsTheWorld() throws Exception {
        h = night(dir);
        // A creature spawned directly, not by a beat, 20 blocks south at (0.5, 64, 20.5) with yaw
        // 180, facing the player.
        TiltedEntity stray = TiltedEntities.TILTED.get().m_20615_(level(h));
        stray.m_7678_(0.5, 64, 20.5, 180, 0);
        level(h).m_7967_(stray);
        h.tick(2);
        // Within 2 ticks it is taken up as watch_stay, and the Director's creature is that very
        // instance.
        assertEquals("watch_stay", scene());
        assertSame(stray, Director.get().creature());
        // Walking to z=12.5, 8 blocks from it, must end the scene within 5 ticks.
        moveTo(h, 0.5, 12.5);
        assertTrue(until(h, 5, () -> !"watch_stay".equals(scene())), scene());
    }
}
