/*
 * Registers two simple particle types, "breath" and "spit", in the "thetilted" namespace; each
 * supplier passes false to SimpleParticleType and runs only when REGISTER fires.
 */
package dev.dalbenor.thetilted.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TiltedParticles {
    public static final DeferredRegister<ParticleType<?>> REGISTER =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "thetilted");

    public static final RegistryObject<SimpleParticleType> BREATH =
            REGISTER.register("breath", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> SPIT =
            REGISTER.register("spit", () -> new SimpleParticleType(false));

    private TiltedParticles() {}
}
