// Stand-in for Mojang's Axis: rotations about the X, Y and Z axes as joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = angle -> new Quaternionf().rotationAxis(angle, 1, 0, 0);  // XP
    Axis f_252436_ = angle -> new Quaternionf().rotationAxis(angle, 0, 1, 0);  // YP
    Axis f_252403_ = angle -> new Quaternionf().rotationAxis(angle, 0, 0, 1);  // ZP

    // rotation (radians)
    Quaternionf m_252961_(float radians);

    // rotationDegrees
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
