package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.DoorDrift;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Shelter;
import dev.dalbenor.thetilted.world.Snuffing;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.TheCopy;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * The atmospheric tells used by the {@link Director}. Each method checks live state
 * (can the spot be seen, is the block unchanged, is the feature enabled) and reports
 * via its return value whether the tell actually happened.
 */
final class Tells {

    private Tells() {}

    /** Plays a creak at a place outside the player's view, 4 to 13 blocks away. */
    static boolean creak(Director d, ServerPlayer player, Profile profile) {
        ServerLevel level = player.m_284548_();
        var r = d.random();
        var spot = d.places(level, player.m_20182_()).radius(4, 13).attempts(20)
                .where(p -> !Watchers.seesPoint(player, Vec3.m_82512_(p)))
                .find(r);
        if (spot.isEmpty()) return false;
        // One of three creak sounds, picked at random.
        RegistryObject<SoundEvent> sound = switch (r.m_188503_(3)) {
            case 0 -> TiltedSounds.CREAK_DOOR;
            case 1 -> TiltedSounds.CREAK_FLOOR;
            default -> TiltedSounds.CREAK_HINGE;
        };
        level.m_5594_(null, spot.get(), sound.get(), SoundSource.AMBIENT,
                0.55F + r.m_188501_() * 0.35F, 0.85F + r.m_188501_() * 0.25F);
        return true;
    }

    /** Asks the player's client for a short silence. */
    static boolean hush(Director d, ServerPlayer player) {
        d.cue(player, TiltedNetwork.Cue.Kind.SILENCE, player.m_20182_(),
                4f + d.random().m_188501_() * 3f);
        return true;
    }

    /**
     * Footsteps walking across the space behind the player, fading as they go.
     */
    static boolean distantSteps(Director d, ServerPlayer player) {
        var r = d.random();
        Vec3 look = player.m_20252_(1.0F);
        // Angle pointing away from the look direction on the x/z plane, jittered by up to 1.1
        // radians either side.
        double away = Math.atan2(-look.f_82481_, -look.f_82479_) + (r.m_188500_() - 0.5) * 2.2;
        // 10 to 18 blocks out.
        double dist = 10 + r.m_188500_() * 8;
        Vec3 start = player.m_20182_().m_82520_(Math.cos(away) * dist, 0, Math.sin(away) * dist);
        double walk = away + Math.PI / 2 * (r.m_188499_() ? 1 : -1); // across their view

        // 6 to 11 steps, each 0.7 blocks further along the walk line.
        int steps = 6 + r.m_188503_(6);
        int delay = 0;
        for (int i = 0; i < steps; i++) {
            Vec3 at = start.m_82520_(Math.cos(walk) * i * 0.7, 0.0, Math.sin(walk) * i * 0.7);
            // Delay is cumulative, so each step lands 11 to 15 ticks after the previous one.
            delay += 11 + r.m_188503_(5); // uneven cadence - not a march
            // Falls from 0.7 to 0.45 at the 11th step.
            float vol = (0.7F - i * 0.025F); // walking away, fading
            // The pitch is drawn when the step plays, not when it is scheduled.
            d.later(player, Escalation.WATCH, delay, () -> d.playTo(player, TiltedSounds.DISTANT_STEP,
                    at, vol, 0.95F + r.m_188501_() * 0.1F));
        }
        return true;
    }

    /**
     * A slow, irregular knock on an opening of the base, preferably one the player
     * can't see.
     */
    static boolean falseKnock(Director d, ServerPlayer player, Profile profile) {
        if (!d.allows(player, Escalation.DOOR)) return false;
        ServerLevel level = player.m_284548_();
        var openings = Openings.find(level, d.home(player), TiltedConfig.SERVER.baseRadius.get());
        Openings.Opening o = pickHidden(openings, player, d.random());
        if (o == null) return false;
        // Two to four knocks.
        int[] rhythm = slowIrregular(d.random(), 2 + d.random().m_188503_(3));
        knockPattern(d, player, o, rhythm, 0.85F);
        return true;
    }

