// Stand-in for Minecraft's TagKey: names a tag in a registry (membership is decided by the world stand-in).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> vanilla(String registry, String path) {
        return new TagKey<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", registry)), new ResourceLocation("minecraft", path));
    }
}
