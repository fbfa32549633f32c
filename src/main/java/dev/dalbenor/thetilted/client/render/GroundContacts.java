/*
 * Each rendered frame, lifts or lowers the leg chains of a Tilted in a grounded clip onto terrain
 * found by vertical ray casts, and the arm chains as well while running. A SupportLock per end
 * bone holds planted supports in place. apply derives the floor point, yaw and elapsed time, then
 * calls fit per chain. fit measures the needed lift through surface and floorAt, re-solves the
 * chain with BoneKinematics, applies the lock's correction and re-lifts if that sank the end. Mesh
 * samples and per-entity state reset when the root bone object changes.
 */
package dev.dalbenor.thetilted.client.render;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.BoneKinematics;
import dev.dalbenor.thetilted.entity.SupportLock;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** Adjusts only grounded render contacts, then re-solves their fixed chains. */
public final class GroundContacts {
    /**
     * bounds holds the eight corners of a bone's own axis-aligned mesh box and vertices its
     * distinct vertices, both in model units before the bone transform.
     */
    private record MeshSamples(List<Vector3f> bounds, List<Vector3f> vertices) {}

    /**
     * Keyed by bone identity, so a new bone object is sampled again; cleared whenever the root
     * bone object changes.
     */
    private final Map<GeoBone, MeshSamples> corners = new IdentityHashMap<>();
    private GeoBone geometryRoot;
    /**
     * Advanced only in DEBUG mode, shared by every instance.
     */
    private static long reviewNanos;
    private static long reviewFrames;

    public static double reviewMicrosPerFrame() {
        // For example, 3,000,000 ns over 100 frames gives 30 microseconds per frame.
        return reviewFrames == 0L ? 0.0D : reviewNanos / (1000.0D * reviewFrames);
    }
    /**
     * A weak map, so stored state does not keep an entity reachable.
     */
    private final Map<TiltedEntity, Contacts> contacts = new WeakHashMap<>();
    private record ReviewSample(int tick, String values) {}
    private static final Map<TiltedEntity, ReviewSample> reviewContacts = new WeakHashMap<>();

    /** Debug contact snapshot from the entity's most recently rendered frame. */
    public static String reviewContacts(TiltedEntity entity) {
        ReviewSample sample = reviewContacts.get(entity);
        // A snapshot whose stored f_19797_ is more than 1 behind the entity's current value counts
        // as not rendered.
        return sample == null || entity.f_19797_ - sample.tick > 1 ? " supports not rendered" : sample.values;
    }

    private static final class Contacts {
        /**
         * Keyed by end bone name, such as foot_r or hand_l.
         */
        final Map<String, SupportLock> supports = new HashMap<>();
        /**
         * NaN until the first frame, which makes that frame's dt zero.
         */
        double time = Double.NaN;
        int placement;
    }

