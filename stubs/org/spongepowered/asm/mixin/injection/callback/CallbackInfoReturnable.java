// Stand-in for Mixin's CallbackInfoReturnable: the target's return value, which a handler may replace.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) { this.returnValue = returnValue; }

    public R getReturnValue() { return returnValue; }

    public float getReturnValueF() { return (Float) returnValue; }

    public void setReturnValue(R value) {
        returnValue = value;
        cancel();
    }
}
