// Stand-in for Minecraft's ChatComponent: the chat lines the player has received; each is printed as it arrives.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }

    // clearMessages
    public void m_93795_(boolean clearSentHistory) {
        // Flag ignored; Minecraft then clears sent history.
        messages.clear();
    }
}
