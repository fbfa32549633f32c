// Stand-in for Minecraft's PauseScreen: the game menu, which pauses a single-player game.
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {
    @Override
    public boolean isPauseScreen() { return true; }
}
