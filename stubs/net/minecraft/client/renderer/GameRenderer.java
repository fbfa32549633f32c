// Stand-in for Minecraft's GameRenderer: the main camera, the light texture, and the view and projection matrices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera camera = new Camera();
    public final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // getMainCamera
    public Camera m_109153_() { return camera; }

    public void tick() {
        // Only the light flicker ticks here; Minecraft's also updates the camera entity, the FOV
        // and more.
        lightTexture.tick();
    }

    /** Perspective for a vertical FOV in degrees, the window's aspect, out to four times the render distance. */
    public Matrix4f getProjectionMatrix(double fov) {
        Window window = minecraft.m_91268_();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.m_85441_() / window.m_85442_(),
                0.05F, minecraft.f_91066_.m_193772_() * 64F);
    }

    /** The camera's rotation as a view matrix (pitch, then yaw turned round, then roll), position left out. */
    public static Matrix4f viewMatrix(Camera camera, float roll) {
        return new Matrix4f().rotateZ((float) Math.toRadians(roll)).rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180));
    }

    /** The view frustum of the camera for a FOV and roll, placed at the camera. */
    public Frustum frustum(double fov, float roll) {
        Frustum frustum = new Frustum(viewMatrix(camera, roll), getProjectionMatrix(fov));
        frustum.prepare(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        return frustum;
    }
}
