// Stand-in for Minecraft's AbstractTexture: a texture id, its filter flags and a load step.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private int id = -1;
    public boolean blur, mipmap;

    // load
    public abstract void m_6704_(ResourceManager resources) throws IOException;

    // getId: handed out on first use
    public int m_117963_() {
        // Ids come from a counter here; Minecraft's asks OpenGL for a new texture.
        if (id == -1) id = nextId++;
        return id;
    }

    // setFilter
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    @Override
    public void close() {}
}
