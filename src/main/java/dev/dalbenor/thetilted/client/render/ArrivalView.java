/*
 * Decides whether a Tilted's body box could overlap the camera's view volume, and returns false
 * only when it can prove they are apart. The view volume is eight corners along four edge rays
 * scaled to NEAR and FAR. The body is an oriented box around the entity, placed relative to the
 * eye. Both are projected onto 26 candidate axes, and any axis with non-overlapping intervals
 * separates them.
 */
package dev.dalbenor.thetilted.client.render;

import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Conservative separating-axis test of whether a Tilted's body box may
 * intersect the camera frustum.
 */
final class ArrivalView {
    /**
     * Index 0 is the half-width, 1 and 2 the reach behind and ahead of the entity position, and 3
     * the height. STUDY spans 0.45 back to 1.32 ahead, so its centre moves 0.435 forward with a
     * half-depth of 0.885.
     */
    private static final double[] STUDY = {0.65D, 0.45D, 1.32D, 2.25D};
    private static final double[] ANY = {1.30D, 1.30D, 1.46D, 3.45D};
    private static final double NEAR = 0.05D;
    private static final double FAR = 1024.0D;
    private static final double FOV_SLACK = 1.06D;

    private ArrivalView() {}

    static boolean mayBeInView(TiltedEntity entity, Vec3 eye) {
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91074_ is null nothing is computed and the entity counts as possibly in view.
        if (mc.f_91074_ == null) return true;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 forward = new Vec3(camera.m_253058_());
        Vec3 up = new Vec3(camera.m_253028_());
        Vec3 left = new Vec3(camera.m_252775_());
        double verticalFov = mc.f_91066_.m_231837_().m_231551_()
                * Mth.m_14139_(mc.f_91066_.m_231925_().m_231551_(), 1.0D,
                Math.max(1.0D, mc.f_91074_.m_108565_()));
        // Tangent of half the vertical angle, widened by 6% so the test errs toward visible: 70
        // degrees gives tan 35° ≈ 0.700, then ≈ 0.742.
        double v = Math.tan(Math.toRadians(Math.min(170.0D, verticalFov)) / 2.0D) * FOV_SLACK;
        // The divisor is held at 1 or more, so a zero second value cannot divide by zero.
        double h = v * mc.m_91268_().m_85441_()
                / Math.max(1, mc.m_91268_().m_85442_());
        // Edge rays of the frustum: bottom-right, bottom-left, top-right, top-left.
        Vec3[] rays = new Vec3[4];
        int ray = 0;
        for (int vSign = -1; vSign <= 1; vSign += 2) {
            for (int hSign = -1; hSign <= 1; hSign += 2) {
                rays[ray++] = forward.m_82549_(up.m_82490_(vSign * v)).m_82549_(left.m_82490_(hSign * h));
            }
        }
        Vec3[] corners = new Vec3[8];
        for (int corner = 0; corner < 4; corner++) {
            corners[corner] = rays[corner].m_82490_(NEAR);
            corners[corner + 4] = rays[corner].m_82490_(FAR);
        }

        double[] dimensions = entity.stance() == TiltedAnimations.Stance.STUDY ? STUDY : ANY;
        Vec3 ahead = Vec3.m_82498_(0.0F, entity.f_20883_);
        Vec3 side = new Vec3(-ahead.f_82481_, 0.0D, ahead.f_82479_);
        Vec3 vertical = new Vec3(0.0D, 1.0D, 0.0D);
        double depthOffset = (dimensions[2] - dimensions[1]) / 2.0D;
        Vec3 center = entity.m_20182_().m_82546_(eye)
                .m_82549_(ahead.m_82490_(depthOffset))
                .m_82520_(0.0D, dimensions[3] / 2.0D, 0.0D);
        double[] extent = {dimensions[0], dimensions[3] / 2.0D, (dimensions[1] + dimensions[2]) / 2.0D};
        Vec3[] axes = {side, vertical, ahead};
        Vec3[] frustum = {up, left, rays[0], rays[1], rays[2], rays[3]};
        // The 26 slots are forward for the near and far caps, four side-plane normals from
        // adjacent edge rays, the box's three face normals, and 18 cross products of box axes with
        // frustum edge directions.
        Vec3[] separators = new Vec3[8 + axes.length * frustum.length];
        int axis = 0;
        separators[axis++] = forward;
        separators[axis++] = rays[0].m_82537_(rays[1]);
        separators[axis++] = rays[2].m_82537_(rays[3]);
        separators[axis++] = rays[0].m_82537_(rays[2]);
        separators[axis++] = rays[1].m_82537_(rays[3]);
        for (Vec3 subject : axes) separators[axis++] = subject;
        for (Vec3 subject : axes)
            for (Vec3 edge : frustum) separators[axis++] = subject.m_82537_(edge);

        for (Vec3 separator : separators) {
            // Parallel edges give a near-zero cross product, which separates nothing. Separators
            // stay unnormalised, but box and corner projections scale together, so the overlap
            // comparison still holds.
            if (separator.m_82556_() < 1.0e-12D) continue;
            double c = center.m_82526_(separator);
            double r = extent[0] * Math.abs(side.m_82526_(separator))
                    + extent[1] * Math.abs(vertical.m_82526_(separator))
                    + extent[2] * Math.abs(ahead.m_82526_(separator));
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (Vec3 frustumCorner : corners) {
                double p = frustumCorner.m_82526_(separator);
                min = Math.min(min, p);
                max = Math.max(max, p);
            }
            if (c + r < min || c - r > max) return false;
        }
        return true;
    }
}
