// Stand-in for Mojang's audio Channel: holds the volume a playing sound was given; no audio plays.
package com.mojang.blaze3d.audio;

public class Channel {
    public float volume;

    // setVolume
    public void m_83666_(float volume) { this.volume = volume; }
}
