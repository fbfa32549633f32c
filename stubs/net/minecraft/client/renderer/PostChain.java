// Stand-in for Minecraft's PostChain: a post effect cannot load here (no GPU), so the constructor throws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation name)
            throws IOException {
        // Always throws, unlike Minecraft, which loads the chain's JSON and builds its passes.
        throw new IOException("Post chain " + name + " cannot be compiled: there is no GPU in the stand-in host");
    }

    // resize
    public void m_110025_(int width, int height) {}

    // process
    public void m_110023_(float partialTick) {}

    @Override
    public void close() {}
}
