package dev.dalbenor.thetilted.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dalbenor.thetilted.TheTilted;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** The creature's skin render types: a lit path through the dedicated skin shader with a normal
 * map, and a plain path through the entity shader for when that shader is missing. Both register
 * their textures as {@link MipmappedTexture}s first.<p>
 *
 * {@link #reviewPlainSkin} forces the plain path in DEBUG builds (see {@link #skin}). */
public final class TiltedRenderTypes extends RenderType {
    /** Review override. While true, {@link #skin} ignores the skin shader and draws with the plain
     * entity shader. A no-op outside DEBUG. */
    public static boolean reviewPlainSkin = false;

    private TiltedRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    /** The normal map sitting beside a texture: the same path with "_n" before the extension. */
    public static ResourceLocation normalMapOf(ResourceLocation texture) {
        // The path must contain a '.'; with none, lastIndexOf gives -1 and substring throws.
        String path = texture.m_135815_();
        // The last dot is used, so "textures/entity/tilted.png" maps to
        // "textures/entity/tilted_n.png" and only the final extension is kept.
        int dot = path.lastIndexOf('.');
        return new ResourceLocation(texture.m_135827_(), path.substring(0, dot) + "_n" + path.substring(dot));
    }

    public static RenderType skin(ResourceLocation texture) {
        // The albedo is registered before the fallback check so the plain and lit paths both
        // sample a MipmappedTexture.
        mipmapped(texture, false);
        if (TiltedShaders.skin() == null || (TheTilted.DEBUG && reviewPlainSkin))
            return PLAIN.apply(texture);
        // The normal map is registered only on the lit path, since only the skin shader reads it.
        mipmapped(normalMapOf(texture), true);
        return LIT.apply(texture);
    }

    /** The plain-shader path, always. */
    public static RenderType plainSkin(ResourceLocation texture) {
        mipmapped(texture, false);
        return PLAIN.apply(texture);
    }

    /**
     * Runs on every render-type lookup. A texture already registered as a MipmappedTexture is left
     * alone, so repeat calls don't re-create it.
     */
    private static void mipmapped(ResourceLocation texture, boolean data) {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        if (!(textures.m_174786_(texture, null) instanceof MipmappedTexture))
            textures.m_118495_(texture, new MipmappedTexture(texture, data));
    }

    private static final Function<ResourceLocation, RenderType> PLAIN = Util.m_143827_(texture -> m_173215_(
            "thetilted_skin_plain", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true,
            false, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173114_)
                    .m_173290_(new TextureStateShard(texture, false, true))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));

    /**
     * The shader comes from a method reference, so each setup reads the current TiltedShaders.skin
     * value rather than one captured when this class loaded.
     */
    private static final RenderStateShard.ShaderStateShard SKIN_SHADER =
            new RenderStateShard.ShaderStateShard(TiltedShaders::skin);

    /**
     * Apart from the shader and texture shards, these composite settings match PLAIN; keep the two
     * in step so the fallback looks the same.
     */
    private static final Function<ResourceLocation, RenderType> LIT = Util.m_143827_(texture -> m_173215_(
            "thetilted_skin", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(SKIN_SHADER)
                    .m_173290_(new SkinTextures(texture, normalMapOf(texture)))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(true)));

    /** Binds the albedo to sampler 0 and the normal map to sampler 3; the clear step does nothing. */
    private static final class SkinTextures extends RenderStateShard.EmptyTextureStateShard {
        SkinTextures(ResourceLocation albedo, ResourceLocation normal) {
            super(() -> {
                TextureManager textures = Minecraft.m_91087_().m_91097_();
                AbstractTexture albedoTexture = textures.m_118506_(albedo);
                albedoTexture.m_117960_(false, true);
                RenderSystem.setShaderTexture(0, albedoTexture.m_117963_());
                AbstractTexture normalTexture = textures.m_118506_(normal);
                normalTexture.m_117960_(true, true);
                RenderSystem.setShaderTexture(3, normalTexture.m_117963_());
            }, () -> {});
        }
    }
}
