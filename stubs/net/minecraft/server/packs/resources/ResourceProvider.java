// Stand-in for Minecraft's ResourceProvider: opens a resource by its location.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    // open: throws FileNotFoundException when there is no such resource
    InputStream m_215595_(ResourceLocation location) throws IOException;

    // openAsReader
    default BufferedReader m_215597_(ResourceLocation location) throws IOException {
        return new BufferedReader(new InputStreamReader(m_215595_(location), StandardCharsets.UTF_8));
    }
}
