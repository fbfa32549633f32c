// Stand-in for Forge's RegisterGuiOverlaysEvent: the mod-bus event where a mod places its HUD overlays.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String modId;
    private final List<NamedGuiOverlay> overlays;

    /** overlays: the HUD's ordered list, added to in place; ids are made in the posting mod's namespace. */
    public RegisterGuiOverlaysEvent(String modId, List<NamedGuiOverlay> overlays) {
        this.modId = modId;
        this.overlays = overlays;
    }

    /** Puts the overlay right after the one with the other id (drawn over it). */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = 0;
        while (at < overlays.size() && !overlays.get(at).id().equals(other)) at++;
        if (at == overlays.size()) throw new IllegalArgumentException("No overlay " + other);
        overlays.add(at + 1, new NamedGuiOverlay(new ResourceLocation(modId, id), overlay));
    }
}
