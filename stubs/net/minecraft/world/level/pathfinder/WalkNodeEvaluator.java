// Stand-in for Minecraft's WalkNodeEvaluator: cell types for mobs that walk on the ground.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /** The feet cell: its own block, else what it stands on, with fire or harm beside it as danger. */
    @Override public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        // The mob is ignored here, whereas Minecraft's walker checks every cell that the mob's
        // width and height cover.
        BlockPos pos = new BlockPos(x, y, z);
        BlockPathTypes here = cell(level, pos);
        if (here != BlockPathTypes.OPEN) return here;
        BlockPathTypes below = cell(level, pos.m_7495_());
        BlockPathTypes type = switch (below) {
            case BLOCKED, LEAVES, FENCE, DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED -> BlockPathTypes.WALKABLE;
            case DAMAGE_FIRE, DAMAGE_OTHER, POWDER_SNOW -> below;
            default -> BlockPathTypes.OPEN;
        };
        if (type != BlockPathTypes.WALKABLE) return type;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPathTypes side = cell(level, pos.m_121945_(d));
            if (side == BlockPathTypes.DAMAGE_FIRE || side == BlockPathTypes.LAVA) return BlockPathTypes.DANGER_FIRE;
            if (side == BlockPathTypes.DAMAGE_OTHER) return BlockPathTypes.DANGER_OTHER;
            if (side == BlockPathTypes.POWDER_SNOW) return BlockPathTypes.DANGER_POWDER_SNOW;
            if (side == BlockPathTypes.WATER) type = BlockPathTypes.WATER_BORDER;
        }
        return type;
    }

    /** What a single block is, on its own. */
    protected static BlockPathTypes cell(BlockGetter level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        if (s.m_60795_()) return BlockPathTypes.OPEN;
        if (s.m_204336_(BlockTags.f_13103_) && s.m_61138_(DoorBlock.f_52727_)) {
            if (s.m_61143_(DoorBlock.f_52727_)) // an open door is walked through at its lower half
                return s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.OPEN;
            return s.m_204336_(BlockTags.f_13095_) ? BlockPathTypes.DOOR_WOOD_CLOSED : BlockPathTypes.DOOR_IRON_CLOSED;
        }
        if (s.m_204336_(BlockTags.f_13076_) || s.m_60713_(Blocks.f_50450_) || s.m_204336_(BlockTags.f_13087_)) return BlockPathTypes.DAMAGE_FIRE;
        if (s.m_60713_(Blocks.CACTUS) || s.m_60713_(Blocks.SWEET_BERRY_BUSH) || s.m_60713_(Blocks.WITHER_ROSE)) return BlockPathTypes.DAMAGE_OTHER;
        if (s.m_60713_(Blocks.POWDER_SNOW)) return BlockPathTypes.POWDER_SNOW;
        if (s.m_204336_(BlockTags.f_13035_)) return BlockPathTypes.LEAVES;
        FluidState fluid = s.m_60819_();
        if (!fluid.m_76178_()) return fluid.m_205070_(FluidTags.f_13131_) ? BlockPathTypes.WATER : BlockPathTypes.LAVA;
        // Fences and walls come out as BLOCKED here, whereas Minecraft gives them FENCE.
        return s.m_60812_(level, pos).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }
}
