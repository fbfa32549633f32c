// Stand-in for Minecraft's Screen: a menu that opens over the game; set up to the window's GUI size on opening.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    protected Minecraft minecraft;
    public int width, height;

    /** Sets the screen up for a size, then posts ScreenEvent.Init.Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        init();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void init() {}

    /**
     * Minecraft's Screen returns true here by default, and ChatScreen and DeathScreen override it
     * to false; in these stubs only PauseScreen gives true.
     */
    public boolean isPauseScreen() { return false; }
}
