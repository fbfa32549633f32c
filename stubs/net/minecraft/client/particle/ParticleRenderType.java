// Stand-in for Minecraft's ParticleRenderType: how a group of particles is drawn.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    // PARTICLE_SHEET_TRANSLUCENT
    ParticleRenderType f_107431_ = new ParticleRenderType() {};
}
