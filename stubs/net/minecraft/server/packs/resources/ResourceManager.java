// Stand-in for Minecraft's ResourceManager: the client's resources, read from assets/<namespace>/ on the classpath.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
    static ResourceManager classpath(ClassLoader loader) {
        return location -> {
            InputStream in = loader.getResourceAsStream("assets/" + location.m_135827_() + "/" + location.m_135815_());
            if (in == null) throw new FileNotFoundException(location.toString());
            return in;
        };
    }
}
