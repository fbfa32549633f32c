// Stand-in for Minecraft's SoundEvents: the vanilla sounds The Tilted plays or listens for.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11699_ = vanilla("block.bell.use");
    public static final SoundEvent f_11936_ = vanilla("block.fire.ambient");
    public static final SoundEvent f_11874_ = vanilla("item.firecharge.use");
    public static final SoundEvent f_11942_ = vanilla("item.flintandsteel.use");

    private static SoundEvent vanilla(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }
}
