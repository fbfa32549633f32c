/*
 * Sets up a block at standing and a WallTorchBlock-faced block at wall, snuffs both through
 * Snuffing, and checks the result. It expects the snuffed block types with the right SOUL flag,
 * zero block light, darkness at night and the item each yields. It then uses the standing one with
 * an empty hand, flint and steel and a fire charge, and the wall one with its own yielded item.
 * Each lighting use must restore exactly the state set at the start, and the relit wall position
 * must give light again.
 */
package dev.dalbenor.thetilted.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.registry.TiltedBlocks;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.Snuffing;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnuffedTorchTest {
    @Test
    void snuffedTorchesGiveNoLightAndRelightAsTheTorchTheyWere(@TempDir Path dir) throws Exception {
        Main h = Main.start(dir, "world");
        try {
            ServerLevel level = h.server().m_129783_();
            BlockPos standing = new BlockPos(5, 64, 5), wall = new BlockPos(9, 65, 5);
            // The block west of wall is set first, so the EAST-facing block set next already has
            // that neighbour behind it.
            level.m_7731_(wall.m_121945_(Direction.WEST), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(standing, Blocks.f_50139_.m_49966_(), 3);
            level.m_7731_(wall, Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.EAST), 3);
            // Block light of 10 before snuffing, so the later 0 shows that snuffing removed the
            // light.
            assertEquals(10, level.m_45517_(LightLayer.BLOCK, standing));
            Snuffing.snuff(level, standing);
            Snuffing.snuff(level, wall);
            BlockState snuffed = level.m_8055_(standing), snuffedWall = level.m_8055_(wall);
            assertTrue(snuffed.m_60713_(TiltedBlocks.SNUFFED_TORCH.get()) && snuffed.m_61143_(SnuffedTorchBlock.SOUL));
            assertTrue(snuffedWall.m_60713_(TiltedBlocks.SNUFFED_WALL_TORCH.get()) && !snuffedWall.m_61143_(SnuffedTorchBlock.SOUL));
            assertEquals(0, level.m_45517_(LightLayer.BLOCK, standing));
            assertEquals(0, level.m_45517_(LightLayer.BLOCK, wall));
            // A dayTime of 18000 falls in the night part of the day cycle, so Darkness.isDark is
            // tested without daylight.
            level.dayTime = 18000;
            assertTrue(Darkness.isDark(level, standing));
            assertEquals(Items.f_42053_, snuffed.m_60734_().m_7397_(level, standing, snuffed).getItem());
            assertEquals(Items.f_42000_, snuffedWall.m_60734_().m_7397_(level, wall, snuffedWall).getItem());

            // use returns whatever state sits at pos after the interaction, so equality with
            // snuffed means the empty hand changed nothing.
            assertEquals(snuffed, use(h, standing, null)); // an empty hand does nothing
            assertEquals(Blocks.f_50139_.m_49966_(), use(h, standing, Items.f_42409_)); // flint and steel
            // Snuffed again, so the fire charge is tried on a snuffed block and not on the one
            // flint and steel just relit.
            Snuffing.snuff(level, standing);
            assertEquals(Blocks.f_50139_.m_49966_(), use(h, standing, Items.f_42613_)); // a fire charge
            assertEquals(Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.EAST), use(h, wall, Items.f_42000_));
            // 14 at wall after relighting, against 0 while it was snuffed.
            assertEquals(14, level.m_45517_(LightLayer.BLOCK, wall));
        } finally {
            h.stop();
        }
    }

    /**
     * Puts held in the main hand, or an empty stack when held is null. It then calls use on the
     * state at pos with a hit on the UP face built from Vec3.m_82512_(pos), and reads the state
     * back so callers compare it after the interaction.
     */
    private static BlockState use(Main h, BlockPos pos, Item held) {
        h.player().setItemInHand(InteractionHand.MAIN_HAND, held == null ? ItemStack.EMPTY : new ItemStack(held));
        ServerLevel level = h.server().m_129783_();
        level.m_8055_(pos).use(level, h.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return level.m_8055_(pos);
    }
}
