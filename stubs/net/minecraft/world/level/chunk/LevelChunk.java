// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level (every chunk counts as loaded).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        // Returns a copy; Minecraft returns the chunk's map.
        Map<BlockPos, BlockEntity> in = new HashMap<>();
        level.blockEntities().forEach((pos, be) -> {
            if (pos.m_123341_() >> 4 == x && pos.m_123343_() >> 4 == z) in.put(pos, be);
        });
        return in;
    }
}
