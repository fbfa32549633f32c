// Stand-in for Forge's PistonEvent: a piston about to extend or retract.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final boolean extending;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, boolean extending) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.extending = extending;
    }

    /** A fresh resolver for the blocks this move would push or destroy; the caller resolves it. */
    public PistonStructureResolver getStructureHelper() {
        return new PistonStructureResolver((Level) getLevel(), getPos(), direction, extending);
    }

    /** Before the piston moves; cancelling stops it. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, boolean extending) {
            super(level, pos, direction, extending);
        }
    }
}
