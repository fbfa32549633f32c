// Stand-in for Minecraft's Registry: the type a registry key names (members go here if the host needs any).
package net.minecraft.core;

public interface Registry<T> {
    net.minecraft.resources.ResourceLocation m_7981_(T value);

    T m_7745_(net.minecraft.resources.ResourceLocation id);

    boolean m_7804_(net.minecraft.resources.ResourceLocation id);

    /** The registry as a lookup of its values by id (the registry itself here). */
    Registry<T> m_255303_();

    Holder<T> m_246971_(net.minecraft.resources.ResourceKey<T> key);
}
