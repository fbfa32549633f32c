// Stand-in for GeckoLib's GeoEntityRenderer: poses and walks the bones each frame so the mod's hooks run; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders an animated entity by pushing a pose, storing a matrix that maps the starting pose back
 * to world space, and calling preRender. It then lets the model animate, turns by 180 minus the
 * interpolated body yaw, and walks the bones depth-first so each bone's transform reaches its
 * cubes, children and tracked world matrix, before postRender and the pop.
 */
public abstract class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    /** Packed overlay with no hurt tint (OverlayTexture's NO_OVERLAY). */
    private static final int NO_OVERLAY = 10 << 16;
    protected final GeoModel<T> model;
    /** Turns the pose at the start of render back into world space, for tracked bones. */
    private final Matrix4f renderToWorld = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
        model.setResourceManager(context.resources);
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public abstract RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick);

    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }

    public void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** preRender, the model's posing, the bone walk (model turned by 180 - body yaw, in blocks), then postRender. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
        VertexConsumer buffer = bufferSource.m_6299_(getRenderType(entity, model.getTextureResource(entity), bufferSource, partialTick));
        poseStack.m_85836_();
        Vec3 at = entity.m_20318_(partialTick);
        renderToWorld.translation((float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .mul(new Matrix4f(poseStack.m_85850_().m_252922_()).invert());
        // The overlay is always NO_OVERLAY in this stub, whereas GeckoLib packs a red hurt or
        // death tint from the entity's state.
        preRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, NO_OVERLAY, 1, 1, 1, 1);
        model.handleAnimations(entity, entity.m_19879_(), new AnimationState<>(entity, partialTick));
        float bodyYaw = entity instanceof LivingEntity living ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_) : entityYaw;
        poseStack.m_252781_(new Quaternionf().rotationY((180 - bodyYaw) * (float) Math.PI / 180));
        for (GeoBone bone : baked.topLevelBones()) {
            renderRecursively(poseStack, bone, buffer, packedLight, NO_OVERLAY, 1, 1, 1, 1);
        }
        postRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, NO_OVERLAY, 1, 1, 1, 1);
        // Unlike GeckoLib, this stub neither runs render layers nor calls the superclass render at
        // the end, so no name tag is drawn.
        poseStack.m_85849_();
    }

    /** The bone's transform, as BoneKinematics computes it, in blocks: offset, pivot, rotation Z-Y-X, scale. */
    protected void renderRecursively(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_((bone.getPivotX() - bone.getPosX()) / 16, (bone.getPivotY() + bone.getPosY()) / 16, (bone.getPivotZ() + bone.getPosZ()) / 16);
        poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        if (bone.isTrackingMatrices()) {
            bone.setWorldSpaceMatrix(new Matrix4f(renderToWorld).mul(poseStack.m_85850_().m_252922_()));
        }
        poseStack.m_85837_(-bone.getPivotX() / 16, -bone.getPivotY() / 16, -bone.getPivotZ() / 16);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, child, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        for (GeoCube cube : bone.getCubes()) {
            poseStack.m_85836_();
            Vec3 pivot = cube.pivot().m_82490_(1 / 16D);
            poseStack.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
            poseStack.m_252781_(new Quaternionf().rotationZYX((float) cube.rotation().f_82481_, (float) cube.rotation().f_82480_, (float) cube.rotation().f_82479_));
            poseStack.m_85837_(-pivot.f_82479_, -pivot.f_82480_, -pivot.f_82481_);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                Vector3f normal = poseStack.m_85850_().m_252943_().transform(new Vector3f(quad.normal())).normalize();
                createVerticesOfQuad(quad, poseStack.m_85850_().m_252922_(), normal, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            poseStack.m_85849_();
        }
    }

    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        for (GeoVertex vertex : quad.vertices()) {
            Vector3f position = vertex.position();
            // The texture coordinates are always 0, 0 in this stub, whereas GeckoLib writes each
            // vertex's own texture U and V.
            buffer.m_252986_(poseState, position.x, position.y, position.z).m_85950_(red, green, blue, alpha).m_7421_(0, 0)
                    .m_86008_(packedOverlay).m_85969_(packedLight).m_5601_(normal.x, normal.y, normal.z).m_5752_();
        }
    }
}
