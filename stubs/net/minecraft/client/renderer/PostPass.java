// Stand-in for Minecraft's PostPass: one pass of a post chain.
package net.minecraft.client.renderer;

public class PostPass {
    private final EffectInstance effect = new EffectInstance();

    // getEffect
    public EffectInstance m_110074_() { return effect; }
}
