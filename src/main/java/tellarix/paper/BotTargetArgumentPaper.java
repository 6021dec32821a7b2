/*
 * Wraps the server's bot target parser in a Paper custom argument type, so the client is told
 * about a plain word argument while parsing and suggestions stay on the server. install swaps the
 * factory that BotTargetArgument.target() uses, so it must run before commands are built. Every
 * instance then forwards parse and listSuggestions to its own raw parser.
 */
package tellarix.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.concurrent.CompletableFuture;

import tellarix.command.BotTargetArgument;

/**
 * The bot target argument as a Paper custom argument type: Paper only sends argument types the
 * client knows, so clients see a single word while the server parses with
 * {@link BotTargetArgument}.
 */
public final class BotTargetArgumentPaper
    implements CustomArgumentType<BotTargetArgument.Target, String> {
  /**
   * Each instance gets its own parser from BotTargetArgument.raw(), and the two overrides below
   * hand their work to it unchanged.
   */
  private final BotTargetArgument raw = BotTargetArgument.raw();

  /** Makes {@link BotTargetArgument#target()} hand out this type; runs before the tree is built. */
  static void install() {
    BotTargetArgument.FACTORY = BotTargetArgumentPaper::new;
  }

  @Override
  public BotTargetArgument.Target parse(StringReader reader) throws CommandSyntaxException {
    return raw.parse(reader);
  }

  @Override
  public <S> CompletableFuture<Suggestions> listSuggestions(
      CommandContext<S> context, SuggestionsBuilder builder) {
    return raw.listSuggestions(context, builder);
  }

  @Override
  public ArgumentType<String> getNativeType() {
    // Not greedy: the words after the target belong to the rest of the command.
    return StringArgumentType.word();
  }
}
