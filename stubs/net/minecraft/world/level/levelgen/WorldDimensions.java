// Stand-in for Minecraft's WorldDimensions: the dimensions of a new world, by the preset that made them.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {}
