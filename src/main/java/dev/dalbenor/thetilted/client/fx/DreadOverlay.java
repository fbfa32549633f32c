package dev.dalbenor.thetilted.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Fallback for when post-processing is turned off (or unavailable), derived from the shared
 * {@link Dread} state.
 *
 * <p>Layered by intensity rather than by a single opacity:
 * <ul>
 *   <li>{@code vignette} — a dark border that closes in with dread, nearness and the last night,</li>
 *   <li>{@code grain}    — cycling film grain driven by static and glitch,</li>
 *   <li>{@code static}   — TV snow, plus shifted bands of it for {@link Dread#glitch()},</li>
 *   <li>{@code blackout} — with {@link Dread#blackout()} set the whole screen is filled black.</li>
 * </ul>
 */
public final class DreadOverlay implements IGuiOverlay {

    private static final ResourceLocation VIGNETTE = TheTilted.id("textures/gui/dread/vignette.png");
    private static final ResourceLocation STATIC = TheTilted.id("textures/gui/dread/static.png");
    private static final ResourceLocation[] GRAIN = new ResourceLocation[8];

    /**
     * Also the bound for the random grain offset, so each frame's grain starts somewhere in 0..255
     * of the tile.
     */
    private static final int TILE = 256; // grain textures are 256 px square

    static {
        for (int i = 0; i < GRAIN.length; i++) {
            GRAIN[i] = TheTilted.id("textures/gui/dread/grain_" + i + ".png");
        }
    }

    /**
     * A fresh offset is drawn every frame, which is what makes the grain and static jitter.
     */
    private final RandomSource random = RandomSource.m_216327_();

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        // Blackout is drawn here whether or not post-processing is on.
        if (Dread.blackout()) {
            g.m_280509_(0, 0, width, height, 0xFF000000);
            // Returning here keeps every other layer off the black fill.
            return;
        }
        // The blackout check comes first so blackout still shows while the shader is active.
        if (PostEffects.available()) {
            return; // the shader draws the effect instead
        }

        float strength = TiltedConfig.CLIENT.overlayStrength.get().floatValue();
        // Reduce-flashing damps the twitchy channels (grain cycling and static pops read as
        // flashing); the vignette stays, it is not animated.
        float motion = TiltedConfig.CLIENT.reduceFlashing.get() ? 0.40F : 1.0F;
        float dread = Dread.dread();
        float snow = Dread.staticLevel() * motion;
        float glitch = Dread.glitch() * motion;
        float near = Dread.nearLevel();
        // the last night darkens the vignette too
        float last = Dread.lastNight();
        // Skips every render-state change when strength is zero or all channels sit below 0.005.
        if (strength <= 0.0F || (dread < 0.005F && snow < 0.005F && glitch < 0.005F && near < 0.005F && last < 0.005F)) {
            return;
        }

        // World time for the grain cycling.
        long frame = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        // Whatever is close behind you is closing the walls in too.
        float vignette = strength * (0.38F * (float) Math.pow(dread, 1.2) + 0.12F * near + 0.10F * last);
        if (vignette > 0.003F) {
            // Capped at 1 because a strength above 1 could push the sum past full opacity.
            g.m_280246_(1.0F, 1.0F, 1.0F, Math.min(1.0F, vignette));
            g.m_280411_(VIGNETTE, 0, 0, width, height, 0.0F, 0.0F, 512, 512, 512, 512);
        }

        // Grain follows the static and glitch levels.
        float grain = strength * (0.035F * snow + 0.016F * glitch);
        // This layer is drawn even at zero alpha. At strength 1 with snow and glitch at 1 it
        // reaches 0.051, far below the 0.25 cap.
        g.m_280246_(1.0F, 1.0F, 1.0F, Math.min(0.25F, grain));
        // Halving the time changes the grain texture every second tick, so the 8 textures repeat
        // every 16 ticks; time 10 selects grain_5.
        g.m_280163_(GRAIN[(int) ((frame / 2L) % GRAIN.length)], 0, 0, random.m_188503_(TILE), random.m_188503_(TILE), width, height, TILE, TILE);

        // Static proper: whole-screen snow scaled by the static level, damped with reduce-flashing.
        if (snow > 0.004F) {
            // Snow at 1 and strength 1 give 0.2, which is also the cap.
            g.m_280246_(1.0F, 1.0F, 1.0F, Math.min(0.2F, snow * 0.2F * strength));
            g.m_280163_(STATIC, 0, 0, random.m_188503_(512), random.m_188503_(256), width, height, 512, 256);
        }

        // Glitch bands: horizontally shifted strips of static, skipped with reduce-flashing.
        if (glitch > 0.02F && !TiltedConfig.CLIENT.reduceFlashing.get()) {
            // Glitch 0.5 gives 4 bands; glitch 1 gives 7.
            int bands = 1 + (int) (glitch * 6.0F);
            for (int i = 0; i < bands; i++) {
                // The bound is kept at least 1 even when the height is 0.
                int y = random.m_188503_(Math.max(1, height));
                int bandHeight = 1 + random.m_188503_(2 + (int) (glitch * 6.0F));
                // The shift lies within ±20 × glitch pixels, so ±20 px at full glitch.
                int xOffset = (int) ((random.m_188501_() - 0.5F) * 40.0F * glitch);
                g.m_280246_(1.0F, 1.0F, 1.0F, Math.min(0.5F, glitch * (0.25F + random.m_188501_() * 0.3F)));
                g.m_280163_(STATIC, xOffset, y, random.m_188503_(512), random.m_188503_(256), width, bandHeight, 512, 256);
            }
        }

        // Restores an opaque white tint and the depth and blend state, so later HUD layers are not
        // tinted or translucent.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
