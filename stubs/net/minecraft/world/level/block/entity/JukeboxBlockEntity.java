// Stand-in for Minecraft's JukeboxBlockEntity: whether a record is playing.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    public boolean playing;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /** Whether a record is playing. */
    public boolean m_272025_() { return playing; }

    @Override public void m_142466_(CompoundTag tag) { playing = tag.m_128471_("IsPlaying"); }

    /**
     * Only IsPlaying here; Minecraft also saves RecordItem.
     */
    @Override protected void saveAdditional(CompoundTag tag) { tag.m_128379_("IsPlaying", playing); }
}
