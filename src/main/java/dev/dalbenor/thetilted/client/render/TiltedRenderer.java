package dev.dalbenor.thetilted.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalbenor.thetilted.client.ContactChecks;
import dev.dalbenor.thetilted.client.EncounterPresentation;
import dev.dalbenor.thetilted.client.IntroductionPresentation;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.registry.TiltedParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TiltedRenderer extends GeoEntityRenderer<TiltedEntity> {
    public TiltedRenderer(EntityRendererProvider.Context context) {
        super(context, new TiltedModel());
        // Shadow radius and strength.
        this.f_114477_ = 0.5f;
        this.f_114478_ = 0.6f;
    }

    /** A creature flagged hiddenUntilUnseen stays undrawn while its arrival spot is in view and in
     * line of sight of the camera; as soon as it isn't, the flag clears and it renders normally. */
    @Override
    public boolean m_5523_(TiltedEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The superclass check always runs, so its answer is ready once the creature stops being
        // hidden.
        boolean inView = super.m_5523_(entity, frustum, camX, camY, camZ);
        if (entity.hiddenUntilUnseen) {
            Vec3 camera = new Vec3(camX, camY, camZ);
            // The arrival box is widened by 0.3 horizontally and not at all vertically before the
            // frustum test.
            boolean arrivalInView = frustum.m_113029_(entity.m_6921_().m_82377_(0.3, 0, 0.3))
                    && ArrivalView.mayBeInView(entity, camera);
            // All three conditions must hold to stay hidden. The first frame any one fails clears
            // the flag, and nothing here sets it again.
            if (!entity.m_21525_() && arrivalInView && inSight(entity, camera)) {
                // Contact checks still see the creature while it is withheld from drawing.
                ContactChecks.observe(entity);
                return false;
            }
            entity.hiddenUntilUnseen = false;
        }
        ContactChecks.observe(entity);
        return inView;
    }

    /** Heights above the creature's feet probed for line of sight; it counts as seen if any one of
     * them is unobstructed. */
    private static final double[] SIGHT_HEIGHTS = {0.35, 1.4, 2.55, 3.15};

    private static boolean inSight(TiltedEntity entity, Vec3 camera) {
        Entity viewer = Minecraft.m_91087_().m_91288_();
        // Probes go bottom to top and stop at the first clear ray, so a visible creature costs
        // from one to four ray casts per frame.
        for (double h : SIGHT_HEIGHTS) {
            Vec3 point = entity.m_20182_().m_82520_(0, h, 0);
            // The ray runs from the camera to the probe point against visual block shapes and
            // ignores fluids.
            ClipContext ray = new ClipContext(camera, point,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer);
            if (entity.m_9236_().m_45547_(ray).m_6662_() == HitResult.Type.MISS)
                return true;
        }
        return false;
    }

    /** The creature's own skin render type (see {@link TiltedRenderTypes#skin}). */
    @Override
    public RenderType getRenderType(TiltedEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        return TiltedRenderTypes.skin(texture);
    }

    @Override
    public void preRender(PoseStack poseStack, TiltedEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Tracking is switched on every frame before rendering so that postRender can read the
        // mouth bone's world position.
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
        // The mouth bone's world position is read after rendering, so it needs tracked matrices.
        model.getBone("mouth").ifPresent(bone -> bone.setTrackingMatrices(true));
    }

    @Override
    public void postRender(PoseStack poseStack, TiltedEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.postRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
        // Re-renders are skipped so the face position isn't reported twice and breath isn't
        // spawned again in the same frame.
        if (!isReRender) {
            model.getBone("mouth").ifPresent(bone -> {
                // The rendered face position feeds the entity and the client presentations.
                Vector3d at = bone.getWorldPosition();
                entity.trackRenderedFace(new Vec3(at.x, at.y, at.z));
                IntroductionPresentation.observe(entity, new Vec3(at.x, at.y, at.z));
                EncounterPresentation.observe(entity, new Vec3(at.x, at.y, at.z));
            });
            breathe(entity, model);
        }
    }

    /** Puffs of breath from the mouth in cold air, at most once per tick: short exhales separated
     * by pauses, quicker and stronger while running. */
    private void breathe(TiltedEntity entity, BakedGeoModel model) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Rendering runs every frame, but the breathTick stamp limits the rest to once per game
        // tick. A frozen creature returns before stamping, so its breath counters stay untouched.
        if (level == null || mc.m_91104_() || entity.breathTick == entity.f_19797_
                || entity.stance() == TiltedAnimations.Stance.FROZEN)
            return;
        entity.breathTick = entity.f_19797_;
        if (entity.m_20072_() || entity.torn() || entity.finale() == TiltedEntity.Finale.TAKING
                || entity.finale() == TiltedEntity.Finale.THREAT) {
            // Dropping the current exhale means an interrupted puff doesn't resume when these
            // states end.
            entity.exhaleTicks = 0;
            return;
        }
        // Outside cold air, nextBreath is not counted down, so the pause waits until the air is
        // cold again.
        if (!coldAir(level, entity.m_20183_()))
            return;
        boolean running = entity.gait() == TiltedAnimations.Gait.RUN && entity.groundSpeed() > 0.05;
        // The pause countdown starts only after the exhale has run out, so exhales and pauses
        // never overlap.
        if (entity.exhaleTicks > 0) {
            entity.exhaleTicks--;
            model.getBone("mouth").ifPresent(bone -> {
                Vector3d at = bone.getWorldPosition();
                // Out of the mouth: -Z through the bone's live rotation.
                Vector3f direction = bone.getWorldSpaceMatrix()
                        .transformDirection(new Vector3f(0, 0, -1)).normalize();
                Vec3 out = new Vec3(direction.x, direction.y, direction.z);
                // Running breath is 0.04 against 0.028 when walking, about 1.4 times faster, and
                // emits two particles per tick instead of one.
                double speed = (running ? 0.04 : 0.028) * (0.7 + random.m_188500_() * 0.6);
                for (int i = 0; i < (running ? 2 : 1); i++) {
                    Vec3 jitter = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_())
                            .m_82490_(0.004);
                    Vec3 v = out.m_82490_(speed).m_82549_(jitter);
                    // Spawned a little ahead of the mouth along the breath's direction.
                    level.m_7106_(TiltedParticles.BREATH.get(),
                            at.x + out.f_82479_ * 0.1, at.y + out.f_82480_ * 0.1 - 0.02,
                            at.z + out.f_82481_ * 0.1, v.f_82479_, v.f_82480_, v.f_82481_);
                }
            });
        } else if (--entity.nextBreath <= 0) {
            // Exhales have a base of 6 ticks when running and 10 otherwise. Pauses have a base of
            // 28 and 70, each plus a random extra.
            entity.exhaleTicks = (running ? 6 : 10) + random.m_188503_(5);
            entity.nextBreath = running ? 28 + random.m_188503_(20) : 70 + random.m_188503_(70);
        }
    }

    private final RandomSource random = RandomSource.m_216327_();

    /** Cold air: cold enough to snow at this spot, or a night under open sky in a biome whose base
     * temperature is below 1.2. */
    private static boolean coldAir(ClientLevel level, BlockPos pos) {
        if (level.m_204166_(pos).m_203334_().m_198904_(pos))
            return true;
        // The time is reduced to its place within a 24000-tick day, so 36000 becomes 12000, which
        // is not night. A negative time gives a negative remainder and never counts as night.
        long time = level.m_46468_() % 24000L;
        return time > 12800 && time < 23200 && level.m_6042_().f_223549_()
                && level.m_45517_(LightLayer.SKY, pos) > 4
                && level.m_204166_(pos).m_203334_().m_47554_() < 1.2F;
    }

    /** Tilts the lift direction with the camera's pitch, then draws the creature shifted by its
     * drawn offset when it has one. */
    @Override
    public void m_7392_(TiltedEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float pitch = Minecraft.m_91087_().f_91063_.m_109153_().m_90589_();
        // Computed once per frame, before any quads are built, because createVerticesOfQuad reads
        // it.
        viewUp.set(0, 1, 0).rotate(Axis.f_252529_.m_252977_(pitch));
        Vec3 drawn = entity.drawnOffset(partialTick);
        // This is a reference comparison: only the shared zero constant skips the push, while any
        // other vector, even a zero one, is drawn shifted.
        if (drawn != Vec3.f_82478_) {
            // The push and pop wrap the superclass render so the offset doesn't leak into later
            // draws.
            poseStack.m_85836_();
            poseStack.m_85837_(drawn.f_82479_, drawn.f_82480_, drawn.f_82481_);
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            poseStack.m_85849_();
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** The direction face normals are lifted toward: up, rotated by the camera's pitch. */
    private final Vector3f viewUp = new Vector3f(0, 1, 0);
    private boolean liftNormals;

    /** The skull and lip bones get lifted normals and a floor on their block light. */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // The flag is per renderer, not per bone, so it is set before the superclass call and
        // cleared after it. Otherwise the bones that follow would also be lifted.
        liftNormals = bone.getName().equals("skull") || bone.getName().startsWith("lip_");
        // keeps the face from going fully dark
        int light = liftNormals ? LightTexture.m_109885_(
                Math.max(LightTexture.m_109883_(packedLight), FACE_MIN_LIGHT),
                LightTexture.m_109894_(packedLight)) : packedLight;
        super.renderCubesOfBone(poseStack, bone, buffer, light, packedOverlay, red, green, blue, alpha);
        liftNormals = false;
    }

    /** How far face normals lean toward {@link #viewUp}. */
    private static final float HEAD_LIFT = 0.75f;
    private static final int FACE_MIN_LIGHT = 3;

    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal,
            VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // The normal is copied because fma modifies its receiver. With the camera level, (1,0,0)
        // becomes (1,0.75,0), which normalizes to (0.8,0.6,0).
        if (liftNormals)
            normal = new Vector3f(normal).fma(HEAD_LIFT, viewUp).normalize();
        super.createVerticesOfQuad(quad, poseState, normal, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
