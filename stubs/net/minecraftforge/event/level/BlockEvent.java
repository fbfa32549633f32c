// Stand-in for Forge's BlockEvent: a block broken or placed, with its level, position and state.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** A player about to break the block in state; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** A block just placed (state) over the snapshot's block, by an entity or by nothing. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        @Nullable private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placed, @Nullable Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), placed);
            this.entity = entity;
        }

        @Nullable public Entity getEntity() { return entity; }
    }

    /** One placement that filled several positions (a bed, a door); the first snapshot is the one placed. */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placed, @Nullable Entity entity) {
            super(snapshots.get(0), placed, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}