    void apply(TiltedEntity entity, float partial, Function<String, GeoBone> bones) {
        String clip = entity.currentClip();
        // Without a clip, or while climbing or when m_20072_() holds, all stored state for the
        // entity is dropped.
        if (clip == null || entity.climbing() || entity.m_20072_()) {
            contacts.remove(entity);
            reviewContacts.remove(entity);
            return;
        }
        boolean run = clip.equals("run") || clip.equals("duck_run");
        boolean grounded = run || clip.contains("walk") || clip.equals("slow_back")
                || clip.startsWith("duck_") || clip.startsWith("turn_")
                || clip.equals("idle") || clip.equals("watch");
        if (!grounded) {
            contacts.remove(entity);
            reviewContacts.remove(entity);
            return;
        }
        long reviewStart = TheTilted.DEBUG ? System.nanoTime() : 0L;
        GeoBone root = bones.apply("root");
        // The comparison is by reference: a different root means the cached samples and contact
        // states were built for other geometry.
        if (geometryRoot != root) {
            corners.clear();
            contacts.clear();
            geometryRoot = root;
        }
        Contacts state = contacts.computeIfAbsent(entity, e -> new Contacts());
        // A new placement version discards every lock, so no support stays pinned to an old
        // position.
        if (state.placement != entity.placementVersion()) state.supports.clear();
        state.placement = entity.placementVersion();
        // Divides by 20 ticks per second: f_19797_ 100 with partial 0.5 gives 5.025 seconds. A
        // time that runs backwards yields dt 0, not a negative value.
        double sampleTime = (entity.f_19797_ + partial) / 20.0D;
        double dt = Double.isFinite(state.time) ? Math.max(0.0D, sampleTime - state.time) : 0.0D;
        state.time = sampleTime;
        if (!run) {
            // Hand supports are only tracked while running.
            state.supports.remove("hand_r");
            state.supports.remove("hand_l");
        }
        StringBuilder review = TheTilted.DEBUG ? new StringBuilder() : null;
        // The 0.01 lift places the floor reference just above the interpolated position plus
        // drawnOffset.
        Vec3 floor = entity.m_20318_(partial).m_82549_(entity.drawnOffset(partial)).m_82520_(0.0D, 0.01D, 0.0D);
        // 0.017453292 is pi/180, turning the degree angle into radians.
        float yaw = (180.0F - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)) * 0.017453292F;
        for (String side : new String[] {"r", "l"}) {
            fit(entity, floor, yaw, bones.apply("leg_upper_" + side), bones.apply("leg_lower_" + side),
                    bones.apply("foot_" + side), bones.apply("toes_" + side), state, dt, review);
            // Arms pass no shape bone, so their support point is the hand's own joint.
            if (run) fit(entity, floor, yaw, bones.apply("arm_upper_" + side), bones.apply("arm_lower_" + side),
                    bones.apply("hand_" + side), null, state, dt, review);
        }
        if (TheTilted.DEBUG) {
            reviewNanos += System.nanoTime() - reviewStart;
            reviewFrames++;
            reviewContacts.put(entity, new ReviewSample(entity.f_19797_, review.toString()));
        }
    }

    /**
     * lift is the vertical shift in blocks that seats the end on the floor; lowest is the end's
     * lowest vertex height in blocks.
     */
    private record Surface(double lift, float lowest) {}

    private Surface surface(TiltedEntity entity, Vec3 floor, float yaw, GeoBone end) {
        List<Vector3f> bounds = new ArrayList<>();
        List<Vector3f> vertices = new ArrayList<>();
        collect(end, bounds, vertices);
        // Model units are divided by 16 into blocks; with no vertices, lowest falls back to 0.
        float lowest = (float) vertices.stream()
                .mapToDouble(point -> point.y / 16.0F).min().orElse(0.0D);
        double first = Double.NaN;
        boolean planar = true;
        // The loop breaks at the first corner with no floor, or with a floor more than 0.00001
        // from the first one found.
        for (Vector3f p : bounds) {
            double candidate = floorAt(entity, floor, yaw, p);
            if (!Double.isFinite(candidate)
                    || (Double.isFinite(first) && Math.abs(candidate - first) > 0.00001D)) {
                planar = false;
                break;
            }
            first = candidate;
        }
        // One flat floor under every bounding corner lifts the lowest vertex onto it;
        // otherwise each vertex is probed on its own.
        if (planar && Double.isFinite(first)) return new Surface(first + 0.003D - floor.f_82480_ - lowest, lowest);
        // Stays negative infinity if no vertex finds a floor, which fit treats as no floor found.
        double lift = Double.NEGATIVE_INFINITY;
        for (Vector3f point : vertices) {
            double surface = floorAt(entity, floor, yaw, point);
            // Taking the maximum keeps every probed vertex at or above its own floor.
            if (Double.isFinite(surface)) lift = Math.max(lift, surface + 0.003D - (floor.f_82480_ + point.y / 16.0F));
        }
        return new Surface(lift, lowest);
    }

    private static double floorAt(TiltedEntity entity, Vec3 floor, float yaw, Vector3f point) {
        Vector3f carried = new Vector3f(point).div(16.0F).rotateY(yaw);
        double x = floor.f_82479_ + carried.x;
        double z = floor.f_82481_ + carried.z;
        // The probe runs from 1.12 above to 0.85 below the floor height, so higher or lower ground
        // goes unseen.
        Vec3 start = new Vec3(x, floor.f_82480_ + 1.12D, z);
        Vec3 end = new Vec3(x, floor.f_82480_ - 0.85D, z);
        BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // Only a block hit on an UP face with m_82436_() false yields a height; any other result
        // is NaN.
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP
                && !hit.m_82436_() ? hit.m_82450_().f_82480_ : Double.NaN;
    }

    private void fit(
            TiltedEntity entity,
            Vec3 floor,
            float yaw,
            GeoBone upper,
            GeoBone lower,
            GeoBone end,
            GeoBone shapeEnd,
            Contacts state,
            double dt,
            StringBuilder review) {
        // A chain with any missing bone is left untouched.
        if (upper == null || lower == null || end == null) return;
        Surface surface = surface(entity, floor, yaw, end);
        boolean floorFound = Double.isFinite(surface.lift);
        double lift = floorFound ? surface.lift : 0.0D;
        // Lifts under 0.015 are dropped. A lowering is also skipped when the lowest vertex is more
        // than 0.14 above the floor point, so a raised limb is not pulled down.
        if ((lift < 0.0D && surface.lowest > 0.14F) || Math.abs(lift) < 0.015D) lift = 0.0D;
        lift = Mth.m_14008_(lift, -0.7D, 1.05D);
        // One lock per end bone name, kept across frames until cleared.
        SupportLock support = state.supports.computeIfAbsent(end.getName(), name -> new SupportLock());
        // Used only for the debug review text.
        Vec3 beforeBoundary = supportPoint(end, shapeEnd, floor, yaw);
        // While blending poses, contact continues only for an already locked support whose lowest
        // vertex is under 0.16. Otherwise the contact tracks decide.
        boolean clipContact = entity.blendingPose()
                ? support.locked() && surface.lowest < 0.16F
                : ContactTracks.planted(entity.currentClip(), end.getName(), entity.clipSeconds());
        // A contact also needs a floor and a lift smaller than 0.35 either way.
        boolean contact = clipContact && floorFound && Math.abs(lift) < 0.35D;
        // The end joint moves by lift times 16 to turn blocks into model units.
        if (lift != 0.0D) {
            BoneKinematics.placeEnd(upper, lower, end,
                    BoneKinematics.joint(end).add(0.0F, (float) lift * 16.0F, 0.0F));
        }
        // Hold the support where the lock wants it, then lift it again if a horizontal
        // correction pushed it into the terrain.
        Vec3 clipped = supportPoint(end, shapeEnd, floor, yaw);
        Vec3 held = support.update(clipped, contact, !entity.blendingPose(), dt);
        Vec3 correction = held.m_82546_(clipped);
        if (correction.m_82556_() > 1.0E-10D) {
            // Undoes supportPoint's mapping: rotated back by -yaw and scaled by 16 into model
            // units.
            Vector3f carried = new Vector3f((float) correction.f_82479_, (float) correction.f_82480_,
                    (float) correction.f_82481_).rotateY(-yaw).mul(16.0F);
            BoneKinematics.placeEnd(upper, lower, end, BoneKinematics.joint(end).add(carried));
            // Terrain is probed again only when m_165925_() of the correction exceeds 1e-6. The
            // re-lift only raises the end and is capped at 1.05, matching the first clamp.
            if (correction.m_165925_() > 1.0E-6D) {
                double supportLift = surface(entity, floor, yaw, end).lift;
                if (Double.isFinite(supportLift) && supportLift > 0.015D) {
                    BoneKinematics.placeEnd(upper, lower, end, BoneKinematics.joint(end)
                            .add(0.0F, (float) Math.min(supportLift, 1.05D) * 16.0F, 0.0F));
                }
            }
        }
        Vec3 supported = supportPoint(end, shapeEnd, floor, yaw);
        // The lock receives the final solved point, after any re-lift.
        support.acceptSolved(supported);
        if (review != null) review.append(String.format(Locale.ROOT,
                " %s:%s src=(%.4f,%.4f,%.4f) out=(%.4f,%.4f,%.4f)", end.getName(), support.locked(),
                beforeBoundary.f_82479_, beforeBoundary.f_82480_, beforeBoundary.f_82481_,
                supported.f_82479_, supported.f_82480_, supported.f_82481_));
        upper.resetStateChanges();
        lower.resetStateChanges();
        end.resetStateChanges();
    }

    private static Vec3 supportPoint(GeoBone end, GeoBone shapeEnd, Vec3 floor, float yaw) {
        // For legs, the point takes the foot pivot's X and the toe pivot's Z at height 0, through
        // the foot transform; for hands, it is the joint itself.
        Vector3f point = shapeEnd == null ? BoneKinematics.joint(end)
                : BoneKinematics.transform(end).transformPosition(
                        new Vector3f(end.getPivotX(), 0.0F, shapeEnd.getPivotZ()));
        // Converts model units to blocks and turns by yaw, so the point is placed relative to the
        // floor point.
        point.div(16.0F).rotateY(yaw);
        return floor.m_82520_(point.x, point.y, point.z);
    }

    private void collect(GeoBone bone, List<Vector3f> bounds, List<Vector3f> vertices) {
        Matrix4f matrix = BoneKinematics.transform(bone);
        // Each bone is sampled once, but its samples are transformed anew each call with the
        // current bone matrix, and children are collected too.
        MeshSamples samples = corners.computeIfAbsent(bone, GroundContacts::bounds);
        for (Vector3f point : samples.bounds) bounds.add(matrix.transformPosition(new Vector3f(point)));
        for (Vector3f point : samples.vertices) vertices.add(matrix.transformPosition(new Vector3f(point)));
        for (GeoBone child : bone.getChildBones()) collect(child, bounds, vertices);
    }

    private static MeshSamples bounds(GeoBone bone) {
        // Without vertices these stay infinite, and the finite check below then yields no bound
        // corners.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        LinkedHashSet<Vector3f> vertices = new LinkedHashSet<>();
        for (GeoCube cube : bone.getCubes()) {
            Vec3 pivot = cube.pivot();
            Vec3 rotation = cube.rotation();
            // Cube rotation is applied about the cube pivot in Z, Y, X order.
            Matrix4f matrix = new Matrix4f()
                    .translate((float) pivot.f_82479_, (float) pivot.f_82480_, (float) pivot.f_82481_)
                    .rotateZYX((float) rotation.f_82481_, (float) rotation.f_82480_, (float) rotation.f_82479_)
                    .translate((float) -pivot.f_82479_, (float) -pivot.f_82480_, (float) -pivot.f_82481_);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex geometry : quad.vertices()) {
                    // Vertex positions are scaled by 16 before the pivot-based rotation.
                    Vector3f point = matrix.transformPosition(new Vector3f(geometry.position()).mul(16.0F));
                    min.min(point);
                    max.max(point);
                    // The set drops vertices shared by several faces, since Vector3f compares by
                    // value, and keeps first-seen order.
                    vertices.add(point);
                }
            }
        }
        List<Vector3f> points = new ArrayList<>(8);
        if (Float.isFinite(min.y)) {
            for (float x : new float[] {min.x, max.x})
                for (float y : new float[] {min.y, max.y})
                    for (float z : new float[] {min.z, max.z}) points.add(new Vector3f(x, y, z));
        }
        return new MeshSamples(points, List.copyOf(vertices));
    }
}
