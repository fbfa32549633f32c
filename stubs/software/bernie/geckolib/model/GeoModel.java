// Stand-in for GeckoLib's GeoModel: reads the .geo.json and animation file and poses the bones.
package software.bernie.geckolib.model;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final float DEG = (float) Math.PI / 180;
    private final Map<ResourceLocation, BakedGeoModel> models = new HashMap<>();
    private final Map<ResourceLocation, Map<String, Animation>> animations = new HashMap<>();
    private BakedGeoModel currentModel;
    private ResourceManager resources = ResourceManager.classpath(GeoModel.class.getClassLoader());

    /** Reads the model files through this resource manager (the client's) instead of the class loader. */
    public void setResourceManager(ResourceManager resources) {
        this.resources = resources;
    }

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** Called each frame once the controllers have run, to pose the bones by code. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    public Optional<GeoBone> getBone(String name) {
        return currentModel == null ? Optional.empty() : currentModel.getBone(name);
    }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // GeckoLib looks the model up in the cache it fills at resource reload and fails when it
        // is absent; this stub parses the file on first request and then keeps it per location.
        currentModel = models.computeIfAbsent(location, at -> bake(read(at)));
        return currentModel;
    }

    /** Puts the bones back at rest, runs the animatable's controllers, then {@link #setCustomAnimations}. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // GeckoLib applies each playing clip's keyframes to the bones; this stub applies none, so
        // after this reset only setCustomAnimations moves them.
        currentModel.topLevelBones().forEach(GeoModel::reset);
        Map<String, Animation> clips = animations.computeIfAbsent(getAnimationResource(animatable), at -> clips(read(at)));
        double tick = animatable.getTick(animatable) + animationState.getPartialTick();
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers()) {
            controller.process(animationState, tick, clips);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    private static void reset(GeoBone bone) {
        bone.resetToInitial();
        bone.getChildBones().forEach(GeoModel::reset);
    }

    private JsonObject read(ResourceLocation location) {
        try (Reader in = resources.m_215597_(location)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Bedrock geometry: x is mirrored into model space (and so are the Y and Z angles); angles are in degrees. */
    private static BakedGeoModel bake(JsonObject json) {
        JsonArray bones = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        return new BakedGeoModel(children(bones, null));
    }

    private static List<GeoBone> children(JsonArray bones, GeoBone parent) {
        List<GeoBone> made = new ArrayList<>();
        for (JsonElement element : bones) {
            JsonObject json = element.getAsJsonObject();
            String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
            if (parent == null ? parentName != null : !parent.getName().equals(parentName)) continue;
            float[] pivot = floats(json, "pivot"), rotation = floats(json, "rotation");
            GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), -pivot[0], pivot[1], pivot[2],
                    rotation[0] * DEG, -rotation[1] * DEG, -rotation[2] * DEG);
            if (json.has("cubes")) {
                for (JsonElement cube : json.getAsJsonArray("cubes")) bone.getCubes().add(cube(cube.getAsJsonObject()));
            }
            children(bones, bone);
            made.add(bone);
        }
        return made;
    }

    /**
     * GeckoLib also reads inflate, mirror and texture coordinates for a cube; this stub builds
     * vertex positions only.
     */
    private static GeoCube cube(JsonObject json) {
        float[] origin = floats(json, "origin"), size = floats(json, "size");
        float[] pivot = floats(json, "pivot"), rotation = floats(json, "rotation");
        float[] min = {(-origin[0] - size[0]) / 16, origin[1] / 16, origin[2] / 16};
        float[] max = {-origin[0] / 16, (origin[1] + size[1]) / 16, (origin[2] + size[2]) / 16};
        GeoQuad[] quads = new GeoQuad[6];
        for (int axis = 0; axis < 3; axis++) {
            int u = (axis + 1) % 3, v = (axis + 2) % 3;
            if (min[u] == max[u] || min[v] == max[v]) continue;
            for (int side = 0; side < 2; side++) {
                GeoVertex[] vertices = new GeoVertex[4];
                for (int i = 0; i < 4; i++) {
                    int corner = side == 1 ? i : 3 - i;
                    float[] p = new float[3];
                    p[axis] = side == 1 ? max[axis] : min[axis];
                    p[u] = corner == 1 || corner == 2 ? max[u] : min[u];
                    p[v] = corner >= 2 ? max[v] : min[v];
                    vertices[i] = new GeoVertex(new Vector3f(p[0], p[1], p[2]));
                }
                quads[axis * 2 + side] = new GeoQuad(vertices, new Vector3f().setComponent(axis, side * 2 - 1));
            }
        }
        return new GeoCube(quads, new Vec3(-pivot[0], pivot[1], pivot[2]),
                new Vec3(rotation[0] * DEG, -rotation[1] * DEG, -rotation[2] * DEG));
    }

    private static float[] floats(JsonObject json, String key) {
        float[] values = new float[3];
        if (json.has(key)) {
            JsonArray array = json.getAsJsonArray(key);
            for (int i = 0; i < 3; i++) values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    /** Each clip's length (ticks) and loop type: loop true, "hold_on_last_frame", or played once. */
    private static Map<String, Animation> clips(JsonObject json) {
        Map<String, Animation> clips = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            JsonElement loop = clip.get("loop");
            // A loop string other than hold_on_last_frame, such as "loop", plays once here, while
            // GeckoLib maps "loop" to LOOP.
            Animation.LoopType type = loop == null ? Animation.LoopType.PLAY_ONCE
                    : loop.getAsJsonPrimitive().isBoolean() ? (loop.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE)
                    : loop.getAsString().equals("hold_on_last_frame") ? Animation.LoopType.HOLD_ON_LAST_FRAME : Animation.LoopType.PLAY_ONCE;
            // Without animation_length GeckoLib takes the length from the last keyframe; this stub
            // uses zero, so the clip is over on its first processed frame.
            double seconds = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : 0;
            clips.put(entry.getKey(), new Animation(entry.getKey(), seconds * 20, type));
        }
        return clips;
    }
}
