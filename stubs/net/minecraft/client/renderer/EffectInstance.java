// Stand-in for Minecraft's EffectInstance: the shader program of one post pass and its uniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    // getUniform
    public Uniform m_108960_(String name) {
        // Always null here, as no uniform is ever added; Minecraft's returns the shader's uniform
        // of that name.
        return uniforms.get(name);
    }
}
