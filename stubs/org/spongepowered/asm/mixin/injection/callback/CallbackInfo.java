// Stand-in for Mixin's CallbackInfo: lets an injected handler cancel the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Mixin throws when the injection is not cancellable; this never does.
     */
    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
