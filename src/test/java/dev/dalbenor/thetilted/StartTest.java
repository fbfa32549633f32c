/*
 * Starts the host once in a temporary directory and checks what loading the mod leaves behind:
 * registrations, the creature's base attribute, the channel's message count and both config specs.
 * It then runs the status command and reads its first two lines. Registry counts are limited to
 * the mod's own namespace, so entries from other namespaces in the same registry do not change
 * them.
 */
package dev.dalbenor.thetilted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedEntities;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path dir;

    @Test
    void theHostLoadsTheModAndItAnswers() throws Exception {
        Main h = Main.start(dir, "world");
        try {
            assertEquals(TiltedEntities.TILTED.get(), ForgeRegistries.ENTITY_TYPES.m_7745_(TheTilted.id("the_tilted")));
            assertTrue(BuiltInRegistries.f_256975_.m_7804_(TheTilted.id("snuffed_torch")));
            assertTrue(BuiltInRegistries.f_256975_.m_7804_(TheTilted.id("snuffed_wall_torch")));
            // The mod id must own exactly 29 sound events and 2 particle types, so adding or
            // removing one breaks these totals.
            assertEquals(29, ours(ForgeRegistries.SOUND_EVENTS));
            assertEquals(2, ours(ForgeRegistries.PARTICLE_TYPES));
            assertEquals(200.0, AttributeSupplier.of(TiltedEntities.TILTED.get()).getBaseValue(Attributes.f_22276_));
            // Registering one more message type on the channel moves this count off 9.
            assertEquals(9, TiltedNetwork.CHANNEL.getMessageTypes().size());
            assertTrue(TiltedConfig.SERVER_SPEC.isLoaded() && TiltedConfig.CLIENT_SPEC.isLoaded());
            List<String> out = h.command("/thetilted status");
            assertTrue(out.get(0).startsWith("Dev: presence 0.00, base none yet"), out.toString());
            assertTrue(out.get(1).startsWith("Introduction: pending"), out.toString());
        } finally {
            h.stop();
        }
    }

    /**
     * Maps each value through m_7981_ to a ResourceLocation and through m_135827_ to a string,
     * then counts those equal to MODID. The unchecked cast lets m_7981_ accept a value of the
     * wildcard type.
     */
    private static long ours(MappedRegistry<?> registry) {
        return registry.values().stream().map(v -> ((MappedRegistry<Object>) registry).m_7981_(v))
                .map(ResourceLocation::m_135827_).filter(TheTilted.MODID::equals).count();
    }
}
