// Stand-in for Minecraft's SoundEngine: keeps the playing sounds and ticks the tickable ones; no audio.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    // instanceToChannel
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> f_120226_ = new HashMap<>();

    /** Posts PlaySoundEvent, then starts the sound unless it was dropped or is silent and may not start so. */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        sound = event.getSound();
        if (sound == null) return;
        float volume = m_120327_(sound);
        if (volume == 0.0F && !sound.m_7784_()) return;
        ChannelAccess.ChannelHandle handle = new ChannelAccess.ChannelHandle();
        handle.m_120154_(channel -> channel.m_83666_(volume));
        f_120226_.put(sound, handle);
    }

    public void stop(SoundInstance sound) {
        f_120226_.remove(sound);
    }

    public void stopAll() {
        f_120226_.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return f_120226_.containsKey(sound);
    }

    /** Ticks the tickable sounds (dropping stopped ones) and ends one-shots, which take no time without audio. */
    public void tick(boolean paused) {
        if (paused) return;
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : List.copyOf(f_120226_.entrySet())) {
            SoundInstance sound = entry.getKey();
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) f_120226_.remove(sound);
                else entry.getValue().m_120154_(channel -> channel.m_83666_(m_120327_(sound)));
            } else if (!sound.isLooping()) {
                f_120226_.remove(sound);
            }
        }
    }

    // calculateVolume of a sound
    private float m_120327_(SoundInstance sound) {
        return calculateVolume(sound.getVolume(), sound.m_8070_());
    }

    private float calculateVolume(float volume, SoundSource source) {
        // The source is ignored. Minecraft also multiplies by that category's volume setting
        // before clamping to 0..1.
        return Math.max(0.0F, Math.min(1.0F, volume));
    }
}
