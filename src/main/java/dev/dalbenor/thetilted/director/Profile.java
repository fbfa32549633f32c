/*
 * Holds one player's persistent record: introduction state, a presence level capped at
 * MAX_PRESENCE, habit weights, a bounded trail of positions, pending action budgets, knock and
 * copy state, and career counters. Callers read and change the public fields directly or through
 * the small helpers. save writes the state into one compound tag, and load rebuilds a profile from
 * such a tag. load clamps numbers into the ranges the rest of the class assumes and derives
 * defaults when keys are absent.
 */
package dev.dalbenor.thetilted.director;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** One player's dossier — everything the Director has learned and what's due next. */
public final class Profile {
  public static final float MAX_PRESENCE = 5f;
  /**
   * 20 * 60 * 10 = 12000 ticks, which is ten minutes at the standard 20 ticks per second; load
   * clamps introductionWaitTicks to this ceiling.
   */
  public static final int INTRODUCTION_WINDOW_TICKS = 20 * 60 * 10;

  /**
   * Once addTrail pushes the deque past 48 entries, it drops the oldest entries from the front.
   */
  private static final int TRAIL_LENGTH = 48;

  public enum IntroductionOutcome { PENDING, CLOSE, RETREAT, UNNOTICED, SKIPPED }

  public final UUID id;

  // Identity
  public boolean introduced;
  public IntroductionOutcome introductionOutcome = IntroductionOutcome.PENDING;
  public int introductionTicks;
  public int introductionWaitTicks;
  public long introductionRetryAt;
  public float presence;
  public final BaseMemory base = new BaseMemory();
  /**
   * In memory there is one slot per Habit constant, indexed by ordinal; save and load key the
   * values by constant name instead.
   */
  public final float[] habits = new float[Habit.values().length];
  /**
   * Oldest position first: addTrail appends at the tail and trims from the head.
   */
  public final Deque<BlockPos> trail = new ArrayDeque<>();

  // Absence clocks. pendingTurnActions and pendingChaseTicks are durable action budgets.
  public long lastLogoutMillis;
  public long lastSeenMillis;
  /**
   * load clamps this to 0..6.
   */
  public int pendingTurnActions;
  /**
   * load clamps this to 0..1800; zero also forces pendingChasePresence to zero on load.
   */
  public int pendingChaseTicks;
  public boolean pendingHit;
  public float pendingChasePresence;
  @Nullable public String lastBeat;
  public long quietUntil;
  public long lastSpike;
  public long lastSighting;

  // Relations
  public int[] knockPattern = new int[0];
  public long knockHeardAt;
  public int knockAnswers;
  @Nullable public BlockPos copyOrigin;
  @Nullable public ResourceKey<Level> copyDimension;
  public int copyVersion;
  public int copyProgress;

  // Career
  public int sightings, chases, hits, breakIns, closeCalls;
  public boolean finalNightDue;
  public long finalNightDay;
  public int nightsSurvived, taken;

  public Profile(UUID id) { this.id = id; }

  /**
   * Only the upper bound is enforced, so a negative amount can push presence below zero. Example:
   * 4.5 plus 1 gives 5, not 5.5.
   */
  public void raisePresence(float amount) {
    presence = Math.min(MAX_PRESENCE, presence + amount);
  }

  /** A relationship only begins the first time a normal daily cycle actually starts. */
  public void normalCycleStarted() {
    // An outcome already settled is kept; only a still-pending introduction is marked SKIPPED.
    introduced = true;
    if (introductionOutcome == IntroductionOutcome.PENDING) {
      introductionOutcome = IntroductionOutcome.SKIPPED;
    }
  }

  /**
   * Truncates toward the lower whole number, so a presence of 2.9 gives boldness 2, and the cap of
   * 5 gives at most 5.
   */
  public int boldness() { return (int) Math.floor(presence); }

  public void addTrail(BlockPos pos) {
    // A position too close to any stored point is discarded outright rather than replacing that
    // point.
    for (BlockPos p : trail) if (p.m_123331_(pos) < 25) return; // 5-block spacing floor
    trail.addLast(pos.m_7949_());
    while (trail.size() > TRAIL_LENGTH) trail.removeFirst();
  }

  @Nullable
  public Habit strongestHabit() {
    Habit best = null;
    // Starting at the threshold means the result stays null unless some habit reaches it. Because
    // the test is >=, a later constant wins a tie: two habits both at the threshold return the one
    // declared last.
    float bestValue = Habit.THRESHOLD;
    for (Habit h : Habit.values()) {
      if (habits[h.ordinal()] >= bestValue) { bestValue = habits[h.ordinal()]; best = h; }
    }
    return best;
  }

