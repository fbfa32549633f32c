/*
 * A client particle whose size, fade and turn all follow its age fraction. The constructor fixes
 * random per-particle values and starts the fade at zero; each tick rebuilds size and fade from
 * that fraction and advances the angle. Provider builds one per spawn with the shared sprite set.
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
 * The thing's breath in the cold: a soft smudge that spreads, drifts up and
 * fades. Cheap, billboarded, and never fully dark.
 */
public final class BreathParticle extends TextureSheetParticle {

    private final float baseSize;
    private final float spin;
    private final float peak;

    private BreathParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites) {
        // The parent gets zero velocity; the caller's vx, vy, vz are written into the fields
        // directly below.
        super(level, x, y, z, 0, 0, 0);
        f_107215_ = vx;
        f_107216_ = vy;
        f_107217_ = vz;
        f_107225_ = 28 + f_107223_.m_188503_(12);
        f_107226_ = -0.006f;
        f_172258_ = 0.93f;
        f_107219_ = false;

        // Kept as a field because each tick scales size from it, not from the current size.
        baseSize = 0.07f + f_107223_.m_188501_() * 0.025f;
        f_107663_ = baseSize;
        // Subtracting 0.5 centres the draw, so the spin can turn either way.
        spin = (f_107223_.m_188501_() - 0.5f) * 0.09f;
        // 6.2831855 is a full turn, so the start angle can be anywhere; the second field starts
        // equal to it.
        f_107231_ = f_107223_.m_188501_() * 6.2831855f;
        f_107204_ = f_107231_;
        peak = 0.34f + f_107223_.m_188501_() * 0.06f;
        f_107230_ = 0.0f;

        f_107227_ = 0.9f;
        f_107228_ = 0.91f;
        f_107229_ = 0.94f;
        m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Clamping keeps the curves below in range even once the ratio passes 1.
        float t = Mth.m_14036_(f_107224_ / (float) f_107225_, 0f, 1f);
        // At t = 0.5 this is about 2.7 times baseSize, at t = 1 it is 3.8 times.
        f_107663_ = baseSize * (1f + 2.8f * (float) Math.pow(t, 0.7)); //it spreads as it cools
        float flash = Mth.m_14036_(t / 0.12f, 0f, 1f);                  //short in, long fade out
        // At t = 0.12 the value is about 0.83 of peak, and at t = 1 it reaches zero.
        f_107230_ = peak * flash * (float) Math.pow(1f - t, 1.5);
        // Copied before the angle moves, so it holds the value from before this tick's step.
        f_107204_ = f_107231_;
        // The multiplier falls from 1 at t = 0 to 0.4 at t = 1.
        f_107231_ += spin * (1f - 0.6f * t);                               //and its spin slows
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        int light = super.m_6355_(partialTick);
        // Raises the first unpacked light part to at least 3 and keeps the second before
        // repacking.
        return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(light), 3), LightTexture.m_109894_(light));
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public @Nullable Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                          double x, double y, double z,
                                          double vx, double vy, double vz) {
            return new BreathParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
