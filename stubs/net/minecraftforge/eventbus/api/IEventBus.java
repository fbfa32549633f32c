// Stand-in for Forge's IEventBus: register listeners, post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object's @SubscribeEvent instance methods, or a Class's static ones. */
    void register(Object target);

    /** A listener whose event type is read from the lambda or method reference. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs the listeners in priority order; true if the event ended up cancelled. */
    boolean post(Event event);
}
