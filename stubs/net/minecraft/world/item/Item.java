// Stand-in for Minecraft's Item: a named item kind with its durability (0 = not damageable).
package net.minecraft.world.item;

public class Item {
    public final String name;
    public final int maxDamage;

    public Item(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
    }

    @Override
    public String toString() {
        return name;
    }
}
