// Stand-in for Minecraft's ClientPacketListener: the client's link to the server it plays on (in-process here).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientPacketListener {
    private final Consumer<String> commands;
    private final Runnable respawn;

    /** commands: runs a command line (no slash) on the server as the local player; respawn: respawns that player. */
    public ClientPacketListener(Consumer<String> commands, Runnable respawn) {
        this.commands = commands;
        this.respawn = respawn;
    }

    // sendCommand
    public void m_246623_(String command) {
        commands.accept(command);
    }

    public void respawn() {
        respawn.run();
    }

    /** A system chat line from the server: posts ClientChatReceivedEvent, then adds it to the chat unless cancelled. */
    public void handleSystemChat(Component message) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(message);
        // Minecraft's handleSystemChat takes the packet itself and sends overlay lines to the
        // action bar instead of the chat.
        if (!MinecraftForge.EVENT_BUS.post(event)) Minecraft.m_91087_().f_91065_.m_93076_().addMessage(event.getMessage());
    }
}
