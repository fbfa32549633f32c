// Stand-in for Minecraft's BlockPathTypes: what a cell is to a walking mob, with the default malus (-1: never).
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    BLOCKED(-1), OPEN(0), WALKABLE(0), WALKABLE_DOOR(0), FENCE(-1), LAVA(-1), WATER(8), WATER_BORDER(8),
    DANGER_FIRE(8), DAMAGE_FIRE(16), DANGER_OTHER(8), DAMAGE_OTHER(-1), DOOR_OPEN(0), DOOR_WOOD_CLOSED(-1),
    DOOR_IRON_CLOSED(-1), LEAVES(-1), POWDER_SNOW(-1), DANGER_POWDER_SNOW(0);

    private final float malus;

    BlockPathTypes(float malus) { this.malus = malus; }

    public float m_77124_() { return malus; } // the default malus
}
