/*
 * Checks how the creature is shown and reported on the client. It is held back undrawn when it
 * arrives in view until the player looks away, and only after that reported to the server as seen.
 * The tests also cover the client's answer to the contact check, a foot standing on a step, feet
 * alternating while walking, and no foot planted when the contact data are bad. sighting starts
 * the night beat and turns the player toward the creature. face turns by a yaw offset, where 180
 * looks away and 0 looks at it, and client finds the creature's client-side copy.
 */
package dev.dalbenor.thetilted.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.entity.BoneKinematics;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiltedRendererTest {
    @Test
    void creatureSeenOnlyAfterItsArrivalLeftViewIsReportedToTheServer(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            TiltedEntity creature = sighting(h);
            h.tick(3);
            // Arrived in view: held back undrawn, and nothing is reported as seen.
            assertTrue(client(h).hiddenUntilUnseen);
            // The server's watch has no observedActor while the creature is held back.
            assertNull(Director.get().watch(h.player()).observedActor);
            // Turning away (180) clears the hold after one tick; turning back for three ticks then
            // records the creature's m_20148_ as observedActor.
            face(h, creature, 180);
            h.tick();
            assertFalse(client(h).hiddenUntilUnseen);
            face(h, creature, 0);
            h.tick(3);
            assertEquals(creature.m_20148_(), Director.get().watch(h.player()).observedActor);
        } finally {
            h.stop();
        }
    }

    @Test
    void contactCheckIsAnsweredByTheClient(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            TiltedEntity creature = sighting(h);
            face(h, creature, 180);
            h.tick();
            var scene = Director.get().scene();
            // WAITING right after the player looks away, READY two ticks later once the client has
            // answered.
            assertEquals(ContactGate.Status.WAITING, scene.contactStatus(h.player()));
            h.tick(2);
            assertEquals(ContactGate.Status.READY, scene.contactStatus(h.player()));
        } finally {
            h.stop();
        }
    }

    @Test
    void footStandsOnAStep(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            // Posed on a block edge facing south: its left foot is over x 10, its right over x 9.
            h.localPlayer().m_7678_(10.0, 64, 10.5, 180, 0);
            h.tick();
            h.command("/thetilted pose watch");
            // The stone at (10, 64, 10) is the step under the left foot, set only after the
            // creature is posed.
            h.server().m_129783_().m_7731_(new BlockPos(10, 64, 10), Blocks.f_50069_.m_49966_(), 3);
            // Looked at all along: a posed (NoAI) creature is drawn at once.
            h.localPlayer().m_7678_(10.0, 64, 4.5, 0, 0);
            h.tick(2);
            var model = ((TiltedRenderer) h.mc().m_91290_().m_114382_(client(h))).getGeoModel();
            Vector3f left = BoneKinematics.joint(model.getBone("foot_l").orElseThrow());
            Vector3f right = BoneKinematics.joint(model.getBone("foot_r").orElseThrow());
            // Right foot joint at y 3 and the left 16 higher, within 0.25, read from the
            // renderer's model for the client creature.
            assertEquals(3, right.y, 0.01);
            assertEquals(16, left.y - right.y, 0.25, "left foot lifted onto the step");
        } finally {
            h.stop();
        }
    }

    @Test
    void feetKeepAlternatingOverSeveralWalkCycles(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            TiltedEntity creature = sighting(h);
            face(h, creature, 180);
            h.tick();
            face(h, creature, 0);
            // Eight blocks on toward the player, however far away its sighting spot fell (12 to 24 blocks).
            Vec3 at = creature.m_20182_(), on = h.player().m_20182_().m_82546_(at).m_82542_(1, 0, 1).m_82541_().m_82490_(8);
            // Locale.ROOT keeps a dot as the decimal separator in the command, whatever the
            // default locale.
            h.command(String.format(Locale.ROOT, "/thetilted walk %.2f %.2f %.2f walk watching",
                    at.f_82479_ + on.f_82479_, at.f_82480_, at.f_82481_ + on.f_82481_));
            int loops = 0, lifts = 0;
            double last = 0;
            boolean right = true;
            // Over 120 ticks, a loop counts when clip time drops from above 1 to under 0.1, and a
            // lift when foot_r goes from planted to not. right starts true, so an unplanted first
            // tick also counts as a lift.
            for (int t = 0; t < 120; t++) {
                h.tick();
                TiltedEntity c = client(h);
                double now = c.clipSeconds();
                boolean planted = ContactTracks.planted(c.currentClip(), "foot_r", now);
                if (last > 1 && now < 0.1) loops++;
                if (right && !planted) lifts++;
                last = now;
                right = planted;
            }
            assertTrue(loops >= 2 && lifts >= 2, loops + " loops of the walk clip, " + lifts + " lifts of the right foot");
        } finally {
            h.stop();
        }
    }

    @Test
    void badContactFileLeavesNoFootPlanted() {
        // The classpath holds the real contact file, and finally reloads it so later tests see the
        // real tracks again.
        ResourceManager real = ResourceManager.classpath(getClass().getClassLoader());
        try {
            ContactTracks.reload(real);
            assertTrue(ContactTracks.planted("walk", "foot_r", 0.2));
            // Four bad files: version 2, JSON cut short, a period of 0, and a foot_r list [0.5,
            // 0.4] running backwards. Each must leave foot_r unplanted at 0.2.
            for (String bad : new String[] {"{\"version\":2,\"clips\":{}}", "{\"version\":1,\"clips\":",
                    "{\"version\":1,\"clips\":{\"walk\":{\"period\":0,\"contacts\":{}}}}",
                    "{\"version\":1,\"clips\":{\"walk\":{\"period\":1,\"contacts\":{\"foot_r\":[0.5,0.4]}}}}"}) {
                // The lambda serves the same bytes for any location requested.
                ContactTracks.reload(at -> new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
                assertFalse(ContactTracks.planted("walk", "foot_r", 0.2), bad);
            }
        } finally {
            ContactTracks.reload(real);
        }
    }

    /** A sighting at night, with the player already facing where the creature stands. */
    private static TiltedEntity sighting(Main h) throws Exception {
        h.tick();
        // Both the server and the client level are set to 18000 so each side sees night, and the
        // command's first line must be Started beat sighting.
        h.server().m_129783_().dayTime = 18000;
        h.level().dayTime = 18000;
        assertEquals("Started beat sighting", h.command("/thetilted beat Dev sighting").get(0));
        TiltedEntity creature = Director.get().creature();
        face(h, creature, 0);
        return creature;
    }

    /** Turns the local player toward the creature's body, plus the given yaw. */
    private static void face(Main h, TiltedEntity creature, float turn) {
        LocalPlayer local = h.localPlayer();
        Vec3 to = creature.m_20182_().m_82520_(0, 1.5, 0).m_82546_(local.m_146892_());
        // With yaw 0 facing +z, atan2 minus 90 gives the game's yaw: a target straight along +x
        // yields 0 - 90 = -90, and turn is added after. Pitch is negated because looking up is
        // negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90 + turn;
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_)));
        local.m_7678_(local.m_20185_(), local.m_20186_(), local.m_20189_(), yaw, pitch);
    }

    private static TiltedEntity client(Main h) {
        // Returns the first TiltedEntity in the client level and fails the test if there is none.
        for (var e : h.level().entities()) if (e instanceof TiltedEntity t) return t;
        throw new AssertionError("no creature on the client");
    }
}
