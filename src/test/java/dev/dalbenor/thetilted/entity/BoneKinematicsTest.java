/*
 * Checks the two-bone solver: after BoneKinematics.placeEnd, the foot joint must sit at the
 * target, the upper bone must keep its length, and the foot must keep its model-space rotation.
 */
package dev.dalbenor.thetilted.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.GeoBone;

class BoneKinematicsTest {
    @Test
    void twoBoneChainReachesTargetThroughBoneAim() {
        // A leg: hip at y=12, knee at y=6 (slightly bent), foot at y=0.
        GeoBone upper = new GeoBone(null, "leg_upper", 0, 12, 0, 0, 0, 0);
        GeoBone lower = new GeoBone(upper, "leg_lower", 0, 6, 0, -0.3F, 0, 0);
        GeoBone foot = new GeoBone(lower, "foot", 0, 0, 0, 0.3F, 0.2F, 0);
        // This is captured before the solve so that the foot's orientation can be compared with it
        // afterwards.
        Quaternionf footRotation = BoneAim.modelRotation(foot);
        Vector3f target = new Vector3f(3, 4, -2);

        BoneKinematics.placeEnd(upper, lower, foot, target);

        assertTrue(BoneKinematics.joint(foot).distance(target) < 1.0E-3F, "foot at " + BoneKinematics.joint(foot));
        // The hip-to-knee distance must stay 6, the gap between y=12 and y=6, so the chain bends
        // without stretching.
        assertEquals(6, BoneKinematics.joint(lower).distance(BoneKinematics.joint(upper)), 1.0E-3F);
        // q and -q are the same rotation, so either sign passes; mul(-1) negates footRotation in
        // place, after the first comparison has already run.
        assertTrue(BoneAim.modelRotation(foot).equals(footRotation, 1.0E-4F) || BoneAim.modelRotation(foot).equals(footRotation.mul(-1), 1.0E-4F));
    }
}
