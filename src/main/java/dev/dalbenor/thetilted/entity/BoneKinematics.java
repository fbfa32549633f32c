/*
 * Builds model-space matrices for GeckoLib bones by composing every ancestor's position, pivot
 * rotation and scale from the root down, and uses them to locate joints. placeEnd reads the three
 * joint positions of an upper, lower and end bone, solves the elbow analytically with the law of
 * cosines, then rotates the upper and lower bones through BoneAim and finally counter-rotates the
 * end bone. Joints are re-read between the rotations because turning a parent moves every bone
 * below it.
 */
package dev.dalbenor.thetilted.entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Bone forward kinematics built from the bones' TRS values, and closed-form two-bone IK.
 */
public final class BoneKinematics {
    private BoneKinematics() {
    }

    /** Chain model matrix from the root down to this bone (rotZ -> rotY -> rotX order). */
    public static Matrix4f transform(CoreGeoBone bone) {
        // The parent chain is built first so this bone's local transform lands in its parent's
        // space; a root starts from identity, and each call recomputes the whole chain.
        Matrix4f result = bone.getParent() == null ? new Matrix4f() : transform(bone.getParent());
        // X position is negated while Y and Z are not; the pivot translate, rotate, scale and
        // un-translate make rotation and scale act about the pivot.
        return result
                .translate(-bone.getPosX(), bone.getPosY(), bone.getPosZ())
                .translate(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ())
                .rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX())
                .scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                .translate(-bone.getPivotX(), -bone.getPivotY(), -bone.getPivotZ());
    }

    /** Model-space position of the bone's pivot (the joint owned by this bone). */
    public static Vector3f joint(CoreGeoBone bone) {
        return transform(bone).transformPosition(new Vector3f(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
    }

    /** Aim a two-bone chain's end effector at {@code target}, keeping the end bone's model rotation. */
    public static void placeEnd(CoreGeoBone upper, CoreGeoBone lower, CoreGeoBone end, Vector3fc target) {
        Vector3f root = joint(upper);
        Vector3f elbow = joint(lower);
        Vector3f wrist = joint(end);
        float upperLength = root.distance(elbow);
        float lowerLength = elbow.distance(wrist);
        Vector3f direction = new Vector3f(target).sub(root);
        float reach = direction.length();
        // Zero-length segments, a target on the root or a non-finite reach leave all bones
        // untouched.
        if (upperLength < 1.0E-5F || lowerLength < 1.0E-5F || reach < 1.0E-5F || !Float.isFinite(reach)) {
            return;
        }
        direction.div(reach);
        // Clamps reach into the solvable range: with segments 10 and 6, a target 20 away gives
        // 15.999 and one 2 away gives 4.001.
        reach = Math.max(Math.abs(upperLength - lowerLength) + 1.0E-3F, Math.min(upperLength + lowerLength - 1.0E-3F, reach));
        Vector3f endTarget = new Vector3f(direction).mul(reach).add(root);

        Vector3f bend = new Vector3f(elbow).sub(root);
        // Removing the component along the reach line keeps the elbow bending toward the side it
        // already sits on.
        bend.fma(-bend.dot(direction), direction);
        if (bend.lengthSquared() < 1.0E-6F) {
            // When the elbow is collinear, the lower bone's model X axis, then the fixed Z axis,
            // supplies a bend plane.
            Vector3f across = BoneAim.modelRotation(lower).transform(new Vector3f(1, 0, 0));
            bend.set(direction).cross(across);
            if (bend.lengthSquared() < 1.0E-6F) {
                bend.set(direction).cross(0, 0, 1);
            }
        }
        bend.normalize();

        // With segments 10 and 6 and reach 12, along = (100 + 144 − 36) / 24 ≈ 8.67 and across =
        // √(100 − 75.1) ≈ 4.99.
        float alongDirection = (upperLength * upperLength + reach * reach - lowerLength * lowerLength) / (2 * reach);
        float acrossDirection = (float) Math.sqrt(Math.max(0, upperLength * upperLength - alongDirection * alongDirection));
        Vector3f joint = new Vector3f(root).fma(alongDirection, direction).fma(acrossDirection, bend);

        // Captured before any parent rotates so the end bone's original orientation can be
        // restored.
        Quaternionf wristRotation = BoneAim.modelRotation(end);
        BoneAim.rotateInModel(upper, new Quaternionf().rotationTo(
                new Vector3f(elbow).sub(root), new Vector3f(joint).sub(root)));
        elbow = joint(lower);
        wrist = joint(end);
        BoneAim.rotateInModel(lower, new Quaternionf().rotationTo(
                new Vector3f(wrist).sub(elbow), new Vector3f(endTarget).sub(elbow)));
        // Passes the captured rotation times the inverse of the current one, the difference the
        // parent rotations introduced.
        BoneAim.rotateInModel(end, wristRotation.mul(BoneAim.modelRotation(end).invert()));
    }
}
