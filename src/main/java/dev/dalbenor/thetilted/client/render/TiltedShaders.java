/*
 * Loads the creature's skin shader during shader registration and holds it in a static field that
 * skin() returns to the render types. A failed load logs the error and leaves the field null,
 * which sends rendering down the plain entity-shader path.
 */
package dev.dalbenor.thetilted.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.dalbenor.thetilted.TheTilted;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/** The creature's skin shader. Stays null if it fails to load, in which case the plain entity
 * shader is used instead. */
public final class TiltedShaders {
    @Nullable
    private static ShaderInstance skin;

    private TiltedShaders() {}

    public static void register(RegisterShadersEvent event) {
        try {
            // The field is set by the callback, not here, so skin() stays null until the event
            // hands back the loaded shader.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    TheTilted.id("rendertype_tilted_skin"), DefaultVertexFormat.f_85812_),
                    shader -> skin = shader);
        } catch (IOException | RuntimeException e) {
            TheTilted.LOG.error("Could not load the skin shader; the creature is drawn with the plain entity shader", e);
            // Also drops a shader kept from an earlier successful load when a later reload fails.
            skin = null;
        }
    }

    @Nullable
    public static ShaderInstance skin() {
        return skin;
    }
}
