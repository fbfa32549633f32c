// Stand-in for Minecraft's RegistryAccess: finds a registry by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface RegistryAccess {
    // registryOrThrow
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);
}
