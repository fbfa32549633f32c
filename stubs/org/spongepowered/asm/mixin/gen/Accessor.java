// Stand-in for Mixin's @Accessor: names the field a getter exposes (nothing weaves here).
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Accessor {
    String value() default "";
}
