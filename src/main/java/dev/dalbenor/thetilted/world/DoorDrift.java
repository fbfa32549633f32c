/*
 * Records both halves of a door and later changes the door only if those exact states are still in
 * the world. capture rejects anything but a consistent, tagged two-half door. apply sets the door
 * open or shut when the aversion allows it and nobody watches, while openBy goes through the door
 * block's own method after a mob griefing check. Both rely on unchanged to compare the live states
 * with the captured ones.
 */
package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

/** Captured states of both halves of a door, used to move it only if nothing changed. */
public record DoorDrift(BlockPos lowerPos, BlockState lower, BlockState upper) {
    @Nullable
    public static DoorDrift capture(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_())) return null;
        BlockState lower = level.m_8055_(pos);
        BlockState upper = level.m_8055_(pos.m_7494_());
        // Returns null unless the lower block is a DoorBlock in BlockTags.f_13095_, the halves are
        // its LOWER and UPPER parts, f_52729_ is false on both, and both halves agree on f_52726_,
        // f_52728_ and f_52727_.
        if (!(lower.m_60734_() instanceof DoorBlock)
                || !lower.m_204336_(BlockTags.f_13095_)
                || lower.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                || !upper.m_60713_(lower.m_60734_())
                || upper.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.UPPER
                || lower.m_61143_(DoorBlock.f_52729_)
                || upper.m_61143_(DoorBlock.f_52729_)
                || upper.m_61143_(DoorBlock.f_52726_)
                        != lower.m_61143_(DoorBlock.f_52726_)
                || upper.m_61143_(DoorBlock.f_52728_)
                        != lower.m_61143_(DoorBlock.f_52728_)
                || upper.m_61143_(DoorBlock.f_52727_)
                        != lower.m_61143_(DoorBlock.f_52727_)) return null;
        return new DoorDrift(pos.m_7949_(), lower, upper);
    }

    public boolean apply(ServerLevel level, TiltedData data, boolean open) {
        BlockPos upperPos = lowerPos.m_7494_();
        AversionField territory = AversionField.capture(level,
                data.quirks().aversion, lowerPos, 1);
        // All checks run before either write; the last one makes a call for the state the door
        // already has return false.
        if (!territory.permits(lowerPos) || !territory.permits(upperPos)
                || !unchanged(level)
                || Watchers.anyoneSeesBlock(level, lowerPos)
                || Watchers.anyoneSeesBlock(level, upperPos)
                || lower.m_61143_(DoorBlock.f_52727_) == open) return false;
        level.m_7731_(lowerPos, lower.m_61124_(DoorBlock.f_52727_, open), 10);
        level.m_7731_(upperPos, upper.m_61124_(DoorBlock.f_52727_, open), 10);
        level.m_142346_(null, open ? GameEvent.f_157796_ : GameEvent.f_157793_,
                lowerPos);
        return true;
    }

    public boolean unchanged(ServerLevel level) {
        return level.m_46749_(lowerPos) && level.m_46749_(lowerPos.m_7494_())
                && level.m_8055_(lowerPos).equals(lower)
                && level.m_8055_(lowerPos.m_7494_()).equals(upper);
    }

    public boolean openBy(ServerLevel level, TiltedEntity creature) {
        // Placement version and position are taken before the griefing event, so the recheck
        // catches a creature moved in the meantime; an m_82557_ from the origin above 0.09 cancels
        // the open.
        int placement = creature.placementVersion();
        Vec3 origin = creature.m_20182_();
        // The griefing event may change the world or move the creature,
        // so everything is checked again after it.
        if (!canOpen(level, creature)
                || !ForgeEventFactory.getMobGriefingEvent(level, creature)
                || !canOpen(level, creature)
                || creature.placementVersion() != placement
                || creature.m_20182_().m_82557_(origin) > 0.09D) return false;
        ((DoorBlock) lower.m_60734_())
                .m_153165_(creature, level, lower, lowerPos, true);
        // Success is read back from the world: true only if lowerPos still holds this door block
        // with f_52727_ set after the call.
        return level.m_8055_(lowerPos).m_60713_(lower.m_60734_())
                && level.m_8055_(lowerPos).m_61143_(DoorBlock.f_52727_);
    }

    private boolean canOpen(ServerLevel level, TiltedEntity creature) {
        // A travel range of 4 makes the jukebox scan reach 4 + 24 + 2 = 30 blocks; both the door
        // and the creature's own position must be free of pressure, and the creature's m_20238_ to
        // the door centre must be below 9.0.
        AversionField territory = AversionField.capture(level,
                creature.aversion(), lowerPos, 4);
        return creature.m_6084_() && creature.m_9236_() == level
                && unchanged(level) && territory.permits(lowerPos)
                && territory.permits(creature.m_20183_())
                && level.m_46469_().m_46207_(GameRules.f_46132_)
                && !lower.m_61143_(DoorBlock.f_52727_)
                && !lower.m_61143_(DoorBlock.f_52729_)
                && creature.m_20238_(Vec3.m_82512_(lowerPos)) < 9.0D;
    }
}
