/*
 * Connects the mod to Forge while it loads. init attaches the four deferred registers and two
 * lifecycle listeners to the mod event bus, registers the server and client config specs, and puts
 * one TiltedEvents instance on the game bus. On the client only, it passes the same mod bus to
 * TiltedClient. commonSetup defers network registration, createAttributes supplies attributes for
 * the TILTED entity type, and id builds resource locations in the mod's namespace.
 */
package dev.dalbenor.thetilted;

import com.mojang.logging.LogUtils;

import dev.dalbenor.thetilted.client.TiltedClient;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedBlocks;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.registry.TiltedParticles;
import dev.dalbenor.thetilted.registry.TiltedSounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

public final class TheTilted {
    public static final String MODID = "thetilted";
    public static final Logger LOG = LogUtils.getLogger();

    /** Dev mode, switched on with -Dthetilted.dev=true. */
    public static final boolean DEBUG = Boolean.getBoolean("thetilted.dev");

    private TheTilted() {}

    public static void init(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        TiltedEntities.REGISTER.register(modBus);
        TiltedBlocks.REGISTER.register(modBus);
        TiltedSounds.REGISTER.register(modBus);
        TiltedParticles.REGISTER.register(modBus);
        modBus.addListener(TheTilted::createAttributes);
        modBus.addListener(TheTilted::commonSetup);

        context.registerConfig(ModConfig.Type.SERVER, TiltedConfig.SERVER_SPEC);
        context.registerConfig(ModConfig.Type.CLIENT, TiltedConfig.CLIENT_SPEC);

        MinecraftForge.EVENT_BUS.register(new TiltedEvents());

        // The nested supplier means TiltedClient is only loaded once the client dist is confirmed,
        // so a dedicated server never resolves that class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TiltedClient.init(modBus));
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs registration on the main thread after the parallel setup work, rather
        // than on the setup worker thread.
        event.enqueueWork(TiltedNetwork::register);
    }

    private static void createAttributes(EntityAttributeCreationEvent event) {
        // Attributes must be registered for the entity type before it can be used; the chained
        // call finishes the builder from TiltedEntity into the value the event stores.
        event.put(TiltedEntities.TILTED.get(), TiltedEntity.createAttributes().m_22265_());
    }
}
