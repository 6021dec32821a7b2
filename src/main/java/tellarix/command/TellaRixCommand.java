/*
 * Builds the /tellarix Brigadier command tree, limited to operators, and registers it through the
 * platform layer. tree() attaches one builder per top-level word, then honourSilent rebuilds the
 * finished tree so that each command checks the silent setting at the moment it runs. Most leaves
 * check their arguments, call a manager class, save with SettingsPersistence after a change and
 * answer in chat; the int a leaf returns is the result count Brigadier reports, 0 for a refusal.
 * screen and teamScreen choose between opening a menu for a player and giving the console a chat
 * answer.
 */
package tellarix.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuConstructor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.DifficultyKnobs;
import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.ai.RestockPlan;
import tellarix.bot.loadout.RandomGearConfig;
import tellarix.combat.CombatRecorder;
import tellarix.extensions.ExtensionPuller;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.gui.AdvancedTeamSettingsMenu;
import tellarix.gui.InventoryViewMenu;
import tellarix.gui.KitListMenu;
import tellarix.gui.TeamBuilderMenu;
import tellarix.gui.TeamDeleteAllMenu;
import tellarix.gui.TeamDeleteConfirmMenu;
import tellarix.gui.TeamSettingsMenu;
import tellarix.gui.TeamTargetsMenu;
import tellarix.gui.TellaRixSettingsMenu;
import tellarix.kit.KitManager;
import tellarix.march.TeamMarch;
import tellarix.name.NamePoolStorage;
import tellarix.nick.NickCli;
import tellarix.nick.SkinStorage;
import tellarix.nick.TeamSkinManager;
import tellarix.path.BotPath;
import tellarix.path.PathManager;
import tellarix.path.PathWalker;
import tellarix.platform.Platform;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamCommand;
import tellarix.team.TeamCreateCli;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamHornSummon;
import tellarix.team.TeamManager;

/**
 * The {@code /tellarix} command tree. Operators only; while the silent setting is on, commands
 * run without chat feedback. One method per top-level literal.
 */
public final class TellaRixCommand {
    private TellaRixCommand() {}

    /** Permission level of an operator. */
    private static final int OP_LEVEL = 2;

    public static void register() {
        // The tree is built inside the platform's registration callback and registered on the
        // dispatcher it passes in.
        Platform.get().registerCommands(d -> d.register(tree()));
    }

