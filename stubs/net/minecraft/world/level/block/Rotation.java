// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0), CLOCKWISE_90(1), CLOCKWISE_180(2), COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) { this.quarters = quarters; }

    /** Turns a horizontal direction clockwise (seen from above); vertical ones stay. */
    public Direction rotate(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        for (int i = 0; i < quarters; i++) d = d.m_122427_();
        return d;
    }

    /** Turns one of {@code steps} evenly spaced rotations (e.g. a sign's 16). */
    public int rotate(int value, int steps) { return Math.floorMod(value + quarters * steps / 4, steps); }
}
