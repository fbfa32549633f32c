package dev.dalbenor.thetilted.entity;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Bone rotations in model space, in the rotZ -> rotY -> rotX order of {@link BoneKinematics#transform}.
 */
public final class BoneAim {
    private static final float PI = (float) Math.PI;

    private BoneAim() {
    }

    /** The bone's orientation in model space: each bone's rotation from the root down to this one. */
    public static Quaternionf modelRotation(CoreGeoBone bone) {
        // Built from the root down: each parent's rotation is applied before the child's own Z-Y-X
        // rotation.
        Quaternionf rotation = bone.getParent() == null ? new Quaternionf() : modelRotation(bone.getParent());
        return rotation.rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
    }

    /**
     * Turns the bone about its pivot by {@code delta} in model space, so its model rotation becomes
     * delta x old: the local rotation becomes P^-1 delta P L (P the parent's model rotation).
     */
    public static void rotateInModel(CoreGeoBone bone, Quaternionfc delta) {
        Quaternionf parent = bone.getParent() == null ? new Quaternionf() : modelRotation(bone.getParent());
        // Conjugating by the parent expresses the model-space delta in the parent's frame before
        // the old local rotation follows.
        Quaternionf local = new Quaternionf(parent).invert().mul(delta).mul(parent)
                .rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
        // Through a matrix: Quaternionf.getEulerAnglesZYX is inexact in this joml.
        Vector3f angles = new Matrix3f().set(local).getEulerAnglesZYX(new Vector3f());
        Vector3f previous = new Vector3f(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        // Z-Y-X angles have a second solution; keep the one nearest the previous angles, so offsets added later don't jump.
        Vector3f other = nearest(new Vector3f(angles.x + PI, PI - angles.y, angles.z + PI), previous);
        // Wraps angles in place, so the two candidates are compared only after both are wrapped.
        nearest(angles, previous);
        if (other.distanceSquared(previous) < angles.distanceSquared(previous)) {
            angles.set(other);
        }
        bone.setRotX(angles.x);
        bone.setRotY(angles.y);
        bone.setRotZ(angles.z);
    }

    /** Moves each angle by whole turns to within half a turn of {@code to}. */
    private static Vector3f nearest(Vector3f angles, Vector3f to) {
        for (int i = 0; i < 3; i++) {
            float a = angles.get(i);
            // Example: a = 3PI, to = 0 gives round(1.5) = 2 turns, so -PI; exactly half a turn
            // rounds up.
            angles.setComponent(i, a - 2 * PI * Math.round((a - to.get(i)) / (2 * PI)));
        }
        return angles;
    }
}
