// Stand-in for Forge's ForgeEventFactory: only the checks The Tilted asks before a mob breaks blocks.
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /** Whether the entity may grief: the level's mobGriefing rule (no listener overrides it here). */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        return level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /** Whether the entity may destroy the block: nothing here listens to block destruction by mobs. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        // Forge also refuses blocks that withers or dragons cannot break; this stub never refuses.
        return true;
    }
}
