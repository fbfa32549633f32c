// Stand-in for Minecraft's TextureManager: registered textures by location, loaded from the resource manager.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class TextureManager {
    private static final Logger LOG = LogUtils.getLogger();
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    // register: loads the texture now; one that fails to load stays registered, with a warning
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        load(location, texture);
        // A texture that fails stays the one registered here; Minecraft's puts the missing texture
        // in its place.
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    // getTexture with a fallback when none is registered
    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return textures.getOrDefault(location, fallback);
    }

    // getTexture: an unregistered location is registered as a plain PNG texture
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = textures.get(location);
        if (texture == null) {
            texture = new AbstractTexture() {
                @Override
                public void m_6704_(ResourceManager resources) throws IOException {
                    try (InputStream in = resources.m_215595_(location)) {
                        NativeImage.m_85058_(in).close();
                    }
                }
            };
            m_118495_(location, texture);
        }
        return texture;
    }

    /** Loads every registered texture again, as a resource reload does. */
    public void reload() {
        textures.forEach(this::load);
    }

    private void load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resources);
        } catch (IOException e) {
            LOG.warn("Failed to load texture {}: {}", location, e.toString());
        }
    }
}
