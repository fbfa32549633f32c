// Stand-in for Forge's PlayLevelSoundEvent: a sound about to be played in a level.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

@Cancelable
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    @Nullable private final Holder<SoundEvent> sound;
    private final float volume;

    protected PlayLevelSoundEvent(Level level, @Nullable Holder<SoundEvent> sound, float volume) {
        this.level = level;
        this.sound = sound;
        this.volume = volume;
    }

    public Level getLevel() { return level; }
    @Nullable public Holder<SoundEvent> getSound() { return sound; }
    /**
     * Fixed at construction here, while Forge lets listeners change it with setNewVolume.
     */
    public float getNewVolume() { return volume; }

    /** A sound played at a point. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, @Nullable Holder<SoundEvent> sound, float volume) {
            super(level, sound, volume);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
