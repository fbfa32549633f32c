// Stand-in for Minecraft's RenderStateShard: a named piece of render state with a setup and a clear step.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    protected final Runnable setupState;
    protected final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    @Override
    public String toString() { return name; }

    private static RenderStateShard shard(String name, Runnable setup, Runnable clear) {
        return new RenderStateShard(name, setup, clear) {};
    }

    // the entity shader (no shader can load here: its instance is null)
    protected static final ShaderStateShard f_173114_ = new ShaderStateShard(() -> null);
    // translucent transparency
    protected static final RenderStateShard f_110134_ = shard("translucent_transparency",
            () -> { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }, RenderSystem::disableBlend);
    // no culling
    protected static final RenderStateShard f_110110_ = shard("no_cull", () -> {}, () -> {});
    // lightmap
    protected static final RenderStateShard f_110152_ = shard("lightmap", () -> {}, () -> {});
    // overlay
    protected static final RenderStateShard f_110154_ = shard("overlay", () -> {}, () -> {});

    public static class ShaderStateShard extends RenderStateShard {
        public final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // Sets up nothing, unlike Minecraft, whose shader shard hands its supplier to
            // RenderSystem.setShader.
            super("shader", () -> {}, () -> {});
            this.shader = shader;
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        public final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> {
                AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(texture);
                t.m_117960_(blur, mipmap);
                RenderSystem.setShaderTexture(0, t.m_117963_());
            }, () -> {});
            this.texture = texture;
        }
    }
}
