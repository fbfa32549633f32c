// Stand-in for GeckoLib's GeoBone: a baked bone with its cubes, children and tracked world matrix.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone implements CoreGeoBone {
    private final String name;
    @Nullable private final GeoBone parent;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;
    private final BoneSnapshot initialSnapshot;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean trackingMatrices;
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    /** A bone at rest with the given pivot (model pixels) and rotation (radians), added to its parent's children. */
    public GeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.initialSnapshot = new BoneSnapshot(rotX, rotY, rotZ);
        resetToInitial();
        if (parent != null) parent.children.add(this);
    }

    /** Back to the rest pose, as each frame starts (no keyframes are played on top). */
    public void resetToInitial() {
        rotX = initialSnapshot.getRotX();
        rotY = initialSnapshot.getRotY();
        rotZ = initialSnapshot.getRotZ();
        posX = posY = posZ = 0;
        scaleX = scaleY = scaleZ = 1;
    }

    @Override public String getName() { return name; }
    @Override @Nullable public GeoBone getParent() { return parent; }
    @Override public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }
    @Override public float getPivotX() { return pivotX; }
    @Override public float getPivotY() { return pivotY; }
    @Override public float getPivotZ() { return pivotZ; }
    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    /**
     * No change flag is set here, unlike GeckoLib, which marks the rotation as changed.
     */
    @Override public void setRotX(float rotX) { this.rotX = rotX; }
    @Override public void setRotY(float rotY) { this.rotY = rotY; }
    @Override public void setRotZ(float rotZ) { this.rotZ = rotZ; }
    @Override public float getPosX() { return posX; }
    @Override public float getPosY() { return posY; }
    @Override public float getPosZ() { return posZ; }
    /**
     * Nor is a position change marked.
     */
    @Override public void setPosY(float posY) { this.posY = posY; }
    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }
    /**
     * Nor is a scale change marked.
     */
    @Override public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    @Override public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    @Override public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    /** Nothing to clear: every bone goes back to rest at the start of each frame. */
    @Override
    public void resetStateChanges() {
    }

    public boolean isTrackingMatrices() {
        return trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    /** World transform at the bone's pivot from the last render (blocks, world axes); kept while tracking. */
    public Matrix4f getWorldSpaceMatrix() {
        return worldSpaceMatrix;
    }

    public void setWorldSpaceMatrix(Matrix4f matrix) {
        worldSpaceMatrix.set(matrix);
    }

    /** World position of the bone's pivot at the last render. */
    public Vector3d getWorldPosition() {
        Vector3f at = worldSpaceMatrix.getTranslation(new Vector3f());
        return new Vector3d(at.x, at.y, at.z);
    }
}
