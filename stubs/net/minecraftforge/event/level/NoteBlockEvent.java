// Stand-in for Forge's NoteBlockEvent: a note block about to sound.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class NoteBlockEvent extends BlockEvent {
    protected NoteBlockEvent(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    @Cancelable
    public static class Play extends NoteBlockEvent {
        /**
         * Unlike Forge, no note or instrument to read or change.
         */
        public Play(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }
}
