// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text, kept as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public CompoundTag frontText = new CompoundTag(), backText = new CompoundTag();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    @Override public void m_142466_(CompoundTag tag) {
        frontText = tag.m_128469_("front_text");
        backText = tag.m_128469_("back_text");
    }

    /**
     * No is_waxed flag is written, which Minecraft's sign also saves.
     */
    @Override protected void saveAdditional(CompoundTag tag) {
        tag.m_128365_("front_text", frontText);
        tag.m_128365_("back_text", backText);
    }
}
