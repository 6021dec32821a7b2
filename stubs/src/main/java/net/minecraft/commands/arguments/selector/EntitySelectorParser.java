// Stand-in for the Paper/Minecraft host (not the real server): parses entity selectors such as @e[tag=x,limit=2] or a player name.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.BiPredicate;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class EntitySelectorParser {
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = error("Unknown selector type");
    private static final SimpleCommandExceptionType NOT_ALLOWED = error("Selector not allowed");
    private static final SimpleCommandExceptionType EXPECTED_END = error("Expected end of options");
    private static final SimpleCommandExceptionType UNKNOWN_OPTION = error("Unknown option");
    private static final SimpleCommandExceptionType INVALID_NAME = error("Invalid name or UUID");

    private final StringReader reader;
    private final boolean allowSelectors;
    private final List<BiPredicate<Entity, Vec3>> filters = new ArrayList<>();
    private Consumer<SuggestionsBuilder> nextSuggestions = b -> {};
    private int suggestStart;

    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
        this.allowSelectors = allowSelectors;
    }

    private static SimpleCommandExceptionType error(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    public EntitySelector parse() throws CommandSyntaxException {
        suggestStart = reader.getCursor();
        nextSuggestions = b -> {};
        if (!reader.canRead() || reader.peek() != '@') return parseName();
        if (!allowSelectors) throw NOT_ALLOWED.createWithContext(reader);
        reader.skip();
        if (!reader.canRead()) {
            // Only the five selector types are suggested, and only after a bare "@"; the game also
            // suggests option names and values.
            nextSuggestions = b -> { for (String s : List.of("@p", "@a", "@r", "@s", "@e")) b.suggest(s); };
            throw UNKNOWN_SELECTOR.createWithContext(reader);
        }
        char kind = reader.read();
        int limit;
        boolean players = true, nearest = false, random = false;
        switch (kind) {
            case 'p' -> { limit = 1; nearest = true; }
            case 'a' -> limit = Integer.MAX_VALUE;
            case 'r' -> { limit = 1; random = true; }
            case 's' -> { limit = 1; players = false; }
            case 'e' -> { limit = Integer.MAX_VALUE; players = false; }
            default -> {
                reader.setCursor(reader.getCursor() - 1);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
        }
        // Adds the alive check to @p, @a and @r but not to @e; the game targets dead players with
        // @a and leaves dead entities out of @e.
        if (kind != 's' && players) filters.add((e, o) -> e.isAlive());
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int at = reader.getCursor();
                String key = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                boolean negate = reader.canRead() && reader.peek() == '!';
                if (negate) reader.skip();
                String value = reader.canRead() && StringReader.isQuotedStringStart(reader.peek()) ? reader.readQuotedString() : readValue();
                BiPredicate<Entity, Vec3> f = switch (key) {
                    case "tag" -> value.isEmpty() ? (e, o) -> e.entityTags().isEmpty() : (e, o) -> e.entityTags().contains(value);
                    case "name" -> (e, o) -> e.getName().getString().equals(value);
                    case "type" -> {
                        Identifier id = Identifier.tryParse(value);
                        yield (e, o) -> id != null && id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                    }
                    // A value that is not a number throws NumberFormatException here, not a
                    // CommandSyntaxException, and nothing enforces the game's minimum of 1:
                    // limit=0 gives an empty list, and a negative limit makes the subList call in
                    // findEntities throw.
                    case "limit" -> { limit = Integer.parseInt(value); yield (e, o) -> true; }
                    case "distance" -> distance(value);
                    default -> {
                        reader.setCursor(at);
                        throw UNKNOWN_OPTION.createWithContext(reader);
                    }
                };
                if (key.equals("type") && !negate) players = players || "minecraft:player".equals(value) || "player".equals(value);
                filters.add(negate ? f.negate() : f);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                else if (!reader.canRead() || reader.peek() != ']') throw EXPECTED_END.createWithContext(reader);
            }
            reader.expect(']');
        }
        return new EntitySelector(kind, players, all(), limit, nearest, random);
    }

    private String readValue() {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** distance=N, N.., ..N or N..M, measured from where the command runs. */
    private static BiPredicate<Entity, Vec3> distance(String v) {
        int dots = v.indexOf("..");
        double lo = dots < 0 ? Double.parseDouble(v) : dots > 0 ? Double.parseDouble(v.substring(0, dots)) : 0;
        double hi = dots < 0 ? lo : dots + 2 < v.length() ? Double.parseDouble(v.substring(dots + 2)) : Double.MAX_VALUE;
        return (e, origin) -> {
            double d = Math.sqrt(e.distanceToSqr(origin));
            return d >= lo && d <= hi;
        };
    }

    private BiPredicate<Entity, Vec3> all() {
        List<BiPredicate<Entity, Vec3>> copy = List.copyOf(filters);
        return (e, o) -> copy.stream().allMatch(p -> p.test(e, o));
    }

    private EntitySelector parseName() throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readString();
        if (name.isEmpty() || name.length() > 16 && !name.contains("-")) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // A UUID matches only players here, whereas the game's UUID form picks out any entity with
        // that UUID.
        return new EntitySelector('n', true, (e, o) -> e instanceof Player p && (p.getGameProfile().name().toLowerCase(Locale.ROOT).equals(lower)
                || p.getUUID().toString().equals(lower)), 1, false, false);
    }

    /** The suggestions for where parsing stopped, plus whatever the caller adds. */
    public CompletableFuture<Suggestions> fillSuggestions(SuggestionsBuilder builder, Consumer<SuggestionsBuilder> extra) {
        SuggestionsBuilder b = builder.createOffset(suggestStart);
        nextSuggestions.accept(b);
        extra.accept(b);
        return b.buildFuture();
    }
}