  public void decayHabits(float factor) {
    // Each weight shrinks by the same ratio; a factor of 1 leaves them unchanged, and 0.5 turns
    // 0.8 into 0.4.
    for (int i = 0; i < habits.length; i++) habits[i] *= factor;
  }

  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.m_128362_("id", id);
    tag.m_128379_("introduced", introduced);
    tag.m_128359_("introductionOutcome", introductionOutcome.name());
    tag.m_128405_("introductionTicks", introductionTicks);
    tag.m_128405_("introductionWaitTicks", introductionWaitTicks);
    tag.m_128356_("introductionRetryAt", introductionRetryAt);
    tag.m_128350_("presence", presence);
    tag.m_128365_("base", base.save());
    CompoundTag habitsTag = new CompoundTag();
    for (Habit habit : Habit.values()) habitsTag.m_128350_(habit.name(), habits[habit.ordinal()]);
    tag.m_128365_("habits", habitsTag);
    ListTag trailTag = new ListTag();
    trail.forEach(p -> trailTag.add(NbtUtils.m_129224_(p)));
    tag.m_128365_("trail", trailTag);
    tag.m_128356_("lastLogout", lastLogoutMillis);
    tag.m_128356_("lastSeen", lastSeenMillis);
    tag.m_128405_("pendingTurn", pendingTurnActions);
    tag.m_128405_("pendingChase", pendingChaseTicks);
    tag.m_128379_("pendingHit", pendingHit);
    tag.m_128350_("pendingChasePresence", pendingChasePresence);
    // This key is omitted when lastBeat is null, and load restores null from its absence.
    if (lastBeat != null) tag.m_128359_("lastBeat", lastBeat);
    tag.m_128356_("quietUntil", quietUntil);
    tag.m_128356_("lastSpike", lastSpike);
    tag.m_128356_("lastSighting", lastSighting);
    tag.m_128365_("knock", new IntArrayTag(knockPattern));
    tag.m_128356_("knockHeard", knockHeardAt);
    tag.m_128405_("knockAnswers", knockAnswers);
    // The copy target is written only when both parts are set, so load never rebuilds half of it.
    if (copyOrigin != null && copyDimension != null) {
      tag.m_128365_("copyOrigin", NbtUtils.m_129224_(copyOrigin));
      tag.m_128359_("copyDim", copyDimension.m_135782_().toString());
    }
    tag.m_128405_("copyVersion", copyVersion);
    tag.m_128405_("copyProgress", copyProgress);
    tag.m_128405_("sightings", sightings);
    tag.m_128405_("chases", chases);
    tag.m_128405_("hits", hits);
    tag.m_128405_("breakIns", breakIns);
    tag.m_128405_("closeCalls", closeCalls);
    tag.m_128379_("finalNightDue", finalNightDue);
    tag.m_128356_("finalNightDay", finalNightDay);
    tag.m_128405_("nightsSurvived", nightsSurvived);
    tag.m_128405_("taken", taken);
    return tag;
  }

  public static Profile load(CompoundTag tag) {
    Profile profile = new Profile(tag.m_128342_("id"));
    // Non-finite or negative stored values become 0, and anything above the cap becomes
    // MAX_PRESENCE.
    profile.presence = Math.min(MAX_PRESENCE, nonnegative(tag.m_128457_("presence")));
    profile.base.load(tag.m_128469_("base"));
    CompoundTag habitsTag = tag.m_128469_("habits");
    for (Habit habit : Habit.values()) {
      profile.habits[habit.ordinal()] = nonnegative(habitsTag.m_128457_(habit.name()));
    }
    for (Tag entry : tag.m_128437_("trail", Tag.TAG_COMPOUND)) {
      // Replaying through addTrail reapplies the spacing and length rules to stored data while
      // keeping the saved order.
      profile.addTrail(NbtUtils.m_129239_((CompoundTag) entry));
    }
    profile.lastLogoutMillis = tag.m_128454_("lastLogout");
    profile.lastSeenMillis = tag.m_128454_("lastSeen");
    profile.pendingTurnActions = Math.max(0, Math.min(6, tag.m_128451_("pendingTurn")));
    profile.pendingChaseTicks = Math.max(0, Math.min(1800, tag.m_128451_("pendingChase")));
    profile.pendingHit = tag.m_128471_("pendingHit");
    // With no pending chase this is 0. With a stored value it is that value clamped to
    // 0..MAX_PRESENCE. Otherwise it inherits the loaded presence: ticks 300, no key and presence
    // 3.2 give 3.2.
    profile.pendingChasePresence = profile.pendingChaseTicks == 0 ? 0f
            : tag.m_128441_("pendingChasePresence")
            ? Math.min(MAX_PRESENCE, nonnegative(tag.m_128457_("pendingChasePresence")))
            : profile.presence;
    profile.lastBeat = tag.m_128441_("lastBeat") ? tag.m_128461_("lastBeat") : null;
    profile.quietUntil = tag.m_128454_("quietUntil");
    profile.lastSpike = tag.m_128454_("lastSpike");
    profile.lastSighting = tag.m_128454_("lastSighting");
    profile.knockPattern = tag.m_128465_("knock");
    // A pattern of gaps [5, 12, 5] survives. A single gap, ten gaps, or any gap of 41 or -1 clears
    // it.
    if (profile.knockPattern.length > 9 || profile.knockPattern.length < 2
            || Arrays.stream(profile.knockPattern).anyMatch(gap -> gap < 0 || gap > 40)) {
      profile.knockPattern = new int[0];
    }
    profile.knockHeardAt = tag.m_128454_("knockHeard");
    profile.knockAnswers = tag.m_128451_("knockAnswers");
    if (tag.m_128441_("copyOrigin")) {
      ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("copyDim"));
      // If the dimension text doesn't parse, both copy fields stay null, which matches save's rule
      // that they are written only as a pair.
      if (dimension != null) {
        profile.copyOrigin = NbtUtils.m_129239_(tag.m_128469_("copyOrigin"));
        profile.copyDimension = ResourceKey.m_135785_(Registries.f_256858_, dimension);
      }
    }
    profile.copyVersion = Math.max(0, tag.m_128451_("copyVersion"));
    profile.copyProgress = Math.max(0, tag.m_128451_("copyProgress"));
    profile.sightings = tag.m_128451_("sightings");
    profile.chases = tag.m_128451_("chases");
    profile.hits = tag.m_128451_("hits");
    profile.breakIns = tag.m_128451_("breakIns");
    profile.closeCalls = tag.m_128451_("closeCalls");
    profile.finalNightDue = tag.m_128471_("finalNightDue");
    profile.finalNightDay = tag.m_128454_("finalNightDay");
    profile.nightsSurvived = tag.m_128451_("nightsSurvived");
    profile.taken = tag.m_128451_("taken");
    // Without a stored flag, treat the character as introduced only if something in its
    // history proves that someone actually lived in the world.
    profile.introduced = tag.m_128441_("introduced") ? tag.m_128471_("introduced")
            : profile.lastSeenMillis > 0 || profile.sightings > 0 || profile.chases > 0
            || profile.hits > 0 || profile.pendingChaseTicks > 0 || profile.finalNightDue
            || profile.taken > 0;
    profile.introductionTicks = Math.max(0, Math.min(1200, tag.m_128451_("introductionTicks")));
    profile.introductionWaitTicks = Math.max(0, Math.min(INTRODUCTION_WINDOW_TICKS, tag.m_128451_("introductionWaitTicks")));
    profile.introductionRetryAt = Math.max(0L, tag.m_128454_("introductionRetryAt"));
    // An unrecognised outcome name throws IllegalArgumentException, and the fallback depends on
    // the already-resolved introduced flag.
    try {
      profile.introductionOutcome = IntroductionOutcome.valueOf(tag.m_128461_("introductionOutcome"));
    } catch (IllegalArgumentException ignored) {
      profile.introductionOutcome = profile.introduced ? IntroductionOutcome.SKIPPED : IntroductionOutcome.PENDING;
    }
    // Enforces the invariant that PENDING appears exactly when the profile is not introduced. A
    // stored CLOSE on an unintroduced profile becomes PENDING, and a stored PENDING on an
    // introduced one becomes SKIPPED.
    if (!profile.introduced) {
      profile.introductionOutcome = IntroductionOutcome.PENDING;
    } else if (profile.introductionOutcome == IntroductionOutcome.PENDING) {
      profile.introductionOutcome = IntroductionOutcome.SKIPPED;
    }
    return profile;
  }

  private static float nonnegative(float value) {
    // NaN and both infinities map to 0, so corrupt floats can't spread through the clamps that
    // follow.
    return Float.isFinite(value) ? Math.max(0f, value) : 0f;
  }
}
