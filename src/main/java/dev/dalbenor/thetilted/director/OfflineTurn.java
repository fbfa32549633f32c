/*
 * Turns time away from the server into a count of owed actions and spends them on changes around
 * the player's recorded base. owe converts the logout timestamp into pendingTurnActions, and
 * takeIfReady later spends that debt once the base area is loaded; simulate and sleepTurn skip the
 * debt and act at once. All of them go through perform, which builds a menu of actions allowed by
 * the escalation and griefing rules and runs some of them, each guarded so a failure is only
 * logged.
 */
package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.world.DoorDrift;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Snuffing;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.TheCopy;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * Changes the world around a player's base while they are away or asleep.
 */
final class OfflineTurn
{
    private OfflineTurn()
    {
    }

    /**
     * Turn the time since the last logout into owed actions.
     */
    static void owe(final Profile profile)
    {
        // With the turn switched off, both the logout stamp and any debt are dropped, so the
        // absence before this call is never billed later.
        if (!TiltedConfig.SERVER.offlineTurn.get())
        {
            profile.lastLogoutMillis = 0;
            profile.pendingTurnActions = 0;
            return;
        }
        // Zero or less means no logout was recorded, or it was already counted.
        if (profile.lastLogoutMillis <= 0)
        {
            return;
        }
        final long away = System.currentTimeMillis() - profile.lastLogoutMillis;
        // Clearing the stamp keeps a second call from counting the same absence; taking the max
        // instead of adding means a new absence never stacks onto an unspent debt, e.g. 100
        // minutes away (2 actions) leaves an existing 3 at 3.
        profile.lastLogoutMillis = 0;
        profile.pendingTurnActions = Math.max(profile.pendingTurnActions, actionsFor(away));
    }

    /**
     * Apply the owed actions if the home is loaded. Otherwise keep them for a later call.
     */
    static void takeIfReady(final Director director, final ServerPlayer player, final Profile profile)
    {
        if (!TiltedConfig.SERVER.offlineTurn.get())
        {
            // Marks the data dirty only when there was a debt to drop.
            if (profile.pendingTurnActions != 0)
            {
                profile.pendingTurnActions = 0;
                director.data().m_77762_();
            }
            return;
        }
        if (profile.pendingTurnActions <= 0)
        {
            return;
        }
        final BlockPos center = profile.base.center();
        final ServerLevel level = director.server().m_129880_(profile.base.dimension());
        // Without a base center or its level the debt cannot be spent anywhere, so it is dropped
        // rather than kept.
        if (center == null || level == null)
        {
            profile.pendingTurnActions = 0;
            return;
        }
        final int radius = TiltedConfig.SERVER.baseRadius.get();
        // The check spans the whole square reaching baseRadius in x and z around the center, not
        // only the center itself.
        if (!level.m_46832_(center.m_7918_(-radius, 0, -radius), center.m_7918_(radius, 0, radius)))
        {
            return; // not loaded yet; look again later
        }
        final int actions = profile.pendingTurnActions;
        // The debt is cleared before perform runs, so the same actions are not taken again on the
        // next call.
        profile.pendingTurnActions = 0;
        perform(director, player, profile, actions, true);
        director.data().m_77762_();
    }

    /**
     * Simulate an absence of the given number of minutes.
     *
     * @return how many actions were simulated.
     */
    static int simulate(final Director director, final ServerPlayer player, final Profile profile, final long minutesAway)
    {
        // Uses the same scale as a real absence, e.g. 60 minutes gives 2 actions; it does not
        // check the offlineTurn switch and saves only when something was owed.
        final int actions = actionsFor(minutesAway * 60_000L);
        if (actions > 0)
        {
            perform(director, player, profile, actions, true);
            director.data().m_77762_();
        }
        return actions;
    }

    /**
     * A small turn taken while the player sleeps.
     */
    static void sleepTurn(final Director director, final ServerPlayer player, final Profile profile)
    {
        // One or two actions, run as a non-offline turn so each is drawn at random from the first
        // three menu entries.
        perform(director, player, profile, 1 + director.random().m_188503_(2), false);
    }

