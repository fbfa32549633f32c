// Stand-in for Minecraft's pathfinder Node: one cell of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x, y, z;
    /**
     * Starts as WALKABLE here, while Minecraft's Node starts as BLOCKED.
     */
    public BlockPathTypes type = BlockPathTypes.WALKABLE;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos m_77288_() { return new BlockPos(x, y, z); }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return (y * 31 + z) * 31 + x; }
    @Override public String toString() { return "Node[" + x + ", " + y + ", " + z + " " + type + "]"; }
}
