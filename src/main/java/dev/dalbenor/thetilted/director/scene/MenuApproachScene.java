/*
 * Runs a scene in which the figure walks toward the player only while the director's watch reports
 * them in the menu, and strikes once it can reach them. beginScene either reuses the figure
 * already present or places it at an unseen spot 18 to 28 blocks away. Each tick then re-plans the
 * route every ROUTE_INTERVAL ticks, counts blocked and airborne time, and ends the scene if the
 * player stays out of the menu longer than closedPatience. After a strike the figure holds still
 * for a short tail, and tell plays distant footsteps to the player while the figure moves.
 */
package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Cost;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.Spots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class MenuApproachScene extends Scene {
	/**
	 * Scene lifetime of 1200 ticks, checked by both listeningTick and tick.
	 */
	private static final int MAX_AGE = 20 * 60;
	private static final int ROUTE_INTERVAL = 20;
	/**
	 * blockedTicks grows by ROUTE_INTERVAL for each failed check, so six failed checks in a row (6
	 * * 20 = 120) end the scene.
	 */
	private static final int BLOCKED_LIMIT = 120;

	/**
	 * How long the player may stay out of the menu before the scene ends: a base of 120 ticks plus
	 * a random share drawn with a bound of 80.
	 */
	private final int closedPatience;
	private int idleOutsideMenu;
	private int blockedTicks;
	private int nextRouteCheck;
	private int airborneTicks;
	private boolean routeAvailable;
	/**
	 * Figure position at the last route check; null makes the next check count as movement, so a
	 * fresh return to the menu is not treated as a stall.
	 */
	private Vec3 progressFrom;
	/**
	 * Set once the figure got within reach; countsAsCloseCall requires it on top of the base rule.
	 */
	private boolean closeApproach;
	private boolean struck;
	private int afterStrike;

	public MenuApproachScene(Director director, ServerPlayer target) {
		super(director, target);
		closedPatience = 20 * 6 + director.random().m_188503_(20 * 4);
	}

	@Override
	public Escalation escalation() {
		return Escalation.APPROACH;
	}

	@Override
	protected boolean contextEligible(ServerPlayer player) {
		return TiltedConfig.SERVER.menuMechanic.get() && !player.m_7500_() && !player.m_5833_();
	}

	@Override
	protected boolean allowsListening() {
		return !struck;
	}

	@Override
	protected boolean listeningTick(ServerPlayer player) {
		return age < MAX_AGE && tilted.m_20280_(player) <= 48.0 * 48.0;
	}

	@Override
	public String name() {
		return "menu_approach";
	}

	@Override
	public boolean allowsMenuAdvance() {
		return false;
	}

	@Override
	public boolean answersStaring() {
		return false;
	}

	@Override
	public boolean isSpike() {
		return true;
	}

	@Override
	public boolean countsAsCloseCall() {
		return closeApproach && super.countsAsCloseCall();
	}

	@Override
	protected boolean beginScene(ServerPlayer target) {
		if (tilted != null && tilted.m_6084_()) {
			// Reuse an existing body instead of requiring a second unseen placement.
			tilted.halt();
			tilted.setStance(TiltedAnimations.Stance.WATCH);
			tilted.setLookTarget(target);
			return true;
		}

		ServerLevel level = target.m_284548_();
		Optional<BlockPos> spot = director.places(level, target.m_20182_())
			.radius(18, 28)
			.attempts(48)
			.where(Spots.unseen(level))
			.find(director.random());
		if (spot.isEmpty() || !appear(target, spot.get(), target.m_20182_())) {
			return false;
		}
		tilted.setStance(TiltedAnimations.Stance.WATCH);
		tilted.setLookTarget(target);
		return true;
	}

	@Override
	public boolean tick(ServerPlayer target) {
		if (tilted == null || !tilted.m_6084_() || target.m_9236_() != tilted.m_9236_() || !contextEligible(target)) {
			if (tilted != null) {
				tilted.halt();
			}
			return false;
		}
		if (struck) {
			tilted.halt();
			// After a strike the figure stands still and the scene returns true for 55 more ticks
			// before ending.
			return ++afterStrike < 56;
		}
		if (age >= MAX_AGE || tilted.m_20280_(target) > 48.0 * 48.0) {
			tilted.halt();
			return false;
		}

		Watch w = director.watch(target);
		if (w.inMenu) {
			idleOutsideMenu = 0;
			if (Cost.canReach(tilted, target)) {
				closeApproach = true;
				ContactGate.Status contact = Cost.strike(director, tilted, target);
				// READY records the strike and switches to the post-strike tail, BLOCKED ends the
				// scene, and any other status keeps it running so reach is tested again next tick.
				struck = contact == ContactGate.Status.READY;
				return contact != ContactGate.Status.BLOCKED;
			}
			if (!tilted.m_20096_()) {
				// Airborne ticks are counted only while the player is in the menu; 60 in a row end
				// the scene, and standing on the ground resets the count.
				if (++airborneTicks >= 60) {
					tilted.halt();
					return false;
				}
				return true;
			}
			airborneTicks = 0;
			// Re-plan the route only every ROUTE_INTERVAL ticks; without a route or
			// progress, hold still and give up once BLOCKED_LIMIT is reached.
			if (age >= nextRouteCheck) {
				tilted.m_21573_().m_26573_();
				Path path = tilted.m_21573_().m_6570_(target, 1);
				routeAvailable = path != null && path.m_77403_()
					&& tilted.follow(path, TiltedAnimations.Gait.WALK);
				// A figure that moved less than the 0.01 threshold since the last check made no
				// progress; for example, two stalled checks raise blockedTicks from 0 to 40.
				boolean moved = progressFrom == null || tilted.m_20182_().m_82557_(progressFrom) >= 0.01;
				blockedTicks = routeAvailable && moved ? 0 : blockedTicks + ROUTE_INTERVAL;
				progressFrom = tilted.m_20182_();
				nextRouteCheck = age + ROUTE_INTERVAL;
			}
			if (!routeAvailable || blockedTicks >= BLOCKED_LIMIT) {
				tilted.halt();
				// Without a route the figure halts but the scene survives until blockedTicks
				// reaches the limit.
				return blockedTicks < BLOCKED_LIMIT;
			}
			double d = Math.sqrt(tilted.m_20280_(target));
			// Walks at 0.10 when more than 5 blocks away and slows to 0.07 closer in.
			tilted.approach(target, TiltedAnimations.Gait.WALK, d > 5 ? 0.10 : 0.07);
		} else {
			tilted.halt();
			tilted.body().face(target);
			progressFrom = null;
			blockedTicks = 0;
			// Resetting these makes the first tick back in the menu re-plan at once and forget
			// earlier stalls.
			nextRouteCheck = age;
			if (++idleOutsideMenu > closedPatience) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void end() {
		if (tilted != null) {
			tilted.halt();
		}
	}

	/** Plays a distant footstep to the player while they are in the menu and the figure is moving. */
	public void tell(ServerPlayer player) {
		if (tilted == null || !tilted.m_6084_() || player.m_9236_() != tilted.m_9236_() || struck) {
			return;
		}
		// Footsteps play only while the player is in the menu and the figure's motion exceeds the
		// 0.0004 threshold.
		if (!director.watch(player).inMenu || tilted.m_20184_().m_165925_() < 0.0004) {
			return;
		}
		Vec3 dir = tilted.m_20182_().m_82546_(player.m_20182_());
		double d = dir.m_82553_();
		// The sound sits in the figure's direction but at most 10 blocks from the player; a figure
		// 30 blocks away is heard 10 blocks out.
		Vec3 at = player.m_20182_().m_82549_(dir.m_82541_().m_82490_(Math.min(d, 10)));
		// Volume falls with distance down to a floor of 0.12: at 10 blocks it is 0.45 - 0.12 =
		// 0.33, and from 27.5 blocks on it stays at 0.12.
		float volume = (float) Math.max(0.12, 0.45 - d * 0.012);
		director.playTo(player, TiltedSounds.DISTANT_STEP, at, volume,
			0.9F + director.random().m_188501_() * 0.1F);
	}
}
