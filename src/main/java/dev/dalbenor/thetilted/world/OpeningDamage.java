/*
 * Captures the exact block states of a closed door or window fill so a creature can break it
 * later, and rechecks those states at every later step. capture builds the record only for a
 * loaded, intact opening whose parts hold no block entity and can be broken, and it requires a
 * door's two halves to agree. valid combines unchanged with the config, gamerule, aversion and
 * distance checks. breakBlocks fires Forge's griefing and destroy events and breaks each part that
 * still matches. It returns a Broken record only once cleared holds; openedSameDoor and cleared
 * tell a door that was merely opened, or an opening now gone, apart from other changes.
 */
package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

/**
 * The captured blocks of an opening a creature may break. Any later change to
 * those blocks invalidates the break.
 */
public record OpeningDamage(ResourceKey<Level> dimension,
                            Openings.Opening opening, List<BlockPos> parts, List<BlockState> states) {
    /**
     * Returns null unless the opening is currently breakable, closed and not a hole. The parts
     * come from Mimicry.partsOf, so a door yields its lower then upper half and a window fill its
     * single block.
     */
    @Nullable
    public static OpeningDamage capture(ServerLevel level, Openings.Opening opening) {
        if (!level.m_46749_(opening.pos())) return null;
        BlockState state = level.m_8055_(opening.pos());
        boolean breakableType = opening.type() == Openings.Type.DOOR
                ? state.m_204336_(BlockTags.f_13095_)
                : Openings.isWindowFill(state);
        if (!breakableType || opening.isOpenDoor(level) || opening.isHole(level)) return null;
        List<BlockPos> parts = List.copyOf(Mimicry.partsOf(level, opening.pos()));
        // Any unloaded part, any part holding a block entity, or any part with negative destroy
        // speed (unbreakable) rejects the capture.
        if (parts.stream().anyMatch(p -> !level.m_46749_(p)
                || level.m_8055_(p).m_155947_()
                || level.m_8055_(p).m_60800_(level, p) < 0)) return null;
        if (opening.type() == Openings.Type.DOOR) {
            // Both halves must form one consistent double-door.
            BlockState upper = level.m_8055_(opening.pos().m_7494_());
            // The opening position must be the lower half, so an opening recorded at an upper half
            // is rejected here.
            if (!(state.m_60734_() instanceof DoorBlock)
                    || state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || !upper.m_60713_(state.m_60734_())
                    || upper.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.UPPER
                    || upper.m_61143_(DoorBlock.f_52726_) != state.m_61143_(DoorBlock.f_52726_)
                    || upper.m_61143_(DoorBlock.f_52728_) != state.m_61143_(DoorBlock.f_52728_)
                    || upper.m_61143_(DoorBlock.f_52727_) != state.m_61143_(DoorBlock.f_52727_)
                    || upper.m_61143_(DoorBlock.f_52729_) != state.m_61143_(DoorBlock.f_52729_)) return null;
        }
        // States are read after every check and in the same order as parts, so states.get(i)
        // always describes parts.get(i).
        return new OpeningDamage(level.m_46472_(), opening, parts, parts.stream().map(level::m_8055_).toList());
    }

    /**
     * Any property change counts, even a door swinging open, since whole states are compared.
     */
    public boolean unchanged(ServerLevel level) {
        if (!level.m_46472_().equals(dimension)) return false;
        for (int i = 0; i < parts.size(); i++) {
            if (!level.m_46749_(parts.get(i)) || !level.m_8055_(parts.get(i)).equals(states.get(i))) return false;
        }
        return true;
    }

    /**
     * Whether the same door is still there and now open. Apart from its open and
     * powered state, every half must match what was captured.
     */
    public boolean openedSameDoor(ServerLevel level) {
        if (opening.type() != Openings.Type.DOOR || !level.m_46472_().equals(dimension)) return false;
        for (int i = 0; i < parts.size(); i++) {
            if (!level.m_46749_(parts.get(i))) return false;
            BlockState current = level.m_8055_(parts.get(i));
            BlockState original = states.get(i);
            // A door that is closed again fails here, so swinging back to the captured state
            // returns false.
            if (!current.m_60713_(original.m_60734_()) || !current.m_61143_(DoorBlock.f_52727_)) return false;
            // Copying the captured open and powered values onto the current state makes the
            // equality test ignore just those two properties.
            BlockState withoutOpen = current.m_61124_(DoorBlock.f_52727_, original.m_61143_(DoorBlock.f_52727_))
                    .m_61124_(DoorBlock.f_52729_, original.m_61143_(DoorBlock.f_52729_));
            if (!withoutOpen.equals(original)) return false;
        }
        return true;
    }

    /**
     * Each part must equal the block its captured fluid leaves behind: air for a dry block, the
     * fluid's block for a waterlogged one.
     */
    public boolean cleared(ServerLevel level) {
        if (!level.m_46472_().equals(dimension)) return false;
        for (int i = 0; i < parts.size(); i++) {
            if (!level.m_46749_(parts.get(i)) || !level.m_8055_(parts.get(i)).equals(states.get(i).m_60819_().m_76188_())) return false;
        }
        return true;
    }

    public boolean valid(ServerLevel level, TiltedEntity creature) {
        AversionField territory = AversionField.capture(level, creature.aversion(), opening.pos(), 4);
        // The distance is squared, so 16.0 means within 4 blocks of the opening's surface; both
        // the creature's block and the opening must pass the aversion sampled within 4 of the
        // opening.
        if (!unchanged(level) || !creature.m_6084_() || creature.m_9236_() != level
                || !TiltedConfig.SERVER.breakIns.get() || !territory.permits(creature.m_20183_()) || !territory.permits(opening.pos())
                || !level.m_46469_().m_46207_(GameRules.f_46132_) || opening.isBlocked(level)
                || opening.isOpenDoor(level) || creature.m_20238_(opening.surface(level)) > 16.0D) return false;
        for (int i = 0; i < parts.size(); i++) {
            BlockState state = states.get(i);
            BlockPos pos = parts.get(i);
            // Checks run against the captured states, but a block entity now present in the world
            // also rejects.
            if (state.m_155947_() || level.m_7702_(pos) != null
                    || state.m_60800_(level, pos) < 0 || !state.canEntityDestroy(level, pos, creature)) return false;
        }
        return true;
    }

    /** Only the opening itself is broken. */
    @Nullable
    public TiltedData.Broken breakBlocks(ServerLevel level, TiltedEntity creature) {
        // Snapshot taken before any event fires, so a listener that moves or re-places the
        // creature is noticed.
        int placement = creature.placementVersion();
        Vec3 origin = creature.m_20182_();
        // Validity, placement version and the creature's position are rechecked
        // before and after every event, not only once.
        BooleanSupplier stillValid = () -> valid(level, creature)
                && creature.placementVersion() == placement
                && creature.m_20182_().m_82557_(origin) <= 0.09D;
        // A squared distance of 0.09 allows 0.3 blocks of drift; validity is rechecked after the
        // griefing event because listeners may change blocks.
        if (!stillValid.getAsBoolean() || !ForgeEventFactory.getMobGriefingEvent(level, creature)
                || !stillValid.getAsBoolean()) return null;
        for (int i = 0; i < parts.size(); i++) {
            // Any cancelled destroy event aborts while nothing is broken yet, since breaking
            // happens only in the loop below.
            if (!ForgeEventFactory.onEntityDestroyBlock(creature, parts.get(i), states.get(i)) || !stillValid.getAsBoolean()) return null;
        }
        if (!stillValid.getAsBoolean()) return null;
        // Blocks are destroyed without drops and attributed to the creature.
        for (int i = 0; i < parts.size(); i++) {
            // Only break a block that still matches its captured state.
            if (level.m_8055_(parts.get(i)).equals(states.get(i))) level.m_46953_(parts.get(i), false, creature);
        }
        // If a listener or neighbour update left any part not cleared, null is returned even
        // though other parts may already be gone.
        return cleared(level) ? new TiltedData.Broken(level.m_46472_(), parts, states) : null;
    }
}
