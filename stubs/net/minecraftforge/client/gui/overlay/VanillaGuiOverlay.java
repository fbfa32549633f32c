// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD layers in drawing order (drawing does nothing here).
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE, SPYGLASS, HELMET, FROSTBITE, PORTAL, HOTBAR, CROSSHAIR, BOSS_EVENT_PROGRESS, PLAYER_HEALTH,
    ARMOR_LEVEL, FOOD_LEVEL, AIR_LEVEL, EXPERIENCE_BAR, ITEM_NAME, SLEEP_FADE, POTION_ICONS, DEBUG_TEXT,
    CHAT_PANEL, PLAYER_LIST;

    private final NamedGuiOverlay type =
            new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)), (gui, g, partialTick, w, h) -> {});

    public ResourceLocation id() { return type.id(); }

    public NamedGuiOverlay type() { return type; }
}
