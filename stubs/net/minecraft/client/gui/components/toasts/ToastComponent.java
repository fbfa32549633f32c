// Stand-in for Minecraft's ToastComponent: the pop-up notices shown at the top right.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Minecraft's ToastComponent holds Toast objects, shown a few at a time from a queue; this one
 * holds chat components.
 */
public class ToastComponent {
    public final List<Component> toasts = new ArrayList<>();

    // clear
    public void m_94919_() { toasts.clear(); }
}
