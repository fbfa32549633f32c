// Stand-in for Minecraft's ChatScreen: the chat line being typed.
package net.minecraft.client.gui.screens;

/**
 * Minecraft's ChatScreen takes the starting text of the line being typed; this one has no text
 * field.
 */
public class ChatScreen extends Screen {}
