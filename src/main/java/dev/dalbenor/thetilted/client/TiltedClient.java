/*
 * Hooks the client side into the game's two event buses: init gives the mod bus five handlers that
 * later register the entity renderer, the dread overlay, reload listeners, shaders and particle
 * providers, and puts handler objects on the Forge bus at once. Registry entries are read with
 * get() only inside those handlers.
 */
package dev.dalbenor.thetilted.client;

import dev.dalbenor.thetilted.client.dev.DevBridge;
import dev.dalbenor.thetilted.client.fx.BreathParticle;
import dev.dalbenor.thetilted.client.fx.CameraEffects;
import dev.dalbenor.thetilted.client.fx.DreadOverlay;
import dev.dalbenor.thetilted.client.fx.PostEffects;
import dev.dalbenor.thetilted.client.fx.SpitParticle;
import dev.dalbenor.thetilted.client.render.ContactTracks;
import dev.dalbenor.thetilted.client.render.TiltedRenderer;
import dev.dalbenor.thetilted.client.render.TiltedShaders;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.registry.TiltedParticles;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Client-side wiring: renderers, particles, overlays, reload listeners and the
 * client event handlers.
 */
public final class TiltedClient {

    private TiltedClient() {}

    /**
     * Must be given the mod's own bus, since the handlers below run only when that bus posts their
     * registration events.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(TiltedClient::registerRenderers);
        modBus.addListener(TiltedClient::registerOverlays);
        modBus.addListener(TiltedClient::registerReloadListeners);
        modBus.addListener(TiltedShaders::register);
        modBus.addListener(TiltedClient::registerParticles);
        // Gameplay and viewport handlers, such as CameraEffects for fog and camera angles, go on
        // the global Forge bus instead.
        MinecraftForge.EVENT_BUS.register(new ClientEvents());
        MinecraftForge.EVENT_BUS.register(new CameraEffects());
        if (DevBridge.ENABLED) {
            MinecraftForge.EVENT_BUS.register(new DevBridge());
        }
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TiltedEntities.TILTED.get(), TiltedRenderer::new);
    }

    private static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(TiltedParticles.BREATH.get(), BreathParticle.Provider::new);
        event.registerSpriteSet(TiltedParticles.SPIT.get(), SpitParticle.Provider::new);
    }

    private static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Placed above the vanilla vignette under the id dread, so it draws after the vignette.
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "dread", new DreadOverlay());
    }

    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast selects the single-method reload interface; this lambda ignores the manager and
        // only calls PostEffects.invalidate on each reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> PostEffects.invalidate());
        event.registerReloadListener((ResourceManagerReloadListener) ContactTracks::reload);
    }
}
