// Stand-in for Mojang's RenderSystem: keeps the render state The Tilted sets; there is no GPU to send it to.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static boolean blend, depthTest = true, depthMask = true;
    public static final int[] shaderTextures = new int[12];

    // One thread here is both the game and the render thread.
    public static boolean isOnRenderThreadOrInit() { return true; }

    /**
     * Runs at once, where Minecraft queues it for the render thread.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static void setShaderTexture(int unit, int textureId) { shaderTextures[unit] = textureId; }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void resetTextureMatrix() {}
}
