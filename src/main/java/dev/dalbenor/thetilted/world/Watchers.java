/*
 * Decides on the server whether a player could plausibly see a point, a block or a tall figure. It
 * combines view settings reported per player with a decaying measure of how fast each player
 * turns. Every check first places a camera through viewpoint, then pairs a frustum test built from
 * the reported FOV and aspect with block raycasts through clear. VIEWS and TURN are concurrent
 * maps keyed by player UUID. report and sampleTurn fill them, entries stay until forget removes
 * them, and a missing view reads as View.DEFAULT. The anyone methods walk the level's players and
 * stop at the first one that sees.
 */
package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side truth for what a player could plausibly see. */
public final class Watchers {

    /**
     * Base number of degrees added to each half-angle in the conservative frustum test; margin
     * widens it further while the player is turning.
     */
    private static final double MARGIN_DEG = 14.0;
    // Sample points on the figure as {sideways offset, height above the feet}.
    private static final double[][] BODY_SAMPLES = {
        {0.0, 0.15}, {0.0, 0.80}, {0.0, 1.45}, {0.0, 2.05}, {0.0, 2.60}, {0.0, 3.30},
        {-0.62, 0.80}, {0.62, 0.80}, {-0.60, 1.80}, {0.60, 1.80},
        {-0.49, 2.55}, {0.49, 2.55}, {0.42, 3.18}
    };
    /**
     * Last reported View for each player UUID.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();
    /**
     * For each player UUID: {last first angle, last second angle, decayed turn amount}. sampleTurn
     * writes it and margin reads it.
     */
    private static final Map<UUID, float[]> TURN = new ConcurrentHashMap<>();

    private Watchers() {}

    public enum Camera { FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT }

    public record View(float fovDeg, float aspect, int renderDistanceChunks, Camera camera) {
        static final View DEFAULT = new View(80.0f, 16.0f / 9.0f, 12, Camera.FIRST_PERSON);
    }

    private record Viewpoint(Vec3 pos, Vec3 look) {}

    /**
     * Stores the view as given; FOV and render distance are clamped only where they are read, in
     * inFrustum and maxDistanceSq.
     */
    public static void report(ServerPlayer player, View view) {
        VIEWS.put(player.m_20148_(), view);
    }

    public static boolean firstPerson(Player player) {
        return VIEWS.getOrDefault(player.m_20148_(), View.DEFAULT).camera() == Camera.FIRST_PERSON;
    }

    public static void forget(UUID player) {
        VIEWS.remove(player);
        TURN.remove(player);
    }

    /**
     * The first call seeds the stored angles from the current ones, so its delta is zero.
     */
    public static void sampleTurn(Player player) {
        float[] t = TURN.computeIfAbsent(player.m_20148_(),
            k -> new float[] { player.m_146908_(), player.m_146909_(), 0.0f });
        float delta = Math.abs(Mth.m_14177_(player.m_146908_() - t[0])) + Math.abs(player.m_146909_() - t[1]);
        // A larger delta takes over at once, while a smaller one lets the old value decay by 20
        // percent per sample; for example, 10 followed by still samples gives 8, then 6.4.
        t[2] = Math.max(delta, t[2] * 0.8f);
        t[0] = player.m_146908_();
        t[1] = player.m_146909_();
    }

    private static double margin(Player player) {
        float[] t = TURN.get(player.m_20148_());
        // The extra margin is three times the turn amount, capped at 70. A turn amount of 10 gives
        // 14 + 30 = 44 degrees, and a player with no record gets 14.
        return MARGIN_DEG + (t == null ? 0.0 : Math.min(70.0, t[2] * 3.0));
    }

    /** Entity frustum/raycast visibility, falling back to the entity's own visibility points. */
    public static boolean sees(Player player, TiltedEntity entity) {
        if (seesFigureAt(player, entity.m_20182_(), entity.m_9236_())) return true;
        // The player-state and level guards are repeated because the fallback points go through
        // seesPoint, which has none of its own.
        if (player.m_9236_() != entity.m_9236_() || player.m_5833_() || !player.m_6084_()) return false;
        for (Vec3 point : entity.peekVisibilityPoints()) {
            if (seesPoint(player, point)) return true;
        }
        return false;
    }

