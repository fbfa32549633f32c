// Stand-in for Minecraft's Abilities: what a player's game mode lets it do.
package net.minecraft.world.entity.player;

/**
 * Minecraft also keeps mayBuild and the walking and flying speeds.
 */
public class Abilities {
    public boolean f_35934_;  // invulnerable
    public boolean f_35935_;  // flying
    public boolean f_35936_;  // mayfly
    public boolean f_35937_;  // instabuild
}
