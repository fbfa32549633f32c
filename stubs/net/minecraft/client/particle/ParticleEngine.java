// Stand-in for Minecraft's ParticleEngine: the particle providers with their sprite sets, and the live particles.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");
    private final ResourceManager resources;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    public final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(ResourceManager resources) {
        this.resources = resources;
    }

    /** Gives the type's provider its sprites, read from particles/<name>.json (the missing sprite when absent). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.m_7981_(type);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (BufferedReader in = resources.m_215597_(new ResourceLocation(id.m_135827_(), "particles/" + id.m_135815_() + ".json"))) {
            for (JsonElement texture : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("textures")) {
                ResourceLocation name = ResourceLocation.m_135820_(texture.getAsString());
                sprites.add(new TextureAtlasSprite(new ResourceLocation(name.m_135827_(), "particle/" + name.m_135815_())));
            }
        } catch (IOException | RuntimeException e) {
            sprites.clear();
        }
        if (sprites.isEmpty()) sprites.add(new TextureAtlasSprite(MISSING));
        providers.put(type, registration.create(new SpriteSet() {
            public TextureAtlasSprite m_5819_(int age, int lifetime) {
                // Unlike Minecraft, which divides by the lifetime unguarded, a lifetime of zero
                // counts as one and the index is clamped to the last sprite: with 3 sprites and
                // lifetime 20, age 10 gives 10*2/20 = 1 and age 30 gives 3, clamped to 2.
                return sprites.get(Math.min(sprites.size() - 1, age * (sprites.size() - 1) / Math.max(1, lifetime)));
            }

            public TextureAtlasSprite m_213979_(RandomSource random) {
                return sprites.get(random.m_188503_(sprites.size()));
            }
        }));
    }

    /** Makes a particle through the provider of the options' type and adds it; null if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level,
            double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        Particle particle = provider == null ? null : provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        // Goes live at once; Minecraft queues a new particle until the next tick.
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.m_5989_();
        particles.removeIf(particle -> !particle.isAlive());
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
