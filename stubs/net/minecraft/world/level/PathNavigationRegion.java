// Stand-in for Minecraft's PathNavigationRegion: the blocks a path search reads (here the whole level).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;

    /** The corners bound the search only loosely: every block of the level can be read. */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) { this.level = level; }

    public Level level() { return level; }
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
}
