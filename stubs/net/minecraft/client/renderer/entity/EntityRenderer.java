// Stand-in for Minecraft's EntityRenderer: the frustum test and the draw step of one kind of entity.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_;         // shadowRadius
    protected float f_114478_ = 1.0F;  // shadowStrength

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    // shouldRender: the culling box, grown by half a block, is in the frustum
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Minecraft's also checks the entity's render distance and leashes before this.
        return frustum.m_113029_(entity.m_6921_().m_82400_(0.5));
    }

    // render: the base draws nothing
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight) {}
}
