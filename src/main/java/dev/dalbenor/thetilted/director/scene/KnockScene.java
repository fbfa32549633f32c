package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.DoorDrift;
import dev.dalbenor.thetilted.world.Mimicry;
import dev.dalbenor.thetilted.world.Openings;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Knocks a few times against an opening near the player's home, followed by either
 * leaving or reaching through the door.
 */
public class KnockScene extends Scene {
	/**
	 * Ticks spent in RECOVER after the last knock before opensDoor decides whether the scene goes
	 * on into REACH or ends.
	 */
	protected static final int KNOCK_RECOVERY = 18;
	/**
	 * Ticks between triggering the knock animation and playing its sound. The sound re-checks the
	 * scene state when it fires.
	 */
	private static final int KNOCK_IMPACT = 5;

	protected Openings.Opening opening;

	/**
	 * Phases run in order KNOCK, RECOVER, REACH, HOLD. The scene ends after RECOVER unless
	 * opensDoor switches to REACH.
	 */
	private enum Phase { KNOCK, RECOVER, REACH, HOLD }

	private Phase phase = Phase.KNOCK;
	private int phaseTicks;
	private int knocks;
	private int totalKnocks;
	private int nextKnock;
	private int standInDoorway;
	private DoorDrift reachedDoor;
	/**
	 * openingParts and openingStates are parallel lists captured in beginScene. The state at index
	 * i belongs to the part at index i, and unchanged relies on that.
	 */
	private List<BlockPos> openingParts;
	private List<BlockState> openingStates;
	private Vec3 contactOrigin;
	/**
	 * Placement version at contact. Any relocation of the figure after this ends the scene in
	 * tick.
	 */
	private int placement;
	/** Set by {@link #onBlockChanged} when a part of the opening changes; makes {@link #tick}
		end the scene and suppresses any pending knock sound. */
	protected boolean openingChanged;

	public KnockScene(Director director, ServerPlayer target) {
		super(director, target);
	}

	@Override
	public Escalation escalation() {
		return Escalation.DOOR;
	}

	@Override
	public String name() {
		return "knock";
	}

	@Override
	public void onBlockChanged(ServerLevel level, BlockPos pos) {
		// Ignores changes before beginScene has captured the parts, and changes in another level
		// than the figure's.
		if (tilted == null || tilted.m_9236_() != level || openingParts == null) {
			return;
		}
		if (openingParts.contains(pos)) {
			openingChanged = true;
		}
	}

	@Override
	protected boolean beginScene(ServerPlayer target) {
		ServerLevel level = target.m_284548_();
		Openings.Opening o = chooseOpening(target, level, null);
		if (o == null) {
			return false;
		}
		opening = o;
		openingParts = List.copyOf(Mimicry.partsOf(level, opening.pos()));
		openingStates = openingParts.stream().map(level::m_8055_).toList();
		contactOrigin = tilted.m_20182_();
		placement = tilted.placementVersion();
		tilted.halt();
		totalKnocks = 3 + director.random().m_188503_(5);
		nextKnock = 30 + director.random().m_188503_(40);
		tilted.setStance(TiltedAnimations.Stance.KNOCK_READY);
		tilted.setLookTarget(null);
		tilted.body().faceYaw(o.facingIn());
		return true;
	}

	@Nullable
	protected Openings.Opening chooseOpening(ServerPlayer target, ServerLevel level, @Nullable Openings.Type only) {
		// Copied into an ArrayList because the removeIf and sort calls below mutate the list.
		List<Openings.Opening> all = new ArrayList<>(Openings.find(level, director.home(target), TiltedConfig.SERVER.baseRadius.get()));
		if (only != null) {
			all.removeIf(candidate -> candidate.type() != only);
		}
		// Holes and open doors offer nothing to knock on.
		all.removeIf(candidate -> candidate.isHole(level) || candidate.isOpenDoor(level));
		Quirks quirks = director.data().quirks();
		all.sort(Comparator.comparingDouble((Openings.Opening o) -> score(level, o, target, quirks)).reversed());
		for (Openings.Opening o : all) {
			Vec3 stand = o.standOutside(level);
			if (o.canStandOutside(level) && !Watchers.anyoneSeesFigureAt(level, stand)) {
				TiltedEntity placed = null;
				// With no live figure a new one is manifested. Otherwise the existing one is
				// relocated, and if that fails the next opening is tried.
				if (tilted == null || !tilted.m_6084_()) {
					placed = director.manifest(level, stand, o.facingIn());
				} else if (director.relocate(tilted, target, stand, o.facingIn())) {
					placed = tilted;
				}
				if (placed != null) {
					tilted = placed;
					return o;
				}
			}
		}
		return null;
	}

	private static double score(ServerLevel level, Openings.Opening o, ServerPlayer target, Quirks quirks) {
		// The square root of the m_123331_ value is scaled by 0.2. A value of 100 gives -2.0,
		// which the door bonus exactly offsets. Doors matching the obsession gain a further 5.0.
		double s = -Math.sqrt(o.pos().m_123331_(target.m_20183_())) * 0.2;
		if (o.type() == Openings.Type.DOOR) {
			s += 2.0;
		}
		if (quirks.obsession == Quirks.Obsession.DOORS && level.m_8055_(o.pos()).m_60713_(quirks.door)) {
			s += 5.0;
		}
		return s;
	}

