// Stand-in for Mojang's Brigadier library (not the real one): an argument's parsed value.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    /**
     * Real Brigadier's ParsedArgument also takes start and end and keeps a range; this one keeps
     * only the result.
     */
    public ParsedArgument(T result) {
        this.result = result;
    }

    public T getResult() { return result; }
}
