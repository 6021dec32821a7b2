/*
 * Parses a command argument into one of three target shapes, then turns that shape into live
 * server players. parse() runs when the command is parsed and only records what was typed: a name,
 * @b, or a vanilla EntitySelector. resolve() runs when the command executes, against the current
 * player list, so the same parsed target can match different players on each run. runForEach,
 * firstName and resolveNamesGated build on resolve() and give callers names rather than player
 * objects, using the un-nicked name for bots. Suggestions come from the vanilla selector parser,
 * plus @b, tracked bot names and online player names.
 */
package tellarix.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.nick.NickManager;

/**
 * Brigadier argument that resolves to one or more bots or players. Three forms:
 *
 * <ul>
 *   <li>a plain word (no {@code @}) names one bot, or else an online player;</li>
 *   <li>{@code @b} = every tagged bot that is not a practice bot;</li>
 *   <li>any other {@code @}-selector is parsed by the vanilla selector parser;
 *       {@code @a} skips bots.</li>
 * </ul>
 */
public final class BotTargetArgument implements ArgumentType<BotTargetArgument.Target> {

    // Replaceable factory for the argument type handed out by target().
    public static Supplier<ArgumentType<Target>> FACTORY = BotTargetArgument::new;

    public static ArgumentType<Target> target() {
        // Reads FACTORY on every call, so replacing it changes every command tree built
        // afterwards; SUGGEST also calls this for each request and picks up the replacement.
        return FACTORY.get();
    }

    /** Bypasses the factory. */
    public static BotTargetArgument raw() {
        // Always a fresh BotTargetArgument, whatever FACTORY currently returns.
        return new BotTargetArgument();
    }

    /** Delegates to the suggestions of the argument type from {@link #target()}. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST = (ctx, builder) ->
            BotTargetArgument.target().listSuggestions(ctx, builder);

    /**
     * Sealed so resolve() can branch over exactly these three records; a kind it has no branch for
     * would resolve to an empty list.
     */
    public sealed interface Target permits AllBots, Selector, Named {}

    /**
     * {@code @b}: every online bot player tagged {@code tellarix}, excluding practice bots.
     */
    public record AllBots() implements Target {}

    /**
     * Any {@code @}-selector other than {@code @b}, with its lowercased selector letter.
     */
    public record Selector(EntitySelector selector, char type) implements Target {}

    /** A plain name — one exact bot or player. */
    public record Named(String name) implements Target {}

