package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * A night world (mobGriefing on, as by default) with a plank house around the spawn: a wooden door in
 * the south wall, a glass window in the east wall, the player inside and the base recorded there.
 */
final class SceneWorlds2 {
    /**
     * This is the lower half of the door in the south wall at z=4. The upper half is the block
     * above.
     */
    static final BlockPos DOOR = new BlockPos(0, 64, 4);
    /**
     * The glass replaces the east-wall plank at x=4, one block above the floor.
     */
    static final BlockPos WINDOW = new BlockPos(4, 65, 0);
    /** Every sound the client started, by path, since the last {@link #house} (the part-1 recorder). */
    static final List<String> HEARD = SceneWorlds1.HEARD;

    private SceneWorlds2() {}

    static Main house(Path dir) throws Exception {
        return house(dir, "");
    }

    /** The house world, with {@code serverToml} written as the world's server config first. */
    static Main house(Path dir, String serverToml) throws Exception {
        // The config is written under the save before the world starts, so it is in place when the
        // world loads.
        Path config = dir.resolve("saves/world/serverconfig/thetilted-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, serverToml);
        Main h = Main.start(dir, "world");
        ServerLevel level = h.player().m_284548_();
        // The roof at y=67 covers the whole 9×9 square from -4..4.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                level.m_7731_(new BlockPos(x, 67, z), Blocks.OAK_PLANKS.m_49966_(), 3);
                // Walls run from y=64..66 only on the ring where |x| or |z| is 4, leaving a 7×7
                // inside. The condition holds for all y or for none.
                for (int y = 64; y <= 66 && (Math.abs(x) == 4 || Math.abs(z) == 4); y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.OAK_PLANKS.m_49966_(), 3);
                }
            }
        }
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH);
        // Flag 2 sets each half without neighbour updates while the other half is still missing.
        level.m_7731_(DOOR, door, 2);
        level.m_7731_(DOOR.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        level.m_7731_(WINDOW, Blocks.GLASS.m_49966_(), 3);
        level.dayTime = 18000;
        h.player().f_8906_.m_9774_(0.5, 64, 0.5, 0, 0);
        h.tick(2);
        // The base is recorded at the player's spot in the middle of the house.
        h.command("/thetilted base Dev");
        // Clearing HEARD drops the sounds of the build.
        HEARD.clear();
        return h;
    }

    /** The player's profile. */
    static Profile profile(Main h) {
        return Director.get().profile(h.player());
    }

    /** Ticks until the scene named {@code scene...} is no longer running; fails after {@code max} ticks. */
    static void runOut(Main h, String scene, int max) throws Exception {
        for (int t = 0; t < max; t++) {
            Scene s = Director.get().scene();
            // The name is matched by prefix, so "chase" covers every chase_ variant. No scene
            // counts as ended.
            if (s == null || !s.name().startsWith(scene)) return;
            h.tick();
        }
        throw new AssertionError(scene + " still running after " + max + " ticks");
    }

    /** The player turns to look at a point. */
    static void face(Main h, Vec3 at) {
        LocalPlayer p = h.localPlayer();
        Vec3 d = at.m_82546_(p.m_146892_());
        // The yaw is atan2(dz, dx) − 90°. A point due south (dx=0, dz>0) gives 90 − 90 = 0°, the
        // same convention as SceneWorlds1.lookAt.
        float yaw = (float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_)));
        // The position is kept; only the angles change.
        p.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, pitch);
    }

    /**
     * Only exact path matches are counted.
     */
    static long count(String sound) {
        return HEARD.stream().filter(sound::equals).count();
    }
}
