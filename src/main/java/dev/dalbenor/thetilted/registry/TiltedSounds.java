/*
 * Registers the mod's sound events through one helper, so each entry's registry path and the
 * identifier handed to its SoundEvent come from the same dotted name. Names fall under the
 * ambient, entity.the_tilted and block prefixes, and no SoundEvent is created until REGISTER
 * fires.
 */
package dev.dalbenor.thetilted.registry;

import dev.dalbenor.thetilted.TheTilted;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TiltedSounds {
    /**
     * REGISTER must stay declared above the sound fields: they call register() during static
     * initialisation, and a REGISTER declared below them would still be null at that point, so
     * loading the class would throw.
     */
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "thetilted");

    // Ambient
    public static final RegistryObject<SoundEvent> ROOM_TONE = register("ambient.room_tone");
    public static final RegistryObject<SoundEvent> STATIC_SWELL = register("ambient.static_swell");
    public static final RegistryObject<SoundEvent> HUSH = register("ambient.hush");
    public static final RegistryObject<SoundEvent> CREAK_DOOR = register("ambient.creak_door");
    public static final RegistryObject<SoundEvent> CREAK_FLOOR = register("ambient.creak_floor");
    public static final RegistryObject<SoundEvent> CREAK_HINGE = register("ambient.creak_hinge");
    public static final RegistryObject<SoundEvent> DISTANT_STEP = register("ambient.distant_step");
    public static final RegistryObject<SoundEvent> REWIND = register("ambient.rewind");
    public static final RegistryObject<SoundEvent> RINGING = register("ambient.ringing");
    public static final RegistryObject<SoundEvent> LAST_NIGHT =
            register("ambient.last_night");

    // The Tilted
    public static final RegistryObject<SoundEvent> BREATH = register("entity.the_tilted.breath");
    public static final RegistryObject<SoundEvent> STEP = register("entity.the_tilted.step");
    public static final RegistryObject<SoundEvent> CRAWL = register("entity.the_tilted.crawl");

    // The attack sequence
    public static final RegistryObject<SoundEvent> GRAB = register("entity.the_tilted.grab");
    public static final RegistryObject<SoundEvent> THROW = register("entity.the_tilted.throw");
    public static final RegistryObject<SoundEvent> TAKEN = register("entity.the_tilted.taken");
    public static final RegistryObject<SoundEvent> SCREAM = register("entity.the_tilted.scream");
    public static final RegistryObject<SoundEvent> STUDY_BREATH =
            register("entity.the_tilted.study_breath");
    public static final RegistryObject<SoundEvent> STARTLED =
            register("entity.the_tilted.startled");

    // Knocking, rattling, pounding and breaking
    public static final RegistryObject<SoundEvent> KNOCK_WOOD = register("entity.the_tilted.knock_wood");
    public static final RegistryObject<SoundEvent> KNOCK_GLASS = register("entity.the_tilted.knock_glass");
    public static final RegistryObject<SoundEvent> RATTLE_DOOR = register("entity.the_tilted.rattle_door");
    public static final RegistryObject<SoundEvent> RATTLE_GLASS = register("entity.the_tilted.rattle_glass");
    public static final RegistryObject<SoundEvent> POUND_DOOR = register("entity.the_tilted.pound_door");
    public static final RegistryObject<SoundEvent> POUND_GLASS = register("entity.the_tilted.pound_glass");
    public static final RegistryObject<SoundEvent> BREAK_DOOR = register("entity.the_tilted.break_door");
    public static final RegistryObject<SoundEvent> BREAK_GLASS = register("entity.the_tilted.break_glass");

    // World
    public static final RegistryObject<SoundEvent> DOOR_DRIFT = register("block.door.drift_open");
    public static final RegistryObject<SoundEvent> SNUFF = register("block.torch.snuff");

    private TiltedSounds() {}

    /**
     * For "ambient.hush" this registers the path "ambient.hush" with a supplier that builds the
     * SoundEvent from TheTilted.id("ambient.hush"); the lambda captures name, so the id is only
     * computed when the supplier runs.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return REGISTER.register(name, () -> SoundEvent.m_262824_(TheTilted.id(name)));
    }
}
