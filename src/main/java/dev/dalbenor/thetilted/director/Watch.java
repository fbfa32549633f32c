/*
 * Keeps server-side state for one player: a rolling history of the last 60 movement frames with a
 * smoothed speed and a still-tick counter, plus many public timestamps and flags that other code
 * reads and writes. record must run each tick before observeChase, since the stop and
 * straight-line checks read stillTicks and heading, which come from that history. startChase
 * resets the per-chase counters; observeChase, onBlockPlaced and onBlockBroken then detect habits,
 * and count adds each habit to the Profile at most once per chase. Blocks placed during a chase
 * are kept in insertion order and can be looked up per dimension through pillarAt.
 */
package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.director.scene.Scene;
import dev.dalbenor.thetilted.world.PillarBlock;
import dev.dalbenor.thetilted.world.Shelter;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player, server-side tracking: recent movement history, movement features,
 * and habits observed during a chase.
 */
public final class Watch {

	/** One tick of recorded movement. */
	public record Frame(Vec3 pos, Vec3 velocity, float yaw, boolean crouching, long time) {}

	private static final int HISTORY = 60; // 3 seconds at 20tps
	public final UUID id;
	public long nextBeatAt;
	public long pendingChaseAt;
	public boolean pacingInitialized;
	public boolean wasBright, inMenu, inDiscoveryMenu;
	public long discoveryMenuSince;
	public long menuGambleAt = -100000L;
	public long attackCountedAt = -100000L;
	public boolean nightCounted;
	public long lastDoorEcho = -100000L;
	public long lastFarScream = -100000L;
	public int stareTicks;
	public int stareUnseen;
	public UUID stareActor;
	public int starePlacement;
	public ServerPlayer starePlayer;
	public float speed;
	public int stillTicks;
	// Enclosure and base state.
	public boolean inside, atBase, sealed, baseHasOpenings = true;
	public long sealedSince, openingsCheckedAt = -100000L;
	public final Deque<Frame> history = new ArrayDeque<>();
	// What was last sent to this player, and when.
	public float sentDread, sentSilence;
	public boolean sentChase, sentNear, sentLast;
	public long sentAt;
	public Scene effectScene;
	public UUID effectActor;
	public int effectPlacement;
	public boolean threatRecognized;
	public long staticAt = -100000L;
	// The most recent sighting.
	public Scene observedScene;
	public UUID observedActor;
	public int observedPlacement;
	public long observedAt = -100000L;
	public Vec3 observedOffset;
	public ServerPlayer observedPlayer;
	private final Deque<Long> recentPillarPlacements = new ArrayDeque<>();
	private int tunnelBreaks;
	private int straightTicks;
	private float straightYaw;
	private int pitTicks;
	/**
	 * Indexed by Habit ordinal; one flag per habit, cleared by startChase.
	 */
	private final boolean[] countedThisChase = new boolean[Habit.values().length];
	private int stopsThisChase;
	// Blocks this player placed during the chase, oldest first, capped at 32.
	private final Map<BlockPos, PillarBlock> chasePlacements =
			new LinkedHashMap<>();

	public Watch(UUID id) {
		this.id = id;
	}

	/** Record one tick of movement and refresh the movement features. */
	public void record(ServerPlayer player, long time) {
		Vec3 pos = player.m_20182_();
		// Velocity is the change since the previous frame, so the first frame has zero velocity.
		Vec3 vel = history.isEmpty() ? Vec3.f_82478_ : pos.m_82546_(history.peekLast().pos());
		history.addLast(new Frame(pos, vel, player.m_146908_(), player.m_6047_(), time));
		while (history.size() > HISTORY) {
			history.removeFirst();
		}
		double horizontal = Math.sqrt(vel.f_82479_ * vel.f_82479_ + vel.f_82481_ * vel.f_82481_);
		// Exponential smoothing with factor 0.3: from speed 0, a horizontal step of 0.2 gives
		// 0.06, then 0.06 + 0.3 * 0.14 = 0.102.
		speed += (float) (horizontal - speed) * 0.3f;
		// Counts consecutive ticks with horizontal movement below 0.03; any faster tick resets it
		// to 0.
		stillTicks = horizontal < 0.03 ? stillTicks + 1 : 0;
	}

	/** The frame around {@code delay} ticks ago (clamped to the oldest we have). */
	public Frame delayed(int delay) {
		// With 60 frames and delay 10, i = 49, the eleventh frame from the end; any delay beyond
		// the history clamps to the oldest frame.
		int i = Math.max(0, history.size() - 1 - delay);
		int n = 0;
		for (Frame f : history) {
			if (n++ == i) {
				return f;
			}
		}
		// Reached only when history is empty, where peekLast returns null.
		return history.peekLast();
	}

	/** Horizontal displacement over the last half second. */
	public Vec3 heading() {
		// With exactly 10 frames, delayed(10) clamps to index 0, so the span is 9 ticks rather
		// than 10.
		if (history.size() < 10) {
			return Vec3.f_82478_;
		}
		Frame now = history.peekLast();
		Frame before = delayed(10);
		Vec3 d = now.pos().m_82546_(before.pos());
		return new Vec3(d.f_82479_, 0, d.f_82481_);
	}

	// -- Chase habit tracking ----------------------------------------------------

