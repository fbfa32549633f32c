// Stand-in for Minecraft's NbtUtils: block positions and block states to and from NBT.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    public static BlockPos m_129239_(CompoundTag tag) { return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")); }

    /** {Name: block id, Properties: {name: value...}} */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        CompoundTag props = new CompoundTag();
        state.values().forEach((p, v) -> props.m_128359_(p.name(), valueName(p, v)));
        if (!props.m_128431_().isEmpty()) tag.m_128365_("Properties", props);
        return tag;
    }

    /** The state written by m_129202_; an unknown block gives the registry's default, unknown values keep the default. */
    public static BlockState m_247651_(Registry<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        // A malformed name gives air here; Minecraft's reader throws on it.
        BlockState state = blocks.m_7745_(id != null ? id : new ResourceLocation("minecraft", "air")).m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : state.m_60734_().stateDefinition().properties())
            if (props.m_128441_(p.name())) state = with(state, p, props.m_128461_(p.name()));
        return state;
    }

    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) { return p.valueName(p.type().cast(v)); }
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String text) {
        return p.parse(text).map(v -> s.m_61124_(p, v)).orElse(s);
    }
}
