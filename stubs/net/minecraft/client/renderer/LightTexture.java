// Stand-in for Minecraft's LightTexture: packs block and sky light into one int, and keeps the block light flicker.
package net.minecraft.client.renderer;

import java.util.Random;

public class LightTexture {
    private final Random random = new Random();
    private float f_109874_;  // blockLightRedFlicker

    /** Each tick the flicker takes a small random step and is pulled back toward zero. */
    public void tick() {
        f_109874_ += (random.nextFloat() - 0.5F) * 0.02F;
        f_109874_ *= 0.9F;
    }

    // pack
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    // block
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    // sky
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }
}
