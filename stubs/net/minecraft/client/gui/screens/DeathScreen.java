// Stand-in for Minecraft's DeathScreen: shown while the player is dead.
package net.minecraft.client.gui.screens;

/**
 * Minecraft's DeathScreen holds the death message and its respawn and title-screen buttons; this
 * one has none, so Main asks for the respawn.
 */
public class DeathScreen extends Screen {}
