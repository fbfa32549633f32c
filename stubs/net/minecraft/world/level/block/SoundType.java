// Stand-in for Minecraft's SoundType: the volume, pitch and sounds of a block's material.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56736_ = of("wood"); // wood
    public static final SoundType STONE = of("stone");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GLASS = of("glass");
    public static final SoundType METAL = of("metal");
    public static final SoundType WOOL = of("wool");

    private final float volume, pitch;
    private final SoundEvent breakSound, stepSound;

    /**
     * Only the break and step sounds are kept here, while Minecraft's SoundType also holds place,
     * hit and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1f, 1f, sound("block." + material + ".break"), sound("block." + material + ".step"));
    }

    private static SoundEvent sound(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }

    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public SoundEvent m_56776_() { return stepSound; }
    public SoundEvent breakSound() { return breakSound; }
}
