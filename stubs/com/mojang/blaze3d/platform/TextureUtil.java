// Stand-in for Mojang's TextureUtil: texture storage is prepared on the GPU, which is absent here.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int id, int maxLevel, int width, int height) {}
}
