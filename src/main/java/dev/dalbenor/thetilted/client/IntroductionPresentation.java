/*
 * A server request opens a 1200-tick watch on one level; each observe call checks that the named
 * creature, with matching id, UUID and placement, is within 32 blocks and visible, then sends a
 * seen report at most every 10 ticks, flagged when the player looks closely at its face. The watch
 * stays open after a report, so reports repeat until it expires, the level changes or reset runs.
 * EncounterPresentation also uses visiblePoint.
 */
package dev.dalbenor.thetilted.client;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Watches for the creature named in an introduction request and reports to the server when it is seen. */
public final class IntroductionPresentation {
	private static TiltedNetwork.IntroductionWatch pending;
	private static ClientLevel level;
	private static long expires;
	private static long lastReport;
	private static long peripheralSince;

	private IntroductionPresentation() {
	}

	public static void tick() {
		if (pending == null) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != level || level == null || level.m_46467_() > expires) reset();
	}

	public static void receive(TiltedNetwork.IntroductionWatch request) {
		level = Minecraft.m_91087_().f_91073_;
		pending = request;
		// Sixty seconds at 20 ticks a second; with no level the expiry is 0 and the next tick
		// clears the watch.
		expires = level == null ? 0L : level.m_46467_() + 60L * 20L;
		// These sentinels let the first report through at once and mark no peripheral sighting in
		// progress.
		lastReport = -100L;
		peripheralSince = -1L;
	}

	public static void observe(TiltedEntity entity, Vec3 mouth) {
		Minecraft mc = Minecraft.m_91087_();
		var request = pending;
		if (request == null) return;
		if (mc.f_91073_ != level || level == null || level.m_46467_() > expires) {
			reset();
			return;
		}
		// Squared distance over 1024 means farther than 32 blocks.
		if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91080_ != null || entity.hiddenUntilUnseen
				|| entity.m_19879_() != request.entityId() || !entity.m_20148_().equals(request.creatureId())
				|| entity.placementVersion() != request.placement()
				|| entity.m_20280_(mc.f_91074_) > 32d * 32d) return;

		var camera = mc.f_91063_.m_109153_();
		var eye = camera.m_90583_();
		var delta = mouth.m_82546_(eye);
		double distance = delta.m_82553_();
		boolean mouthVisible = visiblePoint(mc, mouth);
		// A close face look needs the camera type check, the mouth 0.15 to 2.5 blocks from the
		// eye, the creature within 0.2 blocks of the requested point, a visible mouth and a cosine
		// of at least 0.86 to the view, about 31 degrees off centre.
		boolean closeFace = mc.f_91066_.m_92176_().m_90612_()
			&& distance >= 0.15d && distance <= 2.5d
			&& entity.m_20275_(request.x(), request.y(), request.z()) <= 0.04d
			&& mouthVisible
			&& delta.m_82526_(new Vec3(camera.m_253058_())) / distance >= 0.86d;
		// If none of the three points is visible, the peripheral timer restarts.
		if (!mouthVisible && !visiblePoint(mc, entity.m_20182_().m_82520_(0d, 1.3d, 0d))
				&& !visiblePoint(mc, entity.m_20182_().m_82520_(0d, 0.45d, 0d))) {
			peripheralSince = -1L;
			return;
		}
		if (!closeFace) {
			if (mc.f_91066_.m_92176_().m_90612_()
					&& entity.stance() == TiltedAnimations.Stance.STUDY) {
				// Without a close look, a studying creature must stay in view for 8 ticks before it counts.
				if (peripheralSince < 0L) peripheralSince = level.m_46467_();
				if (level.m_46467_() - peripheralSince < 8L) return;
			}
		}
		// Throttles to one report per 10 ticks; lastReport still at -100 always passes.
		if (level.m_46467_() - lastReport < 10L) return;
		if (lastReport < 0L && TheTilted.DEBUG) {
			TheTilted.LOG.info("Introduction rendered at tick {}; reporting mouth {}",
				entity.f_19797_, mouth);
		}
		lastReport = level.m_46467_();
		TiltedNetwork.toServer(new TiltedNetwork.IntroductionSeen(
			request.token(), request.creatureId(), request.placement(), closeFace));
	}

	/** Whether the point lies in front of the camera, inside the current view cone and not hidden behind blocks. */
	static boolean visiblePoint(Minecraft mc, Vec3 point) {
		var camera = mc.f_91063_.m_109153_();
		var eye = camera.m_90583_();
		var to = point.m_82546_(eye);
		double depth = to.m_82526_(new Vec3(camera.m_253058_()));
		// Points at or behind a plane 0.03 blocks in front of the eye are rejected.
		if (depth <= 0.03d) return false;

		// Reads the local player without a null check, so callers must ensure one exists, as both
		// observe methods do.
		double modifier = Mth.m_14139_(mc.f_91066_.m_231925_().m_231551_(), 1d, mc.f_91074_.m_108565_());
		double fov = mc.f_91066_.m_231837_().m_231551_() * modifier * (mc.f_91074_.m_150108_() ? 0.1d : 1d);
		// Half the visible extent at this depth, shrunk by 4% with FOV capped at 160; FOV 70 at
		// depth 10 gives tan 35° × 10 × 0.96 ≈ 6.72, and the other axis allows 6.72 × aspect.
		double half = Math.tan(Math.toRadians(Math.min(160d, fov)) / 2d) * depth * 0.96d;
		double aspect = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
		if (Math.abs(to.m_82526_(new Vec3(camera.m_253028_()))) > half
				|| Math.abs(to.m_82526_(new Vec3(camera.m_252775_()))) > half * aspect) {
			return false;
		}
		// The ray uses visual block shapes and ignores fluids; a miss means no block lies between
		// eye and point.
		return mc.f_91073_ != null && mc.f_91073_.m_45547_(new ClipContext(eye, point,
			ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
			mc.f_91074_)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * The other fields stay as they are; receive sets all of them again.
	 */
	public static void reset() {
		pending = null;
		level = null;
	}
}
