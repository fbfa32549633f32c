// Stand-in for Minecraft's BlockSetType: a door family with its open and close sounds.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** f_271502_ is the close sound, f_271141_ the open sound. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent f_271502_, SoundEvent f_271141_) {
    /**
     * Minecraft's also has trapdoor, plate and button sounds.
     */
    public static final BlockSetType OAK = new BlockSetType("oak", true, sound("block.wooden_door.close"), sound("block.wooden_door.open"));
    public static final BlockSetType IRON = new BlockSetType("iron", false, sound("block.iron_door.close"), sound("block.iron_door.open"));

    private static SoundEvent sound(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }
}
