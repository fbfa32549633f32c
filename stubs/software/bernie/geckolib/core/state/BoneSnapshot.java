// Stand-in for GeckoLib's BoneSnapshot: a bone's rest rotation, as the model file gives it.
package software.bernie.geckolib.core.state;

public record BoneSnapshot(float getRotX, float getRotY, float getRotZ) {
}
