// Stand-in for Minecraft's ProgressScreen: a progress bar while something loads.
package net.minecraft.client.gui.screens;

public class ProgressScreen extends Screen {}