	@Override
	public boolean tick(ServerPlayer target) {
		if (tilted == null || !tilted.m_6084_()) {
			return false;
		}
		ServerLevel level = (ServerLevel) tilted.m_9236_();
		// The figure must stay put. Being relocated or drifting past the 0.09 threshold from
		// contactOrigin ends the scene.
		if (openingChanged
				|| tilted.placementVersion() != placement
				|| tilted.m_20182_().m_82557_(contactOrigin) > 0.09) {
			return false;
		}
		// Block states are compared only before the door is opened. In REACH the door is meant to
		// change, so reachedDoor is checked instead.
		if ((phase == Phase.KNOCK || phase == Phase.RECOVER)
				&& !unchanged(level, openingParts, openingStates)) {
			return false;
		}
		phaseTicks++;

		switch (phase) {
			case KNOCK -> {
				// Being seen before the first knock shortens the wait to 20 ticks, so the knocking
				// follows soon after being noticed. This only ever lowers the wait.
				if (Watchers.sees(target, tilted) && age > 2 && knocks == 0
						&& nextKnock > 20) {
					nextKnock = 20;
				}
				nextKnock--;
				if (nextKnock <= 0) {
					if (!knock(level)) {
						return false;
					}
					knocks++;
					// Gap of 26 ticks plus a random amount. Sometimes an extra 60 ticks is added
					// so the rhythm stays uneven.
					nextKnock = 26 + director.random().m_188503_(40) + (director.random().m_188501_() < 0.3F ? 60 : 0);
					if (knocks >= totalKnocks) {
						phase = Phase.RECOVER;
						phaseTicks = 0;
					}
				}
			}
			case RECOVER -> {
				if (phaseTicks >= KNOCK_RECOVERY) {
					return opensDoor(level);
				}
			}
			case REACH -> {
				if (!permits(Escalation.ENTER) || opening.isBlocked(level)) {
					return false;
				}
				// Until tick 20 the door must still match its captured state. At tick 20 the
				// figure opens it, and the check stops after that.
				if (phaseTicks <= 20 && !reachedDoor.unchanged(level)) {
					return false;
				}
				if (phaseTicks == 20 && !reachedDoor.openBy(level, tilted)) {
					return false;
				}
				// At tick 40 the reach ends and HOLD keeps the figure watching for standInDoorway
				// ticks.
				if (phaseTicks >= 40) {
					tilted.cancelAction(TiltedAnimations.Action.REACH);
					tilted.setLookTarget(target);
					phase = Phase.HOLD;
					phaseTicks = 0;
				}
			}
			case HOLD -> {
				return phaseTicks < standInDoorway;
			}
		}
		return true;
	}

	private boolean opensDoor(ServerLevel level) {
		// Any failed condition ends the scene after the knocking, with no reach.
		if (opening.type() != Openings.Type.DOOR
				|| opening.isBlocked(level)
				|| !permits(Escalation.ENTER)
				|| !director.griefing(level)
				|| director.random().m_188501_() > 0.3F) {
			return false;
		}

		reachedDoor = DoorDrift.capture(level, opening.pos());
		if (reachedDoor == null || opening.isOpenDoor(level)) {
			return false;
		}
		phase = Phase.REACH;
		phaseTicks = 0;
		tilted.setStance(TiltedAnimations.Stance.WATCH);
		tilted.trigger(TiltedAnimations.Action.REACH);
		standInDoorway = 60 + director.random().m_188503_(90);
		return true;
	}

	protected boolean knock(ServerLevel level) {
		// The figure must be within the 9.0 threshold of the opening's surface to knock.
		if (opening.isHole(level) || opening.isOpenDoor(level) || tilted.m_20238_(opening.surface(level)) > 9.0) {
			return false;
		}
		BlockState surface = level.m_8055_(opening.pos());
		boolean valid = opening.type() == Openings.Type.DOOR
			? surface.m_204336_(BlockTags.f_13095_)
			: Openings.isWindowFill(surface);
		if (!valid) {
			return false;
		}
		List<BlockPos> parts = List.copyOf(Mimicry.partsOf(level, opening.pos()));
		List<BlockState> states = parts.stream().map(level::m_8055_).toList();
		if (states.stream().anyMatch(BlockBehaviour.BlockStateBase::m_60795_)) {
			return false;
		}
		// Snapshots taken so the delayed sound can detect any move or relocation during the
		// KNOCK_IMPACT ticks.
		Vec3 origin = tilted.m_20182_();
		int version = tilted.placementVersion();
		tilted.trigger(TiltedAnimations.Action.KNOCK);
		boolean glass = opening.isGlass(level);
		Vec3 at = opening.surface(level);
		later(KNOCK_IMPACT, () -> {
			// Re-checked because the opening, the figure's position or its stance may have changed
			// during the delay. Any change drops the sound silently.
			if (openingChanged
					|| !unchanged(level, parts, states)
					|| tilted.placementVersion() != version
					|| tilted.m_20182_().m_82557_(origin) > 0.09
					|| tilted.stance() != TiltedAnimations.Stance.KNOCK_READY) {
				return;
			}
			level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
				(glass ? TiltedSounds.KNOCK_GLASS : TiltedSounds.KNOCK_WOOD).get(),
				SoundSource.HOSTILE, 0.95F + director.random().m_188501_() * 0.1F,
				0.9F + director.random().m_188501_() * 0.12F);
		});
		return true;
	}

	/**
	 * A part for which m_46749_ returns false also counts as changed. The lists must be the same
	 * length.
	 */
	private static boolean unchanged(ServerLevel level, List<BlockPos> parts, List<BlockState> states) {
		for (int i = 0; i < parts.size(); i++) {
			if (!level.m_46749_(parts.get(i)) || !level.m_8055_(parts.get(i)).equals(states.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void end() {
		if (tilted != null) {
			// Both actions are cancelled whatever the phase, since the scene may end mid-knock or
			// mid-reach.
			tilted.cancelAction(TiltedAnimations.Action.KNOCK);
			tilted.cancelAction(TiltedAnimations.Action.REACH);
		}
	}
}