    @Override
    public Target parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            // @b is handled here; every other @-selector goes to the vanilla parser.
            int after = reader.getCursor() + 1;
            // Peeks one character past the '@' without moving the cursor. A lone trailing '@'
            // yields '\0', which is not 'b', so it goes to the vanilla parser.
            char sel = after < reader.getString().length() ? reader.getString().charAt(after) : '\0';
            if (sel == 'b' || sel == 'B') {
                // Consumes '@' and 'b'. The reader now sits right after "@b", so a '[' here would
                // begin vanilla option syntax, which @b does not accept.
                reader.skip(); reader.skip();
                if (reader.canRead() && reader.peek() == '[') {
                    throw AT_B_NO_OPTIONS.createWithContext(reader);
                }
                return new AllBots();
            }
            // The vanilla parser advances the shared reader to the end of the selector, so
            // Brigadier continues after it.
            EntitySelector selector = new EntitySelectorParser(reader, true).parse();
            // The letter is kept because resolve() treats 'a' specially; lowercasing makes "@A"
            // and "@a" behave alike.
            return new Selector(selector, Character.toLowerCase(sel));
        }
        // readString takes either an unquoted word or a quoted string, so a name containing spaces
        // must be quoted.
        return new Named(reader.readString());
    }

    /** {@code @b} takes no selector options. */
    private static final SimpleCommandExceptionType AT_B_NO_OPTIONS = new SimpleCommandExceptionType(
            new LiteralMessage("@b takes no options; use @e[tag=tellarix,...] to filter bots"));

    /** Gate for {@code @b} and selector targets; currently allows every source. */
    private static boolean selectorsAllowed(CommandSourceStack source) {
        return true;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only sources that can list online players get suggestions; every other source gets an
        // empty result.
        if (context.getSource() instanceof SharedSuggestionProvider ssp) {
            StringReader reader = new StringReader(builder.getInput());
            // A fresh reader starting at this argument's start position, so the parse covers only
            // this argument's text and not earlier command words.
            reader.setCursor(builder.getStart());
            EntitySelectorParser parser = new EntitySelectorParser(reader, true);
            try {
                // Parsing only primes the parser with where the input stops; the parsed selector
                // itself is discarded.
                parser.parse();
            } catch (CommandSyntaxException ignored) {
                // Incomplete input is expected while typing; the parser still
                // knows which suggestions apply at the point it stopped.
            }
            // fillSuggestions picks what fits where the parser stopped. The lambda supplies the
            // list for a bare name position: @b, then tracked bot names and online player names,
            // filtered against the typed prefix by SharedSuggestionProvider.suggest.
            return parser.fillSuggestions(builder, sb -> {
                sb.suggest("@b");
                List<String> names = new ArrayList<>(BotManager.getBotNames());
                names.addAll(ssp.getOnlinePlayerNames());
                SharedSuggestionProvider.suggest(names, sb);
            });
        }
        return Suggestions.empty();
    }

    /**
     * Resolves a parsed target to live players, gated on {@link #selectorsAllowed} for
     * {@code @b} and selector targets.
     */
    public static List<ServerPlayer> resolve(CommandSourceStack source, Target t) {
        MinecraftServer server = source.getServer();
        List<ServerPlayer> out = new ArrayList<>();
        // The gate is checked here as well as in the callers, so a direct call to resolve() also
        // returns an empty list when it refuses.
        if ((t instanceof AllBots || t instanceof Selector) && !selectorsAllowed(source)) {
            return out;
        }
        if (t instanceof AllBots) {
            // Scans every online player. A player counts only if it is a BotPlayer, carries the
            // tellarix tag, and its real (un-nicked) name is not registered as a practice bot.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p instanceof BotPlayer
                        && McCompat.tags(p).contains("tellarix")
                        && !BotManager.isPracticeBot(NickManager.realName(p))) {
                    out.add(p);
                }
            }
        } else if (t instanceof Selector s) {
            try {
                // findPlayers applies the selector's own filters relative to the source. Any
                // CommandSyntaxException it throws is swallowed, and the caller sees an empty
                // list, which runForEach reports as no match.
                for (ServerPlayer p : s.selector().findPlayers(source)) {
                    // @a leaves bots out.
                    if (s.type() == 'a' && p instanceof BotPlayer) continue;
                    out.add(p);
                }
            } catch (CommandSyntaxException ignored) {}
        } else if (t instanceof Named n) {
            // A tracked bot takes precedence over an online player with the same name; the player
            // list is only a fallback.
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, n.name());
            if (bot != null) out.add(bot); else {
                ServerPlayer pl = server.getPlayerList().getPlayerByName(n.name());
                if (pl != null) out.add(pl);
            }
        }
        // Never null; an empty list means nothing matched.
        return out;
    }

    /**
     * name must be the one the argument was registered under, or Brigadier's getArgument throws.
     */
    public static Target get(CommandContext<CommandSourceStack> ctx, String name) { return ctx.getArgument(name, Target.class); }

    /** Runs {@code action} once per resolved target's real name and returns how many matched. */
    public static int runForEach(CommandContext<CommandSourceStack> ctx, String argName, Consumer<String> action) {
        CommandSourceStack src = ctx.getSource();
        Target t = get(ctx, argName);
        // AllBots and Selector are gated identically.
        if ((t instanceof AllBots || t instanceof Selector) && !selectorsAllowed(src)) {
            src.sendFailure(Component.literal(
                    "[TellaRix] §c@-selectors (@b, @a, …) only work from a command block§r — type a bot name in chat."));
            return 0;
        }
        List<ServerPlayer> targets = resolve(src, t);
        // An empty match is reported to the source and returns 0 without ever calling action.
        if (targets.isEmpty()) {
            src.sendFailure(Component.literal("[TellaRix] No targets matched."));
            return 0;
        }
        // action receives names rather than players, so callers must look each name up again. The
        // count returned is the number matched, not the number action actually handled: three bots
        // matched by @b return 3 even if action skips one.
        for (ServerPlayer p : targets) action.accept(identityName(p));
        return targets.size();
    }

    /** First resolved target's real name, or null when nothing matched. */
    public static String firstName(CommandSourceStack source, Target t) {
        List<ServerPlayer> r = resolve(source, t);
        // Order follows resolve(): player-list order for @b, and the selector's own order for
        // selectors.
        return r.isEmpty() ? null : identityName(r.get(0));
    }

    /**
     * Unlike runForEach, an empty match gives an empty list and sends no message. null is returned
     * only when the gate refuses, so callers must tell the two cases apart.
     */
    public static List<String> resolveNamesGated(CommandContext<CommandSourceStack> ctx, String argName) {
        CommandSourceStack src = ctx.getSource();
        Target t = get(ctx, argName);
        if ((t instanceof AllBots || t instanceof Selector) && !selectorsAllowed(src)) {
            src.sendFailure(Component.literal(
                    "[TellaRix] §c@-selectors (@b, @a, …) only work from a command block§r — use a bot name in chat."));
            return null; // sentinel "blocked"
        }
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : resolve(src, t)) names.add(identityName(p));
        return names;
    }

    /** A bot's real (un-nicked) name; other players' display name. */
    private static String identityName(ServerPlayer p) {
        // A non-bot that carries the tellarix tag is also looked up through NickManager, so it too
        // reports its real name.
        return (p instanceof BotPlayer || McCompat.tags(p).contains("tellarix"))
                ? NickManager.realName(p) : p.getName().getString();
    }
}
