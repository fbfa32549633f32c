// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the shared context.
package net.minecraft.client.renderer.entity;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    // create
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        public final EntityRenderDispatcher dispatcher;
        public final ResourceManager resources;

        public Context(EntityRenderDispatcher dispatcher, ResourceManager resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }
    }
}
