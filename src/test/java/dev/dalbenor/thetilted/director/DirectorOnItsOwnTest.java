/*
 * Lets the Director run on plain ticking, with no beat command, and checks what it does
 * unprompted. It grows presence and learns the base of a shut-in player, sends dread and stills an
 * animal near an unseen creature, and starts the introduction after enough survival. Each test
 * starts its own world in a temporary directory, sets the day time to 1000, and stops the world in
 * a finally block.
 */
package dev.dalbenor.thetilted.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.BehavingWorlds;
import dev.dalbenor.thetilted.client.fx.Dread;
import dev.dalbenor.thetilted.director.scene.IntroductionScene;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectorOnItsOwnTest {
    /**
     * A bare anonymous Animal built under the minecraft:cow id, so the test can spawn a plain
     * animal with no behaviour of its own.
     */
    private static final EntityType<Animal> COW = new EntityType<>((type, level) -> new Animal(type, level) {},
            MobCategory.CREATURE, new EntityDimensions(0.9f, 1.4f), "minecraft:cow");

    @Test
    void growsPresenceLearnsTheSealedBaseAndSchedulesBeats(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            ServerLevel level = h.server().m_129783_();
            level.dayTime = 1000;
            BehavingWorlds.house(level, -3, -3, false); // the player stands in the middle, shut in
            Director d = Director.get();
            Profile p = d.profile(h.player());
            p.normalCycleStarted();
            h.tick(40);
            Watch w = d.watch(h.player());
            // The first beat time is read after 40 ticks. It must lie in the future, and after
            // 4400 more ticks a later one must have replaced it.
            long firstBeat = w.nextBeatAt;
            assertTrue(firstBeat > d.gameTime());
            h.tick(4400);
            assertTrue(p.presence > 0.01f, "presence " + p.presence);
            assertNotNull(p.base.center(), "base from time spent inside");
            // The learned base centre has to come out close to where the player stands inside the
            // house.
            assertTrue(p.base.center().m_123331_(h.player().m_20183_()) < 4, "base at " + p.base.center());
            assertTrue(w.inside && w.atBase && !w.baseHasOpenings && w.sealed);
            assertTrue(w.nextBeatAt > firstBeat, "the beat came due and the next was scheduled");
        } finally {
            h.stop();
        }
    }

    @Test
    void sendsDreadAndStillsAnimalsNearTheCreature(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            ServerLevel level = h.server().m_129783_();
            level.dayTime = 1000;
            Director d = Director.get();
            d.profile(h.player()).normalCycleStarted();
            h.tick(5);
            // the player looks south; the creature stands unseen behind, and a cow walks by it
            assertNotNull(d.manifest(level, new Vec3(0.5, 64, -5.5), 0f));
            h.command("/thetilted walk 0.5 64 -6.5 walk");
            Animal cow = COW.m_20615_(level);
            cow.m_7678_(3.5, 64, -5.5, 0, 0);
            level.m_7967_(cow);
            cow.m_20256_(new Vec3(0.4, 0, 0));
            h.tick(6); // a dread packet goes every 5 ticks
            assertTrue(Dread.near(), "a dread packet tells the client it is near");
            // The cow was pushed along x at 0.4. Near the creature, its x motion must be zeroed
            // and f_21363_ set to -200.
            assertEquals(0, cow.m_20184_().f_82479_);
            assertEquals(-200, cow.f_21363_);
        } finally {
            h.stop();
        }
    }

    @Test
    void offersTheIntroductionAfterAMinuteOfSurvival(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            h.server().m_129783_().dayTime = 1000;
            Profile p = Director.get().profile(h.player());
            // An inventory screen stays open on the client throughout, and the introduction must
            // still start.
            h.mc().m_91152_(new InventoryScreen(h.localPlayer()));
            // At 1150 ticks no scene has started. By 1250 ticks the counter sits at exactly 1200,
            // so counting stops once the introduction is offered at one minute (1200 ticks).
            h.tick(1150);
            assertEquals(null, Director.get().scene());
            h.tick(100);
            assertEquals(1200, p.introductionTicks);
            assertInstanceOf(IntroductionScene.class, Director.get().scene());
        } finally {
            h.stop();
        }
    }
}
