// Stand-in for Minecraft's InventoryScreen: the player's own inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public final Player player;

    public InventoryScreen(Player player) {
        this.player = player;
    }
}
