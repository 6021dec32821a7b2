package tellarix.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.DifficultyKnobs;
import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.kit.KitManager;
import tellarix.march.TeamMarch;
import tellarix.platform.Platform;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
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
        Platform.get().registerCommands(d -> d.register(tree()));
    }

    /** A fresh tree rooted at {@code tellarix}. */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tellarix")
                .requires(src -> src.hasPermission(OP_LEVEL));
        root.then(spawn());
        root.then(ControlCli.control());
        root.then(ControlCli.move());
        root.then(settings());
        root.then(difficulty());
        root.then(tag());
        return honourSilent(root.build());
    }

    /**
     * A copy of {@code node} and its children whose commands run with suppressed output while the
     * silent setting is on; it is read when a command runs, so switching it needs no re-register.
     */
    @SuppressWarnings("unchecked")
    private static <B extends ArgumentBuilder<CommandSourceStack, ?>> B honourSilent(CommandNode<CommandSourceStack> node) {
        ArgumentBuilder<CommandSourceStack, ?> copy = node.createBuilder();
        Command<CommandSourceStack> command = node.getCommand();
        if (command != null) {
            copy.executes(ctx -> BotSettings.silentCommands
                    ? command.run(ctx.copyFor(ctx.getSource().withSuppressedOutput()))
                    : command.run(ctx));
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.then(honourSilent(child));
        return (B) copy;
    }

    // ---- spawn ----

    /** {@code spawn <name>}, and with advancedspawn on {@code spawn <name> <pos> <kit>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> spawn() {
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
        if (kit != null && !BotSettings.advancedSpawn) {
            src.sendFailure(Component.literal(
                    "[TellaRix] Spawning with a position and kit needs §e/tellarix settings advancedspawn on§r."));
            return 0;
        }
        String refusal = BotManager.spawnRefusal(server, name);
        if (refusal != null) {
            src.sendFailure(Component.literal("[TellaRix] " + refusal));
            return 0;
        }
        Entity at = src.getEntity();
        BotPlayer bot = BotManager.spawn(server, name, src.getLevel(), pos != null ? pos : src.getPosition(),
                at != null ? at.getYRot() : 0f, at != null ? at.getXRot() : 0f);
        if (bot == null) {
            src.sendFailure(Component.literal("[TellaRix] Bot '§e" + name + "§r' could not join; see the server log."));
            return 0;
        }
        if (kit != null && !KitManager.give(server, bot, kit)) {
            src.sendFailure(Component.literal("[TellaRix] No kit named '§e" + kit + "§r'; " + name + " has none."));
        }
        src.sendSuccess(() -> Component.literal("[TellaRix] Spawned bot §e" + name + "§r."), false);
        return 1;
    }

    // ---- settings ----

    /** {@code settings [list]}, {@code settings <setting>}, {@code settings <setting> <value…>}, global scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> settings() {
        return Commands.literal("settings")
                .executes(ctx -> SettingsCli.listAll(ctx.getSource(), GameplaySettingsScope.global()))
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
        return Commands.literal("difficulty")
                .then(Commands.literal("list").executes(ctx -> difficultyList(ctx.getSource())))
                .then(Commands.argument("knob", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            List<String> ids = new ArrayList<>();
                            for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) ids.add(k.id());
                            return SharedSuggestionProvider.suggest(ids, b);
                        })
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                .executes(ctx -> difficultySet(ctx.getSource(), StringArgumentType.getString(ctx, "knob"),
                                        DoubleArgumentType.getDouble(ctx, "value")))));
    }

    private static int difficultyList(CommandSourceStack src) {
        DifficultyParams p = BotSettings.difficultyParams;
        src.sendSuccess(() -> Component.literal("[TellaRix] Difficulty knobs:"), false);
        for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) {
            String range = number(k.min()) + "–" + number(k.max()) + k.unit();
            src.sendSuccess(() -> Component.literal("  §e" + k.id() + "§r " + k.label() + " = §f" + k.shown(p)
                    + " §8(" + range + ") — " + k.description()), false);
        }
        src.sendSuccess(() -> Component.literal("§8Use §e/tellarix difficulty <knob> <value>§8 to change one."), false);
        return DifficultyKnobs.ALL.size();
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static int difficultySet(CommandSourceStack src, String knob, double value) {
        DifficultyKnobs.Knob k = DifficultyKnobs.byId(knob);
        if (k == null) {
            src.sendFailure(Component.literal("[TellaRix] Unknown difficulty knob '§e" + knob
                    + "§r'. Run §e/tellarix difficulty list§r for all knobs."));
            return 0;
        }
        String summary = DifficultyKnobs.apply(BotSettings.difficultyParams, k.id(), value);
        EffectiveSettings.invalidate();
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> Component.literal("[TellaRix] §e" + k.label() + "§r: " + summary), false);
        return 1;
    }

    // ---- tag ----

    /** {@code tag on|off}: the tags setting. */
    private static LiteralArgumentBuilder<CommandSourceStack> tag() {
        return Commands.literal("tag")
                .then(Commands.literal("on").executes(ctx ->
                        SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.global(), "tags", "on")))
                .then(Commands.literal("off").executes(ctx ->
                        SettingsCli.apply(ctx.getSource(), GameplaySettingsScope.global(), "tags", "off")));
    }

    // ---- teams ----

    /**
     * Deletes every team with its march, horn, stand-down state and settings; the bots stay.
     * Returns how many teams there were.
     */
    public static int deleteAllTeams(MinecraftServer server) {
        List<String> names = new ArrayList<>(TeamManager.teamNames());
        for (String name : names) {
            TeamMarch.stop(name);
            TeamHornSummon.forget(name);
            TeamFormationOrders.resume(name);
            TeamManager.delete(name);
        }
        SettingsPersistence.save(server);
        return names.size();
    }
}
