// Stand-in for Mojang's Brigadier library (not the real one): holds the command tree, parses lines against it, runs and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the parsed command; input left over or a path without an action is an error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (context.getRange().isEmpty() ? ex.dispatcherUnknownCommand() : ex.dispatcherUnknownArgument())
                    .createWithContext(reader);
        }
        Command<S> command = context.getCommand();
        if (command == null) throw ex.dispatcherUnknownCommand().createWithContext(reader);
        // The action runs once on the built context and its return value is passed back;
        // Brigadier's dispatcher also follows redirects and forks and notifies a result consumer,
        // and this stub does neither.
        return command.run(context.build());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    /**
     * Tries every relevant child the source may use. Of the readings that parse, the one that used up
     * the whole line wins, then the one with fewer errors; with none, the errors are kept.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> readings = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from a child's parse propagates here, whereas Brigadier wraps
                // it in a dispatcherParseException.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // This stub always recurses into the child itself and needs two more characters;
            // Brigadier instead parses a redirected node from its target, for which one character
            // is enough.
            if (reader.canRead(2)) {
                reader.skip();
                readings.add(parseNodes(child, reader, context));
            } else {
                readings.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (readings.isEmpty()) return new ParseResults<>(soFar, original, errors);
        // Readings are ranked by how many errors they hold; Brigadier only prefers a reading with
        // no errors over one with some, so readings with one and two errors would tie there.
        return readings.stream()
                .min(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead())
                        .thenComparingInt(p -> p.getExceptions().size()))
                .orElseThrow();
    }

    /**
     * Completions at {@code cursor}: the children of the last node that ends before the cursor,
     * each offered from where that node's successor starts.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (cursor <= parsed.getRange().getEnd()) {
                start = parsed.getRange().getStart();
                break;
            }
            parent = parsed.getNode();
            start = Math.min(cursor, parsed.getRange().getEnd() + 1);
        }
        String full = parse.getReader().getString();
        String typed = full.substring(0, cursor);
        String typedLower = typed.toLowerCase(Locale.ROOT);
        CommandContext<S> built = context.build();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                futures.add(child.listSuggestions(built, new SuggestionsBuilder(typed, typedLower, start)));
            } catch (CommandSyntaxException ignored) {
                // an argument that cannot offer anything here is left out
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(v -> Suggestions.merge(full, futures.stream().map(CompletableFuture::join).toList()));
    }
}
