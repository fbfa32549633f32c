// Stand-in for Minecraft's PathFinder: a bounded A* search over the cells a mob can stand in.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator evaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator evaluator, int maxVisitedNodes) {
        this.evaluator = evaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * A path from the mob's feet toward the nearest target, ending within {@code reach} blocks of it when
     * it can (then {@link Path#m_77403_()} is true); otherwise to the visited cell closest to it. Cells
     * farther than maxRange (times the multiplier) from the start are not searched.
     * Each step goes to one of the 8 neighbours, one block up, level, or down a drop no deeper than the
     * mob's safe fall. A cell counts when the evaluator's type for it (and for the cells of the mob's
     * height above) has a malus of 0 or more for this mob; the malus adds to the step's cost.
     */
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reach, float rangeMultiplier) {
        BlockPos feet = mob.m_20183_();
        // Only the nearest target is searched; Minecraft searches toward all targets at once.
        BlockPos target = targets.stream().min(Comparator.comparingDouble(t -> t.m_123331_(feet))).orElse(feet);
        evaluator.m_6028_(region, mob);
        try {
            // The multiplier scales the range here; Minecraft scales the visited-node limit with
            // it instead.
            return search(region, mob, target, reach, maxRange * rangeMultiplier);
        } finally {
            evaluator.m_6802_();
        }
    }

    private record Step(Node node, double cost, double estimate) {}

    private Path search(PathNavigationRegion region, Mob mob, BlockPos target, int reach, double range) {
        int height = Math.max(1, (int) Math.ceil(mob.m_20206_()));
        int maxDrop = Math.max(1, mob.m_6056_());
        BlockPos feet = mob.m_20183_();
        Node start = new Node(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        for (int dy = 1; dy <= maxDrop && malus(region, mob, start, height) < 0; dy++) {
            Node lower = new Node(feet.m_123341_(), feet.m_123342_() - dy, feet.m_123343_());
            if (malus(region, mob, lower, height) >= 0) start = lower;
        }
        Map<Node, Node> cameFrom = new HashMap<>();
        Map<Node, Double> costs = new HashMap<>(Map.of(start, 0.0));
        PriorityQueue<Step> open = new PriorityQueue<>((a, b) -> Double.compare(a.cost + a.estimate, b.cost + b.estimate));
        open.add(new Step(start, 0, distance(start, target)));
        Node best = start;
        int visited = 0;
        while (!open.isEmpty() && visited++ < maxVisitedNodes) {
            Step step = open.poll();
            Node at = step.node;
            if (step.cost > costs.get(at)) continue;
            if (distance(at, target) < distance(best, target)) best = at;
            if (distance(at, target) <= reach) return path(cameFrom, at, target, true);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    if (dx != 0 && dz != 0 && (!clear(region, mob, at.x + dx, at.y, at.z, height)
                            || !clear(region, mob, at.x, at.y, at.z + dz, height))) continue;
                    Node next = neighbour(region, mob, at, dx, dz, height, maxDrop);
                    if (next == null || distance(next, feet) > range) continue;
                    double cost = step.cost + Math.sqrt(dx * dx + dz * dz) + Math.max(0, next.y - at.y) * 0.5
                            + malus(region, mob, next, height);
                    if (cost < costs.getOrDefault(next, Double.MAX_VALUE)) {
                        costs.put(next, cost);
                        cameFrom.put(next, at);
                        open.add(new Step(next, cost, distance(next, target)));
                    }
                }
            }
        }
        return path(cameFrom, best, target, distance(best, target) <= reach);
    }

    /** The cell reached by stepping dx, dz: a step up, level, or the first floor of a drop. */
    private Node neighbour(PathNavigationRegion region, Mob mob, Node at, int dx, int dz, int height, int maxDrop) {
        int x = at.x + dx, z = at.z + dz;
        if (clear(region, mob, at.x, at.y + height, at.z, 1)) {
            Node up = new Node(x, at.y + 1, z);
            if (malus(region, mob, up, height) >= 0) return up;
        }
        for (int y = at.y; y >= at.y - maxDrop; y--) {
            Node n = new Node(x, y, z);
            if (!clear(region, mob, x, y, z, y == at.y ? height : 1)) return null;
            if (malus(region, mob, n, height) >= 0) return n;
        }
        return null;
    }

    /** Every cell from y up through the mob's height can be passed through. */
    private boolean clear(PathNavigationRegion region, Mob mob, int x, int y, int z, int height) {
        for (int dy = 0; dy < height; dy++) {
            if (mob.m_21439_(evaluator.m_7209_(region, x, y + dy, z, mob)) < 0) return false;
        }
        return true;
    }

    /** The malus of standing at the node (negative when the mob cannot stand there). */
    private float malus(PathNavigationRegion region, Mob mob, Node node, int height) {
        BlockPathTypes type = evaluator.m_7209_(region, node.x, node.y, node.z, mob);
        node.type = type;
        if (type == BlockPathTypes.OPEN) return -1;
        if (type == BlockPathTypes.DOOR_OPEN && !evaluator.canPassDoors()) return -1;
        float malus = mob.m_21439_(type);
        if (malus < 0 || !clear(region, mob, node.x, node.y + 1, node.z, height - 1)) return -1;
        return malus;
    }

    private static double distance(Node n, BlockPos target) {
        double dx = n.x - target.m_123341_(), dy = n.y - target.m_123342_(), dz = n.z - target.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Path path(Map<Node, Node> cameFrom, Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = cameFrom.get(n)) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
