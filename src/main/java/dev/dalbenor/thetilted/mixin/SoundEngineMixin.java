package dev.dalbenor.thetilted.mixin;

import dev.dalbenor.thetilted.client.fx.SoundEffects;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ducking: every sound volume is scaled by {@link SoundEffects#duckFactor},
 * except the sounds that {@link SoundEffects#isOurs} claims.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {

    @Shadow
    private float m_120327_(SoundInstance sound) { throw new AssertionError(); }

    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> f_120226_;

    /** The sound currently being played, so calculateVolume knows who it is ducking. */
    @Unique private SoundInstance thetilted$starting;

    /** The fade last pushed to channels that are already playing. */
    @Unique private float thetilted$appliedDuck = 1F;

    /**
     * HEAD and RETURN bracket play so the volume calculated inside it can be matched to this
     * sound.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void thetilted$beginPlay(SoundInstance sound, CallbackInfo ci) {
        thetilted$starting = sound;
    }

    @Inject(method = "play", at = @At("RETURN"))
    private void thetilted$endPlay(SoundInstance sound, CallbackInfo ci) {
        thetilted$starting = null;
    }

    /** Inside the play path, ducks the starting sound unless it is one of ours. */
    @Inject(method = "calculateVolume(FLnet/minecraft/sounds/SoundSource;)F", at = @At("RETURN"), cancellable = true)
    private void thetilted$duckStart(float volume, SoundSource source, CallbackInfoReturnable<Float> cir) {
        // This overload gets no sound, so it relies on thetilted$starting; outside play that is
        // null and the volume passes through unchanged.
        if (thetilted$starting != null && !SoundEffects.isOurs(thetilted$starting)) {
            cir.setReturnValue(cir.getReturnValueF() * SoundEffects.duckFactor());
        }
    }

    /** Ducks the volume computed for a sound instance unless it is one of ours. */
    @Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("RETURN"), cancellable = true)
    private void thetilted$duckRunning(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        if (!SoundEffects.isOurs(sound)) {
            cir.setReturnValue(cir.getReturnValueF() * SoundEffects.duckFactor());
        }
    }

    /** Re-apply volumes when the fade moves, so already-playing sounds obey too. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void thetilted$refresh(boolean paused, CallbackInfo ci) {
        float duck = SoundEffects.duckFactor();
        // Channels are refreshed only when the factor has moved by 0.01 or more since the last
        // push; it starts at 1, so nothing is pushed until ducking begins.
        if (Math.abs(duck - thetilted$appliedDuck) < 0.01F) return;
        thetilted$appliedDuck = duck;
        f_120226_.forEach((sound, handle) -> {
            // The volume is computed before queuing, so each channel receives the value of this
            // tick.
            float volume = m_120327_(sound);
            handle.m_120154_(channel -> channel.m_83666_(volume));
        });
    }
}