	public void startChase() {
		// Clears only chase state; movement history and speed carry over between chases.
		recentPillarPlacements.clear();
		chasePlacements.clear();
		tunnelBreaks = straightTicks = pitTicks = stopsThisChase = 0;
		Arrays.fill(countedThisChase, false);
	}

	/** Count the habits seen during this chase tick. */
	public void observeChase(ServerPlayer player, Profile profile) {
		// Firing on exactly 30 counts each stop once; STOPPING bypasses count, adding 0.6 up to
		// three times per chase.
		if (stillTicks == 30 && stopsThisChase < 3) {
			stopsThisChase++;
			profile.habits[Habit.STOPPING.ordinal()] += 0.6f;
		}
		// The flag is checked first so the water and vehicle tests are skipped once WATER is
		// counted.
		if (!countedThisChase[Habit.WATER.ordinal()]
				&& (player.m_20069_() || player.m_20202_() instanceof Boat)) {
			count(profile, Habit.WATER, 1);
		}
		if (Shelter.isPit(player.m_9236_(), player.m_20183_())) {
			// The == 20 test fires once per stay in the pit, because pitTicks keeps rising until
			// the player leaves.
			if (++pitTicks == 20) {
				count(profile, Habit.HOLE, 1);
			}
		} else {
			pitTicks = 0;
		}
		Vec3 h = heading();
		// Below the 1.5 threshold the straight-line run resets, so slow movement never builds
		// toward STRAIGHT.
		if (h.m_82556_() > 1.5) {
			// Multiplying by 57.2957763671875 converts the radian result to degrees, matching the
			// 18-degree tolerance below.
			float yaw = (float) (Mth.m_14136_(h.f_82481_, h.f_82479_) * 57.2957763671875);
			// The reference yaw stays fixed during a run; a turn of 18 degrees or more starts a
			// new run from the current yaw, and 80 ticks within tolerance count STRAIGHT.
			if (Math.abs(Mth.m_14177_(yaw - straightYaw)) < 18) {
				if (++straightTicks == 80) {
					count(profile, Habit.STRAIGHT, 1);
				}
			} else {
				straightYaw = yaw;
				straightTicks = 0;
			}
		} else {
			straightTicks = 0;
		}
	}

	public void onBlockPlaced(ServerPlayer player, BlockPos pos, Profile profile, long time) {
		// Removing first moves a re-placed position to the newest end, since putting an existing
		// key into a LinkedHashMap keeps its old place.
		chasePlacements.remove(pos);
		chasePlacements.put(pos.m_7949_(), new PillarBlock(player.m_9236_().m_46472_(),
				pos, player.m_9236_().m_8055_(pos)));
		// Evicts from the oldest end, as iteration follows insertion order.
		while (chasePlacements.size() > 32) {
			chasePlacements.remove(chasePlacements.keySet().iterator().next());
		}
		BlockPos feet = player.m_20183_();
		// True for the same column at the feet level or up to two blocks below.
		boolean underFeet = pos.m_123341_() == feet.m_123341_() && pos.m_123343_() == feet.m_123343_()
				&& pos.m_123342_() <= feet.m_123342_() && pos.m_123342_() >= feet.m_123342_() - 2;
		if (underFeet && !player.m_20096_()) {
			recentPillarPlacements.addLast(time);
			// Keeps only placement times within 80 ticks of now: placements at 100 and 150 leave
			// two entries and count PILLAR, while 100 and 200 leave one.
			while (!recentPillarPlacements.isEmpty()
					&& time - recentPillarPlacements.peekFirst() > 80) {
				recentPillarPlacements.removeFirst();
			}
			if (recentPillarPlacements.size() >= 2) {
				count(profile, Habit.PILLAR, 1);
			}
		}
	}

	public void onBlockBroken(ServerPlayer player, BlockPos pos, Profile profile) {
		// Runs before the tunnel test, so breaking a chase placement always removes its record.
		forgetPlacement(player.m_284548_(), pos);
		boolean underground = !player.m_9236_().m_45527_(player.m_20183_());
		Vec3 look = player.m_20252_(1);
		Vec3 to = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
		// The && chain only increments tunnelBreaks when every earlier condition holds, and TUNNEL
		// counts on the third such break.
		if (underground && to.m_82553_() < 3.5
				&& to.m_82541_().m_82526_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_()) > 0.5
				&& ++tunnelBreaks == 3) {
			count(profile, Habit.TUNNEL, 1);
		}
	}

	@Nullable
	public PillarBlock pillarAt(ServerLevel level, BlockPos pos) {
		var placed = chasePlacements.get(pos);
		// Keys are bare positions, so the dimension check keeps a same-coordinate placement from
		// another dimension from matching.
		return placed != null && placed.dimension().equals(level.m_46472_())
				? placed : null;
	}

	public void forgetPlacement(ServerLevel level, BlockPos pos) {
		if (pillarAt(level, pos) != null) {
			chasePlacements.remove(pos);
		}
	}

	private void count(Profile profile, Habit habit, float amount) {
		// Later calls for a habit already counted in this chase add nothing, whatever the amount.
		if (!countedThisChase[habit.ordinal()]) {
			countedThisChase[habit.ordinal()] = true;
			profile.habits[habit.ordinal()] += amount;
		}
	}
}
