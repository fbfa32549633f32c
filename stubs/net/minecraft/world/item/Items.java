// Stand-in for Minecraft's Items: only the items The Tilted checks for.
package net.minecraft.world.item;

public class Items {
    public static final Item f_42409_ = new Item("minecraft:flint_and_steel", 64);
    public static final Item f_42613_ = new Item("minecraft:fire_charge", 0);
    public static final Item f_42000_ = new Item("minecraft:torch", 0);
    public static final Item f_42053_ = new Item("minecraft:soul_torch", 0);
}
