// Stand-in for Mojang's NativeImage: an RGBA image (ABGR packed ints) read and written as PNG with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored and pixels always start at zero; the real class leaves them
        // uninitialised when clear is false.
        this.pixels = new int[width * height];
    }

    // read
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return out;
    }

    // getWidth
    public int m_84982_() { return width; }

    // getHeight
    public int m_85084_() { return height; }

    // getPixelRGBA
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }

    // setPixelRGBA
    public void m_84988_(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    // upload: there is no GPU, so only the auto-close happens
    public void m_85013_(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int width, int height,
            boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr >> 16 & 0xFF) | (abgr & 0xFF) << 16);
            }
        }
        ImageIO.write(image, "png", file);
    }

    @Override
    public void close() {
        // Only the array is dropped, so later pixel access throws NullPointerException; the real
        // class throws IllegalStateException for an unallocated image.
        pixels = null;
    }
}
