// Stand-in for Minecraft's Pose: the body poses a player or mob can be in.
package net.minecraft.world.entity;

public enum Pose { STANDING, CROUCHING, SLEEPING }
