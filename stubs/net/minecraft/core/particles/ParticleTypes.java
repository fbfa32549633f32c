// Stand-in for Minecraft's ParticleTypes: the vanilla particle types The Tilted uses.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false); // smoke
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false); // block
}
