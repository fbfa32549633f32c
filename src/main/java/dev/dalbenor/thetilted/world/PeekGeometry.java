package dev.dalbenor.thetilted.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Geometry of a creature peeking around the edge of an opening. */
public final class PeekGeometry {

	public static final double SURFACE_DISTANCE = 0.5;
	public static final double EDGE_OFFSET = 0.65625;

	private PeekGeometry() {}

	/** The center and two further points that show the creature peeking on the given side. */
	public static List<Vec3> revealPoints(Vec3 feet, float yaw, boolean right) {
		// The two sides are not exact mirrors: each has its own offsets.
		return right
				? List.of(
						center(feet, yaw, true),
						point(feet, yaw, 1.04, 2.53, -0.33),
						point(feet, yaw, 1.11, 2.65, -0.22))
				: List.of(
						center(feet, yaw, false),
						point(feet, yaw, -1.11, 2.42, -0.33),
						point(feet, yaw, -1.15, 2.57, -0.2));
	}

	/** A 3 by 2 by 2 grid of sample points around the peeking creature on the given side. */
	public static List<Vec3> visibilityPoints(Vec3 feet, float yaw, boolean right) {
		double minX = right ? 0.55 : -1.58;
		double maxX = right ? 1.67 : -0.45;
		double minY = right ? 1.90 : 1.87;
		double maxY = right ? 3.02 : 2.99;
		List<Vec3> points = new ArrayList<>(12);
		for (double x : new double[]{minX, (minX + maxX) * 0.5, maxX}) {
			for (double y : new double[]{minY, maxY}) {
				// The two depths are taken along the opening's normal, one behind the feet and one
				// in front.
				for (double z : new double[]{-0.62, 0.20}) {
					points.add(point(feet, yaw, x, y, z));
				}
			}
		}
		// The returned list is unmodifiable.
		return List.copyOf(points);
	}

	/** The center of the peeking creature on the given side. */
	public static Vec3 center(Vec3 feet, float yaw,
			boolean right) {
		return point(feet, yaw, right ? 0.862 : -1.041,
				right ? 2.353 : 2.320, -0.284);
	}

	/** Offsets the feet by a local right/up/normal vector rotated by the yaw in degrees. */
	private static Vec3 point(Vec3 feet, float bodyYaw, double right, double up, double normal) {
		// Degrees to radians. At yaw 0, a right offset moves toward negative x and a normal offset
		// toward negative z.
		float yaw = bodyYaw * 0.017453292F;
		return feet.m_82520_(
				-Mth.m_14089_(yaw) * right + Mth.m_14031_(yaw) * normal,
				up,
				-Mth.m_14031_(yaw) * right - Mth.m_14089_(yaw) * normal);
	}
}
