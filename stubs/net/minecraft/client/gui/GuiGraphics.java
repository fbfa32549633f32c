// Stand-in for Minecraft's GuiGraphics: the HUD drawing calls; they keep the tint and draw nothing.
package net.minecraft.client.gui;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public float red = 1, green = 1, blue = 1, alpha = 1;

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    // setColor
    public void m_280246_(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    // blit: a texture region stretched to a screen rectangle
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    // blit: a texture region at a screen position
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}
}
