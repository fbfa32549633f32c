// Stand-in for Minecraft's SoundInstance: one sound to play, with its id, category, place and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    // getLocation
    ResourceLocation m_7904_();

    // getSource
    SoundSource m_8070_();

    // getX, getY, getZ
    double m_7772_();
    double m_7780_();
    double m_7778_();

    float getVolume();

    boolean isLooping();

    // canStartSilent
    default boolean m_7784_() { return false; }

    enum Attenuation { NONE, LINEAR }
}
