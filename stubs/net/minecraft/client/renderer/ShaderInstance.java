// Stand-in for Minecraft's ShaderInstance: a shader cannot load here (no GPU), so the constructor throws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
        // Always throws, unlike Minecraft, which reads and compiles the shader program.
        throw new IOException("Shader " + name + " cannot be compiled: there is no GPU in the stand-in host");
    }

    // safeGetUniform
    public Uniform m_173356_(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    @Override
    public void close() {}
}