    /** True when every body sample is hidden behind solid geometry. */
    public static boolean figureOccludedFrom(Player player, Vec3 feet) {
        Viewpoint vp = viewpoint(player);
        Vec3 to = feet.m_82546_(vp.pos());
        // The sideways axis is horizontal and perpendicular to the camera-to-feet line, so the
        // side samples spread across the figure as seen from this camera.
        Vec3 side = new Vec3(-to.f_82481_, 0.0, to.f_82479_).m_82541_();
        for (double[] sample : BODY_SAMPLES) {
            // Any single sample with a clear ray makes the figure not occluded.
            if (clear(player.m_9236_(), vp.pos(), feet.m_82520_(side.f_82479_ * sample[0], sample[1], side.f_82481_ * sample[0]), player)) return false;
        }
        return true;
    }

    /**
     * Stronger precondition for event-scale reveals: the viewer's camera ray must
     * point at or very close to the requested point, and that point must be clear.
     */
    public static boolean focuses(Player player, Vec3 point) {
        Viewpoint vp = viewpoint(player);
        Vec3 to = point.m_82546_(vp.pos());
        // The length check keeps normalization away from a point at the camera itself; a dot
        // product above 0.966 means within about 15 degrees of the look vector.
        return to.m_82556_() > 1.0e-6
            && to.m_82541_().m_82526_(vp.look()) > 0.966 // ~15 deg
            && seesPointInView(player, point);
    }