    /**
     * How many things an absence is worth, keyed to real minutes.
     */
    static int actionsFor(final long millisAway)
    {
        // Minutes stay fractional, so the bands compare exactly: 7.9 minutes is still 0, and any
        // negative time gives 0.
        final double minutes = millisAway / 60_000.0;
        if (minutes < 8)
        {
            return 0;
        }
        if (minutes < 45)
        {
            return 1;
        }
        if (minutes < 180)
        {
            return 2;
        }
        if (minutes < 720)
        {
            // Six hours splits this band: 400 minutes gives 3 + 1 = 4, while exactly 360 gives 3.
            return 3 + (minutes > 360 ? 1 : 0);
        }
        if (minutes < 2880)
        {
            return 5;
        }
        // Two days or more caps at 6.
        return 6;
    }

    private static void perform(final Director director, final ServerPlayer player, final Profile profile,
                                final int actions, final boolean offline)
    {
        final BlockPos center = profile.base.center();
        final ServerLevel level = director.server().m_129880_(profile.base.dimension());
        // Unlike takeIfReady, only the center block must be loaded here, and nothing happens
        // otherwise.
        if (center == null || level == null || !level.m_46749_(center))
        {
            return;
        }
        final var random = director.random();
        // Without griefing only the door action can be offered, so the menu holds at most one
        // entry.
        final boolean griefing = director.griefing(level);

        final List<Runnable> menu = new ArrayList<>();
        // Menu order matters: offline turns take entries roughly front to back, so earlier entries
        // run first and most often.
        if (Escalation.DOOR.permits(profile))
        {
            menu.add(() -> openADoor(director, level, center, random));
        }
        if (griefing)
        {
            if (TiltedConfig.SERVER.mimicry.get() && Escalation.MIMIC.permits(profile))
            {
                menu.add(() -> signFacingBed(director, level, profile, random));
                menu.add(() -> Mimicry.placePiece(level, director.data(), center, random));
            }
            if (TiltedConfig.SERVER.snuffing.get() && Escalation.LIGHTS.permits(profile))
            {
                menu.add(() -> torchesAlongPath(director, level, profile, random));
            }
            if (TiltedConfig.SERVER.mimicry.get())
            {
                // Restoring broken blocks needs only the mimicry switch, not an escalation step.
                menu.add(() -> restoreAll(director, level));
            }
            if (TiltedConfig.SERVER.theCopy.get() && Escalation.COPY.permits(profile))
            {
                menu.add(() -> TheCopy.step(level, director.data(), profile, center, random, 120 + random.m_188503_(120)));
            }
            if (TiltedConfig.SERVER.snuffing.get() && Escalation.LIGHTS.permits(profile))
            {
                menu.add(() -> torchesAlongPath(director, level, profile, random));
            }
        }

        // Offline turns walk the menu mostly in order; other turns pick among the first three.
        final int count = Math.min(actions, menu.size());
        // The count caps at the menu size, so an empty menu does nothing and owed actions beyond
        // its size are not run.
        for (int i = 0; i < count; i++)
        {
            // Offline picks follow the index, from the third step on sometimes one ahead, capped
            // at the last entry; with four entries and three actions the picks are 0, 1 and then 2
            // or 3. Entries can repeat and some may be skipped.
            final int pick = offline ? Math.min(menu.size() - 1, i + (i > 1 ? random.m_188503_(2) : 0))
                    : random.m_188503_(Math.min(3, menu.size()));
            try
            {
                // Each action has its own try, so one throwing leaves the rest of the turn
                // running.
                menu.get(pick).run();
            }
            catch (final RuntimeException ex)
            {
                TheTilted.LOG.warn("An offline turn action failed", ex);
            }
        }
    }

