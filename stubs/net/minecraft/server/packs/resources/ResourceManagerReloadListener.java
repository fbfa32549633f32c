// Stand-in for Minecraft's ResourceManagerReloadListener: runs again whenever the resources reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
