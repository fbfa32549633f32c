// Stand-in for Brigadier's FloatArgumentType: a range-checked float.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) { this.min = min; this.max = max; }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        float v = reader.readFloat();
        // Out of range, the cursor stays past the number here, while Brigadier resets it to the
        // start.
        if (v < min) throw new CommandSyntaxException("Float must not be less than " + min + ", found " + v);
        if (v > max) throw new CommandSyntaxException("Float must not be more than " + max + ", found " + v);
        return v;
    }
}