    private static void openADoor(final Director director, final ServerLevel level, final BlockPos center,
                                  final RandomSource random)
    {
        // Copied into a mutable list because removeIf below edits it.
        final List<Openings.Opening> doors = new ArrayList<>(Openings.find(level, center, 20));
        // Keeps only closed doors where neither the given block nor the block above is in anyone's
        // view, so the change is not made under a watcher's eye.
        doors.removeIf(opening -> opening.type() != Openings.Type.DOOR || opening.isOpenDoor(level)
                || Watchers.anyoneSeesBlock(level, opening.pos())
                || Watchers.anyoneSeesBlock(level, opening.pos().m_7494_()));
        if (doors.isEmpty())
        {
            return;
        }
        // Uniform random pick among the remaining doors.
        final Openings.Opening door = doors.get(random.m_188503_(doors.size()));
        final BlockState state = level.m_8055_(door.pos());
        final DoorDrift change = DoorDrift.capture(level, door.pos());
        // The sound plays only when the block is still a door and the captured change applied, so
        // a failed drift stays silent.
        if (state.m_60734_() instanceof DoorBlock block && change != null
                && change.apply(level, director.data(), true))
        {
            level.m_5594_(null, door.pos(), block.m_278711_().f_271141_(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }

    /** A sign near the bed, turned relative to it, carrying text copied from a nearby sign. */
    private static void signFacingBed(final Director director, final ServerLevel level, final Profile profile,
                                      final RandomSource random)
    {
        final BlockPos bed = profile.base.bed();
        if (bed == null)
        {
            return;
        }
        // Up to 16 random spots in the 7 by 7 square on the bed's level; if all are rejected no
        // sign is placed.
        for (int tries = 0; tries < 16; tries++)
        {
            final BlockPos pos = bed.m_7918_(random.m_188503_(7) - 3, 0, random.m_188503_(7) - 3);
            // A spot is rejected when it is close to the bed (the distance measure under 4),
            // unloaded, avoided by the director, in view, not air, or not a place to stand.
            if (pos.m_123331_(bed) < 4 || !level.m_46749_(pos) || director.avoids(level, pos)
                    || Watchers.anyoneSeesBlock(level, pos) || !level.m_8055_(pos).m_60795_()
                    || !Spots.standable(level, pos))
            {
                continue;
            }
            // Rotation is the direction towards the bed, turned by 180 degrees.
            final float yaw = Spots.yawTowards(Vec3.m_82512_(pos), Vec3.m_82512_(bed)) + 180.0f;
            // The yaw is turned into the standing sign's rotation segment.
            final BlockState sign = Blocks.f_50149_.m_49966_()
                    .m_61124_(StandingSignBlock.f_56987_, RotationSegment.m_246374_(yaw));
            // Flag 3 updates neighbours and sends the change to clients.
            level.m_7731_(pos, sign, 3);

            copyAnySignText(level, bed, pos);
            // Recorded as a mimic in the saved data, keyed by this level's dimension.
            director.data().addMimic(level.m_46472_(), pos, Blocks.f_50149_);
            return;
        }
    }

    /** Copies the text of the first sign found around the given position. */
    private static void copyAnySignText(final ServerLevel level, final BlockPos around, final BlockPos into)
    {
        // Scans a box from 16 out, 4 down and 6 up around the bed, skipping the new sign so it
        // does not copy itself; if no sign is found the new one keeps its text as placed.
        for (final BlockPos spot : BlockPos.m_121940_(around.m_7918_(-16, -4, -16), around.m_7918_(16, 6, 16)))
        {
            if (!spot.equals(into) && level.m_7702_(spot) instanceof SignBlockEntity)
            {
                TheCopy.copySignText(level, spot, into);
                return;
            }
        }
    }

    /** Put out a few of the torches along a recent trail. */
    private static void torchesAlongPath(final Director director, final ServerLevel level, final Profile profile,
                                         final RandomSource random)
    {
        // Two to five torches at most per call, across the whole trail.
        int budget = 2 + random.m_188503_(4);
        for (final BlockPos pos : profile.trail)
        {
            // Trail points are walked in stored order, so torches near earlier points go first.
            for (final BlockPos torch : Snuffing.litTorchesNear(level, pos, 3, 3))
            {
                if (director.avoids(level, torch) || Watchers.anyoneSeesBlock(level, torch))
                {
                    continue;
                }
                // Post-decrement: with a budget of 2 the first two candidates are snuffed and the
                // third returns.
                if (budget-- <= 0)
                {
                    return;
                }
                Snuffing.snuff(level, torch);
            }
        }
    }

    /** Restores every broken block recorded in this level's dimension. */
    private static void restoreAll(final Director director, final ServerLevel level)
    {
        // Iterates a copy, so the loop is unaffected if restoring changes the recorded list.
        for (final TiltedData.Broken broken : new ArrayList<>(director.data().broken()))
        {
            // Only entries from this level's dimension are restored.
            if (broken.dimension().equals(level.m_46472_()))
            {
                Mimicry.restore(level, director.data(), broken);
            }
        }
    }
}
