// Stand-in for Minecraft's CraftingScreen: the crafting table's grid.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;

/**
 * Minecraft's CraftingScreen is a container screen over a crafting menu with slots; this one has
 * neither.
 */
public class CraftingScreen extends Screen {}
