// Stand-in for Minecraft's ClientLevel: the client's copy of a server level, on the same block map and clock.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.m_46472_(), true, server);
        this.server = server;
    }

    /** Takes the server level's clock and weather (as the time packets would), then ticks the entities. */
    @Override
    public void tickEntities() {
        gameTime = server.gameTime;
        dayTime = server.dayTime;
        raining = server.raining;
        thundering = server.thundering;
        super.tickEntities();
    }

    // getSkyDarken: the sky's brightness, 0.2 at midnight to 1 by day, dimmed by rain and thunder
    public float m_104805_(float partialTick) {
        if (m_6042_().m_63967_()) return 1.0F;
        double sun = (m_46468_() + partialTick) % 24000 / 24000.0 - 0.25;
        double light = Math.max(0, Math.min(1, Math.cos(sun * 2 * Math.PI) * 2 + 0.5));
        // Rain and thunder dim the sky at full strength at once; Minecraft's scales this by the
        // rain and thunder levels, which fade in and out.
        if (raining) light *= 1 - 5 / 16.0;
        if (raining && thundering) light *= 1 - 5 / 16.0;
        return (float) light * 0.8F + 0.2F;
    }

    // addParticle
    @Override
    public void m_7106_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.m_91087_().particleEngine.createParticle(options, this, x, y, z, xd, yd, zd);
    }

    // playSound: on the client only the local player's own sounds play here; the rest come from the server
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except == Minecraft.m_91087_().f_91074_) playLocalSound(x, y, z, sound, source, volume, pitch);
    }

    /** Plays a sound at a point through the sound manager (where a sound sent by the server arrives). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), source, volume, pitch, f_46441_,
                false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
