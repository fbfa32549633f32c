// Stand-in for Minecraft's Biome: a temperature, colder with height (every level here is plains).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public static final Biome PLAINS = new Biome(0.8f);
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }

    public float m_47554_() { return temperature; }

    /** Cold enough for snow at this height: the temperature drops above y 80. */
    public boolean m_198904_(BlockPos pos) {
        return temperature - Math.max(0, pos.m_123342_() - 80) * 0.05f / 30f < 0.15f;
    }
}
