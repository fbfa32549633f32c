// Stand-in for Forge's ServerStoppingEvent: the server is about to save and stop.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
}
