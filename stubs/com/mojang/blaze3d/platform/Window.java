// Stand-in for Mojang's Window: a window of a fixed size (854x480 unless set), with its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width, height;

    public Window(int width, int height) {
        m_166447_(width, height);
    }

    // getWidth
    public int m_85441_() { return width; }

    // getHeight
    public int m_85442_() { return height; }

    // setWindowed: resizes the window
    public void m_166447_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The largest whole GUI scale that leaves at least 320x240 scaled pixels. */
    public int getGuiScale() {
        // Automatic scale only; Minecraft's returns the scale last set.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() { return width / getGuiScale(); }

    public int getGuiScaledHeight() { return height / getGuiScale(); }
}
