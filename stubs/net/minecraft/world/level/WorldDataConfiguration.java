// Stand-in for Minecraft's WorldDataConfiguration: the data packs and features of a world (only the default).
package net.minecraft.world.level;

public record WorldDataConfiguration(String name) {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration("default");
}
