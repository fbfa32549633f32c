// Stand-in for Forge's RegisterEvent: posted on a mod bus once per registry, when its entries are to be created.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public Registry<?> getRegistry() { return registry; }

    /** Launcher: fills every registry, in Forge's order (blocks first). */
    public static void postAll(IEventBus modBus) {
        // Only these four; Forge posts one for every registry.
        for (Registry<?> r : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.SOUND_EVENTS, ForgeRegistries.ENTITY_TYPES,
                ForgeRegistries.PARTICLE_TYPES)) {
            modBus.post(new RegisterEvent(r));
        }
    }
}
