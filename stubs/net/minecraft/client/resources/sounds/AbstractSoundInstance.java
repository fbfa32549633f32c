// Stand-in for Minecraft's AbstractSoundInstance: the fields of a sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float f_119573_ = 1.0F;  // volume
    protected float f_119574_ = 1.0F;  // pitch
    protected double x, y, z;
    protected boolean f_119578_;       // looping
    protected int f_119579_;           // delay
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;  // attenuation
    protected boolean f_119582_;       // relative

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override public ResourceLocation m_7904_() { return location; }
    @Override public SoundSource m_8070_() { return source; }
    @Override public double m_7772_() { return x; }
    @Override public double m_7780_() { return y; }
    @Override public double m_7778_() { return z; }
    /**
     * Returns the stored field as is; Minecraft's getVolume multiplies it by a sample of the
     * resolved sound's volume, drawn with this instance's random.
     */
    @Override public float getVolume() { return f_119573_; }
    @Override public boolean isLooping() { return f_119578_; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + location + "]"; }
}
