// Stand-in for Mojang's Brigadier library (not the real one): what a command sees: its source, input and parsed arguments.
package com.mojang.brigadier.context;

import com.google.common.primitives.Primitives;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    /** The same context with another source. */
    public CommandContext<S> copyFor(S source) {
        if (this.source == source) return this;
        // Real Brigadier's copy also keeps the input, command, nodes, range and child; this
        // context holds only the source and the arguments.
        return new CommandContext<>(source, arguments);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        Class<V> wrapped = Primitives.wrap(clazz);
        if (!wrapped.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return wrapped.cast(result);
    }
}
