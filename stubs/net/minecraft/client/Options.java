// Stand-in for Minecraft's Options: the client settings and key mappings The Tilted reads or sets.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public boolean f_92062_;         // hideGui
    public boolean f_92126_ = true;  // bobView
    public final KeyMapping f_92085_ = new KeyMapping("key.forward");  // keyUp
    public final KeyMapping f_92087_ = new KeyMapping("key.back");     // keyDown
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak");    // keyShift
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint");   // keySprint

    // fov, in degrees
    public OptionInstance<Integer> m_231837_() { return fov; }

    // fovEffectScale
    public OptionInstance<Double> m_231925_() { return fovEffectScale; }

    // getEffectiveRenderDistance, in chunks
    public int m_193772_() { return renderDistance; }

    // getCameraType
    public CameraType m_92176_() { return cameraType; }

    // setCameraType
    public void m_92157_(CameraType type) { cameraType = type; }
}
