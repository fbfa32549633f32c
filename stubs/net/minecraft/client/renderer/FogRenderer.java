// Stand-in for Minecraft's FogRenderer: works out the fog planes and colour, letting Forge's viewport events change them.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** The {near, far} fog planes for a render distance in blocks, after ViewportEvent.RenderFog. */
    public static float[] setupFog(Camera camera, FogMode mode, float renderDistance, float partialTick) {
        float far = renderDistance;
        float near = mode == FogMode.FOG_SKY ? 0F : far - Math.min(64F, Math.max(4F, far / 10F));
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera.m_167685_(), camera, partialTick, near, far);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            near = event.getNearPlaneDistance();
            far = event.getFarPlaneDistance();
        }
        return new float[] {near, far};
    }

    /** The {r, g, b} fog colour: a sky blue dimmed by the sky brightness, after ViewportEvent.ComputeFogColor. */
    public static float[] setupColor(Camera camera, float partialTick, float skyBrightness) {
        // A fixed sky blue here; Minecraft's takes the colour from the biome, weather and time.
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick,
                0.75F * skyBrightness, 0.85F * skyBrightness, 1.0F * skyBrightness);
        MinecraftForge.EVENT_BUS.post(event);
        return new float[] {event.getRed(), event.getGreen(), event.getBlue()};
    }
}
