// Stand-in for Minecraft's Direction: the six block faces with their normals and axes, only what The Tilted calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.RandomSource;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int m_122429_() { return dx; }
    public int m_122430_() { return dy; }
    public int m_122431_() { return dz; }

    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection m_122421_() { return dx + dy + dz > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction m_122424_() { return m_122390_(m_122421_() == AxisDirection.POSITIVE ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE, m_122434_()); }
    /** Clockwise seen from above: north, east, south, west. */
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("no clockwise of " + this); };
    }
    public Direction m_122428_() { return m_122427_().m_122424_(); }

    /** Yaw in degrees that faces this way (south 0, west 90, north 180, east 270). */
    public float m_122435_() {
        // UP and DOWN give 0 here; Minecraft masks their 2D index, -1, by 3, giving 270.
        return switch (this) { case SOUTH -> 0; case WEST -> 90; case NORTH -> 180; case EAST -> 270; default -> 0; };
    }

    public static Direction m_122390_(AxisDirection sign, Axis axis) {
        for (Direction d : values()) if (d.m_122434_() == axis && d.m_122421_() == sign) return d;
        throw new IllegalArgumentException();
    }

    /** The direction whose normal lies closest to the given vector. */
    public static Direction m_122366_(double x, double y, double z) {
        // A zero vector gives DOWN here, as the first face beats negative infinity; Minecraft
        // starts from NORTH at Float.MIN_VALUE and so returns NORTH.
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction m_122372_(float x, float y, float z) { return m_122366_(x, y, z); }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int m_122540_() { return step; }
    }

    public enum Axis {
        X, Y, Z;
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean m_122478_() { return this == Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        public Direction m_235690_(RandomSource random) { return faces.get(random.m_188503_(faces.size())); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
