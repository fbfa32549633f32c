// Stand-in for Minecraft's Path: the nodes from start to end, a cursor on the next one, and whether it reaches the target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** The path ends where it was asked to go (within the accuracy). */
    public boolean m_77403_() { return reached; }
    public void m_77374_() { next++; }
    public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public int m_77398_() { return nodes.size(); }
    public int m_77399_() { return next; }

    /** Where the entity should stand at the next node: the cell's centre at floor height. */
    public Vec3 m_77380_(Entity entity) {
        Node n = nodes.get(next);
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(n.x + half, n.y, n.z + half);
    }

    @Override public String toString() { return "Path" + nodes + (reached ? " reaching " : " toward ") + target; }
}
