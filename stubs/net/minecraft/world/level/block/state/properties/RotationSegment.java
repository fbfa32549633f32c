// Stand-in for Minecraft's RotationSegment: yaw to and from the 16 sign rotations.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    /** The nearest of 16 rotation steps (0 = south, 4 = west, 8 = north, 12 = east) for a yaw in degrees. */
    public static int m_246374_(float yaw) {
        return Math.floorMod(Math.round(yaw * 16f / 360f), 16);
    }
}
