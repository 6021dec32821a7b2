// Stand-in for the Paper/Minecraft host (not the real server): a plugin's own argument type backed by a type the server knows, which it borrows suggestions and examples from.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface CustomArgumentType<T, N> extends ArgumentType<T> {
    @Override
    T parse(StringReader reader) throws CommandSyntaxException;

    ArgumentType<N> getNativeType();

    @Override
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return getNativeType().listSuggestions(context, builder);
    }

    @Override
    default Collection<String> getExamples() {
        return getNativeType().getExamples();
    }
}
