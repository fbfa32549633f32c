/*
 * Drives each /thetilted subcommand through a newly started world, checking both the reply lines
 * each command returns and the Director state it reads or changes. Every test gets its own
 * temporary directory and world, which is ticked twice before the test and stopped after it, so no
 * profile, scene or creature carries over. Profiles are looked up through Director.get() for the
 * one player, named Dev in every command. Creatures are counted by filtering a level's entities
 * down to TiltedEntity.
 */
package dev.dalbenor.thetilted.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiltedCommandTest {
    /**
     * JUnit supplies a new directory for each test, and the world is created inside it, so saves
     * from different tests never share files.
     */
    @TempDir Path dir;
    Main h;

    @BeforeEach
    void start() throws Exception {
        h = Main.start(dir, "world");
        h.tick(2);
    }

    @AfterEach
    void stop() throws Exception {
        // AfterEach runs even when the test body fails, so the world is always stopped.
        h.stop();
    }

    private Profile profile() {
        // The profile is looked up on every call rather than cached, so after forget the test sees
        // whatever profile the Director holds at that point.
        return Director.get().profile(h.player());
    }

    /**
     * Only TiltedEntity instances count. An empty list is how the tests prove that a dismissal or
     * removal left nothing behind.
     */
    private static List<TiltedEntity> creatures(Level level) {
        return level.entities().stream().filter(TiltedEntity.class::isInstance).map(TiltedEntity.class::cast).toList();
    }

    @Test
    void statusAndQuirksReadTheDirector() {
        Profile p = profile();
        // The values are chosen to show the two-decimal formatting in the reply: presence 1.25
        // prints as 1.25, and habit slot 0 at 0.5 prints as pillar=0.50.
        p.presence = 1.25f;
        p.sightings = 3;
        p.habits[0] = 0.5f;
        Quirks q = Director.get().data().quirks();
        // Status answers with two lines, the profile summary and then the introduction state. An
        // untouched profile shows no base, zero counters and "-" for the scene.
        assertEquals(List.of("Dev: presence 1.25, base none yet, habits [pillar=0.50], sightings 3, chases 0, hits 0,"
                + " break-ins 0, quiet 0s, scene -", "Introduction: pending, after 0s"), h.command("/thetilted status Dev"));
        // The quirks are not fixed by this test, so the expected text is built from the enum
        // names, lowercased with Locale.ROOT.
        assertEquals(List.of("Obsession: " + q.obsession.name().toLowerCase(Locale.ROOT) + ", aversion: "
                + q.aversion.name().toLowerCase(Locale.ROOT)), h.command("/thetilted quirks"));
    }

    @Test
    void presenceQuietBaseAndForgetSetTheProfile() {
        assertEquals(List.of("Set Dev's presence to 2.5"), h.command("/thetilted presence Dev 2.5"));
        assertEquals(2.5f, profile().presence);
        long now = Director.get().gameTime();
        assertEquals(List.of("Dev is left alone for 60 seconds"), h.command("/thetilted quiet Dev 60"));
        // Quiet is given in seconds but stored as an absolute game time in ticks: 60 s × 20 =
        // 1200, added to the time read just before.
        assertEquals(now + 1200, profile().quietUntil);
        BlockPos at = h.player().m_20183_();
        // With no position given, base takes the player's own block position, and the reply prints
        // that same position.
        assertEquals(List.of("Dev's base is at " + at.m_123344_()), h.command("/thetilted base Dev"));
        assertEquals(at, profile().base.center());
        assertEquals(List.of("Forgot everything about Dev"), h.command("/thetilted forget Dev"));
        assertEquals(0f, profile().presence);
        assertNull(profile().base.center());
    }

    @Test
    void beatsStartOrAreRefusedAndDismissEndsTheScene() throws Exception {
        // Tab completion after the player argument must offer exactly Director.beatNames(), in the
        // same order.
        assertEquals(Director.beatNames(), h.server().getCommands()
                .getCompletionSuggestions("thetilted beat Dev ", new CommandSourceStack(h.player(), 4)));
        // This test never sets a base, so knock is refused and the reply gives the reason.
        assertEquals(List.of("Can't start knock: no base is known yet"), h.command("/thetilted beat Dev knock"));
        assertEquals(List.of("Started beat chase_fake"), h.command("/thetilted beat Dev chase_fake"));
        h.tick(5);
        assertEquals("chase_fake", Director.get().scene().name());
        TiltedEntity creature = Director.get().creature();
        // The beat's creature must be the only TiltedEntity in both level handles, so a duplicate
        // spawned in either one fails the test.
        assertEquals(List.of(creature), creatures(h.player().m_284548_()));
        assertEquals(1, creatures(h.level()).size());
        // Only one scene runs at a time, so a second beat is refused while chase_fake is running.
        assertEquals(List.of("Can't start mirror: scene chase_fake is running"), h.command("/thetilted beat Dev mirror"));
        assertEquals(List.of("Scene ended and creature dismissed"), h.command("/thetilted dismiss"));
        // One tick passes before scene and creature are checked as null and both levels as empty.
        h.tick();
        assertNull(Director.get().scene());
        assertNull(Director.get().creature());
        assertTrue(creatures(h.player().m_284548_()).isEmpty() && creatures(h.level()).isEmpty());
    }

    @Test
    void awayTakesTheOfflineTurn() {
        h.command("/thetilted base Dev");
        ServerLevel level = h.player().m_284548_();
        BlockPos gap = new BlockPos(2, 64, -6);
        // Records one broken spot at (2, 64, -6) that should hold oak planks, for the absence to
        // act on.
        Director.get().data().addBroken(new TiltedData.Broken(level.m_46472_(), List.of(gap), List.of(Blocks.OAK_PLANKS.m_49966_())));
        // An absence of 5 plays out no actions, so the gap is left as it was.
        assertEquals(List.of("Dev's absence is played out: 0 actions"), h.command("/thetilted away Dev 5"));
        assertTrue(level.m_8055_(gap).m_60795_());
        // An absence of 100 plays out two actions, which include putting the planks back and
        // emptying the broken list.
        assertEquals(List.of("Dev's absence is played out: 2 actions"), h.command("/thetilted away Dev 100"));
        assertEquals(Blocks.OAK_PLANKS, level.m_8055_(gap).m_60734_());
        assertTrue(Director.get().data().broken().isEmpty());
    }

    @Test
    void walkAndPoseStageTheCreature() throws Exception {
        ServerLevel level = h.player().m_284548_();
        // Without a creature, walk is refused and an unknown pose name is rejected, and neither
        // spawns anything.
        assertEquals(List.of("There is no creature to walk"), h.command("/thetilted walk 4 64 4 walk"));
        assertEquals(List.of("Unknown stance or action"), h.command("/thetilted pose nonsense"));
        assertTrue(creatures(level).isEmpty());
        // Each pose adds its own creature, and the test relies on the crouching one being listed
        // first and the threat one second.
        h.command("/thetilted pose crouch");
        h.command("/thetilted pose threat");
        List<TiltedEntity> posed = creatures(level);
        assertEquals(TiltedAnimations.Stance.CROUCH, posed.get(0).stance());
        assertTrue(posed.get(0).m_21525_() && posed.get(1).m_21525_());
        // THREAT is not reached 4 ticks after the poses but is reached 6 ticks after, which pins
        // its delay at 5 or 6 ticks.
        h.tick(4);
        assertNotEquals(TiltedEntity.Finale.THREAT, posed.get(1).finale());
        h.tick(2);
        assertEquals(TiltedEntity.Finale.THREAT, posed.get(1).finale());
        assertEquals(2, creatures(h.level()).size());
        posed.forEach(Entity::m_146870_);

        h.command("/thetilted beat Dev chase_fake");
        TiltedEntity creature = Director.get().creature();
        // ~3 ~ ~-6 is relative to the player, so the expected target is the player's m_20182_()
        // offset by (3, 0, -6), printed to one decimal.
        Vec3 to = h.player().m_20182_().m_82520_(3, 0, -6);
        assertEquals(List.of(String.format(Locale.ROOT, "The creature walks to %.1f %.1f %.1f", to.f_82479_, to.f_82480_, to.f_82481_)),
                h.command("/thetilted walk ~3 ~ ~-6 run watching"));
        // Walking the creature replaces the running chase with a staged_walk scene.
        assertEquals("staged_walk", Director.get().scene().name());
        assertTrue(creature.m_21573_().m_26570_().m_77403_());
        // Ticks until the creature is within 2 of the target, capped at 400 ticks so a stuck path
        // cannot hang the test.
        for (int t = 0; t < 400 && creature.m_20182_().m_82554_(to) > 2; t++) h.tick();
        assertTrue(creature.m_20182_().m_82554_(to) <= 2, () -> "stopped at " + creature.m_20182_());
    }

    @Test
    void brigadierErrorsReachThePlayer() {
        assertEquals(List.of("Unknown or incomplete command"), h.command("/thetilted bogus"));
        // Brigadier enforces argument bounds before the command body runs: quiet accepts at most
        // 86400 and presence at most 5.0, and the player gets the parser's own message.
        assertEquals(List.of("Integer must not be more than 86400, found 999999"), h.command("/thetilted quiet Dev 999999"));
        assertEquals(List.of("Float must not be more than 5.0, found 7.0"), h.command("/thetilted presence Dev 7"));
        assertEquals(List.of("No player was found"), h.command("/thetilted status Nobody"));
        // The refused presence command left the profile at 0.
        assertEquals(0f, profile().presence);
    }
}
