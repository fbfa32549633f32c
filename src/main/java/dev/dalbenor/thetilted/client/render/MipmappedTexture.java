/*
 * Loads one image, builds up to five halved mip levels from it and uploads the base and its mips
 * to this texture's id. Colour images are box-filtered in linear light through a precomputed sRGB
 * table and converted back. Data images decode each texel's RGB as a vector in -1..1, then
 * average, renormalise and re-encode it. Loading sets the level count, halving runs level by
 * level, and the upload happens on the render thread, either directly or deferred.
 */
package dev.dalbenor.thetilted.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Texture loaded with a mip chain built by hand: colour textures are
 *  averaged in linear light, data textures as renormalised vectors. */
public final class MipmappedTexture extends AbstractTexture {

    /**
     * Upper bound on extra mip levels beyond the base image.
     */
    private static final int MAX_LEVEL = 5;

    /** sRGB byte -> linear-light float, for colour averaging between mips. */
    private static final float[] TO_LINEAR = new float[256];
    static {
        // Filled once at class load; halve indexes it with each 8-bit colour byte.
        for (int i = 0; i < 256; i++) {
            float c = i / 255f;
            TO_LINEAR[i] = c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
        }
    }

    private final ResourceLocation location;
    /** True for data textures (normal maps): mips average the encoded
     *  vectors instead of colours in linear light. */
    private final boolean data;

    public MipmappedTexture(ResourceLocation location) {
        this(location, false);
    }

    public MipmappedTexture(ResourceLocation location, boolean data) {
        this.location = location;
        this.data = data;
    }

    /**
     * Runs the whole load in order: decode the image, build the chain, then upload it.
     */
    @Override
    public void m_6704_(ResourceManager mgr) throws IOException {
        NativeImage base;
        // The stream is closed as soon as the image has been decoded.
        try (InputStream in = mgr.m_215595_(location)) {
            base = NativeImage.m_85058_(in);
        }
        // Levels stop once the smaller side can no longer be halved evenly: 256x64 gives min(5, 6)
        // = 5, 48x48 gives 4, and any odd side gives 0, so only the base is uploaded.
        int levels = Math.min(MAX_LEVEL, Integer.numberOfTrailingZeros(Math.min(base.m_84982_(), base.m_85084_())));
        NativeImage[] chain = new NativeImage[levels + 1];
        chain[0] = base;
        for (int i = 1; i <= levels; i++) {
            // Each level is built from the previous level, not from the base, so the loop must run
            // in ascending order.
            chain[i] = data ? halveData(chain[i - 1]) : halve(chain[i - 1]);
        }

        // Off the render thread the upload is queued with the chain captured, so this method can
        // return before the texture is prepared.
        if (RenderSystem.isOnRenderThreadOrInit()) {
            upload(chain);
        } else {
            RenderSystem.recordRenderCall(() -> upload(chain));
        }
    }

    private void upload(NativeImage[] chain) {
        // Allocates storage for chain.length - 1 mip levels at the base size before any level is
        // written.
        TextureUtil.prepareImage(m_117963_(), chain.length - 1, chain[0].m_84982_(), chain[0].m_85084_());
        for (int i = 0; i < chain.length; i++) {
            // Level i of the chain is written into mip level i at that image's own width and
            // height.
            chain[i].m_85013_(i, 0, 0, 0, 0,
                    chain[i].m_84982_(), chain[i].m_85084_(), data, false, true, true);
        }
    }

    /** One mip level: 2x2 box filter in linear light, result back to sRGB
     *  bytes -- averaging in sRGB space darkens the result. */
    private static NativeImage halve(NativeImage src) {
        int w = Math.max(1, src.m_84982_() / 2);
        int h = Math.max(1, src.m_85084_() / 2);
        NativeImage dst = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] sum = new float[4];
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        // Coordinates clamp to the last row or column, so a one-pixel-wide source
                        // reads the same texel twice instead of going out of bounds.
                        int p = src.m_84985_(Math.min(src.m_84982_() - 1, x * 2 + dx),
                                Math.min(src.m_85084_() - 1, y * 2 + dy));
                        for (int c = 0; c < 3; c++) {
                            // Channel c sits at bits 8c, so channel 0 is the lowest byte; alpha is
                            // summed raw and is not linearised.
                            sum[c] += TO_LINEAR[(p >>> c * 8) & 0xff];
                        }
                        sum[3] += (p >>> 24) & 0xff;
                    }
                }
                // Alpha is a plain average: 255, 255, 0 and 0 give 127.5, which rounds to 128.
                int out = Math.round(sum[3] / 4f) << 24;
                for (int c = 0; c < 3; c++) {
                    out |= toSrgb(sum[c] / 4f) << (c * 8);
                }
                dst.m_84988_(x, y, out);
            }
        }
        return dst;
    }

    /** One mip level for a data texture: decode each texel as a vector,
     *  average and renormalise -- a four-texel average of unit vectors is
     *  rarely unit length. */
    private static NativeImage halveData(NativeImage src) {
        int w = Math.max(1, src.m_84982_() / 2);
        int h = Math.max(1, src.m_85084_() / 2);
        NativeImage dst = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float nx = 0, ny = 0, nz = 0, a = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = src.m_84985_(Math.min(src.m_84982_() - 1, x * 2 + dx),
                                Math.min(src.m_85084_() - 1, y * 2 + dy));
                        // Maps a byte from 0..255 to -1..1, so 0 becomes -1, 255 becomes 1 and 128
                        // becomes about 0.004.
                        nx += (p & 0xff) / 127.5f - 1f;
                        ny += ((p >>> 8) & 0xff) / 127.5f - 1f;
                        nz += ((p >>> 16) & 0xff) / 127.5f - 1f;
                        a += (p >>> 24) & 0xff;
                    }
                }
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Opposing vectors can cancel to near zero; the texel then falls back to straight
                // along z, encoded as 128, 128, 255.
                if (len < 1e-4f) {
                    nx = 0; ny = 0; nz = 1;
                } else {
                    nx /= len; ny /= len; nz /= len;
                }
                int out = Math.round(a / 4f) << 24;
                // Packs each component back into the same byte position it was read from.
                out |= unit(nz) << 16;
                out |= unit(ny) << 8;
                out |= unit(nx);
                dst.m_84988_(x, y, out);
            }
        }
        return dst;
    }

    private static int unit(float v) {
        // Inverse of the decode in halveData, clamped so rounding cannot leave 0..255.
        return Math.max(0, Math.min(255, Math.round((v + 1f) * 127.5f)));
    }

    private static int toSrgb(float l) {
        // Inverse of the TO_LINEAR curve: 1.0 maps to 1.055 - 0.055 = 1, giving 255.
        float c = l <= 0.0031308f ? l * 12.92f : 1.055f * (float) Math.pow(l, 1.0 / 2.4) - 0.055f;
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }

}
