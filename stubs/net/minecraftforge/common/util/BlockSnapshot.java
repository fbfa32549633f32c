// Stand-in for Forge's BlockSnapshot: a block position and the state it held before a change.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getReplacedBlock() { return replaced; }
}
