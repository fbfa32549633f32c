package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Worlds and moves for the scene tests of part 1: open ground by night, the player at the origin looking south. */
final class SceneWorlds1 {
    /** Every sound the client started since the last {@link #night}. */
    static final List<String> HEARD = new ArrayList<>();

    static {
        // The recorder is registered once, when the class loads, so every test shares it.
        // SceneWorlds2.HEARD is the same list.
        MinecraftForge.EVENT_BUS.addListener((PlaySoundEvent e) -> {
            // Each sound is stored by path, the form the tests match, for example
            // entity.the_tilted.knock_wood. A null sound is skipped.
            if (e.getSound() != null) HEARD.add(e.getSound().m_7904_().m_135815_());
        });
    }

    private SceneWorlds1() {}

    /** A flat world at midnight, the player already introduced, standing at (0.5, 64, 0.5). */
    static Main night(Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        // 18000 is the time of day these tests use as midnight.
        level(h).dayTime = 18000;
        Profile p = Director.get().profile(h.player());
        // The profile is marked as already introduced, with outcome CLOSE, so the introduction
        // does not stand in front of the beat under test.
        p.introduced = true;
        p.introductionOutcome = Profile.IntroductionOutcome.CLOSE;
        h.player().f_8906_.m_9774_(0.5, 64, 0.5, 0, 0);
        // Two ticks let the server apply the teleport before HEARD is cleared, so no setup sound
        // is kept.
        h.tick(2);
        HEARD.clear();
        return h;
    }

    static ServerLevel level(Main h) { return h.player().m_284548_(); }

    /** Fills a box of blocks (inclusive corners) with stone, or air when {@code stone} is false. */
    static void fill(Main h, BlockPos a, BlockPos b, boolean stone) {
        for (BlockPos p : BlockPos.m_121940_(a, b)) {
            // Flag 3 updates neighbours and sends the change to clients.
            level(h).m_7731_(p, stone ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Turns the local player's eyes toward a point, as the mouse would. */
    static void lookAt(Main h, Vec3 point) {
        Vec3 d = point.m_82546_(h.localPlayer().m_146892_());
        // The yaw is atan2(-dx, dz). A point due south (dx=0, dz>0) gives 0°, and a point due east
        // (dx>0, dz=0) gives -90°.
        h.localPlayer().m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        // The pitch is negated, so a point above the eye (dy>0) gives a negative pitch.
        h.localPlayer().m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
    }

    /** The client's copy of the creature, if the client has one. */
    static TiltedEntity seen(Main h) {
        // This returns the first match, or null when the client holds no live copy.
        for (Entity e : h.level().entities()) if (e instanceof TiltedEntity t && !t.m_213877_()) return t;
        return null;
    }

    /** Ticks until the condition holds, at most {@code max} ticks; returns whether it held. */
    static boolean until(Main h, int max, BooleanSupplier done) throws Exception {
        for (int t = 0; t < max; t++) {
            if (done.getAsBoolean()) return true;
            h.tick();
        }
        // The condition is checked once more after the last tick. With max 5 it is checked six
        // times across five ticks.
        return done.getAsBoolean();
    }

    static String scene() {
        Scene s = Director.get().scene();
        // "-" stands for no scene, so the result can be compared and printed without a null check.
        return s == null ? "-" : s.name();
    }

    /** A stone hut around the player (inside x, z in -2..2, floor y=64); with a glass pane east and an oak door south if {@code open}. */
    static void hut(Main h, boolean open) {
        // Solid stone is laid from -3..3, 64..67, then -2..2, 64..66 is hollowed out. This leaves
        // walls and a roof one block thick around a 5×5 room.
        fill(h, new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), true);
        fill(h, new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), false);
        if (!open) return;
        level(h).m_7731_(new BlockPos(3, 65, 0), Blocks.GLASS.m_49966_(), 3);
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH);
        // The door goes at (0,64,3) in the south wall, facing north. Flag 2 avoids neighbour
        // updates, which could drop the lower half before its upper half is set.
        level(h).m_7731_(new BlockPos(0, 64, 3), door, 2);
        level(h).m_7731_(new BlockPos(0, 65, 3), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
    }

    /** Moves the local player (as walking would; the server takes it on the next tick). */
    static void moveTo(Main h, double x, double z) {
        // Y is always 64; only x and z change.
        h.localPlayer().m_6034_(x, 64, z);
    }
}