    /**
     * A door of the base drifting open - or closing - with nobody there.
     *
     * <p>The change is captured from the live door first; only doors nobody is looking
     * at are moved.
     */
    static boolean doorDrift(Director d, ServerPlayer player, Profile profile) {
        if (!d.allows(player, Escalation.DOOR)) return false;
        ServerLevel level = player.m_284548_();
        var openings = Openings.find(level, d.home(player), TiltedConfig.SERVER.baseRadius.get());
        // Only a door nobody is looking at.
        openings.removeIf(o -> o.type() != Openings.Type.DOOR || Watchers.anyoneSeesBlock(level, o.pos())
                || Watchers.anyoneSeesBlock(level, o.pos().m_7494_()));
        if (openings.isEmpty()) return false;
        // When both open and shut doors exist, close an open one 40% of the time and
        // open a shut one otherwise.
        var open = new ArrayList<>(openings);
        open.removeIf(o -> !o.isOpenDoor(level));
        var closed = new ArrayList<>(openings);
        closed.removeIf(o -> o.isOpenDoor(level));
        // With no shut doors this always closes; with no open doors it always opens.
        boolean closing = !open.isEmpty() && (closed.isEmpty() || d.random().m_188501_() < 0.4F);
        var pool = closing ? open : closed;
        if (pool.isEmpty()) return false;
        var o = pool.get(d.random().m_188503_(pool.size()));
        BlockState s = level.m_8055_(o.pos());
        if (!(s.m_60734_() instanceof DoorBlock door)) return false;
        // A door that cannot be captured is not moved.
        var change = DoorDrift.capture(level, o.pos());
        if (change == null) return false;
        // Closing plays the door's own close sound; opening plays the quiet drift sound.
        if (closing) level.m_5594_(null, o.pos(), door.m_278711_().f_271502_(), SoundSource.BLOCKS,
                1.0F, 0.9F + d.random().m_188501_() * 0.1F);
        else level.m_5594_(null, o.pos(), TiltedSounds.DOOR_DRIFT.get(), SoundSource.BLOCKS,
                0.9F, 0.9F + d.random().m_188501_() * 0.15F);
        // A closing door moves one tick after its sound; an opening one trails its drift sound by
        // 12 ticks.
        int delay = closing ? 1 : 12; // close right after the sound; open a beat later
        // The third argument is true when opening.
        d.later(player, Escalation.DOOR, delay, () -> change.apply(level, d.data(), !closing));
        return true;
    }