    /** A fresh tree rooted at {@code tellarix}. */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The permission check sits on the root, so every subcommand inherits it; honourSilent
        // keeps it, because createBuilder copies a node's requirement.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tellarix")
                .requires(src -> src.hasPermission(OP_LEVEL));
        root.then(spawn());
        // control and move come from ControlCli and are added like the local builders.
        root.then(ControlCli.control());
        root.then(ControlCli.move());
        root.then(settings());
        root.then(difficulty());
        root.then(tag());
        root.then(team());
        root.then(goTo());
        root.then(nick());
        root.then(unnick());
        root.then(extensions());
        root.then(path());
        root.then(record());
        root.then(restock());
        root.then(view());
        root.then(kit());
        // FFA loot mode and the practice flag share one builder, which differs only in the word,
        // the reply phrase and the BotManager setter.
        root.then(botMode("ffa", "in FFA loot mode", BotManager::setFfaLootMode));
        root.then(botMode("practice", "a practice bot", BotManager::setPracticeBot));
        // build() comes first because honourSilent works on finished nodes and rebuilds them as
        // builders.
        return honourSilent(root.build());
    }

    /**
     * A copy of {@code node} and its children whose commands run with suppressed output while the
     * silent setting is on; it is read when a command runs, so switching it needs no re-register.
     */
    @SuppressWarnings("unchecked")
    private static <B extends ArgumentBuilder<CommandSourceStack, ?>> B honourSilent(CommandNode<CommandSourceStack> node) {
        // createBuilder copies the node's requirement, redirect and command, but not its children;
        // the loop below copies those.
        ArgumentBuilder<CommandSourceStack, ?> copy = node.createBuilder();
        Command<CommandSourceStack> command = node.getCommand();
        // Nodes without a command, pure branches, stay that way.
        if (command != null) {
            // The flag is read inside the lambda on each run, so turning silent on or off needs no
            // re-register. copyFor gives the command a context whose source has its output
            // suppressed, and the arguments stay the same.
            copy.executes(ctx -> BotSettings.silentCommands
                    ? command.run(ctx.copyFor(ctx.getSource().withSuppressedOutput()))
                    : command.run(ctx));
        }
        // Every child is rebuilt the same way, so each leaf in the tree checks the silent setting.
        for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.then(honourSilent(child));
        // The unchecked cast lets tree() receive a literal builder for the root.
        return (B) copy;
    }

    // ---- spawn ----

    /** {@code spawn <name>}, and with advancedspawn on {@code spawn <name> <pos> <kit>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> spawn() {
        // The name-only path always works. The pos and kit path is in the tree either way, but
        // spawnBot refuses it unless advancedspawn is on.
        return Commands.literal("spawn").then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> spawnBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"), null, null))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                        .then(Commands.argument("kit", StringArgumentType.word())
                                .executes(ctx -> spawnBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"),
                                        Vec3Argument.getVec3(ctx, "pos"), StringArgumentType.getString(ctx, "kit"))))));
    }

    /** Spawns at {@code pos} (else where the source is, facing its way) and gives {@code kit} if set. */
    private static int spawnBot(CommandSourceStack src, String name, Vec3 pos, String kit) {
        MinecraftServer server = src.getServer();
        // A kit only comes with the advanced path, so a non-null kit means that path was used.
        if (kit != null && !BotSettings.advancedSpawn) {
            src.sendFailure(Component.literal(
                    "[TellaRix] Spawning with a position and kit needs §e/tellarix settings advancedspawn on§r."));
            return 0;
        }
        // spawnRefusal gives a reason when the name cannot be used and null when it can; nothing
        // is spawned on a refusal.
        String refusal = BotManager.spawnRefusal(server, name);
        if (refusal != null) {
            src.sendFailure(Component.literal("[TellaRix] " + refusal));
            return 0;
        }
        // The console has no entity, so the bot's yaw and pitch fall back to 0.
        Entity at = src.getEntity();
        // With no pos given, the bot appears at the source's position in the source's level.
        BotPlayer bot = BotManager.spawn(server, name, src.getLevel(), pos != null ? pos : src.getPosition(),
                at != null ? at.getYRot() : 0f, at != null ? at.getXRot() : 0f);
        if (bot == null) {
            src.sendFailure(Component.literal("[TellaRix] Bot '§e" + name + "§r' could not join; see the server log."));
            return 0;
        }
        // A missing kit is reported, but the bot stays spawned and the command still returns 1.
        if (kit != null && !KitManager.give(server, bot, kit)) {
            src.sendFailure(Component.literal("[TellaRix] No kit named '§e" + kit + "§r'; " + name + " has none."));
        }
        // The false flag keeps the reply from being broadcast to other operators; every reply in
        // this class uses it.
        src.sendSuccess(() -> Component.literal("[TellaRix] Spawned bot §e" + name + "§r."), false);
        return 1;
    }

    // ---- settings ----

    /** {@code settings [list]}, {@code settings <setting>}, {@code settings <setting> <value…>}, global scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> settings() {
        // Bare settings gives a player the settings menu and the console the full list, through
        // screen. The setting is one word, and the value is greedy, so it may hold spaces. All
        // paths use the global scope; the team version in teamSettings uses the same SettingsCli
        // calls with a team scope.
        return Commands.literal("settings")
                .executes(ctx -> screen(ctx, sp -> openMenu(sp, "TellaRix Settings",
                                (id, inv, p) -> new TellaRixSettingsMenu(id, inv)),
                        c -> SettingsCli.listAll(c.getSource(), GameplaySettingsScope.global())))
                .then(Commands.literal("list")
                        .executes(ctx -> SettingsCli.listAll(ctx.getSource(), GameplaySettingsScope.global())))
                .then(Commands.argument("setting", StringArgumentType.word())
                        .suggests((ctx, b) -> SettingsCli.suggestSettings(ctx.getSource(), b))
                        .executes(ctx -> SettingsCli.showOne(ctx.getSource(), GameplaySettingsScope.global(),
                                StringArgumentType.getString(ctx, "setting")))
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SettingsCli.suggestValues(ctx.getSource(), b,
                                        StringArgumentType.getString(ctx, "setting")))
                                .executes(ctx -> SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.global(),
                                        StringArgumentType.getString(ctx, "setting"),
                                        StringArgumentType.getString(ctx, "value")))));
    }

    // ---- difficulty ----

    /** {@code difficulty list} and {@code difficulty <knob> <value>} on the global knobs. */
    private static LiteralArgumentBuilder<CommandSourceStack> difficulty() {
        // Unlike the team version, bare difficulty has no executes and needs list or a knob. The
        // value accepts any double; the tree sets no bounds on it.
        return Commands.literal("difficulty")
                .then(Commands.literal("list").executes(ctx -> difficultyList(ctx.getSource(), GameplaySettingsScope.global())))
                .then(Commands.argument("knob", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            // Suggestions list every knob id; a word that is not a knob id still
                            // parses and is refused in difficultySet.
                            List<String> ids = new ArrayList<>();
                            for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) ids.add(k.id());
                            return SharedSuggestionProvider.suggest(ids, b);
                        })
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                .executes(ctx -> difficultySet(ctx.getSource(), GameplaySettingsScope.global(), StringArgumentType.getString(ctx, "knob"),
                                        DoubleArgumentType.getDouble(ctx, "value")))));
    }

    /**
     * Prints a header, one line per knob with its range, its current value in this scope and its
     * description, then a usage hint that names the team when the scope is a team. Returns the
     * number of knobs.
     */
    private static int difficultyList(CommandSourceStack src, GameplaySettingsScope scope) {
        DifficultyParams p = scope.difficultyParams();
        src.sendSuccess(() -> Component.literal("[TellaRix] Difficulty knobs (" + scope.scopeLabel() + "):"), false);
        for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) {
            // Example: min 0, max 100 and unit "%" give 0–100%.
            String range = number(k.min()) + "–" + number(k.max()) + k.unit();
            src.sendSuccess(() -> Component.literal("  §e" + k.id() + "§r " + k.label() + " = §f" + k.shown(p)
                    + " §8(" + range + ") — " + k.description()), false);
        }
        src.sendSuccess(() -> Component.literal("§8Use §e/tellarix " + (scope.isTeamScope() ? "team " + scope.teamName() + " " : "")
                + "difficulty <knob> <value>§8 to change one."), false);
        return DifficultyKnobs.ALL.size();
    }

    private static String number(double v) {
        // Whole numbers print without a decimal point, so 3.0 shows as 3 while 2.5 stays 2.5.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * Shared by the global and the team difficulty paths; the scope decides whose params change.
     */
    private static int difficultySet(CommandSourceStack src, GameplaySettingsScope scope, String knob, double value) {
        // Unknown ids are refused before anything changes.
        DifficultyKnobs.Knob k = DifficultyKnobs.byId(knob);
        if (k == null) {
            src.sendFailure(Component.literal("[TellaRix] Unknown difficulty knob '§e" + knob
                    + "§r'. Run §e/tellarix difficulty list§r for all knobs."));
            return 0;
        }
        // apply changes the scope's params and returns the summary shown in the reply; the
        // effective settings are invalidated and then saved, the same order the team preset path
        // uses.
        String summary = DifficultyKnobs.apply(scope.difficultyParams(), k.id(), value);
        EffectiveSettings.invalidate();
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] " + scope.scopeLabel() + " §e" + k.label() + "§r: " + summary), false);
        return 1;
    }

    // ---- tag ----

    /** {@code tag on|off}: the tags setting. */
    private static LiteralArgumentBuilder<CommandSourceStack> tag() {
        // Shortcuts that call SettingsCli.apply for the tags setting, exactly as settings tags
        // on|off would.
        return Commands.literal("tag")
                .then(Commands.literal("on").executes(ctx ->
                        SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.global(), "tags", "on")))
                .then(Commands.literal("off").executes(ctx ->
                        SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.global(), "tags", "off")));
    }

    // ---- view ----

    /** {@code view inventory <target>}: a bot's or player's live inventory, editable (legacy {@code viewinv}). */
    private static LiteralArgumentBuilder<CommandSourceStack> view() {
        // screen gets no chat fallback, so the console is refused: the view is a menu.
        return Commands.literal("view").then(Commands.literal("inventory")
                .then(Commands.argument("target", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST)
                        .executes(ctx -> screen(ctx, sp -> {
                            // The target argument may match several players; only the first one is
                            // opened.
                            List<ServerPlayer> found = BotTargetArgument.resolve(ctx.getSource(), BotTargetArgument.get(ctx, "target"));
                            if (found.isEmpty()) {
                                ctx.getSource().sendFailure(Component.literal("[TellaRix] No bot or player matched."));
                                return false;
                            }
                            ServerPlayer target = found.get(0);
                            // The menu keeps this target and the viewer's server, and the title is
                            // the target's display name.
                            return openMenu(sp, "Inventory: " + target.getName().getString(),
                                    (id, inv, p) -> new InventoryViewMenu(id, inv, sp.level().getServer(), target));
                        }, null))));
    }

    // ---- kits ----

    /**
     * {@code kit list}: the saved kits; a player gets the kit screen (take or delete one).
     * {@code kit save <name>}: the typing player's inventory becomes a kit.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> kit() {
        // kit save needs a player; kit list opens the kit screen for a player and gives the
        // console the names in chat.
        return Commands.literal("kit")
                .then(Commands.literal("save").then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> kitSave(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("list").executes(ctx -> screen(ctx,
                        sp -> openMenu(sp, "Kits", (id, inv, p) -> new KitListMenu(id, inv, sp.level().getServer())),
                        c -> {
                            // The return value is the number of kits, 0 when there are none, even
                            // though an answer was sent.
                            List<String> kits = KitManager.names(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(kits.isEmpty() ? "[TellaRix] No kits saved."
                                    : "[TellaRix] Kits: §e" + String.join("§r, §e", kits)), false);
                            return kits.size();
                        })));
    }

    private static int kitSave(CommandSourceStack src, String name) {
        // Null when the source is not a player, such as the console.
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("[TellaRix] Only a player can save a kit: it is their inventory."));
            return 0;
        }
        // A false from save is reported with the name rules and a pointer to the server log.
        if (!KitManager.save(src.getServer(), player, name)) {
            src.sendFailure(Component.literal("[TellaRix] Could not save kit '§e" + name
                    + "§r' (a name is 1-64 letters, digits, _ or -; see the server log)."));
            return 0;
        }
        // countItems reads the new kit back by name to report how many items it holds.
        src.sendSuccess(() -> Component.literal("[TellaRix] Saved your inventory as kit §e" + name + "§r ("
                + KitManager.countItems(src.getServer(), name) + " items)."), false);
        return 1;
    }

    // ---- screens ----

    /**
     * For a player, opens a screen; the console gets the chat answer {@code chat}, or is told the
     * path needs a player when there is none.
     */
    private static int screen(CommandContext<CommandSourceStack> ctx, Predicate<ServerPlayer> open,
                              Command<CommandSourceStack> chat) throws CommandSyntaxException {
        // For a player, open decides the result: true counts as 1, false as 0.
        ServerPlayer sp = ctx.getSource().getPlayer();
        if (sp != null) return open.test(sp) ? 1 : 0;
        // The console with a fallback runs it with the same context, so argument lookups inside it
        // still work.
        if (chat != null) return chat.run(ctx);
        ctx.getSource().sendFailure(Component.literal("[TellaRix] Only a player can open this screen."));
        return 0;
    }

    /** {@link #screen} for the existing team the path names; {@code open} gets its name. */
    private static int teamScreen(CommandContext<CommandSourceStack> ctx, BiConsumer<ServerPlayer, String> open,
                                  Command<CommandSourceStack> chat) throws CommandSyntaxException {
        // The team lookup runs only for a player; the console path goes to chat, which looks the
        // team up itself.
        return screen(ctx, sp -> {
            TeamManager.BotTeam t = existingTeam(ctx.getSource(), teamName(ctx));
            // open receives the stored team name from t.getName(), not the typed text.
            if (t != null) open.accept(sp, t.getName());
            return t != null;
        }, chat);
    }

    private static boolean openMenu(ServerPlayer sp, String title, MenuConstructor menu) {
        // Always true, so screen counts an opened menu as a success.
        sp.openMenu(new SimpleMenuProvider(menu, Component.literal(title)));
        return true;
    }

    // ---- goto ----

    /**
     * {@code goto <bot> <pos>} or {@code goto <bot> <player>} marches the bot there and holds
     * (digging through blocks in the way while gotomining is on); {@code goto <bot> stop} ends it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> goTo() {
        // stop is a literal next to the pos and player arguments. Because Brigadier tries a
        // matching literal before an argument, goto <bot> stop always ends the march.
        return Commands.literal("goto").then(Commands.argument("bot", BotTargetArgument.target())
                .suggests(BotTargetArgument.SUGGEST)
                .then(Commands.literal("stop").executes(ctx -> eachBot(ctx, bot -> {
                    // stopSolo returns the ended march or null; null only changes the reply.
                    boolean was = TeamMarch.stopSolo(bot.getName().getString()) != null;
                    ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] " + bot.getName().getString()
                            + (was ? " stopped marching." : " was not marching.")), false);
                })))
                .then(Commands.argument("pos", Vec3Argument.vec3()).executes(ctx -> {
                    // Relative coordinates such as ~ ~1 ~ resolve against the command source.
                    Vec3 pos = Vec3Argument.getVec3(ctx, "pos");
                    // The destination is in the source's level; the reply shows the point to one
                    // decimal.
                    return march(ctx, TeamMarch.Destination.at(pos), ctx.getSource().getLevel(),
                            String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z));
                }))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(ctx.getSource().getOnlinePlayerNames(), b))
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "player");
                            // Both players and bots can be named here; the march follows by name,
                            // and the dimension is the followed player's level when the command
                            // runs.
                            ServerPlayer p = BotManager.resolvePlayerOrBotByName(ctx.getSource().getServer(), name);
                            if (p == null) {
                                ctx.getSource().sendFailure(Component.literal("[TellaRix] No online player named '§e" + name + "§r'."));
                                return 0;
                            }
                            return march(ctx, TeamMarch.Destination.following(p.getName().getString()), p.level(),
                                    p.getName().getString());
                        })));
    }

    private static int march(CommandContext<CommandSourceStack> ctx, TeamMarch.Destination dest, ServerLevel level, String where) {
        // The dimension id is worked out once and shared by every selected bot.
        String dim = level.dimension().identifier().toString();
        return eachBot(ctx, bot -> {
            // Every bot gets the same destination and a hold arrival, each as its own solo march.
            TeamMarch.startSolo(bot.getName().getString(), dest, dim, TeamMarch.Arrival.hold());
            ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] " + bot.getName().getString()
                    + " is marching to §e" + where + "§r" + (BotSettings.gotoMining ? ", digging through what is in the way." : ".")), false);
        });
    }

    /** Runs {@code act} for each live bot the {@code bot} argument names; others are reported. */
    private static int eachBot(CommandContext<CommandSourceStack> ctx, Consumer<ServerPlayer> act) {
        CommandSourceStack src = ctx.getSource();
        // runForEach turns the bot argument into names; a name that is not a tracked bot gets its
        // own failure line while the others still run. The count returned is whatever runForEach
        // returns.
        return BotTargetArgument.runForEach(ctx, "bot", name -> {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(src.getServer(), name);
            if (bot == null) src.sendFailure(Component.literal("[TellaRix] No bot named '§e" + name + "§r'."));
            else act.accept(bot);
        });
    }

    // ---- ffa, practice ----

    /** {@code ffa|practice <bots> on|off}: sets or clears a per-bot mode, each bot answered. */
    private static LiteralArgumentBuilder<CommandSourceStack> botMode(String literal, String what, BiConsumer<String, Boolean> set) {
        // One bot argument node gets two literal children, on and off, and each lambda captures
        // its own value of on.
        var bots = Commands.argument("bot", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST);
        for (boolean on : new boolean[] {true, false}) {
            bots.then(Commands.literal(on ? "on" : "off").executes(ctx -> {
                int n = eachBot(ctx, bot -> {
                    set.accept(bot.getScoreboardName(), on);
                    ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] " + bot.getScoreboardName()
                            + (on ? " is " : " is no longer ") + what + "."), false);
                });
                // Saved once after all the selected bots, even when none matched.
                SettingsPersistence.save(ctx.getSource().getServer());
                return n;
            }));
        }
        return Commands.literal(literal).then(bots);
    }

    // ---- nick ----

    /** {@code nick <target> <name> [<skin>]}: renames an online player or bot, with a skin from tellarix_skins/. */
    private static LiteralArgumentBuilder<CommandSourceStack> nick() {
        // The two-argument path passes null as the skin; skin suggestions list the files
        // SkinStorage finds in its default folder.
        return Commands.literal("nick").then(Commands.argument("target", StringArgumentType.word())
                .suggests(TellaRixCommand::suggestPlayers)
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> NickCli.nick(ctx.getSource(), StringArgumentType.getString(ctx, "target"),
                                StringArgumentType.getString(ctx, "name"), null))
                        .then(Commands.argument("skin", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(SkinStorage.list(ctx.getSource().getServer()), b))
                                .executes(ctx -> NickCli.nick(ctx.getSource(), StringArgumentType.getString(ctx, "target"),
                                        StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "skin"))))));
    }

    /** {@code unnick <target>}: back to the real name and skin. */
    private static LiteralArgumentBuilder<CommandSourceStack> unnick() {
        // Targets are single words, suggested from the online player names.
        return Commands.literal("unnick").then(Commands.argument("target", StringArgumentType.word())
                .suggests(TellaRixCommand::suggestPlayers)
                .executes(ctx -> NickCli.stop(ctx.getSource(), StringArgumentType.getString(ctx, "target"))));
    }

    private static CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        return SharedSuggestionProvider.suggest(ctx.getSource().getOnlinePlayerNames(), b);
    }

    // ---- extensions ----

    /** {@code extensions list | pull <id> | update | unload <id>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> extensions() {
        // Each subcommand hands the source, and the id where there is one, to ExtensionPuller,
        // which answers and returns the result.
        return Commands.literal("extensions")
                .then(Commands.literal("list").executes(ctx -> ExtensionPuller.list(ctx.getSource())))
                .then(Commands.literal("pull").then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ExtensionPuller.pull(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("update").executes(ctx -> ExtensionPuller.update(ctx.getSource())))
                .then(Commands.literal("unload").then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ExtensionPuller.unload(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
    }

    // ---- path ----

    /**
     * Named paths: {@code path create <name>}, {@code path add <name> [<pos>]} (else where the source
     * is), {@code path list}, {@code path delete <name>}, {@code path assign <name> <bot>},
     * {@code path clear <bot>}, {@code path mode <name> loop|pingpong|once}, {@code path walk <name> walk|sprint|bunnyhop}.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> path() {
        // add without a pos uses the source's position. mode and walk are built by pathOption with
        // one literal per enum value. assign and clear take the same bot selection as goto,
        // through eachBot.
        return Commands.literal("path")
                .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> pathCreate(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("add").then(Commands.argument("name", StringArgumentType.word())
                        .suggests(TellaRixCommand::suggestPaths)
                        .executes(ctx -> pathAdd(ctx.getSource(), StringArgumentType.getString(ctx, "name"), ctx.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> pathAdd(ctx.getSource(), StringArgumentType.getString(ctx, "name"),
                                        Vec3Argument.getVec3(ctx, "pos"))))))
                .then(Commands.literal("list").executes(ctx -> pathList(ctx.getSource())))
                .then(Commands.literal("delete").then(Commands.argument("name", StringArgumentType.word())
                        .suggests(TellaRixCommand::suggestPaths)
                        .executes(ctx -> pathDelete(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("assign").then(Commands.argument("name", StringArgumentType.word())
                        .suggests(TellaRixCommand::suggestPaths)
                        .then(Commands.argument("bot", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST)
                                .executes(ctx -> {
                                    // The path is looked up once, before the bots; every selected
                                    // bot is assigned by its scoreboard name with the index 0.
                                    BotPath path = PathManager.get(StringArgumentType.getString(ctx, "name"));
                                    if (path == null) return noPath(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                    return eachBot(ctx, bot -> {
                                        PathWalker.assign(bot.getScoreboardName(), path.name, 0);
                                        ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] " + bot.getScoreboardName()
                                                + " walks path §e" + path.name + "§r."), false);
                                    });
                                }))))
                .then(Commands.literal("clear").then(Commands.argument("bot", BotTargetArgument.target())
                        .suggests(BotTargetArgument.SUGGEST)
                        .executes(ctx -> eachBot(ctx, bot -> {
                            // isWalking is read before clear so that the reply can tell whether
                            // anything was stopped.
                            boolean was = PathWalker.isWalking(bot.getScoreboardName());
                            PathWalker.clear(bot.getScoreboardName());
                            ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] " + bot.getScoreboardName()
                                    + (was ? " stopped walking its path." : " was not walking a path.")), false);
                        }))))
                .then(pathOption("mode", BotPath.Mode.values(), (p, v) -> p.mode = v))
                .then(pathOption("walk", BotPath.Walk.values(), (p, v) -> p.walk = v));
    }

    /** {@code path mode|walk <name> <value>}: sets one of the path's enum values and saves it. */
    private static <E extends Enum<E>> LiteralArgumentBuilder<CommandSourceStack> pathOption(String option, E[] values, BiConsumer<BotPath, E> set) {
        // One name argument with one lower-cased literal per enum value, so LOOP becomes loop.
        RequiredArgumentBuilder<CommandSourceStack, String> name = Commands.argument("name", StringArgumentType.word()).suggests(TellaRixCommand::suggestPaths);
        for (E v : values) {
            String word = v.name().toLowerCase(Locale.ROOT);
            name.then(Commands.literal(word).executes(ctx -> {
                BotPath path = PathManager.get(StringArgumentType.getString(ctx, "name"));
                if (path == null) return noPath(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                // set changes the stored path object in place, and then the path store is saved.
                set.accept(path, v);
                PathManager.save(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] Path §e" + path.name + "§r " + option + ": §e" + word + "§r."), false);
                return 1;
            }));
        }
        return Commands.literal(option).then(name);
    }

    private static CompletableFuture<Suggestions> suggestPaths(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Suggestions are read again from the path store each time they are requested.
        return SharedSuggestionProvider.suggest(PathManager.all().stream().map(p -> p.name), b);
    }

    private static int noPath(CommandSourceStack src, String name) {
        src.sendFailure(Component.literal("[TellaRix] No path named '§e" + name + "§r'. See §e/tellarix path list§r."));
        return 0;
    }

    private static int pathCreate(CommandSourceStack src, String name) {
        // create returns null when the name is taken; the new path records the creator's
        // dimension.
        if (PathManager.create(name, src.getLevel().dimension().identifier().toString()) == null) {
            src.sendFailure(Component.literal("[TellaRix] A path named '§e" + name + "§r' already exists."));
            return 0;
        }
        PathManager.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Created path §e" + name
                + "§r. Add points with §e/tellarix path add " + name + " [x y z]§r."), false);
        return 1;
    }

    private static int pathAdd(CommandSourceStack src, String name, Vec3 pos) {
        BotPath path = PathManager.get(name);
        if (path == null) return noPath(src, name);
        // Points are appended in order, and the reply numbers the new point by the new size, so
        // the first add says point 1.
        path.points.add(pos);
        PathManager.save(src.getServer());
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[TellaRix] Path §e%s§r point %d: %.1f %.1f %.1f", path.name, path.size(), pos.x, pos.y, pos.z)), false);
        // Returns the new point count.
        return path.size();
    }

    private static int pathList(CommandSourceStack src) {
        List<BotPath> all = PathManager.all();
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[TellaRix] No paths yet. Make one with §e/tellarix path create <name>§r."), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[TellaRix] Paths:"), false);
        for (BotPath p : all) {
            // Each line shows the name, the point count, the mode and walk in lower case, and the
            // dimension.
            src.sendSuccess(() -> Component.literal("  §e" + p.name + "§r " + p.size() + " points, "
                    + p.mode.name().toLowerCase(Locale.ROOT) + ", " + p.walk.name().toLowerCase(Locale.ROOT)
                    + " §8(" + p.dimension + ")"), false);
        }
        return all.size();
    }

    private static int pathDelete(CommandSourceStack src, String name) {
        // delete returns false for an unknown name, which gets the same message as every other
        // missing path.
        if (!PathManager.delete(name)) return noPath(src, name);
        PathManager.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Deleted path §e" + name + "§r."), false);
        return 1;
    }

    // ---- record ----

    /** {@code record start <player>} samples the fight around that player; {@code record stop} writes the CSV. */
    private static LiteralArgumentBuilder<CommandSourceStack> record() {
        // start takes any single word as the focus; it is not checked against the online players.
        return Commands.literal("record")
                .then(Commands.literal("start").then(Commands.argument("focus", StringArgumentType.word())
                        .suggests(TellaRixCommand::suggestPlayers)
                        .executes(ctx -> {
                            String focus = StringArgumentType.getString(ctx, "focus");
                            // The start time is wall-clock milliseconds.
                            CombatRecorder.start(focus, System.currentTimeMillis());
                            ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] Recording combat around §e" + focus
                                    + "§r. Stop with §e/tellarix record stop§r."), false);
                            return 1;
                        })))
                .then(Commands.literal("stop").executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // stop returns the file name, null when nothing was recorded, or a text
                    // starting with ERROR: when writing failed.
                    String file = CombatRecorder.stop(src.getServer());
                    if (file == null) {
                        src.sendFailure(Component.literal("[TellaRix] Nothing recorded: no recording was running or no one was sampled."));
                        return 0;
                    }
                    if (file.startsWith("ERROR:")) {
                        // substring(6) drops the six characters of ERROR:, and trim removes the
                        // space after it.
                        src.sendFailure(Component.literal("[TellaRix] The recording could not be written: " + file.substring(6).trim()));
                        return 0;
                    }
                    src.sendSuccess(() -> Component.literal("[TellaRix] Recording saved to §e" + file + "§r."), false);
                    return 1;
                }));
    }

    // ---- restock ----

    /**
     * The restock plan, globally or for a team: {@code restock set <item> <count> [<team>]} (0 drops
     * the item), {@code restock clear [<team>]}, {@code restock view [<team>]}.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> restock() {
        // Item suggestions are registry paths without their namespace, such as diamond_sword.
        // count is at least 0, and 0 drops the item. Each action takes an optional team; without
        // one it acts on the global plan.
        return Commands.literal("restock")
                .then(Commands.literal("set").then(Commands.argument("item", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                BuiltInRegistries.ITEM.keySet().stream().map(Identifier::getPath), b))
                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                .executes(ctx -> restockSet(ctx, null))
                                .then(Commands.argument("team", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams)
                                        .executes(ctx -> restockSet(ctx, StringArgumentType.getString(ctx, "team")))))))
                .then(Commands.literal("clear")
                        .executes(ctx -> restockClear(ctx.getSource(), null))
                        .then(Commands.argument("team", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams)
                                .executes(ctx -> restockClear(ctx.getSource(), StringArgumentType.getString(ctx, "team")))))
                .then(Commands.literal("view")
                        .executes(ctx -> restockView(ctx.getSource(), null))
                        .then(Commands.argument("team", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams)
                                .executes(ctx -> restockView(ctx.getSource(), StringArgumentType.getString(ctx, "team")))));
    }

    private static CompletableFuture<Suggestions> suggestTeams(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        return SharedSuggestionProvider.suggest(TeamManager.teamNames(), b);
    }

    /** True for the global plan or a team that exists; else says there is no such team. */
    private static boolean restockTeamExists(CommandSourceStack src, String team) {
        // A null team stands for the global plan, which always exists.
        if (team == null || TeamManager.exists(team)) return true;
        src.sendFailure(Component.literal("[TellaRix] No team named '§e" + team + "§r'."));
        return false;
    }

    private static String restockScope(String team) {
        return team == null ? "the global restock plan" : "team §e" + team + "§r's restock plan";
    }

    private static int restockSet(CommandContext<CommandSourceStack> ctx, String team) {
        CommandSourceStack src = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "item");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        // The team is checked before the item, so a wrong team is reported first.
        if (!restockTeamExists(src, team)) return 0;
        // resolve turns the typed id into an item, or null when none matches.
        Item item = RestockPlan.resolve(id);
        if (item == null) {
            src.sendFailure(Component.literal("[TellaRix] No item called '§e" + id + "§r'."));
            return 0;
        }
        RestockPlan.set(team, item, count);
        SettingsPersistence.save(src.getServer());
        // The reply uses the full registry key, such as minecraft:arrow, whatever form was typed.
        String key = BuiltInRegistries.ITEM.getKey(item).toString();
        src.sendSuccess(() -> Component.literal("[TellaRix] " + (count > 0
                ? "Bots carry §e" + count + "§r " + key + " in " : "Dropped " + key + " from ") + restockScope(team) + "."), false);
        return 1;
    }

    private static int restockClear(CommandSourceStack src, String team) {
        if (!restockTeamExists(src, team)) return 0;
        RestockPlan.clear(team);
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Cleared " + restockScope(team) + "."), false);
        return 1;
    }

    private static int restockView(CommandSourceStack src, String team) {
        if (!restockTeamExists(src, team)) return 0;
        // view gives item keys and counts; an empty plan still gets an answer but returns 0.
        Map<String, Integer> plan = RestockPlan.view(team);
        if (plan.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[TellaRix] Nothing is in " + restockScope(team) + "."), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[TellaRix] In " + restockScope(team) + ":"), false);
        plan.forEach((key, n) -> src.sendSuccess(() -> Component.literal("  §e" + key + "§r × " + n), false));
        return plan.size();
    }

    // ---- team ----

    /**
     * {@code team create|delete|join|leave|skin …} and {@code team <team> …}. The literals sit
     * beside the {@code <team>} argument and win over it, so {@code team create} refuses those
     * names (and {@code all}).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> team() {
        // Brigadier tries a matching literal before an argument at the same level, so create,
        // delete, join, leave and skin never reach <team>. delete all and delete <team> open
        // confirm screens for a player but delete at once from the console. Bare team <team> opens
        // the builder screen for a player and lists members for the console. goto and look add a
        // stop literal beside their pos and player arguments. kitid and massspawn start at 1.
        return Commands.literal("team")
                .then(teamCreate())
                .then(Commands.literal("delete")
                        .then(Commands.literal("all").executes(ctx -> screen(ctx,
                                sp -> { TeamDeleteAllMenu.open(sp, sp.level().getServer(), false); return true; },
                                c -> teamDeleteAll(c.getSource()))))
                        .then(teamArg().executes(ctx -> teamScreen(ctx,
                                (sp, t) -> openMenu(sp, "Delete Team: " + t, (id, inv, p) -> new TeamDeleteConfirmMenu(id, inv, t)),
                                c -> teamDelete(c.getSource(), teamName(c))))))
                .then(Commands.literal("join").then(teamArg().executes(ctx -> teamJoin(ctx.getSource(), teamName(ctx)))))
                .then(Commands.literal("leave").executes(ctx -> teamLeave(ctx.getSource(), null))
                        .then(teamArg().executes(ctx -> teamLeave(ctx.getSource(), teamName(ctx)))))
                .then(Commands.literal("skin").then(Commands.literal("list").executes(ctx -> teamSkinList(ctx.getSource()))))
                .then(teamArg()
                        .executes(ctx -> screen(ctx, sp -> openMenu(sp, "Build Team: " + teamName(ctx),
                                (id, inv, p) -> new TeamBuilderMenu(id, inv, sp.level().getServer(), teamName(ctx))),
                                c -> teamMembers(c.getSource(), teamName(c))))
                        .then(teamSettings())
                        .then(Commands.literal("spread-out").then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.forTeam(teamName(ctx)),
                                        "spread-out", String.valueOf(BoolArgumentType.getBool(ctx, "value"))))))
                        .then(teamTargets())
                        .then(Commands.literal("members").executes(ctx -> teamScreen(ctx,
                                (sp, t) -> openMenu(sp, "Team members: " + t,
                                        (id, inv, p) -> new TeamBuilderMenu(id, inv, sp.level().getServer(), t, true)),
                                c -> teamMembers(c.getSource(), teamName(c)))))
                        .then(Commands.literal("menu").executes(ctx -> teamScreen(ctx, TeamSettingsMenu::open, null)))
                        .then(teamAllies())
                        .then(teamDifficulty())
                        .then(Commands.literal("playstyle").then(Commands.argument("style", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(BotSettings.PlayStyle.values()).map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                                .executes(ctx -> teamPlayStyle(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "style")))))
                        .then(Commands.literal("follow")
                                .then(Commands.literal("stop").executes(ctx -> teamFollowStop(ctx.getSource(), teamName(ctx))))
                                .then(Commands.argument("player", StringArgumentType.word()).suggests(TellaRixCommand::suggestPlayers)
                                        .executes(ctx -> teamFollow(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "player")))))
                        .then(placeOrder("goto", TellaRixCommand::teamGoto)
                                .then(Commands.literal("stop").executes(ctx -> teamGotoStop(ctx.getSource(), teamName(ctx)))))
                        .then(placeOrder("look", TellaRixCommand::teamLook)
                                .then(Commands.literal("stop").executes(ctx -> teamLook(ctx, null, null))))
                        .then(placeOrder("tp", TellaRixCommand::teamTp))
                        .then(teamNamePool())
                        .then(Commands.literal("kit").then(Commands.argument("kit", StringArgumentType.word()).suggests(TellaRixCommand::suggestKits)
                                .executes(ctx -> teamKit(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "kit")))))
                        .then(Commands.literal("kitid").then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> teamKitId(ctx.getSource(), teamName(ctx), IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.literal("gear").executes(ctx -> teamGear(ctx.getSource(), teamName(ctx))))
                        .then(teamGearConfig())
                        .then(Commands.literal("massspawn").then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .then(Commands.argument("kit", StringArgumentType.word()).suggests(TellaRixCommand::suggestKits)
                                        .executes(ctx -> teamMassSpawn(ctx.getSource(), teamName(ctx),
                                                IntegerArgumentType.getInteger(ctx, "amount"), StringArgumentType.getString(ctx, "kit"))))))
                        .then(Commands.literal("skin")
                                .then(Commands.literal("off").executes(ctx -> teamSkin(ctx.getSource(), teamName(ctx), null)))
                                .then(Commands.argument("skin", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                SkinStorage.list(ctx.getSource().getServer(), SkinStorage.TEAM_DIR), b))
                                        .executes(ctx -> teamSkin(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "skin")))))
                        .then(teamOrders()));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> teamArg() {
        // A new builder on every call, so each branch gets its own <team> node with team
        // suggestions.
        return Commands.argument("team", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams);
    }

    private static String teamName(CommandContext<CommandSourceStack> ctx) {
        // Every team branch names its argument "team", so this works under any of them.
        return StringArgumentType.getString(ctx, "team");
    }

    /** The team, or null after saying there is none. */
    private static TeamManager.BotTeam existingTeam(CommandSourceStack src, String name) {
        // Null for an unknown name; callers return 0 on null without sending a second message.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) src.sendFailure(Component.literal("[TellaRix] No team named '§e" + name + "§r'."));
        return t;
    }

    /** The team's bots that are online now. */
    private static List<ServerPlayer> onlineBots(MinecraftServer server, TeamManager.BotTeam team) {
        List<ServerPlayer> out = new ArrayList<>();
        // Roster names that are not online now are skipped.
        for (String name : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
            if (bot != null) out.add(bot);
        }
        return out;
    }

    private static CompletableFuture<Suggestions> suggestKits(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        return SharedSuggestionProvider.suggest(KitManager.names(ctx.getSource().getServer()), b);
    }

    /** {@code team create <team>}: the roster, and its edits (TeamCreateCli). */
    private static LiteralArgumentBuilder<CommandSourceStack> teamCreate() {
        // Paths that may create the team are wrapped in creating, so they refuse reserved names;
        // removebot and removeplayer skip that check.
        return Commands.literal("create").then(teamArg()
                .executes(creating(ctx -> TeamCreateCli.show(ctx.getSource(), teamName(ctx))))
                .then(Commands.literal("addbot").then(Commands.argument("bot", StringArgumentType.word())
                        .suggests((ctx, b) -> TeamCreateCli.suggestBots(ctx.getSource(), b))
                        .executes(creating(ctx -> TeamCreateCli.addBot(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "bot"))))))
                .then(Commands.literal("removebot").then(Commands.argument("bot", StringArgumentType.word())
                        .suggests((ctx, b) -> TeamCreateCli.suggestBots(ctx.getSource(), b))
                        .executes(ctx -> TeamCreateCli.removeBot(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "bot")))))
                .then(Commands.literal("addplayer").then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> TeamCreateCli.suggestOnlineHumans(ctx.getSource(), b))
                        .executes(creating(ctx -> TeamCreateCli.addPlayer(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "player"))))))
                .then(Commands.literal("removeplayer").then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> TeamCreateCli.suggestOnlineHumans(ctx.getSource(), b))
                        .executes(ctx -> TeamCreateCli.removePlayer(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("clearbots").executes(creating(ctx -> TeamCreateCli.clearBots(ctx.getSource(), teamName(ctx)))))
                .then(Commands.literal("clearplayers").executes(creating(ctx -> TeamCreateCli.clearPlayers(ctx.getSource(), teamName(ctx)))))
                .then(Commands.literal("clear").executes(creating(ctx -> TeamCreateCli.clearRoster(ctx.getSource(), teamName(ctx))))));
    }

    /** The words beside {@code <team>}, and {@code all}: a team of such a name could not be reached. */
    private static final Set<String> RESERVED_TEAM_NAMES = Set.of("create", "delete", "join", "leave", "skin", "all");

    /** A {@code team create} path that may make the team: a reserved name is refused first. */
    private static Command<CommandSourceStack> creating(Command<CommandSourceStack> then) {
        return ctx -> {
            // Compared in lower case, so CREATE or All are refused too; the set has to match the
            // literals placed beside <team> in team().
            if (!RESERVED_TEAM_NAMES.contains(teamName(ctx).toLowerCase(Locale.ROOT))) return then.run(ctx);
            ctx.getSource().sendFailure(Component.literal("[TellaRix] '§e" + teamName(ctx) + "§r' can't name a team: it is a word of §e/tellarix team§r."));
            return 0;
        };
    }

    /** Deletes one team with its march, horn and stand-down state; its bots stay. */
    private static void deleteTeam(String name) {
        // The march ends, horn and stand-down state are dropped, and only then is the team record
        // removed; the bots themselves are not touched.
        TeamMarch.stop(name);
        TeamHornSummon.forget(name);
        TeamFormationOrders.resume(name);
        TeamManager.delete(name);
    }

    private static int teamDelete(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // Deletes under the stored name, so the cleanup above uses the same key as the team
        // record.
        deleteTeam(t.getName());
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Deleted team §e" + t.getName() + "§r; its bots stay."), false);
        return 1;
    }

    /** {@code team delete all} from the console: every team goes at once (a player confirms twice on a screen). */
    private static int teamDeleteAll(CommandSourceStack src) {
        // deleteAllTeams also saves, so nothing more is needed here.
        int n = deleteAllTeams(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Deleted " + n + " team(s); their bots stay."), false);
        return n;
    }

    /** {@code team join <team>}: the player who types it joins. */
    private static int teamJoin(CommandSourceStack src, String name) {
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("[TellaRix] Only a player can join; use §e/tellarix team create <team> addplayer <player>§r."));
            return 0;
        }
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // Joining goes through the addplayer path, with the player's scoreboard name and the
        // team's stored name.
        return TeamCreateCli.addPlayer(src, t.getName(), p.getScoreboardName());
    }

    /** {@code team leave [<team>]}: the player who types it leaves that team, or the one he is on. */
    private static int teamLeave(CommandSourceStack src, String name) {
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("[TellaRix] Only a player can leave; use §e/tellarix team create <team> removeplayer <player>§r."));
            return 0;
        }
        String who = p.getScoreboardName();
        if (name == null) {
            // Without a team name, the player's own team is found through getTeamForMember.
            TeamManager.BotTeam t = TeamManager.getTeamForMember(who);
            if (t == null) {
                src.sendFailure(Component.literal("[TellaRix] You are not on a team."));
                return 0;
            }
            name = t.getName();
        }
        // The typed name is passed as it is; removePlayer answers for itself.
        return TeamCreateCli.removePlayer(src, name, who);
    }

    private static int teamSkinList(CommandSourceStack src) {
        List<String> skins = SkinStorage.list(src.getServer(), SkinStorage.TEAM_DIR);
        // Returns the number of team skins found, 0 when the folder has none.
        src.sendSuccess(() -> Component.literal(skins.isEmpty()
                ? "[TellaRix] No team skins yet: put §e<name>.png§r files in §e" + SkinStorage.TEAM_DIR + "/§r."
                : "[TellaRix] Team skins: §e" + String.join("§r, §e", skins)), false);
        return skins.size();
    }

    /** {@code team <team> settings [list | <setting> [<value…>]]}, team scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> teamSettings() {
        // The same shape as the global settings command, with a team scope; the bare form opens a
        // settings menu for that team for a player and lists everything for the console.
        return Commands.literal("settings")
                .executes(ctx -> teamScreen(ctx,
                        (sp, t) -> openMenu(sp, "Settings: " + t, (id, inv, p) -> new TellaRixSettingsMenu(id, inv, t)),
                        c -> SettingsCli.listAll(c.getSource(), GameplaySettingsScope.forTeam(teamName(c)))))
                .then(Commands.literal("list")
                        .executes(ctx -> SettingsCli.listAll(ctx.getSource(), GameplaySettingsScope.forTeam(teamName(ctx)))))
                .then(Commands.argument("setting", StringArgumentType.word())
                        .suggests((ctx, b) -> SettingsCli.suggestSettings(ctx.getSource(), b))
                        .executes(ctx -> SettingsCli.showOne(ctx.getSource(), GameplaySettingsScope.forTeam(teamName(ctx)),
                                StringArgumentType.getString(ctx, "setting")))
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SettingsCli.suggestValues(ctx.getSource(), b,
                                        StringArgumentType.getString(ctx, "setting")))
                                .executes(ctx -> SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.forTeam(teamName(ctx)),
                                        StringArgumentType.getString(ctx, "setting"),
                                        StringArgumentType.getString(ctx, "value")))));
    }

    // ---- team targets, members, allies ----

    /**
     * {@code team <team> targets}: shows them; {@code none}, {@code all}, {@code players <names…>},
     * {@code teams <teams…>}, {@code toggle <player>}, {@code revenge on|off} change them.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> teamTargets() {
        // The bare form opens the targets screen for a player and shows the targets to the
        // console. Every change goes through teamTargetsSet, which saves and then shows the
        // result. players and teams take a greedy list split by words.
        return Commands.literal("targets")
                .executes(ctx -> teamScreen(ctx,
                        (sp, t) -> openMenu(sp, "Team targets: " + t,
                                (id, inv, p) -> new TeamTargetsMenu(id, inv, sp.level().getServer(), t)),
                        c -> teamTargetsShow(c.getSource(), teamName(c))))
                .then(Commands.literal("none").executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                        t -> TeamManager.setMode(t.getName(), TeamManager.TargetMode.NONE))))
                .then(Commands.literal("all").executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                        t -> TeamManager.setMode(t.getName(), TeamManager.TargetMode.ALL_PLAYERS))))
                .then(Commands.literal("players").then(Commands.argument("names", StringArgumentType.greedyString())
                        .suggests(TellaRixCommand::suggestPlayers)
                        .executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                                t -> TeamManager.setTargets(t.getName(), words(StringArgumentType.getString(ctx, "names")))))))
                .then(Commands.literal("teams").then(Commands.argument("teams", StringArgumentType.greedyString())
                        .suggests(TellaRixCommand::suggestTeams)
                        .executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                                t -> TeamManager.setTargetTeams(t.getName(), words(StringArgumentType.getString(ctx, "teams")))))))
                .then(Commands.literal("toggle").then(Commands.argument("player", StringArgumentType.word())
                        .suggests(TellaRixCommand::suggestPlayers)
                        .executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx), t -> {
                            // A copy of the current names in their order, so toggle can add or
                            // remove one; the whole set is then written back with setTargets.
                            Set<String> names = new LinkedHashSet<>(t.getTargetNames());
                            TeamManager.toggleTargetName(names, StringArgumentType.getString(ctx, "player"));
                            TeamManager.setTargets(t.getName(), names);
                        }))))
                .then(Commands.literal("revenge")
                        .then(Commands.literal("on").executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                                t -> TeamManager.setTeamRevengeMode(t.getName(), true))))
                        .then(Commands.literal("off").executes(ctx -> teamTargetsSet(ctx.getSource(), teamName(ctx),
                                t -> TeamManager.setTeamRevengeMode(t.getName(), false)))));
    }

    private static List<String> words(String text) {
        // Splits on runs of spaces and commas: "a, b c" gives [a, b, c].
        return Arrays.asList(text.trim().split("[\\s,]+"));
    }

    private static int teamTargetsSet(CommandSourceStack src, String name, Consumer<TeamManager.BotTeam> change) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // The change gets the looked-up team, so it always works on an existing one.
        change.accept(t);
        SettingsPersistence.save(src.getServer());
        // Shows by the typed name, which looks the team up once more.
        return teamTargetsShow(src, name);
    }

    private static int teamTargetsShow(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // The switch expression covers every TargetMode and has no default, so a new mode will not
        // compile until it is handled here.
        String what = switch (t.getMode()) {
            case NONE -> "nobody";
            case ALL_PLAYERS -> "all players";
            case SPECIFIC -> "players §e" + String.join("§r, §e", t.getTargetNames()) + "§r";
            case SPECIFIC_TEAMS -> "teams §e" + String.join("§r, §e", t.getTargetTeamNames()) + "§r";
        };
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r targets " + what
                + "; revenge §e" + (t.isRevengeMode() ? "on" : "off") + "§r."), false);
        return 1;
    }

    /** The roster: bots (online or not) and players. */
    private static int teamMembers(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // Delegates to the same roster display that team create uses.
        return TeamCreateCli.show(src, t.getName());
    }

    /** {@code team <team> allies}: lists them; {@code add|remove <team>} and {@code clear} change them. */
    private static LiteralArgumentBuilder<CommandSourceStack> teamAllies() {
        return Commands.literal("allies")
                .executes(ctx -> teamAlliesShow(ctx.getSource(), teamName(ctx)))
                .then(Commands.literal("add").then(Commands.argument("ally", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams)
                        .executes(ctx -> teamAlly(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "ally"), true))))
                .then(Commands.literal("remove").then(Commands.argument("ally", StringArgumentType.word()).suggests(TellaRixCommand::suggestTeams)
                        .executes(ctx -> teamAlly(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "ally"), false))))
                .then(Commands.literal("clear").executes(ctx -> {
                    TeamManager.BotTeam t = existingTeam(ctx.getSource(), teamName(ctx));
                    if (t == null) return 0;
                    // clearAlliances returns how many alliances ended.
                    int n = TeamManager.clearAlliances(t.getName());
                    SettingsPersistence.save(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r left " + n + " alliance(s)."), false);
                    return 1;
                }));
    }

    private static int teamAlliesShow(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r allies: "
                + (t.getAllies().isEmpty() ? "§8(none)" : "§e" + String.join("§r, §e", t.getAllies()))), false);
        return t.getAllies().size();
    }

    private static int teamAlly(CommandSourceStack src, String name, String ally, boolean add) {
        TeamManager.BotTeam t = existingTeam(src, name);
        // Both teams must exist, and each missing one gets its own message.
        if (t == null || existingTeam(src, ally) == null) return 0;
        // add or remove return false when nothing changed: already allied or the same team for
        // add, not allied for remove.
        boolean changed = add ? TeamManager.addAlliance(t.getName(), ally) : TeamManager.removeAlliance(t.getName(), ally);
        if (!changed) {
            src.sendFailure(Component.literal("[TellaRix] Team §e" + t.getName() + "§r " + (add
                    ? "is already allied with §e" + ally + "§r (or it is the same team)." : "is not allied with §e" + ally + "§r.")));
            return 0;
        }
        SettingsPersistence.save(src.getServer());
        // After a change the updated ally list is shown, and its size is returned.
        return teamAlliesShow(src, name);
    }

    // ---- team difficulty and playstyle ----

    /** {@code team <team> difficulty list | <preset> | <knob> <value>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> teamDifficulty() {
        // Unlike the global command, the bare form lists here. One word alone is taken as a
        // preset, and a word with a value as a knob.
        return Commands.literal("difficulty")
                .executes(ctx -> teamDifficultyList(ctx.getSource(), teamName(ctx)))
                .then(Commands.literal("list").executes(ctx -> teamDifficultyList(ctx.getSource(), teamName(ctx))))
                .then(Commands.argument("knob", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            List<String> ids = new ArrayList<>();
                            // Preset names and knob ids are suggested together, since both go in
                            // the same slot.
                            for (BotSettings.Difficulty d : BotSettings.Difficulty.values()) ids.add(d.name().toLowerCase(Locale.ROOT));
                            for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) ids.add(k.id());
                            return SharedSuggestionProvider.suggest(ids, b);
                        })
                        .executes(ctx -> teamDifficultyPreset(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "knob")))
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                .executes(ctx -> {
                                    // difficultySet does not check the team, so that is done here
                                    // first.
                                    if (existingTeam(ctx.getSource(), teamName(ctx)) == null) return 0;
                                    return difficultySet(ctx.getSource(), GameplaySettingsScope.forTeam(teamName(ctx)),
                                            StringArgumentType.getString(ctx, "knob"), DoubleArgumentType.getDouble(ctx, "value"));
                                })));
    }

    private static int teamDifficultyList(CommandSourceStack src, String name) {
        if (existingTeam(src, name) == null) return 0;
        return difficultyList(src, GameplaySettingsScope.forTeam(name));
    }

    private static int teamDifficultyPreset(CommandSourceStack src, String name, String preset) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        BotSettings.Difficulty d;
        try {
            // valueOf throws for unknown names; a knob id typed without a value ends up here,
            // which is why the message mentions knobs.
            d = BotSettings.Difficulty.valueOf(preset.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("[TellaRix] '§e" + preset + "§r' is no preset ("
                    + Arrays.stream(BotSettings.Difficulty.values()).map(v -> v.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", "))
                    + "); a knob needs a value."));
            return 0;
        }
        // The preset is set on the team's scope, then invalidate and save follow in the same order
        // as difficultySet.
        GameplaySettingsScope.forTeam(t.getName()).setDifficulty(d);
        EffectiveSettings.invalidate();
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r difficulty: §e"
                + d.name().toLowerCase(Locale.ROOT) + "§r."), false);
        return 1;
    }

    private static int teamPlayStyle(CommandSourceStack src, String name, String style) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        BotSettings.PlayStyle s;
        try {
            s = BotSettings.PlayStyle.valueOf(style.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("[TellaRix] Unknown playstyle '§e" + style + "§r'."));
            return 0;
        }
        // A team without bots is refused, since there would be no one to set.
        if (t.getBotNames().isEmpty()) {
            src.sendFailure(Component.literal("[TellaRix] Team §e" + t.getName() + "§r has no bots yet."));
            return 0;
        }
        // The style is stored per bot name, so bots added to the team later are not covered by
        // this run.
        for (String b : t.getBotNames()) BotSettings.setPlayStyle(b, s);
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Every bot on §e" + t.getName() + "§r now plays §e"
                + s.name().toLowerCase(Locale.ROOT) + "§r."), false);
        return t.getBotNames().size();
    }

    // ---- team follow, goto, look, tp ----

    /** A team order at a place: {@code <literal> <pos>} or {@code <literal> <player>}. */
    private interface PlaceOrder {
        /**
         * Exactly one of pos and player is non-null, except look stop, which passes both as null.
         */
        int run(CommandContext<CommandSourceStack> ctx, Vec3 pos, ServerPlayer player);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> placeOrder(String literal, PlaceOrder order) {
        // Shared by goto, look and tp: a point, or a player name resolved here before the order
        // runs.
        return Commands.literal(literal)
                .then(Commands.argument("pos", Vec3Argument.vec3())
                        .executes(ctx -> order.run(ctx, Vec3Argument.getVec3(ctx, "pos"), null)))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(TellaRixCommand::suggestPlayers)
                        .executes(ctx -> {
                            String who = StringArgumentType.getString(ctx, "player");
                            // A bot name resolves as well as a player's.
                            ServerPlayer p = BotManager.resolvePlayerOrBotByName(ctx.getSource().getServer(), who);
                            if (p == null) {
                                ctx.getSource().sendFailure(Component.literal("[TellaRix] No online player named '§e" + who + "§r'."));
                                return 0;
                            }
                            return order.run(ctx, null, p);
                        }));
    }

    /** The team when it has bots, else null after saying why. */
    private static TeamManager.BotTeam teamWithBots(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        // An unknown team already got its message from existingTeam, and a team without bots is
        // refused here; both return null.
        if (t != null && t.getBotNames().isEmpty()) {
            src.sendFailure(Component.literal("[TellaRix] Team §e" + t.getName() + "§r has no bots yet."));
            return null;
        }
        return t;
    }

    private static String place(Vec3 pos, ServerPlayer player) {
        // A player is shown by name, a point to one decimal.
        return player != null ? player.getScoreboardName() : String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z);
    }

    private static String formationName(TeamManager.BotTeam t) {
        return t.tactics.formation.name().toLowerCase(Locale.ROOT);
    }

    /** The team's bots follow a player in the team's formation; a march ends. */
    private static int teamFollow(CommandSourceStack src, String name, String who) {
        TeamManager.BotTeam t = teamWithBots(src, name);
        if (t == null) return 0;
        ServerPlayer leader = BotManager.resolvePlayerOrBotByName(src.getServer(), who);
        if (leader == null) {
            src.sendFailure(Component.literal("[TellaRix] No online player named '§e" + who + "§r'."));
            return 0;
        }
        // A follow replaces any march the team had.
        TeamMarch.stop(t.getName());
        // summon returns how many bots now follow, which is also the command's result.
        int n = TeamHornSummon.summon(t, leader.getScoreboardName(), t.tactics.formation, t.tactics.formationSize);
        src.sendSuccess(() -> Component.literal("[TellaRix] §a" + n + "§r bot(s) of team §e" + t.getName() + "§r follow §e"
                + leader.getScoreboardName() + "§r (formation §e" + formationName(t) + "§r)."), false);
        return n;
    }

    private static int teamFollowStop(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // dismiss returns how many bots stopped following.
        int n = TeamHornSummon.dismiss(t);
        src.sendSuccess(() -> Component.literal("[TellaRix] §a" + n + "§r bot(s) of team §e" + t.getName() + "§r stopped following."), false);
        return n;
    }

    /** The team marches in its formation to a point or a player, and holds there. */
    private static int teamGoto(CommandContext<CommandSourceStack> ctx, Vec3 pos, ServerPlayer player) {
        CommandSourceStack src = ctx.getSource();
        TeamManager.BotTeam t = teamWithBots(src, teamName(ctx));
        if (t == null) return 0;
        ServerLevel level = player != null ? player.level() : src.getLevel();
        TeamHornSummon.dismiss(t);  // a follow (or horn summon) ends, as follow ends a march
        // A player as destination is followed by scoreboard name, otherwise the point is used; the
        // dimension is the player's level, or else the source's.
        TeamMarch.start(t, player != null ? TeamMarch.Destination.following(player.getScoreboardName()) : TeamMarch.Destination.at(pos),
                level.dimension().identifier().toString(), t.tactics.formation, t.tactics.formationSize, TeamMarch.Arrival.hold());
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r (" + t.getBotNames().size()
                + " bots) is marching to §e" + place(pos, player) + "§r in formation §e" + formationName(t) + "§r."), false);
        return 1;
    }

    private static int teamGotoStop(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        boolean was = TeamMarch.stop(t.getName()) != null;
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + (was ? "§r stopped marching." : "§r was not marching.")), false);
        // Returns 0 when no march was running, even though a reply was sent.
        return was ? 1 : 0;
    }

    /** The team's bots keep facing a player or a point; with neither, they stop. */
    private static int teamLook(CommandContext<CommandSourceStack> ctx, Vec3 pos, ServerPlayer player) {
        CommandSourceStack src = ctx.getSource();
        TeamManager.BotTeam t = teamWithBots(src, teamName(ctx));
        if (t == null) return 0;
        // The order is one string: a player name, or a point at two decimals such as "10.00 64.00
        // -3.50"; null means stop.
        String order = player != null ? player.getScoreboardName()
                : pos != null ? String.format(Locale.ROOT, "%.2f %.2f %.2f", pos.x, pos.y, pos.z) : null;
        for (String b : t.getBotNames()) {
            // Set for every bot on the roster, online or not.
            if (order != null) BotManager.setLookOrder(b, order);
            else BotManager.clearLookOrder(b);
        }
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r "
                + (order != null ? "looks at §e" + place(pos, player) + "§r." : "stopped looking.")), false);
        return t.getBotNames().size();
    }

    /** The team's online bots are moved there at once. */
    private static int teamTp(CommandContext<CommandSourceStack> ctx, Vec3 pos, ServerPlayer player) {
        CommandSourceStack src = ctx.getSource();
        TeamManager.BotTeam t = teamWithBots(src, teamName(ctx));
        if (t == null) return 0;
        ServerLevel level = player != null ? player.level() : src.getLevel();
        Vec3 to = player != null ? player.position() : pos;
        List<ServerPlayer> bots = onlineBots(src.getServer(), t);
        // Only online bots move, each keeping its own rotation; the empty set makes the
        // coordinates absolute.
        for (ServerPlayer bot : bots) bot.teleportTo(level, to.x, to.y, to.z, Set.of(), bot.getYRot(), bot.getXRot(), true);
        src.sendSuccess(() -> Component.literal("[TellaRix] Moved " + bots.size() + " bot(s) of team §e" + t.getName()
                + "§r to §e" + place(pos, player) + "§r."), false);
        return bots.size();
    }

    // ---- team names, kits, gear, spawning, skin ----

    /** {@code team <team> names}: the team's name pool; {@code names <pool>} sets it, {@code names off} drops it. */
    private static LiteralArgumentBuilder<CommandSourceStack> teamNamePool() {
        // The bare form shows the team's pool and the pools on disk; off and <pool> change it.
        return Commands.literal("names")
                .executes(ctx -> {
                    TeamManager.BotTeam t = existingTeam(ctx.getSource(), teamName(ctx));
                    if (t == null) return 0;
                    List<String> pools = NamePoolStorage.list(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r draws names from "
                            + (t.namePool.isBlank() ? "no pool" : "§e" + t.namePool + "§r") + ". Pools: "
                            + (pools.isEmpty() ? "§8(none; put <pool>.txt files in " + NamePoolStorage.DIR + "/)" : "§e" + String.join("§r, §e", pools))), false);
                    return 1;
                })
                .then(Commands.literal("off").executes(ctx -> teamNamePoolSet(ctx.getSource(), teamName(ctx), "")))
                .then(Commands.argument("pool", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(NamePoolStorage.list(ctx.getSource().getServer()), b))
                        .executes(ctx -> teamNamePoolSet(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "pool"))));
    }

    private static int teamNamePoolSet(CommandSourceStack src, String name, String pool) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        // The empty string skips the check; any other pool must be one of the listed files.
        if (!pool.isEmpty() && !NamePoolStorage.list(src.getServer()).contains(pool)) {
            src.sendFailure(Component.literal("[TellaRix] No name pool '§e" + pool + "§r': put §e" + pool
                    + ".txt§r (one name a line) in §e" + NamePoolStorage.DIR + "/§r."));
            return 0;
        }
        t.namePool = pool;
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r "
                + (pool.isEmpty() ? "has no name pool." : "draws bot names from §e" + pool + "§r.")), false);
        return 1;
    }

    private static boolean kitExists(CommandSourceStack src, String kit) {
        // An exact, case-sensitive match against the saved kit names.
        if (KitManager.names(src.getServer()).contains(kit)) return true;
        src.sendFailure(Component.literal("[TellaRix] No kit named '§e" + kit + "§r'. See §e/tellarix kit list§r."));
        return false;
    }

    /** Each online bot of the team gets the kit (its inventory is replaced). */
    private static int teamKit(CommandSourceStack src, String name, String kit) {
        TeamManager.BotTeam t = teamWithBots(src, name);
        if (t == null || !kitExists(src, kit)) return 0;
        List<ServerPlayer> bots = onlineBots(src.getServer(), t);
        // Every online bot gets the kit; the reply and the result count those bots.
        for (ServerPlayer bot : bots) KitManager.give(src.getServer(), bot, kit);
        src.sendSuccess(() -> Component.literal("[TellaRix] Gave kit §e" + kit + "§r to " + bots.size()
                + " bot(s) of team §e" + t.getName() + "§r."), false);
        return bots.size();
    }

    /** As {@link #teamKit}, the kit given by its number in the kit list (from 1). */
    private static int teamKitId(CommandSourceStack src, String name, int id) {
        if (existingTeam(src, name) == null) return 0;
        List<String> kits = KitManager.names(src.getServer());
        // Example: with 3 kits, id 3 picks kits.get(2), the last one, while id 4 is refused. The
        // argument's floor of 1 keeps id - 1 from going negative.
        if (id > kits.size()) {
            src.sendFailure(Component.literal("[TellaRix] There is no kit number " + id + "; there are " + kits.size()
                    + ". See §e/tellarix kit list§r."));
            return 0;
        }
        // teamKit checks the team again and also needs it to have bots.
        return teamKit(src, name, kits.get(id - 1));
    }

    /** Each online bot of the team is dressed in random gear within the team's tiers. */
    private static int teamGear(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = teamWithBots(src, name);
        if (t == null) return 0;
        List<ServerPlayer> bots = onlineBots(src.getServer(), t);
        // Each bot rolls its own pieces through the team's RandomGearConfig.
        for (ServerPlayer bot : bots) t.randomGearConfig.equip(bot);
        src.sendSuccess(() -> Component.literal("[TellaRix] Rolled random gear (" + tiers(t.randomGearConfig) + ") for "
                + bots.size() + " bot(s) of team §e" + t.getName() + "§r."), false);
        return bots.size();
    }

    private static String tiers(RandomGearConfig c) {
        return "§e" + c.minTier.name().toLowerCase(Locale.ROOT) + "§r to §e" + c.maxTier.name().toLowerCase(Locale.ROOT) + "§r";
    }

    /** {@code team <team> gearconfig}: shows the tiers a gear roll picks from; {@code gearconfig <lowest> <highest>} sets them. */
    private static LiteralArgumentBuilder<CommandSourceStack> teamGearConfig() {
        SuggestionProvider<CommandSourceStack> tierNames = (ctx, b) -> SharedSuggestionProvider.suggest(
                Arrays.stream(RandomGearConfig.Tier.values()).map(v -> v.name().toLowerCase(Locale.ROOT)), b);
        return Commands.literal("gearconfig")
                .executes(ctx -> {
                    TeamManager.BotTeam t = existingTeam(ctx.getSource(), teamName(ctx));
                    if (t == null) return 0;
                    ctx.getSource().sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName()
                            + "§r random gear: " + tiers(t.randomGearConfig) + "."), false);
                    return 1;
                })
                .then(Commands.argument("lowest", StringArgumentType.word()).suggests(tierNames)
                        .then(Commands.argument("highest", StringArgumentType.word()).suggests(tierNames)
                                .executes(ctx -> teamGearConfigSet(ctx.getSource(), teamName(ctx),
                                        StringArgumentType.getString(ctx, "lowest"), StringArgumentType.getString(ctx, "highest")))));
    }

    private static int teamGearConfigSet(CommandSourceStack src, String name, String lowest, String highest) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        RandomGearConfig.Tier min, max;
        try {
            // Case-insensitive, the same way RandomGearConfig.readFrom reads tiers.
            min = RandomGearConfig.Tier.valueOf(lowest.toUpperCase(Locale.ROOT));
            max = RandomGearConfig.Tier.valueOf(highest.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("[TellaRix] Tiers are " + Arrays.stream(RandomGearConfig.Tier.values())
                    .map(v -> v.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", ")) + "."));
            return 0;
        }
        // Equal tiers are allowed and give every piece that tier; a lowest tier above the highest
        // would leave equip's roll with an empty range, so it is refused.
        if (min.compareTo(max) > 0) {
            src.sendFailure(Component.literal("[TellaRix] The lowest tier is above the highest."));
            return 0;
        }
        t.randomGearConfig.minTier = min;
        t.randomGearConfig.maxTier = max;
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r random gear: " + tiers(t.randomGearConfig) + "."), false);
        return 1;
    }

    /**
     * With advancedspawn on: spawns {@code amount} bots where the source is, named from the team's
     * name pool (else the global one), each given {@code kit}, and puts them on the team.
     */
    private static int teamMassSpawn(CommandSourceStack src, String name, int amount, String kit) {
        if (!BotSettings.advancedSpawn) {
            src.sendFailure(Component.literal("[TellaRix] Mass spawning needs §e/tellarix settings advancedspawn on§r."));
            return 0;
        }
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null || !kitExists(src, kit)) return 0;
        // The team's pool wins; the global pool is the fallback.
        String pool = !t.namePool.isBlank() ? t.namePool : BotSettings.namePool;
        if (pool.isBlank()) {
            src.sendFailure(Component.literal("[TellaRix] Team §e" + t.getName() + "§r has no name pool; set one with §e/tellarix team "
                    + t.getName() + " names <pool>§r."));
            return 0;
        }
        MinecraftServer server = src.getServer();
        Entity at = src.getEntity();
        List<String> spawned = new ArrayList<>();
        // Stops at amount, or when draw returns null because no name passes the filter, or when a
        // join fails. The filter accepts only names spawnRefusal would allow.
        while (spawned.size() < amount) {
            String botName = NamePoolStorage.draw(server, pool, n -> BotManager.spawnRefusal(server, n) == null);
            if (botName == null) break;
            BotPlayer bot = BotManager.spawn(server, botName, src.getLevel(), src.getPosition(),
                    at != null ? at.getYRot() : 0f, at != null ? at.getXRot() : 0f);
            if (bot == null) break;
            KitManager.give(server, bot, kit);
            spawned.add(botName);
        }
        // All the spawned bots are added to the team in one call after the loop.
        if (!spawned.isEmpty()) TeamManager.addBotsToTeam(t.getName(), spawned);
        // Saved even when nothing spawned.
        SettingsPersistence.save(server);
        // A shortfall is reported, and the success line below still lists whatever did spawn.
        if (spawned.size() < amount) {
            src.sendFailure(Component.literal("[TellaRix] Name pool §e" + pool + "§r has no more free names: spawned "
                    + spawned.size() + " of " + amount + "."));
        }
        if (!spawned.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[TellaRix] Spawned §e" + String.join("§r, §e", spawned) + "§r into team §e"
                    + t.getName() + "§r with kit §e" + kit + "§r."), false);
        }
        return spawned.size();
    }

    /** The team skin from tellarix_teamskins/ for its bots, or none ({@code skin == null}). */
    private static int teamSkin(CommandSourceStack src, String name, String skin) {
        TeamManager.BotTeam t = existingTeam(src, name);
        if (t == null) return 0;
        MinecraftServer server = src.getServer();
        if (skin == null) {
            // Off reverts the bots' skins, then the empty string marks that the team has no skin.
            TeamSkinManager.revert(server, t);
            t.teamSkin = "";
        } else {
            if (!SkinStorage.list(server, SkinStorage.TEAM_DIR).contains(skin)) {
                src.sendFailure(Component.literal("[TellaRix] No team skin '§e" + skin + "§r'. See §e/tellarix team skin list§r."));
                return 0;
            }
            t.teamSkin = skin;
            // warm starts loading the skin, which is why the reply says "once it is loaded".
            TeamSkinManager.warm(server, skin);
        }
        SettingsPersistence.save(server);
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + t.getName() + "§r "
                + (skin == null ? "wears no team skin." : "wears skin §e" + skin + "§r once it is loaded.")), false);
        return 1;
    }

    // ---- team battle orders ----

    private static final List<String> ORDER_TOGGLES = List.of("protectboss", "focusbosstarget", "followboss",
            "maintainformation", "retreatwhenlow");

    /**
     * {@code team <team> orders}: shows them; {@code formation <shape> [<size>]}, {@code boss <bot>|clear},
     * {@code horn <player> <variant> [<shape>]|clear|blow} and {@code <toggle> true|false} (TeamCommand).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> teamOrders() {
        // Shape suggestions for horn; formation adds "none" in front of the same names.
        SuggestionProvider<CommandSourceStack> shapes = (ctx, b) -> SharedSuggestionProvider.suggest(FollowFormation.names(), b);
        // The bare form opens the advanced settings screen for a player and prints the orders to
        // the console. formation without a size passes 0, and horn without a shape passes null.
        LiteralArgumentBuilder<CommandSourceStack> orders = Commands.literal("orders")
                .executes(ctx -> teamScreen(ctx,
                        (sp, t) -> AdvancedTeamSettingsMenu.open(sp, sp.level().getServer(), t),
                        c -> TeamCommand.show(c.getSource(), teamName(c))))
                .then(Commands.literal("formation").then(Commands.argument("shape", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Stream.concat(Stream.of("none"), Arrays.stream(FollowFormation.names())), b))
                        .executes(ctx -> TeamCommand.setFormation(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "shape"), 0))
                        .then(Commands.argument("size", IntegerArgumentType.integer(1))
                                .executes(ctx -> TeamCommand.setFormation(ctx.getSource(), teamName(ctx),
                                        StringArgumentType.getString(ctx, "shape"), IntegerArgumentType.getInteger(ctx, "size"))))))
                .then(Commands.literal("boss")
                        .then(Commands.literal("clear").executes(ctx -> TeamCommand.setBoss(ctx.getSource(), teamName(ctx), "")))
                        .then(Commands.argument("bot", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // The boss is suggested from the team's bots; an unknown team
                                    // gets no suggestions.
                                    TeamManager.BotTeam t = TeamManager.get(teamName(ctx));
                                    return SharedSuggestionProvider.suggest(t == null ? List.of() : t.getBotNames(), b);
                                })
                                .executes(ctx -> TeamCommand.setBoss(ctx.getSource(), teamName(ctx), StringArgumentType.getString(ctx, "bot")))))
                .then(Commands.literal("horn")
                        .then(Commands.literal("clear").executes(ctx -> TeamCommand.clearHorn(ctx.getSource(), teamName(ctx))))
                        .then(Commands.literal("blow").executes(ctx -> TeamCommand.blowHornNow(ctx.getSource(), teamName(ctx))))
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(TellaRixCommand::suggestPlayers)
                                .then(Commands.argument("variant", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(TeamHornSummon.hornSuggestions(), b))
                                        .executes(ctx -> TeamCommand.setHorn(ctx.getSource(), teamName(ctx),
                                                StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "variant"), null))
                                        .then(Commands.argument("shape", StringArgumentType.word()).suggests(shapes)
                                                .executes(ctx -> TeamCommand.setHorn(ctx.getSource(), teamName(ctx),
                                                        StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "variant"),
                                                        StringArgumentType.getString(ctx, "shape")))))));
        // Each toggle word becomes a literal with a true/false argument, and the word is passed as
        // the key to setToggle.
        for (String key : ORDER_TOGGLES) {
            orders.then(Commands.literal(key).then(Commands.argument("value", BoolArgumentType.bool())
                    .executes(ctx -> TeamCommand.setToggle(ctx.getSource(), teamName(ctx), key, BoolArgumentType.getBool(ctx, "value")))));
        }
        return orders;
    }

    // ---- teams ----

    /**
     * Deletes every team with its march, horn, stand-down state and settings; the bots stay.
     * Returns how many teams there were.
     */
    public static int deleteAllTeams(MinecraftServer server) {
        // The names are copied first, since deleting teams changes the list being read.
        List<String> names = new ArrayList<>(TeamManager.teamNames());
        for (String name : names) deleteTeam(name);
        SettingsPersistence.save(server);
        // The count from before the deletion, so it is the number of teams removed.
        return names.size();
    }
}
