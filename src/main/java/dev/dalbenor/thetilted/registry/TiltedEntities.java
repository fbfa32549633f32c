/*
 * Registers the single entity type "the_tilted" in the "thetilted" namespace; the builder runs
 * only when REGISTER fires and creates instances through TiltedEntity's constructor reference.
 */
package dev.dalbenor.thetilted.registry;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TiltedEntities {
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "thetilted");

    /**
     * The last builder step receives the string form of TheTilted.id("the_tilted"), which matches
     * the registry path given above.
     */
    public static final RegistryObject<EntityType<TiltedEntity>> TILTED =
            REGISTER.register(
                    "the_tilted",
                    () -> EntityType.Builder.m_20704_(TiltedEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.95F)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20712_(TheTilted.id("the_tilted").toString()));

    private TiltedEntities() {}
}
