// Stand-in for Mojang's Brigadier library (not the real one): the nameless top of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * In Brigadier the root's parse is an empty method that returns without reading; this stub
     * throws instead.
     */
    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) {
        // the root is where parsing starts; it is never a child, so it never reads input
        throw new UnsupportedOperationException("the root node reads no input");
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }

    @Override
    public com.mojang.brigadier.builder.ArgumentBuilder<S, ?> createBuilder() {
        throw new IllegalStateException("Cannot convert root into a builder");
    }
}
