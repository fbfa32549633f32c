// Stand-in for Mixin's @At: the injection point, e.g. "HEAD", "RETURN", "TAIL".
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
}
