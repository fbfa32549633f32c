/*
 * A throttled observer that keeps the last report's creature, placement, tick and part in static
 * state; a change of client level clears that state before anything else runs.
 */
package dev.dalbenor.thetilted.client;

import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Reports to the server which visible part of the creature is closest to the centre of view, again when the
 * creature or its placement changes, after 10 ticks, or after 2 ticks when the focused part changes.
 */
public final class EncounterPresentation {
	private static ClientLevel level;
	private static UUID actor;
	private static int placement;
	private static long reportedAt = -100L;
	private static int reportedPart = -1;

	private EncounterPresentation() {
	}

	public static void reset() {
		level = null;
		actor = null;
		reportedAt = -100L;
		reportedPart = -1;
	}

	public static void observe(TiltedEntity entity, Vec3 mouth) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != level) {
			level = mc.f_91073_;
			actor = null;
			reportedAt = -100L;
		}
		// Nothing is sent without a living local player, while a screen is open, or while the
		// creature is hidden until unseen.
		if (level == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91080_ != null
			|| entity.hiddenUntilUnseen) return;
		var camera = mc.f_91063_.m_109153_();
		var look = new Vec3(camera.m_253058_());
		Vec3 chosen = null;
		double best = -1d;
		int chosenPart = -1;
		// Candidates in index order: the given mouth point, then 1.3 and 0.45 blocks above the
		// creature's position; the index is the part compared between reports.
		var points = new Vec3[] {
			mouth,
			entity.m_20182_().m_82520_(0d, 1.3d, 0d),
			entity.m_20182_().m_82520_(0d, 0.45d, 0d)
		};
		for (int i = 0; i < points.length; i++) {
			var point = points[i];
			if (!IntroductionPresentation.visiblePoint(mc, point)) continue;
			// The unit direction dotted with the camera's forward vector is a cosine, so the
			// visible point nearest the centre of view wins.
			double focus = point.m_82546_(camera.m_90583_()).m_82541_().m_82526_(look);
			if (focus > best) {
				chosen = point;
				best = focus;
				chosenPart = i;
			}
		}
		if (chosen == null) return;
		long elapsed = level.m_46467_() - reportedAt;
		// Skips the same creature and placement within 10 ticks unless the part changed and 2
		// ticks passed; reported at tick 100 with part 0, a switch to part 1 is sent at 102, not
		// 101.
		if (entity.m_20148_().equals(actor) && entity.placementVersion() == placement
				&& (elapsed < 10L && (chosenPart == reportedPart || elapsed < 2L))) return;

		actor = entity.m_20148_();
		placement = entity.placementVersion();
		reportedAt = level.m_46467_();
		reportedPart = chosenPart;
		TiltedNetwork.toServer(new TiltedNetwork.EntitySeen(
			actor, placement, chosen.f_82479_, chosen.f_82480_, chosen.f_82481_));
	}
}
