/*
 * Turns Forge game-bus events into calls on the Director singleton, plus a few direct rules.
 * Server start and stop create and end the Director, and END-phase server ticks drive it. Most
 * handlers return early unless Director.get().running() is true. Player, block, sound and sleep
 * events become Director notifications. Mimic blocks recorded in TiltedData are shielded from
 * normal breaking, explosions and pistons. Falls and attacks are filtered while Cost reports a
 * player as protected after a throw, and OtherMonsters decides which hostile spawns and saved
 * entities are dropped.
 */
package dev.dalbenor.thetilted;

import dev.dalbenor.thetilted.command.TiltedCommand;
import dev.dalbenor.thetilted.director.Cost;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.OtherMonsters;
import dev.dalbenor.thetilted.world.Shelter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Game-bus listeners.
 */
public final class TiltedEvents {

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        // Starting here, once the server has finished loading, gives the Director a live server;
        // serverStopping below is its counterpart.
        Director.start(event.getServer());
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        Director.stop();
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        TiltedCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in a START and an END phase; filtering to END runs the Director once
        // per tick, after the world has updated.
        if (event.phase == TickEvent.Phase.END) Director.get().tick();
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match both narrows to server players and binds the variable; login is
        // ignored while the Director is not running.
        if (event.getEntity() instanceof ServerPlayer player && Director.get().running()) {
            Director.get().onLogin(player);
        }
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && Director.get().running()) {
            Director.get().onLogout(player);
        }
    }

    @SubscribeEvent
    public void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && Director.get().running()) {
            Director.get().onDimensionChange(player);
        }
    }

    // Sleep interference

    @SubscribeEvent
    public void trySleep(PlayerSleepInBedEvent event) {
        // All three conditions must hold; preventsSleep is only asked for server players while the
        // Director runs.
        if (event.getEntity() instanceof ServerPlayer player
                && Director.get().running()
                && Director.get().preventsSleep(player, event.getPos())) {
            // NOT_SAFE is the refusal vanilla gives when monsters are near, so the player stays
            // awake and gets that message.
            event.setResult(Player.BedSleepingProblem.NOT_SAFE);
        }
    }

    @SubscribeEvent
    public void sleptThrough(SleepFinishedTimeEvent event) {
        // Fires when a night is skipped by sleeping. Each player the level returns who passes the
        // check below, and whose optional bed position is present, is reported to onSlept with
        // that position.
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5803_()) {
                player.m_21257_().ifPresent(bed -> Director.get().onSlept(player, bed));
            }
        }
    }

    // Base knowledge

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void placed(BlockEvent.EntityPlaceEvent event) {
        // At LOWEST priority this runs after the other listeners, and a placement that another
        // listener cancelled never reaches it.
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        // Multi-block placements report each replaced snapshot position as a plain change, in
        // addition to the event's own position handled below.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiple) {
            for (BlockSnapshot snapshot : multiple.getReplacedBlockSnapshots()) {
                Director.get().onBlockChanged(level, snapshot.getPos());
            }
        }
        // Placements by a server player are credited to that player; any other source, including
        // no entity at all, counts as an anonymous change.
        if (event.getEntity() instanceof ServerPlayer player) {
            Director.get().onBlockPlaced(player, event.getPos());
        } else {
            Director.get().onBlockChanged(level, event.getPos());
        }
    }

    // Mimic blocks vanish without dropping anything.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void broken(BlockEvent.BreakEvent event) {
        // HIGH priority lets this run before trackBroken; once cancelled here, the break never
        // reaches that LOWEST listener, so mimic breaks are not counted as player breaks.
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        TiltedData data = Director.get().data();
        BlockPos pos = event.getPos();
        if (!data.isMimic(level.m_46472_(), pos, event.getState())) return;
        // Cancelling stops the normal break and its drops; the block is then removed by the call
        // at the end instead.
        event.setCanceled(true);
        Director.get().onBlockChanged(level, pos);
        // A mimic piece can span several positions, so the record for each part from
        // Mimicry.partsOf is cleared, leaving no stale record for a later block there.
        for (BlockPos part : Mimicry.partsOf(level, pos)) {
            data.removeMimic(level.m_46472_(), part);
        }
        level.m_46961_(pos, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void trackBroken(BlockEvent.BreakEvent event) {
        // getPlayer is checked as ServerPlayer, so breaks by other player types are not tracked.
        if (event.getPlayer() instanceof ServerPlayer player && Director.get().running()) {
            Director.get().onBlockBroken(player, event.getPos());
        }
    }

    @SubscribeEvent
    public void spawnSet(PlayerSetSpawnEvent event) {
        BlockPos pos = event.getNewSpawn();
        // getNewSpawn is null when a spawn point is being cleared, and that case is ignored.
        if (pos == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A spawn set in another dimension is ignored, because the block test below reads the
        // player's current level.
        if (!Director.get().running() || event.getSpawnLevel() != player.m_9236_().m_46472_()) return;
        // Only a spawn on a block carrying this tag is reported as a bed.
        if (player.m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13038_)) {
            Director.get().onBedSet(player, pos);
        }
    }

    @SubscribeEvent
    public void knock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().f_46443_) return;
        // Only the START action counts, so holding the button to mine gives one knock instead of
        // one per mining update.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !Director.get().running()) return;
        var state = event.getLevel().m_8055_(event.getPos());
        // The glass result is worked out once and passed on, so the Director can tell glass knocks
        // apart from the three tag matches.
        boolean glass = Shelter.isGlass(state);
        if (state.m_204336_(BlockTags.f_13095_) || state.m_204336_(BlockTags.f_13102_) || glass
                || state.m_204336_(BlockTags.f_13055_)) {
            Director.get().onPlayerKnock(player, event.getPos(), glass);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void doorUsed(PlayerInteractEvent.RightClickBlock event) {
        // LOWEST priority means the use-block result checked below is final after other listeners.
        if (event.getLevel().f_46443_ || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!Director.get().running()) return;
        BlockState before = level.m_8055_(event.getPos());
        // Requiring the door property means the property reads in the delayed check cannot fail on
        // a block that lacks it.
        if (!before.m_204336_(BlockTags.f_13095_) || !before.m_61138_(DoorBlock.f_52727_)) return;
        // With use-block denied the block will not react, so there would be no change to detect.
        if (event.getUseBlock() == Event.Result.DENY) return;
        // The event fires once per hand; limiting it to the main hand avoids scheduling two checks
        // for one click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockPos pos = event.getPos().m_7949_();
        Director director = Director.get();
        // the door only changes after this event; compare a tick later
        director.later(player, 1, () -> {
            BlockState now = level.m_8055_(pos);
            // The door counts as used only if the same block is still there and the property has
            // flipped. For example, closed before and open a tick later reports onDoorUsed; a
            // replaced block or unchanged property reports nothing.
            if (now.m_60713_(before.m_60734_())
                    && now.m_61143_(DoorBlock.f_52727_) != before.m_61143_(DoorBlock.f_52727_)) {
                director.onDoorUsed(player, pos);
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void bellSound(PlayLevelSoundEvent.AtPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        // Only one specific sound is considered, and a null sound is skipped before it is
        // dereferenced.
        if (event.getSound() == null || event.getSound().m_203334_() != SoundEvents.f_11699_) return;
        // Written as a negated comparison so that a NaN volume is rejected along with zero and
        // negative ones.
        if (!(event.getNewVolume() > 0.0F)) return;
        BlockPos pos = BlockPos.m_274446_(event.getPosition());
        // The sound must come from the block type checked here, so the same sound from any other
        // source is ignored.
        if (level.m_8055_(pos).m_60713_(Blocks.f_50680_)) Director.get().onBellRung(level, pos);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void noteBlock(NoteBlockEvent.Play event) {
        if (event.getLevel() instanceof ServerLevel level && Director.get().running()) {
            Director.get().onNoteBlock(level, event.getPos());
        }
    }

    @SubscribeEvent
    public void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        TiltedData data = Director.get().data();
        // Mimic positions are taken off the explosion's list, so the explosion neither destroys
        // nor drops them; each is unrecorded and removed here directly. Returning true from the
        // predicate is what drops the position from the list.
        event.getAffectedBlocks().removeIf(pos -> {
            if (!data.isMimic(level.m_46472_(), pos, level.m_8055_(pos))) return false;
            data.removeMimic(level.m_46472_(), pos);
            level.m_7471_(pos, false); // no loot
            return true;
        });
    }

    @SubscribeEvent
    public void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Director.get().running()) return;
        PistonStructureResolver structure = event.getStructureHelper();
        // When the helper is missing or the check on it fails, no mimic check is done and the
        // event goes ahead.
        if (structure == null || !structure.m_60422_()) return;
        TiltedData data = Director.get().data();
        // Both position lists from the resolver are scanned; a mimic in either cancels the whole
        // piston action.
        for (BlockPos p : structure.m_60436_()) {
            if (data.isMimic(level.m_46472_(), p, level.m_8055_(p))) {
                event.setCanceled(true); // a piston never moves a mimic
                return;
            }
        }
        for (BlockPos p : structure.m_60437_()) {
            if (data.isMimic(level.m_46472_(), p, level.m_8055_(p))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // Protection after being thrown.

    /** While protected after a throw, a fall counts as at most two blocks. */
    @SubscribeEvent
    public void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && Director.get().running()
                && Cost.protectedAfterThrow(player, Director.get().gameTime())) {
            // Worked example: a 20-block fall while protected is cut to 2, which stays under the
            // three blocks vanilla lets a player fall without damage; a 1.5-block fall is kept as
            // is.
            event.setDistance(Math.min(event.getDistance(), 2f));
        }
    }

    /**
     * While protected after a throw, only damage that bypasses invulnerability
     * reaches the player.
     */
    @SubscribeEvent
    public void landingHarm(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !Director.get().running()) return;
        // Damage carrying this tag is let through before the protection check, so protection never
        // blocks it.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (Cost.protectedAfterThrow(player, Director.get().gameTime())) {
            event.setCanceled(true);
        }
    }

    // The monster ban. Nothing else hostile spawns, and hostiles left in an
    // old world go quietly.

    @SubscribeEvent
    public void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) return;
        // Only entities read from a save are tested here; freshly spawned ones go through the
        // spawn handlers below instead.
        if (event.loadedFromDisk() && OtherMonsters.leftoverFromSave(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // a Tilted that joins on its own is handed to the director a tick later
        if (event.getEntity() instanceof TiltedEntity tilted && Director.get().running()) {
            // running() is checked now, while the delayed task fetches Director.get() again when
            // it runs a tick later.
            Director.get().later(1, () -> Director.get().adoptStray(tilted));
        }
    }

    @SubscribeEvent
    public void spawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        // spawns that skip this check are caught by finalizeSpawn below
        if (!OtherMonsters.chosen(event.getSpawnType())
                && OtherMonsters.keptOut(event.getEntityType(), event.getLevel())) {
            // DENY fails the placement check, so the spawn does not happen; spawn types
            // OtherMonsters counts as chosen skip the check entirely.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!OtherMonsters.keptOut(event.getEntity())) return;
        // Kept-out entities from a chosen spawn type are marked by OtherMonsters instead of
        // cancelled; all other kept-out spawns are cancelled.
        if (OtherMonsters.chosen(event.getSpawnType())) {
            OtherMonsters.markChosen(event.getEntity());
        } else {
            event.setSpawnCancelled(true);
        }
    }
}
