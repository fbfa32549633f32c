/*
 * Builds the /thetilted command tree and the handlers it dispatches to. Each handler reads its
 * arguments from the Brigadier context, reads or changes state held by the object returned by
 * Director.get(), and replies to the command source. The presence, quiet and base handlers call
 * m_77762_ on the Director's data after writing a profile field, while status and quirks only
 * report. Beat, walk and pose drive the creature: beat asks the Director to run a named beat, walk
 * swaps in a staged walk scene, and pose spawns a new entity and may schedule an action through
 * Director.later.
 */
package dev.dalbenor.thetilted.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Habit;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.director.scene.Scene;
import dev.dalbenor.thetilted.director.scene.StagedWalkScene;
import dev.dalbenor.thetilted.director.scene.WithdrawScene;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.registry.TiltedEntities;
import dev.dalbenor.thetilted.world.Shelter;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * /thetilted ... — the Director's console. Op level 2:
 * read the relationship, set it, nudge it, run a beat with a chosen player.
 */
public final class TiltedCommand {
    private TiltedCommand() {
    }

    /**
     * Every subcommand is a chain of argument nodes whose last node carries executes, so a command
     * missing an argument is rejected by Brigadier before any handler runs. Numeric arguments are
     * range-checked by their argument types (presence 0 to 5, quiet 0 to 86400 seconds, away 0 to
     * 100000 minutes), so the handlers do not recheck them. Walk has three executable forms (gait
     * alone, gait then watching, gait then facing with a point), each passing a different watching
     * and facing pair to walk.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Beat, gait and stance suggestions are only hints; the word arguments accept any text, so
        // beat, walk and pose each have to deal with words that match no constant.
        d.register(Commands.m_82127_("thetilted").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> status(c, c.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> status(c, EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("presence").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("level", FloatArgumentType.floatArg(0f, 5f))
                                .executes(TiltedCommand::presence))))
                .then(Commands.m_82127_("beat").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("beat", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(Director.beatNames(), b))
                                .executes(TiltedCommand::beat))))
                .then(Commands.m_82127_("quiet").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 86_400))
                                .executes(TiltedCommand::quiet))))
                .then(Commands.m_82127_("base").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(TiltedCommand::base)))
                .then(Commands.m_82127_("away").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0, 100_000))
                                .executes(TiltedCommand::away))))
                .then(Commands.m_82127_("forget").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(TiltedCommand::forget)))
                .then(Commands.m_82127_("dismiss").executes(TiltedCommand::dismiss))
                .then(Commands.m_82127_("quirks").executes(TiltedCommand::quirks))
                .then(Commands.m_82127_("walk")
                        .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                .then(Commands.m_82129_("gait", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(TiltedAnimations.Gait.values())
                                                        .map(g -> g.name().toLowerCase(Locale.ROOT)), b))
                                        .executes(c -> walk(c, false, null))
                                        .then(Commands.m_82127_("watching").executes(c -> walk(c, true, null)))
                                        .then(Commands.m_82127_("facing")
                                                .then(Commands.m_82129_("point", Vec3Argument.m_120841_())
                                                        .executes(c -> walk(c, false,
                                                                Vec3Argument.m_120844_(c, "point"))))))))
                .then(Commands.m_82127_("pose")
                        .then(Commands.m_82129_("stance", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(TiltedAnimations.Stance.values())
                                                .map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                                .executes(TiltedCommand::pose))));
    }

    /**
     * Reports one player's profile in two translated lines; the first packs presence, base, the
     * listed habits, counters, remaining quiet time in seconds and the active scene's name, or "-"
     * when no scene runs.
     */
    private static int status(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        Director d = Director.get();
        Profile p = d.profile(player);
        StringBuilder habits = new StringBuilder();
        for (Habit h : Habit.values()) {
            float v = p.habits[h.ordinal()];
            // Habits at or below 0.05 are left out; e.g. weights 0.30 and 0.02 print only the
            // first, as name=0.30, and the trailing space is trimmed when the message is built.
            if (v > 0.05f) {
                habits.append(h.name().toLowerCase(Locale.ROOT)).append('=')
                        .append(String.format(Locale.ROOT, "%.2f", v)).append(' ');
            }
        }
        // Without a recorded base center, the Shelter check on the player's current level and
        // block position only changes the wording, telling whether the building they stand in
        // would count; nothing is recorded here.
        String base = p.base.center() != null ? p.base.center().m_123344_()
                : (Shelter.isInside(player.m_9236_(), player.m_20183_()) ? "none yet (this building counts)" : "none yet");
        // quietUntil is an absolute game time in ticks, so the gap is divided by 20 to give
        // seconds and floored at zero; e.g. quietUntil 12000 at game time 10000 shows 100, and an
        // expired window shows 0.
        long quiet = Math.max(0L, (p.quietUntil - d.gameTime()) / 20L);
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.status",
                player.m_5446_(), String.format(Locale.ROOT, "%.2f", p.presence), base, habits.toString().trim(),
                p.sightings, p.chases, p.hits, p.breakIns, quiet,
                d.scene() == null ? "-" : d.scene().name()), false);
        // introductionTicks is shown in whole seconds by integer division, so 59 ticks shows 2.
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.introduction.status",
                p.introductionOutcome.name().toLowerCase(Locale.ROOT), p.introductionTicks / 20), false);
        return 1;
    }

    /**
     * Overwrites presence with the given value, already held to 0 to 5 by the argument type, then
     * calls m_77762_ on the Director's data as the other profile-writing handlers do.
     */
    private static int presence(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        float level = FloatArgumentType.getFloat(c, "level");
        Director.get().profile(player).presence = level;
        Director.get().data().m_77762_();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.presence", player.m_5446_(), level), true);
        return 1;
    }

    private static int beat(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        String beat = StringArgumentType.getString(c, "beat").toUpperCase(Locale.ROOT);
        Director d = Director.get();
        // The scene is read before run so the failure message names whatever was playing when the
        // beat was asked for, not whatever run leaves behind.
        Scene busy = d.scene();
        boolean ok = d.run(beat, player);
        if (ok) {
            c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.beat", beat.toLowerCase(Locale.ROOT)), true);
        } else if (busy != null && !(busy instanceof WithdrawScene)) {
            c.getSource().m_81352_(Component.m_237110_("commands.thetilted.beat.busy", beat.toLowerCase(Locale.ROOT), busy.name()));
        } else {
            c.getSource().m_81352_(Component.m_237110_("commands.thetilted.beat." + d.whyNot(beat, player), beat.toLowerCase(Locale.ROOT)));
        }
        // Returns 1 only when run reported success, so the command result tells callers whether
        // the beat started.
        return ok ? 1 : 0;
    }

    private static int quiet(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        int seconds = IntegerArgumentType.getInteger(c, "seconds");
        Director d = Director.get();
        // Stores an absolute end tick at 20 ticks per second, multiplied in long; e.g. 30 seconds
        // at game time 1000 gives 1600, and 0 seconds sets it to the current time.
        d.profile(player).quietUntil = d.gameTime() + seconds * 20L;
        d.data().m_77762_();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.quiet", player.m_5446_(), seconds), true);
        return 1;
    }

    private static int away(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        int minutes = IntegerArgumentType.getInteger(c, "minutes");
        // The number of actions from simulateAbsence becomes the command result as well as part of
        // the reply, so it can be 0 or above 1.
        int actions = Director.get().simulateAbsence(player, minutes);
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.away", player.m_5446_(), actions), true);
        return actions;
    }

    private static int base(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        Profile p = Director.get().profile(player);
        // Records the player's current dimension and block position through slept; the center is
        // read afterwards and may still be null, which is shown as "-".
        p.base.slept(player.m_9236_().m_46472_(), player.m_20183_());
        Director.get().data().m_77762_();
        String at = p.base.center() == null ? "-" : p.base.center().m_123344_();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.base", player.m_5446_(), at), true);
        return 1;
    }

    private static int forget(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        // The player is forgotten by UUID through the Director's data rather than through their
        // profile.
        Director.get().data().forget(player.m_20148_());
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.forget", player.m_5446_()), true);
        return 1;
    }

    private static int dismiss(CommandContext<CommandSourceStack> c) {
        Director.get().dismiss(c.getSource().m_230896_());
        c.getSource().m_288197_(() -> Component.m_237115_("commands.thetilted.dismiss"), true);
        return 1;
    }

    private static int quirks(CommandContext<CommandSourceStack> c) {
        // Obsession and aversion come from the Director's data rather than any player's profile,
        // so no player argument is taken.
        Quirks q = Director.get().data().quirks();
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.quirks",
                q.obsession.name().toLowerCase(Locale.ROOT), q.aversion.name().toLowerCase(Locale.ROOT)), false);
        return 1;
    }

    /** Stages the current creature walking to a point with the chosen gait; unknown gaits fall back to WALK. */
    private static int walk(CommandContext<CommandSourceStack> c, boolean watching, @Nullable Vec3 facing)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        TiltedAnimations.Gait gait;
        // An unknown gait word does not fail the command; it falls back to WALK, since the
        // argument accepts any word.
        try {
            gait = TiltedAnimations.Gait.valueOf(StringArgumentType.getString(c, "gait").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            gait = TiltedAnimations.Gait.WALK;
        }
        Director d = Director.get();
        // Nothing is staged without a current creature, and returning 0 marks the failure.
        if (d.creature() == null) {
            c.getSource().m_81352_(Component.m_237115_("commands.thetilted.walk.none"));
            return 0;
        }
        Vec3 to = Vec3Argument.m_120844_(c, "pos");
        // replaceScene puts the new StagedWalkScene in place of whatever scene is running; facing
        // is null unless the facing form with a point was used.
        d.replaceScene(new StagedWalkScene(d, player, to, gait, watching, facing), player);
        // The reply echoes the target to one decimal, e.g. 10.26, 64, -3.5 becomes 10.3 64.0 -3.5.
        c.getSource().m_288197_(() -> Component.m_237110_("commands.thetilted.walk",
                String.format(Locale.ROOT, "%.1f %.1f %.1f", to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return 1;
    }

    /** Spawns a frozen creature at the source in the given stance, or triggers the given action shortly after spawning. */
    private static int pose(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The word is tried first as a Stance and then as an Action; a matching Action keeps the
        // default WATCH stance and plays the action later, and a word matching neither fails with
        // 0.
        String name = StringArgumentType.getString(c, "stance").toUpperCase(Locale.ROOT);
        TiltedAnimations.Stance stance = TiltedAnimations.Stance.WATCH;
        TiltedAnimations.Action action = null;
        try {
            stance = TiltedAnimations.Stance.valueOf(name);
        } catch (IllegalArgumentException e) {
            try {
                action = TiltedAnimations.Action.valueOf(name);
            } catch (IllegalArgumentException e2) {
                c.getSource().m_81352_(Component.m_237115_("commands.thetilted.pose.unknown"));
                return 0;
            }
        }
        ServerLevel level = c.getSource().m_81372_();
        Vec3 pos = c.getSource().m_81371_();
        // If creation yields null, nothing is spawned and 0 is returned.
        TiltedEntity e = TiltedEntities.TILTED.get().m_20615_(level);
        if (e == null) {
            return 0;
        }
        // Adding 180 degrees to the source's yaw turns the creature back toward the source; e.g. a
        // source yaw of 90 gives 270.
        float yaw = c.getSource().m_81376_().f_82471_ + 180.0f; // face the source
        e.m_21557_(true);
        e.place(pos, yaw);
        // Finalisation runs after place, so it uses the block position the entity was placed at,
        // and the stance is set before the entity is added to the level.
        e.m_6518_(level, level.m_6436_(e.m_20183_()),
                MobSpawnType.COMMAND, null, null);
        e.setStance(stance);
        level.m_7967_(e);
        if (action != null) {
            // Copied to a local because action is reassigned above and so cannot be captured by
            // the lambda.
            TiltedAnimations.Action a = action;
            // The action is deferred through later with a delay of 5 instead of being triggered
            // right after spawning.
            Director.get().later(5, () -> {
                // By the time the delayed task runs the entity's state may have changed, so the
                // guard checks it and that it is still in the same level before triggering; THREAT
                // and TAKE also set the matching finale.
                if (e.m_6084_() && !e.m_213877_() && e.m_9236_() == level) {
                    e.trigger(a);
                    if (a == TiltedAnimations.Action.THREAT) {
                        e.setFinale(TiltedEntity.Finale.THREAT);
                    } else if (a == TiltedAnimations.Action.TAKE) {
                        e.setFinale(TiltedEntity.Finale.TAKING);
                    }
                }
            });
        }
        return 1;
    }
}