    /**
     * After a delay, the sound of a door of the same type opening and then closing
     * somewhere outside, 6 to 14 blocks from the given door and out of the player's sight.
     */
    static void echoDoor(Director d, ServerPlayer player, BlockPos door) {
        if (!d.allows(player, Escalation.DOOR)) return;
        ServerLevel level = player.m_284548_();
        BlockState s = level.m_8055_(door);
        if (!(s.m_60734_() instanceof DoorBlock block)) return;
        // The block set type is taken now, so the echo still sounds if the door is removed before
        // it plays.
        BlockSetType type = block.m_278711_();
        // Only the id is kept; the player is looked up again when the echo runs, and it stops if
        // they are gone or in another level.
        var id = player.m_20148_();
        // The opening sound comes 50 to 139 ticks later.
        d.later(player, Escalation.DOOR, 50 + d.random().m_188503_(90), () -> {
            ServerPlayer p = d.player(id);
            if (p == null || p.m_9236_() != level) return;
            var spot = d.places(level, Vec3.m_82512_(door)).radius(6, 14).attempts(24)
                    .where(q -> !Shelter.isInside(level, q))
                    .where(q -> !Watchers.seesPoint(p, Vec3.m_82512_(q).m_82520_(0, 0.5, 0)))
                    .find(d.random());
            if (spot.isEmpty()) return;
            Vec3 at = Vec3.m_82512_(spot.get());
            float pitch = 0.9F + d.random().m_188501_() * 0.1F;
            // The close a moment later is what makes it a door.
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, type.f_271141_(), SoundSource.BLOCKS, 1.0F, pitch);
            // The close follows 24 to 73 ticks after the opening, at the same pitch.
            d.later(player, Escalation.DOOR, 24 + d.random().m_188503_(50),
                    () -> level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, type.f_271502_(),
                            SoundSource.BLOCKS, 1.0F, pitch));
        });
    }

    /**
     * A scream with nothing behind it, placed far out of sight and outside any shelter,
     * played to every player within 80 blocks of it.
     */
    static boolean screamFar(Director d, ServerPlayer player, Watch w) {
        if (!d.allows(player, Escalation.FAR_SCREAM)) return false;
        ServerLevel level = player.m_284548_();
        var spot = d.places(level, player.m_20182_()).radius(26, 40).attempts(40)
                .where(q -> !Shelter.isInside(level, q))
                .where(Spots.unseen(level)).find(d.random());
        if (spot.isEmpty()) return false;
        // Raised 3 blocks above the feet position of the spot.
        Vec3 at = Spots.feet(spot.get()).m_82520_(0, 3, 0);
        for (ServerPlayer p : level.m_6907_()) {
            // Squared distance against 80 squared avoids a square root.
            if (p.m_20182_().m_82557_(at) < 80 * 80) {
                d.playTo(p, TiltedSounds.SCREAM, at, 1.6F, 0.88F);
            }
        }
        // Records the time of this scream for the watch.
        w.lastFarScream = d.gameTime();
        return true;
    }

    /**
     * Runs {@link #echoDoor} for the base's door nearest to the player.
     */
    static boolean echoNearestDoor(Director d, ServerPlayer player) {
        if (!d.allows(player, Escalation.DOOR)) return false;
        ServerLevel level = player.m_284548_();
        // Copied into a new list before sorting it by distance.
        var openings = new ArrayList<>(Openings.find(level, d.home(player), TiltedConfig.SERVER.baseRadius.get()));
        openings.removeIf(o -> o.type() != Openings.Type.DOOR);
        openings.sort(Comparator.comparingDouble(o -> o.pos().m_123331_(player.m_20183_())));
        if (openings.isEmpty()) return false;
        echoDoor(d, player, openings.get(0).pos());
        return true;
    }

    /**
     * Snuffing: lit torches around the player go out, silently. Only torches nobody
     * is watching.
     */
    static boolean snuff(Director d, ServerPlayer player, Profile profile) {
        if (!Feature.SNUFFING.enabled() || !d.allows(player, Escalation.LIGHTS)) return false;
        ServerLevel level = player.m_284548_();
        if (!d.griefing(level)) return false;
        var torches = Snuffing.litTorchesNear(level, player.m_20183_(), 16, 6);
        torches.removeIf(p -> Watchers.anyoneSeesPoint(level, Vec3.m_82512_(p)));
        if (torches.isEmpty()) return false;
        // Furthest first: the dark should come toward them.
        torches.sort(Comparator.comparingDouble(
                p -> -p.m_123331_(player.m_20183_())));
        // With many torches around, two go out instead of one.
        int count = torches.size() > 14 ? 2 : 1;
        // The size bound keeps the loop within the list when count exceeds it.
        for (int i = 0; i < count && i < torches.size(); i++) {
            BlockPos t = torches.get(i);
            var expected = level.m_8055_(t);
            // The first torch goes out at once, the second 60 ticks later.
            d.later(player, Escalation.LIGHTS, i * 60, () -> { // 60 ticks apart
                // Every condition is checked again when the task runs, because config, the chunk,
                // the block and who is watching can all change during the delay.
                if (!TiltedConfig.SERVER.snuffing.get() || !d.griefing(level) || !level.m_46749_(t)
                        || d.avoids(level, t) || !level.m_8055_(t).equals(expected)
                        || Watchers.anyoneSeesBlock(level, t)) return;
                Snuffing.snuff(level, t);
            });
        }
        return true;
    }

    /**
     * Mimicry: places a piece near the player's base, if the player is in the base's
     * dimension.
     */
    static boolean mimic(Director d, ServerPlayer player, Profile profile) {
        if (!Feature.MIMICRY.enabled() || !d.allows(player, Escalation.MIMIC)) return false;
        ServerLevel level = player.m_284548_();
        BlockPos base = profile.base.center();
        // Fails when no base is recorded or the player is in another dimension than the base.
        if (base == null || !d.griefing(level) || !level.m_46472_().equals(profile.base.dimension())) return false;
        return Mimicry.placePiece(level, d.data(), base, d.random());
    }

    /**
     * Advances the Copy by up to the given number of blocks near the player's base;
     * reports whether anything changed.
     */
    static boolean copyStep(Director d, ServerPlayer player, Profile profile, int blocks) {
        if (!Feature.COPY.enabled() || !d.allows(player, Escalation.COPY)) return false;
        ServerLevel level = player.m_284548_();
        BlockPos base = profile.base.center();
        if (base == null || !d.griefing(level) || !level.m_46472_().equals(profile.base.dimension())) return false;
        // True only when at least one block changed.
        return TheCopy.step(level, d.data(), profile, base, d.random(), blocks) > 0;
    }

    /** Restores the first broken piece that can be restored. */
    static boolean restore(Director d, ServerPlayer player) {
        if (!Feature.MIMICRY.enabled()) return false;
        // The loop runs over a copy, so the data's list can change during restoring.
        var broken = new ArrayList<>(d.data().broken());
        for (var b : broken) {
            ServerLevel level = d.server().m_129880_(b.dimension());
            // Broken pieces in a dimension with no loaded level are skipped.
            if (level != null && Mimicry.restore(level, d.data(), b)) return true;
        }
        return false;
    }

    /**
     * Call and response: the player's own knock pattern, knocked back from an opening
     * of the base. From the third answer on, the reply sometimes carries two extra knocks.
     */
    static boolean answerKnock(Director d, ServerPlayer player, Profile profile) {
        if (!Feature.CALL_AND_RESPONSE.enabled() || !d.allows(player, Escalation.DOOR)) return false;
        ServerLevel level = player.m_284548_();
        var openings = Openings.find(level, d.home(player), TiltedConfig.SERVER.baseRadius.get());
        var o = pickHidden(openings, player, d.random());
        // A pattern needs at least two knocks to have a rhythm to copy.
        if (o == null || profile.knockPattern.length < 2) return false;
        // Cloned so the reset of profile.knockPattern below cannot alter the rhythm being
        // scheduled.
        var rhythm = profile.knockPattern.clone();
        profile.knockAnswers++;
        if (profile.knockAnswers >= 3 && d.random().m_188501_() < 0.4f) {
            // Close enough to be plausible, different enough to fail.
            var longer = Arrays.copyOf(rhythm, rhythm.length + 2);
            // Two extra gaps in ticks appended to the player's pattern; the counter is reset so
            // the next altered reply needs three more answers.
            longer[rhythm.length] = 46;
            longer[rhythm.length + 1] = 30;
            rhythm = longer;
            profile.knockAnswers = 0;
            profile.raisePresence(0.4f);
        }
        knockPattern(d, player, o, rhythm, 0.95F, Feature.CALL_AND_RESPONSE);
        // An empty pattern fails the length check above until the player knocks a new one.
        profile.knockPattern = new int[0]; // one answer per call
        return true;
    }

    /** One opening from a list: an unseen one preferred, a watched one accepted. */
    static Openings.Opening pickHidden(List<Openings.Opening> openings, ServerPlayer player, RandomSource r) {
        var hidden = new ArrayList<>(openings);
        hidden.removeIf(o -> Watchers.seesPoint(player, Vec3.m_82512_(o.outsideBlock()).m_82520_(0, 0.5, 0)));
        // Falls back to the full list when every opening is watched; null only when there are no
        // openings at all.
        var pool = hidden.isEmpty() ? openings : hidden;
        if (pool.isEmpty()) return null;
        // An obsession with doors favours the door block it is fixed on.
        Quirks q = Director.get().data().quirks();
        if (q.obsession == Quirks.Obsession.DOORS) {
            for (var o : pool) if (player.m_9236_().m_8055_(o.pos()).m_60713_(q.door)) return o;
        }
        return pool.get(r.m_188503_(pool.size()));
    }

    /** Irregular knock gaps: the first knock at once, then 16-37 ticks apart, with an
     *  occasional extra 25-tick hold. */
    static int[] slowIrregular(RandomSource r, int knocks) {
        // knocks must be at least 1, or setting gaps[0] throws.
        int[] gaps = new int[knocks];
        gaps[0] = 0;
        for (int i = 1; i < knocks; i++) {
            // Each gap is 16 to 37 ticks, or 41 to 62 with the 25-tick hold (one time in four).
            gaps[i] = 16 + r.m_188503_(22) + (r.m_188501_() < 0.25f ? 25 : 0);
        }
        return gaps;
    }

    /** Schedules the knocks of one pattern at its own rhythm, skipping any knock once
     *  the opening's block has changed. Volume and pitch wobble per knock. */
    static void knockPattern(Director d, ServerPlayer player, Openings.Opening o, int[] gaps, float volume) {
        knockPattern(d, player, o, gaps, volume, Feature.ALWAYS);
    }

    /**
     * Knock times accumulate and each gap is raised to at least 4 ticks, so even a leading 0 gap
     * starts at tick 4. Gaps {0, 20, 3} play at ticks 4, 24 and 28.
     */
    static void knockPattern(Director d, ServerPlayer player, Openings.Opening o, int[] gaps, float volume, Feature feature) {
        ServerLevel level = player.m_284548_();
        if (d.avoids(level, o.pos())) return;
        // The block state is taken now so each delayed knock can be dropped if the opening has
        // since changed.
        var expected = level.m_8055_(o.pos());
        boolean glass = o.isGlass(level);
        // Sound sits 0.15 blocks outward from the surface, lower on glass (0.1) than on wood
        // (0.4).
        Vec3 at = o.surface(level).m_82520_(o.outward().m_122429_() * 0.15, glass ? 0.1 : 0.4, o.outward().m_122431_() * 0.15);
        int t = 0;
        for (int i = 0; i < gaps.length; i++) {
            t += Math.max(4, gaps[i]);
            float v = volume * (0.85F + d.random().m_188501_() * 0.2F);
            float pitch = 0.92F + d.random().m_188501_() * 0.14F;
            d.later(player, Escalation.DOOR, feature, t, () -> {
                if (!level.m_46749_(o.pos()) || d.avoids(level, o.pos()) || !level.m_8055_(o.pos()).equals(expected)) return;
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        (glass ? TiltedSounds.KNOCK_GLASS : TiltedSounds.KNOCK_WOOD).get(),
                        SoundSource.HOSTILE, v, pitch);
            });
        }
    }
}
