// Stand-in for Mojang's PoseStack: a real stack of pose and normal matrices (joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    // translate
    public void m_85837_(double x, double y, double z) {
        stack.peek().pose.translate((float) x, (float) y, (float) z);
    }

    // scale; a negative or uneven scale fixes the normal matrix as a real inverse-transpose would
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.peek();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1);
        } else {
            // Minecraft also multiplies by the inverse cube root of 1/(xyz); scale(2, 1, 1) gives
            // (0.63, 1.26, 1.26) there, (0.5, 1, 1) here.
            p.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    // mulPose
    public void m_252781_(Quaternionf rotation) {
        Pose p = stack.peek();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    // mulPoseMatrix
    public void m_252931_(Matrix4f matrix) {
        stack.peek().pose.mul(matrix);
    }

    // pushPose
    public void m_85836_() {
        Pose p = stack.peek();
        stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    // popPose
    public void m_85849_() {
        stack.pop();
    }

    // last
    public Pose m_85850_() {
        return stack.peek();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        // pose
        public Matrix4f m_252922_() { return pose; }

        // normal
        public Matrix3f m_252943_() { return normal; }
    }
}
