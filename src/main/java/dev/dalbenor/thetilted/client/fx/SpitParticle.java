/*
 * Spawns and animates a spit droplet particle: Provider builds one from the sprite set, and the
 * constructor randomizes speed, size, lifetime and roll. Each tick it falls and spins until it
 * first touches ground; it then stops, widens, switches sprite, fades over 26 ticks and removes
 * itself.
 */
package dev.dalbenor.thetilted.client.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A spit droplet: it tumbles along a gravity arc, and once it lands it stops, spreads out,
 * switches to the flat sprite and fades away.
 */
public final class SpitParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float baseSize;
    private boolean landed;
    private int landedAt;

    private SpitParticle(ClientLevel level, double x, double y, double z, double vx, double vy,
                         double vz, SpriteSet sprites) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;
        // Scales the spawn velocity by a random 0.85 to 1.15, so droplets from one burst spread
        // apart.
        float spread = 0.85F + f_107223_.m_188501_() * 0.30F;
        this.f_107215_ = vx * spread;
        this.f_107216_ = vy * spread;
        this.f_107217_ = vz * spread;
        // Lifetime is 40 to 69 ticks, and it can also end the landed fade early.
        this.f_107225_ = 40 + f_107223_.m_188503_(30);
        this.f_107226_ = 0.07F; // it arcs
        this.f_172258_ = 0.985F;
        this.f_107219_ = true;
        // Kept so the landed size can be derived from it: 0.06 spreads to 0.114.
        this.baseSize = 0.045F + f_107223_.m_188501_() * 0.060F;
        this.f_107663_ = baseSize;
        this.f_107227_ = 0.17F;
        this.f_107228_ = 0.035F;
        this.f_107229_ = 0.035F;
        this.f_107230_ = 0.95F;
        this.f_107231_ = f_107223_.m_188501_() * (float) Math.PI * 2.0F;
        this.f_107204_ = f_107231_;
        // Picks sprite 0 or 1, leaving index 2 for the landed look.
        this.m_108337_(sprites.m_5819_(f_107223_.m_188503_(2), 2));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Runs only on the first grounded tick, so landedAt is not reset while it lies there.
        if (!landed && f_107218_) {
            landed = true;
            landedAt = f_107224_;
            this.f_107215_ = 0.0;
            this.f_107216_ = 0.0;
            this.f_107217_ = 0.0;
            this.f_107663_ = baseSize * 1.9F; // it spreads as it lies there
            this.m_108337_(sprites.m_5819_(2, 2)); // the flat tile
        }
        if (landed) {
            // Thirteen ticks after landing gives 0.5, so alpha is 0.475; at 26 it reaches 1 and
            // the particle is removed.
            float since = (f_107224_ - landedAt) / 26.0F;
            this.f_107230_ = 0.95F * Mth.m_14036_(1.0F - since, 0.0F, 1.0F);
            if (since >= 1.0F) {
                this.m_107274_();
            }
        } else {
            // Copies the roll before advancing it so frames can interpolate; once landed the roll
            // stays frozen.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += 0.15F; // tumbling through the air
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        // keeps a minimum block light of 3 so it never renders fully dark
        int packed = super.m_6355_(partialTick);
        // Raises only the block-light part to at least 3 and keeps the sky part.
        return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(packed), 3), LightTexture.m_109894_(packed));
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x,
                                double y, double z, double vx, double vy, double vz) {
            return new SpitParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
