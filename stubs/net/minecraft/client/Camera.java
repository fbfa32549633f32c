// Stand-in for Minecraft's Camera: a position at the viewer's eyes and the look, up and left vectors of its turn.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);

    /** Puts the camera at the entity's eyes, turned as it looks, both interpolated by the partial tick. */
    public void setup(Entity entity, float partialTick) {
        level = entity.m_9236_();
        // Always the eyes; Minecraft backs off for third-person views.
        position = entity.m_20299_(partialTick);
        setRotation(Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()),
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()));
    }

    /** Yaw 0 looks south (+Z); positive pitch looks down. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    // getPosition
    public Vec3 m_90583_() { return position; }

    // getXRot
    public float m_90589_() { return xRot; }

    public float getYRot() { return yRot; }

    // getLookVector
    public Vector3f m_253058_() { return forwards; }

    // getUpVector
    public Vector3f m_253028_() { return up; }

    // getLeftVector
    public Vector3f m_252775_() { return left; }

    // getFluidInCamera
    public FogType m_167685_() {
        if (level == null) return FogType.NONE;
        // Ignores powder snow, which Minecraft reports as POWDER_SNOW.
        FluidState fluid = level.m_6425_(BlockPos.m_274446_(position));
        if (fluid.m_205070_(FluidTags.f_13131_)) return FogType.WATER;
        if (fluid.m_205070_(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }
}
