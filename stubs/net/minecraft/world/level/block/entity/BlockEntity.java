// Stand-in for Minecraft's BlockEntity: extra data kept at a block position (saved to and loaded from NBT).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected BlockState blockState;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() { return worldPosition; }
    public BlockState m_58900_() { return blockState; }

    /** Host: the level places it, and updates its state when the block changes but stays. */
    public void place(Level level, BlockState state) {
        this.level = level;
        this.blockState = state;
    }

    /** Marks the data changed (nothing to flush here). */
    public void m_6596_() {}

    /** The data without position or id. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    public void m_142466_(CompoundTag tag) {}

    protected void saveAdditional(CompoundTag tag) {}
}
