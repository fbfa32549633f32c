// Stand-in for Minecraft's WorldPreset: a named way to make a world's dimensions.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(String name) {
    public WorldDimensions m_247748_() { return new WorldDimensions(name); }
}
