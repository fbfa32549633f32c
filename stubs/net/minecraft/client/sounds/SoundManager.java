// Stand-in for Minecraft's SoundManager: the client's front to the sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine engine = new SoundEngine();

    // play
    public void m_120367_(SoundInstance sound) { engine.play(sound); }

    // stop
    public void m_120399_(SoundInstance sound) { engine.stop(sound); }

    // isActive
    public boolean m_120403_(SoundInstance sound) { return engine.isActive(sound); }

    public void stopAll() { engine.stopAll(); }

    public void tick(boolean paused) { engine.tick(paused); }
}
