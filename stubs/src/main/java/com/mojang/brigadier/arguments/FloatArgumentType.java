// Stand-in for Mojang's Brigadier library (not the real one): a decimal (float) argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Only this bounded factory exists here; real Brigadier also offers floatArg() and
     * floatArg(min), which leave the missing bounds open.
     */
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
            throw (result < minimum ? ex.floatTooLow() : ex.floatTooHigh())
                    .createWithContext(reader, result, result < minimum ? minimum : maximum);
        }
        return result;
    }
}
