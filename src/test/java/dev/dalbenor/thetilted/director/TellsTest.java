package dev.dalbenor.thetilted.director;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.BehavingWorlds;
import dev.dalbenor.thetilted.registry.TiltedBlocks;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TellsTest {
    @Test
    void eachTellDoesWhatItSays(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            ServerLevel level = h.server().m_129783_();
            // Day time 18000 is midnight.
            level.dayTime = 18000;
            BlockPos door = BehavingWorlds.house(level, -3, -3, true);
            BlockPos window = new BlockPos(-3, 65, 0), torch = new BlockPos(2, 64, 2), bed = new BlockPos(2, 64, -2);
            level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);
            level.m_7731_(bed, Blocks.f_50066_.m_49966_(), 3);
            // Just outside the door, looking south, away from the house: every echo spot, 6 to 14 blocks from the door,
            // is within the 16 blocks that a door's sound reaches.
            h.localPlayer().m_7678_(0.5, 64, 4.7, 0, 0);
            Director d = Director.get();
            Profile p = d.profile(h.player());
            p.normalCycleStarted();
            h.player().setRespawnPosition(Level.f_46428_, bed); // the base
            // The window is broken to air and recorded, so restore has something to put back.
            level.m_7731_(window, Blocks.f_50016_.m_49966_(), 3);
            d.data().addBroken(new TiltedData.Broken(Level.f_46428_, List.of(window), List.of(Blocks.GLASS.m_49966_())));
            // The answer tell needs a knock pattern to play back, and it clears the pattern when
            // it is done.
            p.knockPattern = new int[] {0, 18, 30};
            h.tick(2);
            d.watch(h.player()).nextBeatAt = Long.MAX_VALUE; // only the beats asked for run

            // Each tell with the longest its own code (Tells) can take before its last effect.
            Map<String, Tell> tells = new LinkedHashMap<>();
            // A zero here means the tell must act within the 2 spare ticks given after the
            // command.
            tells.put("creak", new Tell(0, () -> heard("thetilted:ambient.creak_")));
            tells.put("hush", new Tell(0, () -> heard("thetilted:ambient.hush")));
            // Up to 11 steps, each 11 to 15 ticks after the one before.
            tells.put("distant_steps", new Tell(11 * 15, () -> heard("thetilted:ambient.distant_step")));
            tells.put("scream_far", new Tell(0, () -> heard("thetilted:entity.the_tilted.scream")));
            // Up to 4 knocks: the first after 4 ticks, then each up to 16 + 21 + 25 ticks after the one before.
            tells.put("false_knock", new Tell(4 + 3 * 62, () -> heard("thetilted:entity.the_tilted.knock_")));
            // The open 50 to 139 ticks after the beat, the close 24 to 73 ticks after the open.
            tells.put("door_echo", new Tell(139 + 73,
                    () -> heard("minecraft:block.wooden_door.open") && heard("minecraft:block.wooden_door.close")));
            // A shut door opens 12 ticks after its sound.
            tells.put("door_drift", new Tell(12, () -> level.m_8055_(door).m_61143_(DoorBlock.f_52727_)));
            // With many torches a second one goes out 60 ticks after the first.
            tells.put("snuff", new Tell(60, () -> level.m_8055_(torch).m_60713_(TiltedBlocks.SNUFFED_TORCH.get())));
            // Mimic counts a record anywhere within 23 blocks horizontally and 6 vertically of the
            // bed.
            tells.put("mimic", new Tell(0, () -> StreamSupport.stream(BlockPos.m_121940_(bed.m_7918_(-23, -6, -23), bed.m_7918_(23, 6, 23))
                    .spliterator(), false).anyMatch(q -> d.data().hasMimicRecord(Level.f_46428_, q))));
            tells.put("restore", new Tell(0, () -> level.m_8055_(window).m_60713_(Blocks.GLASS)));
            tells.put("copy", new Tell(0, () -> p.copyOrigin != null && p.copyProgress > 0));
            // The player's own pattern {0, 18, 30}, each gap at least 4 ticks.
            tells.put("answer", new Tell(4 + 18 + 30, () -> heard("thetilted:entity.the_tilted.knock_") && p.knockPattern.length == 0));
            // Insertion order is the run order. Each tell runs in the world the earlier ones left,
            // with the door opened by door_drift and the glass put back by restore.
            for (Map.Entry<String, Tell> tell : tells.entrySet()) {
                // Cleared so a tell cannot pass on a sound left by the one before.
                BehavingWorlds.heard().clear();
                List<String> out = h.command("/thetilted beat Dev " + tell.getKey());
                h.tick(tell.getValue().ticks() + 2); // a cue reaches the client on its next tick
                assertTrue(tell.getValue().done().getAsBoolean(), tell.getKey() + ": " + out + " heard " + BehavingWorlds.heard());
            }
        } finally {
            h.stop();
        }
    }

    /** A tell: the ticks its code can take, and whether it did what it says. */
    private record Tell(int ticks, BooleanSupplier done) {}

    /**
     * Prefix match, so every numbered variant such as ambient.creak_ counts.
     */
    private static boolean heard(String prefix) {
        return BehavingWorlds.heard().stream().anyMatch(s -> s.startsWith(prefix));
    }
}
