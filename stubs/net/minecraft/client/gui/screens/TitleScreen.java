// Stand-in for Minecraft's TitleScreen: the main menu.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {}
