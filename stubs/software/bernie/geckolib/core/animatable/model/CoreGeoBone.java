// Stand-in for GeckoLib's CoreGeoBone: only what The Tilted calls.
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.state.BoneSnapshot;

/** A bone: pivot in model pixels, rotation in radians (applied Z, then Y, then X), offset and scale. */
public interface CoreGeoBone {
    String getName();

    @Nullable
    CoreGeoBone getParent();

    List<? extends CoreGeoBone> getChildBones();

    float getPivotX();

    float getPivotY();

    float getPivotZ();

    float getRotX();

    float getRotY();

    float getRotZ();

    void setRotX(float rotX);

    void setRotY(float rotY);

    void setRotZ(float rotZ);

    float getPosX();

    float getPosY();

    float getPosZ();

    void setPosY(float posY);

    float getScaleX();

    float getScaleY();

    float getScaleZ();

    void setScaleX(float scaleX);

    void setScaleY(float scaleY);

    BoneSnapshot getInitialSnapshot();

    void resetStateChanges();
}
