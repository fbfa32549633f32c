// Stand-in for Minecraft's ParticleType: a registrable kind of particle.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {}
}
