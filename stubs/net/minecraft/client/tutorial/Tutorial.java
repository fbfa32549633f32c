// Stand-in for Minecraft's Tutorial: the new-player tutorial's current step.
package net.minecraft.client.tutorial;

public class Tutorial {
    public TutorialSteps step = TutorialSteps.MOVEMENT;

    // setStep
    public void m_120588_(TutorialSteps step) { this.step = step; }
}
