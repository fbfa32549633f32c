// Stand-in for Minecraft's WorldPresets: the keys of the world presets (every world here is flat).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> f_226437_ =
            ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation("minecraft", "flat")); // flat
}
