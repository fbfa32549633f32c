// Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type, made from its registered provider.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(ResourceManager resources) {
        context = new EntityRendererProvider.Context(this, resources);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    // getRenderer: made on first use; null for a type with no renderer
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.m_6095_(), type -> {
            EntityRendererProvider<?> provider = providers.get(type);
            return provider == null ? null : provider.m_174009_(context);
        });
    }

    public <T extends Entity> boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity with its renderer, the pose moved to (x, y, z) relative to the camera. */
    public <T extends Entity> void render(T entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        // Draws only the entity itself; Minecraft's also adds the renderer's offset and draws
        // shadow, fire and hitboxes.
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
