// Stand-in for Minecraft's TutorialSteps: the step the new-player tutorial is at (NONE: no tutorial).
package net.minecraft.client.tutorial;

public enum TutorialSteps { MOVEMENT, NONE }
