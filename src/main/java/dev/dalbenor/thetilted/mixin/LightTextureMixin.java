package dev.dalbenor.thetilted.mixin;

import dev.dalbenor.thetilted.client.fx.Dread;

import java.util.Random;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gutter flicker: while the Gutter is in effect, the lightmap randomly dips or
 * wavers each tick, scaled by its strength.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureMixin {

    @Shadow private float f_109874_;

    @Unique private final Random thetilted$random = new Random();

    /**
     * At TAIL, so the change lands after tick's own update of the field in the same tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void thetilted$gutter(CallbackInfo ci) {
        float g = Dread.gutter();
        // Below 0.01 the Gutter leaves the field untouched and draws no random numbers.
        if (g < 0.01F) return;
        // A dip happens with chance 0.13 × g per tick: at g = 1 about one tick in eight, at g =
        // 0.5 about one in fifteen.
        if (thetilted$random.nextFloat() < 0.13F * g) {
            // A dip lowers the field by 0.22 to 0.64 times g; at g = 0.5 that is 0.11 to 0.32.
            f_109874_ -= (0.22F + thetilted$random.nextFloat() * 0.42F) * g;     // a dip
        } else {
            // Otherwise a small waver of (r − 0.55) × 0.07 × g, about −0.0385 to +0.0315 at g = 1,
            // leaning slightly downward.
            f_109874_ += (thetilted$random.nextFloat() - 0.55F) * 0.07F * g;     // trim
        }
    }
}
