package dev.dalbenor.thetilted.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.mixin.PostChainAccessor;

import java.io.IOException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;

/**
 * The post-processing chain for Dread.
 *
 * <p>The chain is loaded lazily on first use, resized whenever the main target's size changes,
 * and the uniforms are pushed into every pass each frame. If loading fails the chain is marked
 * broken and {@link DreadOverlay} takes over.
 */
public final class PostEffects {

    private static final ResourceLocation CHAIN = TheTilted.id("shaders/post/dread.json");

    private static PostChain chain;
    /**
     * The -1 sentinel forces a resize on the first render.
     */
    private static int width = -1;
    private static int height = -1;
    /**
     * Once set, available() stays false until invalidate(), so the overlay draws instead.
     */
    private static boolean broken;

    private PostEffects() {}

    public static boolean available() {
        // The isLoaded check keeps config values from being read before the client config exists.
        return !broken && TiltedConfig.CLIENT_SPEC.isLoaded()
                && TiltedConfig.CLIENT.postProcessing.get();
    }

    /** Renders the chain through the main target. */
    public static void render(float partialTick) {
        if (!available()) {
            return;
        }
        float strength = TiltedConfig.CLIENT.overlayStrength.get().floatValue();
        float motion = TiltedConfig.CLIENT.reduceFlashing.get() ? 0.40F : 1.0F;
        // Values are pre-scaled by strength, so strength 0 makes every channel zero and skips the
        // chain.
        float dread = Dread.dread() * strength;
        float snow = Dread.staticLevel() * strength * motion;
        float glitch = Dread.glitch() * strength * motion;
        float last = Dread.lastNight() * strength;
        float near = Dread.nearLevel() * strength;

        // The 0.005 threshold here applies after scaling by strength and motion.
        if (broken || (dread < 0.005F && snow < 0.005F && glitch < 0.005F && last < 0.005F && near < 0.005F)) {
            return; // nothing to draw
        }

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();

        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, CHAIN);
            } catch (IOException | RuntimeException e) {
                TheTilted.LOG.error("Could not load the dread post effect; falling back to the overlay", e);
                broken = true;
                return;
            }
            // Resetting the width forces the new chain to be resized on this same frame.
            width = -1;
        }
        if (main.f_83915_ != width || main.f_83916_ != height) {
            width = main.f_83915_;
            height = main.f_83916_;
            chain.m_110025_(width, height);
        }

        // Wraps every hour so the float time keeps its precision.
        float time = (Util.m_137550_() % 3_600_000L) / 1000.0F;
        // Every pass gets all the uniforms, because each pass has its own shader.
        for (PostPass pass : ((PostChainAccessor) chain).thetilted$passes()) {
            pass.m_110074_().m_108960_("Dread").m_5985_(dread);
            pass.m_110074_().m_108960_("Static").m_5985_(snow);
            pass.m_110074_().m_108960_("Glitch").m_5985_(glitch);
            pass.m_110074_().m_108960_("TiltedTime").m_5985_(time);
            pass.m_110074_().m_108960_("TiltedLast").m_5985_(last);
            pass.m_110074_().m_108960_("TiltedNear").m_5985_(near);
            // Turns the shader's motion off under reduce-flashing
            pass.m_110074_().m_108960_("TiltedMotion")
                    .m_5985_(TiltedConfig.CLIENT.reduceFlashing.get() ? 0.0F : 1.0F);
        }

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        chain.m_110023_(partialTick);
        // Rebind the main target for whatever draws next.
        main.m_83947_(true);
    }

    /** Closes the loaded chain so it is rebuilt on next use, and clears the broken flag. */
    public static void invalidate() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        broken = false;
    }
}
