package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.registry.TiltedSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * Collects a player's knocks into a timing pattern and stores it on their profile.
 */
final class KnockListener
{
    /**
     * Game ticks of silence that close a pattern; a later hit starts a fresh one.
     */
    private static final int PATTERN_END = 40;
    private static final Map<UUID, List<Long>> PENDING = new HashMap<>();

    private KnockListener()
    {
    }

    static void reset()
    {
        PENDING.clear();
    }

    /**
     * A player thumped a knocking surface. Plays the sound where it is heard, and folds the hit
     * into the open pattern.
     */
    static void heard(final Director director, final ServerPlayer player, final BlockPos pos, final boolean glass)
    {
        player.m_9236_().m_5594_(null, pos,
                (glass ? TiltedSounds.KNOCK_GLASS : TiltedSounds.KNOCK_WOOD).get(), SoundSource.PLAYERS, 0.8f,
                0.97f + director.random().m_188501_() * 0.08f);

        final var times = PENDING.computeIfAbsent(player.m_20148_(), unused -> new ArrayList<>());
        final long now = director.gameTime();
        // Hits under 3 ticks apart still play the sound but are not recorded.
        if (!times.isEmpty() && now - times.get(times.size() - 1) < 3)
        {
            return; // too soon after the last hit
        }
        if (!times.isEmpty() && now - times.get(times.size() - 1) > PATTERN_END)
        {
            times.clear();
        }
        times.add(now);
        final UUID id = player.m_20148_();
        // Hit count when this hit landed; finish runs only if no hit has come since.
        final int expected = times.size();
        // If nothing more comes, that was the whole pattern.
        director.later(PATTERN_END + 1, () -> finish(director, id, expected));
    }

    private static void finish(final Director director, final UUID id, final int expected)
    {
        final var times = PENDING.get(id);
        if (times == null || times.size() != expected)
        {
            return; // still knocking
        }
        PENDING.remove(id);
        // Only 2 to 9 hits make a pattern; the entry is dropped either way.
        if (times.size() < 2 || times.size() > 9)
        {
            return; // no pattern, or not one we care about
        }
        // Slot 0 stays 0; slot i holds ticks since the previous hit. For example, hits at 100, 110
        // and 130 give {0, 10, 20}.
        final int[] gaps = new int[times.size()];
        for (int i = 1; i < times.size(); i++)
        {
            gaps[i] = (int) (times.get(i) - times.get(i - 1));
        }
        final Profile profile = director.data().profile(id);
        profile.knockPattern = gaps;
        profile.knockHeardAt = director.gameTime();

        // Bring the next beat closer for a player who is still online.
        Watch watch = null;
        final ServerPlayer player = director.player(id);
        if (player != null)
        {
            watch = director.watch(player);
        }
        if (watch != null)
        {
            // Can only bring the beat sooner, to 300 to 1199 ticks from now.
            watch.nextBeatAt = Math.min(watch.nextBeatAt, director.gameTime() + 300 + director.random().m_188503_(900));
        }
        director.data().m_77762_();
    }
}