    /** Strict frustum check without turn margin, plus an unobstructed ray. */
    public static boolean seesPointInView(Player player, Vec3 point) {
        if (player.m_5833_() || !player.m_6084_()) return false;
        Viewpoint vp = viewpoint(player);
        return inFrustum(player, vp.pos(), vp.look(), point, false)
            && player.m_9236_().m_45547_(new ClipContext(
                vp.pos(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    public static boolean seesFigureAt(Player player, Vec3 feet, Level level) {
        if (player.m_5833_() || !player.m_6084_() || player.m_9236_() != level) return false;
        Viewpoint vp = viewpoint(player);
        Vec3 eye = vp.pos();
        Vec3 look = vp.look();
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        // When the look is straight up or down, the sideways axis collapses to zero, so world X is
        // used instead.
        if (side.m_82556_() < 1e-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.m_82541_();
        for (double[] s : BODY_SAMPLES) {
            Vec3 point = feet.m_82520_(side.f_82479_ * s[0], s[1], side.f_82481_ * s[0]);
            if (inFrustum(player, eye, look, point) && clear(level, eye, point, player)) return true;
        }
        return false;
    }

    public static boolean seesPoint(Player player, Vec3 point) {
        Viewpoint vp = viewpoint(player);
        return inFrustum(player, vp.pos(), vp.look(), point) && clear(player.m_9236_(), vp.pos(), point, player);
    }

    /** Pure raycast from the eyes with no frustum or turn-margin filter, capped at render distance. */
    public static boolean hasLineOfSight(Player player, Vec3 point) {
        Vec3 eye = player.m_146892_();
        return eye.m_82557_(point) < maxDistanceSq(player) && clear(player.m_9236_(), eye, point, player);
    }

    /** Raycast from the camera position, which differs from the eyes in third person. */
    public static boolean hasCameraLineOfSight(Player player, Vec3 point) {
        Vec3 eye = viewpoint(player).pos();
        return eye.m_82557_(point) < maxDistanceSq(player) && clear(player.m_9236_(), eye, point, player);
    }

    public static boolean seenByAnyone(ServerLevel level, TiltedEntity entity) {
        for (ServerPlayer p : level.m_6907_()) {
            if (sees(p, entity)) return true;
        }
        return false;
    }

    public static boolean anyoneSeesFigureAt(ServerLevel level, Vec3 feet) {
        for (ServerPlayer p : level.m_6907_()) {
            if (seesFigureAt(p, feet, level)) return true;
        }
        return false;
    }

    public static boolean anyoneSeesPoint(ServerLevel level, Vec3 point) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_() && seesPoint(p, point)) return true;
        }
        return false;
    }

    /** Tests the block center and a point just inside each face. */
    public static boolean anyoneSeesBlock(ServerLevel level, BlockPos pos) {
        // The center is tried first, then six points each 0.49 along one axis, which stay 0.01
        // inside the face they approach.
        Vec3 center = Vec3.m_82512_(pos);
        if (anyoneSeesPoint(level, center)) return true;
        for (Direction side : Direction.values()) {
            Vec3 point = center.m_82520_(side.m_122429_() * 0.49, side.m_122430_() * 0.49, side.m_122431_() * 0.49);
            if (anyoneSeesPoint(level, point)) return true;
        }
        return false;
    }

    private static boolean inFrustum(Player player, Vec3 eye, Vec3 look, Vec3 point) {
        return inFrustum(player, eye, look, point, true);
    }

    /**
     * With conservative true, the test adds the turn margin, accepts very near points and uses a
     * narrower FOV clamp; with false it is strict.
     */
    private static boolean inFrustum(Player player, Vec3 eye, Vec3 look, Vec3 point, boolean conservative) {
        Vec3 d = point.m_82546_(eye);
        double distSq = d.m_82556_();
        if (distSq > maxDistanceSq(player)) return false;
        // Points within 0.6 blocks (0.36 squared) count as in view whatever their direction.
        if (conservative && distSq < 0.36) return true;
        View view = VIEWS.getOrDefault(player.m_20148_(), View.DEFAULT);

        // right = look × up and then up = right × look give perpendicular camera axes for
        // splitting d into sideways, vertical and depth parts.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0e-6) {
            // Looking nearly straight up/down: use body yaw as the horizontal basis.
            // The front camera faces the opposite way, hence the 180 deg turn.
            float cameraYaw = player.m_146908_() + (view.camera() == Camera.THIRD_PERSON_FRONT ? 180 : 0);
            right = Vec3.m_82498_(0, cameraYaw).m_82537_(new Vec3(0, 1, 0));
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();
        double z = d.m_82526_(look);
        // z is depth along the look vector, so points behind the camera or within 0.05 of its
        // plane fail.
        if (z <= 0.05) return false;
        // Conservative direct visibility keeps margin; shared raycast is strict.
        double margin = conservative ? margin(player) : 0.0;
        // Clamp the reported FOV; the conservative check uses a narrower range.
        double fov = conservative
            ? Mth.m_14036_(view.fovDeg(), 30.0f, 140.0f)
            : Mth.m_14036_(view.fovDeg(), 1.0f, 160.0f);
        // The FOV is treated as vertical. The horizontal half-angle is atan(tan(fov/2) × aspect):
        // with 80 and 16/9 that is atan(0.839 × 1.778) ≈ 56.2 degrees, plus the margin.
        double halfV = Math.toRadians(fov / 2.0 + margin);
        double halfH = Math.atan(Math.tan(Math.toRadians(fov / 2.0)) * view.aspect()) + Math.toRadians(margin);
        // Half-angles are capped at 89 degrees so tan stays finite even with a 70-degree margin
        // added.
        return Math.abs(d.m_82526_(right)) / z <= Math.tan(Math.min(halfH, Math.toRadians(89.0)))
            && Math.abs(d.m_82526_(up)) / z <= Math.tan(Math.min(halfV, Math.toRadians(89.0)));
    }

    /**
     * The back camera is moved behind the eyes and looks along the look vector. The front camera
     * is moved ahead and looks back toward the player.
     */
    private static Viewpoint viewpoint(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0f);
        Camera camera = VIEWS.getOrDefault(player.m_20148_(), View.DEFAULT).camera();
        if (camera == Camera.FIRST_PERSON) return new Viewpoint(eye, look);
        Vec3 out = camera == Camera.THIRD_PERSON_BACK ? look.m_82490_(-1.0) : look;
        Vec3 wanted = eye.m_82549_(out.m_82490_(4.0));
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(
            eye, wanted, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        double distance = hit.m_6662_() == HitResult.Type.MISS
            ? 4.0 : Math.max(0.0, hit.m_82450_().m_82554_(eye) - 0.1);
        return new Viewpoint(eye.m_82549_(out.m_82490_(distance)),
            camera == Camera.THIRD_PERSON_BACK ? look : look.m_82490_(-1.0));
    }

    private static double maxDistanceSq(Player player) {
        View view = VIEWS.getOrDefault(player.m_20148_(), View.DEFAULT);
        // Render distance is at least 2 chunks and capped at 160 blocks, so the default of 12
        // chunks (192) becomes 160.
        double blocks = Math.min(160.0, Math.max(2, view.renderDistanceChunks()) * 16.0);
        return blocks * blocks;
    }

    private static boolean clear(Level level, Vec3 from, Vec3 to, Player player) {
        HitResult hit = level.m_45547_(new ClipContext(
            from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // A hit within 0.2 blocks (0.04 squared) of the target still counts as clear, so targets
        // on or just inside a surface, such as the block face points, pass.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(to) < 0.04;
    }
}
