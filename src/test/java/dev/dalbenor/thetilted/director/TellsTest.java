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
            level.dayTime = 18000;
            BlockPos door = BehavingWorlds.house(level, -3, -3, true);
            BlockPos window = new BlockPos(-3, 65, 0), torch = new BlockPos(2, 64, 2), bed = new BlockPos(2, 64, -2);
            level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);
            level.m_7731_(bed, Blocks.f_50066_.m_49966_(), 3);
            h.localPlayer().m_7678_(0.5, 64, 0.5, 180, 0); // looking north, away from the door and the torch
            Director d = Director.get();
            Profile p = d.profile(h.player());
            p.normalCycleStarted();
            h.player().setRespawnPosition(Level.f_46428_, bed); // the base
            level.m_7731_(window, Blocks.f_50016_.m_49966_(), 3);
            d.data().addBroken(new TiltedData.Broken(Level.f_46428_, List.of(window), List.of(Blocks.GLASS.m_49966_())));
            p.knockPattern = new int[] {0, 18, 30};
            h.tick(2);
            d.watch(h.player()).nextBeatAt = Long.MAX_VALUE; // only the beats asked for run

            Map<String, BooleanSupplier> tells = new LinkedHashMap<>();
            tells.put("creak", () -> heard("thetilted:ambient.creak_"));
            tells.put("hush", () -> heard("thetilted:ambient.hush"));
            tells.put("distant_steps", () -> heard("thetilted:ambient.distant_step"));
            tells.put("scream_far", () -> heard("thetilted:entity.the_tilted.scream"));
            tells.put("false_knock", () -> heard("thetilted:entity.the_tilted.knock_"));
            tells.put("door_echo", () -> heard("minecraft:block.wooden_door.open") && heard("minecraft:block.wooden_door.close"));
            tells.put("door_drift", () -> level.m_8055_(door).m_61143_(DoorBlock.f_52727_));
            tells.put("snuff", () -> level.m_8055_(torch).m_60713_(TiltedBlocks.SNUFFED_TORCH.get()));
            tells.put("mimic", () -> StreamSupport.stream(BlockPos.m_121940_(bed.m_7918_(-23, -6, -23), bed.m_7918_(23, 6, 23)).spliterator(), false)
                    .anyMatch(q -> d.data().hasMimicRecord(Level.f_46428_, q)));
            tells.put("restore", () -> level.m_8055_(window).m_60713_(Blocks.GLASS));
            tells.put("copy", () -> p.copyOrigin != null && p.copyProgress > 0);
            tells.put("answer", () -> heard("thetilted:entity.the_tilted.knock_") && p.knockPattern.length == 0);
            for (Map.Entry<String, BooleanSupplier> tell : tells.entrySet()) {
                BehavingWorlds.heard().clear();
                List<String> out = h.command("/thetilted beat Dev " + tell.getKey());
                h.tick(200);
                assertTrue(tell.getValue().getAsBoolean(), tell.getKey() + ": " + out + " heard " + BehavingWorlds.heard());
            }
        } finally {
            h.stop();
        }
    }

    private static boolean heard(String prefix) {
        return BehavingWorlds.heard().stream().anyMatch(s -> s.startsWith(prefix));
    }
}
