/*
 * Places the figure at an unseen spot in the player's sight line and has it copy the player's
 * horizontal movement and crouching as they were DELAY ticks earlier, offset from its own starting
 * point. beginScene picks the search range from whether the player is confined, whether it is
 * night and whether music protects them, then records both anchors. Each tick replays the delayed
 * frame and reports the first time the player notices the figure. The scene ends when the player
 * comes within breakOff, when the levels differ, or when age reaches duration.
 */
package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Feature;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.Spots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class MirrorScene extends Scene {
	private static final int DELAY = 13;

	/**
	 * Scene length in ticks: 700 plus a random share drawn with a bound of 700.
	 */
	private final int duration;
	private Vec3 anchor;
	/**
	 * Delayed player position at the start; tick shifts the figure's anchor by how far the delayed
	 * player has moved away from it.
	 */
	private Vec3 playerAnchor;
	private double breakOff;
	private boolean wasSeen;

	public MirrorScene(Director director, ServerPlayer target) {
		super(director, target);
		duration = 700 + director.random().m_188503_(700);
	}

	@Override
	public Escalation escalation() {
		return Escalation.MIRROR;
	}

	@Override
	protected boolean contextEligible(ServerPlayer player) {
		return Feature.MIRROR.enabled();
	}

	@Override
	protected boolean allowsListening() {
		return true;
	}

	@Override
	public String name() {
		return "mirror";
	}

	@Override
	public boolean answersStaring() {
		return false;
	}

	@Override
	protected boolean beginScene(ServerPlayer target) {
		ServerLevel level = target.m_284548_();
		boolean night = Darkness.nightAround(level, target.m_20183_());
		boolean confined = Spots.confined(target);
		Spots.Search search = director.places(level, target.m_20182_())
			.radius(confined ? 6 : (night ? 16 : 28), confined ? 14 : (night ? 26 : 46))
			.attempts(96)
			.where(Spots.unseen(level))
			.where(Spots.inSightLine(target))
			// Prefer open surroundings; at night also a spot against the sky.
			.prefer(spot -> openness(level, spot) / 49.0
				+ (night && Spots.againstSky(target, spot) ? 3.0 : 0.0));
		if (director.musicProtects(target)) {
			// Keep to the far range while music protects the player.
			search.radius(28, 46);
		}
		if (confined) {
			// Confined searches follow corridors within 3 blocks vertically, while open searches
			// keep to a 120-degree cone centred on the angle read from the player.
			search.corridors().verticalRange(3);
		} else {
			search.roomy().cone(target.m_146908_(), 120.0F);
		}
		Optional<BlockPos> spot = search.find(director.random());
		if (spot.isEmpty() || !appear(target, spot.get(), target.m_20182_())) {
			return false;
		}
		anchor = tilted.m_20182_();
		// The scene ends once the player comes this close.
		breakOff = confined ? 4.0 : (night ? 11.0 : 18.0);
		playerAnchor = director.watch(target).delayed(DELAY).pos();
		tilted.setStance(TiltedAnimations.Stance.WATCH);
		tilted.setLookTarget(target);
		tilted.body().face(target);
		return true;
	}

	@Override
	public boolean tick(ServerPlayer target) {
		if (tilted == null || !tilted.m_6084_() || target.m_9236_() != tilted.m_9236_()) {
			return false;
		}
		if (!wasSeen && director.notices(target, tilted)) {
			wasSeen = true;
			sighted(target);
		}
		// Replay the player's delayed horizontal movement relative to the anchor.
		Watch.Frame then = director.watch(target).delayed(DELAY);
		// The vertical part of the offset is zeroed; if the delayed player moved 3 east and 2 up,
		// the target is the anchor plus 3 east.
		Vec3 wanted = anchor.m_82549_(then.pos().m_82546_(playerAnchor).m_82542_(1, 0, 1));
		double horizontal = Math.sqrt(then.velocity().f_82479_ * then.velocity().f_82479_ + then.velocity().f_82481_ * then.velocity().f_82481_);
		tilted.setStance(then.crouching() ? TiltedAnimations.Stance.CROUCH : TiltedAnimations.Stance.WATCH);
		// Speed follows the delayed horizontal speed, capped at 0.10; below 0.02, or while
		// crouching, the figure stands and faces the player.
		if (horizontal > 0.02 && !then.crouching()) {
			tilted.walkTo(wanted, TiltedAnimations.Gait.WALK, Math.min(0.10, horizontal));
		} else {
			tilted.halt();
			tilted.body().face(target);
		}
		// The comparison is squared; with a breakOff of 11, the scene ends inside 121.
		if (tilted.m_20280_(target) < breakOff * breakOff) {
			return false;
		}
		return age < duration;
	}

	private static double openness(ServerLevel level, BlockPos pos) {
		int open = 0;
		for (BlockPos b : BlockPos.m_121940_(pos.m_7918_(-3, 1, -3), pos.m_7918_(3, 2, 3))) {
			if (level.m_8055_(b).m_60795_()) {
				open++;
			}
		}
		return open;
	}
}
