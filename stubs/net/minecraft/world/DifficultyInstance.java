// Stand-in for Minecraft's DifficultyInstance: the difficulty a spawn is finalized with.
package net.minecraft.world;

public class DifficultyInstance {
    public final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) {
        this.difficulty = difficulty;
    }
}
