// Stand-in for Forge's ForgeGui: the HUD as an ordered list of overlays, each preceded by RenderGuiOverlayEvent.Pre.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) overlays.add(overlay.type());
    }

    /** Draws the HUD: RenderGuiEvent.Pre, then each overlay in order, unless a listener cancels its Pre event. */
    public void renderOverlays(GuiGraphics graphics, float partialTick) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick))) return;
        int width = minecraft.m_91268_().getGuiScaledWidth();
        int height = minecraft.m_91268_().getGuiScaledHeight();
        for (NamedGuiOverlay overlay : List.copyOf(overlays)) {
            // Unlike Forge, no Post event follows an overlay or the whole HUD.
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay))) {
                overlay.overlay().render(this, graphics, partialTick, width, height);
            }
        }
    }
}
