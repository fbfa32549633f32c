// Stand-in for Minecraft's ReceivingLevelScreen: shown while a world is joined.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen extends Screen {}
