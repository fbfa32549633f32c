/*
 * Fills one world's saved data with a value in every profile field, plus a mimic block and a
 * broken-door record. It then restarts the same world from the same directory and checks that all
 * of it comes back. The status and quirks replies, and the kept profile's saved tag, are captured
 * before the stop and compared after the restart. Two extra profiles differ in when they were last
 * seen, 179 and 181 days ago, and only the first must survive alongside the player's own.
 */
package dev.dalbenor.thetilted.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiltedDataTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 000 = 86 400 000.
     */
    private static final long DAY = 24 * 60 * 60_000L;
    @TempDir Path dir;

    /**
     * Captures the player's status and the world's quirks as reply text, so comparing the two
     * lists across the restart covers every field these commands print.
     */
    private static List<String> readBack(Main h) {
        List<String> out = new ArrayList<>(h.command("/thetilted status"));
        out.addAll(h.command("/thetilted quirks"));
        return out;
    }

    @Test
    void everySavedFieldSurvivesARestartAndOldProfilesArePruned() throws Exception {
        // Fixed UUIDs give profiles that never match the logged-in player, so only their age
        // decides whether they are kept.
        UUID kept = new UUID(1, 1), stale = new UUID(2, 2);
        BlockPos mimic = new BlockPos(5, 64, 5), gap = new BlockPos(6, 64, 6);
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        // A two-block door facing east: the lower half at gap, and the UPPER half paired with
        // gap.m_7494_(), matched index by index with the positions.
        TiltedData.Broken broken = new TiltedData.Broken(Level.f_46428_, List.of(gap, gap.m_7494_()),
                List.of(door, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER)));
        List<String> before;
        CompoundTag keptTag;
        Main h = Main.start(dir, "world");
        try {
            h.command("/thetilted presence Dev 3.5");
            h.command("/thetilted quiet Dev 600");
            h.command("/thetilted base Dev");
            TiltedData data = Director.get().data();
            // This profile is not the player's, so status never prints it, and its fields are
            // checked only through its saved tag.
            Profile p = data.profile(kept);
            p.presence = 4.5f;
            p.base.addTime(Level.f_46428_, new BlockPos(100, 64, 100), 700);
            p.base.slept(Level.f_46428_, new BlockPos(101, 64, 100));
            p.habits[Habit.WATER.ordinal()] = 1.5f;
            p.addTrail(new BlockPos(10, 64, 10));
            p.addTrail(new BlockPos(20, 64, 10));
            p.sightings = 2; p.chases = 3; p.hits = 1; p.breakIns = 1; p.closeCalls = 4; p.nightsSurvived = 9; p.taken = 1;
            p.introduced = true;
            p.introductionOutcome = Profile.IntroductionOutcome.CLOSE;
            p.introductionTicks = 300; p.introductionWaitTicks = 40; p.introductionRetryAt = 999;
            p.finalNightDue = true; p.finalNightDay = 12;
            p.knockPattern = new int[] {4, 8, 4}; p.knockHeardAt = 77; p.knockAnswers = 2;
            p.copyOrigin = new BlockPos(-50, 64, 30); p.copyDimension = Level.f_46428_; p.copyVersion = 2; p.copyProgress = 17;
            p.lastBeat = "KNOCK"; p.quietUntil = 5000; p.lastSpike = 4000; p.lastSighting = 3000;
            p.pendingTurnActions = 3; p.pendingChaseTicks = 200; p.pendingHit = true; p.pendingChasePresence = 2f;
            // A logout one day ago and a last sighting 179 days ago keep this profile. The stale
            // one, last seen 181 days ago, must be pruned, so the cutoff lies between the two
            // ages.
            p.lastLogoutMillis = System.currentTimeMillis() - DAY;
            p.lastSeenMillis = System.currentTimeMillis() - 179 * DAY;
            data.profile(stale).lastSeenMillis = System.currentTimeMillis() - 181 * DAY;
            h.player().m_284548_().m_7731_(mimic, Blocks.OAK_PLANKS.m_49966_(), 3);
            data.addMimic(Level.f_46428_, mimic, Blocks.OAK_PLANKS);
            data.addBroken(broken);
            // The tag is taken before the stop, so it holds exactly the values set above.
            keptTag = p.save();
            before = readBack(h);
        } finally {
            h.stop();
        }
        h = Main.start(dir, "world");
        try {
            assertEquals(before, readBack(h));
            // Status shows presence 3.50, the base at the player's block and quiet 600s, so the
            // player's own values were written and read back, not reset.
            assertTrue(before.get(0).startsWith("Dev: presence 3.50, base 0, 64, 0,") && before.get(0).contains("quiet 600s"), before::toString);
            TiltedData data = Director.get().data();
            List<UUID> ids = new ArrayList<>(List.of(kept, h.player().m_20148_()));
            // Each loaded profile must remove its id from the expected list. An extra profile
            // fails here, and a missing one leaves the list non-empty on the next line.
            data.profiles().forEach(p -> assertTrue(ids.remove(p.id), "unpruned " + p.id));
            assertTrue(ids.isEmpty(), ids::toString);
            // Saving the reloaded profile must give an equal tag, which covers every field that
            // save writes.
            assertEquals(keptTag, data.profile(kept).save());
            assertTrue(data.isMimic(Level.f_46428_, mimic, Blocks.OAK_PLANKS.m_49966_()));
            // The broken record must come back equal, with both door halves and their positions.
            assertEquals(List.of(broken), data.broken());
        } finally {
            h.stop();
        }
    }
}
