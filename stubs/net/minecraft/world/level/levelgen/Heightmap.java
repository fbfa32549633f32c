// Stand-in for Minecraft's Heightmap: the kinds of column top a level can be asked for.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR(s -> !s.m_60812_(null, null).m_83281_()),
        MOTION_BLOCKING(s -> !s.m_60812_(null, null).m_83281_() || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (!s.m_60812_(null, null).m_83281_() || !s.m_60819_().m_76178_()) && !s.m_204336_(BlockTags.f_13035_));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        /** Whether a block of this state is the column top for this kind. */
        public boolean counts(BlockState state) { return counts.test(state); }
    }
}
