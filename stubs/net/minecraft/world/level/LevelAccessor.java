// Stand-in for Minecraft's LevelAccessor: a level as block readers and spawn code see it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;

public interface LevelAccessor extends BlockGetter {
    DifficultyInstance m_6436_(BlockPos pos);
}
