// Stand-in for Mojang's RenderTarget: a frame buffer of a size; nothing is drawn into it.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_; // width
    public int f_83916_; // height

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        f_83915_ = width;
        f_83916_ = height;
    }

    // bindWrite
    public void m_83947_(boolean setViewport) {}
}
