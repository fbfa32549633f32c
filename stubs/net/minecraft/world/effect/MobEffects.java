// Stand-in for Minecraft's MobEffects: only the effects The Tilted applies.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("slowness");
    public static final MobEffect DARKNESS = new MobEffect("darkness");
}
