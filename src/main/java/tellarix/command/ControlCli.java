/*
 * Builds the control and move command trees, which drive bots by hand through their
 * BotPlayerActionPack. Every leaf executes through each(), which gets names from
 * BotTargetArgument.runForEach, looks each one up again as a tracked bot, claims it in the shared
 * MANUAL set, applies one action-pack call and reports back. The first claim on a bot stops all
 * its actions; release() removes the claim and stops its actions again. MANUAL is a concurrent set
 * keyed by lowercased scoreboard name, and isManual and forget let other code read or clear it.
 */
package tellarix.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;

/**
 * Direct bot control — {@code control <bot> …} drives a bot through its action pack.
 *
 * <p>Every verb acts on the action pack and puts the target into the manual set
 * ({@link #isManual}). {@code control <bot> release} takes it out again and
 * stops all pending actions.
 */
public final class ControlCli {

    private ControlCli() {}

    /** Lowercased names of bots under manual control. */
    private static final Set<String> MANUAL = ConcurrentHashMap.newKeySet();

    public static boolean isManual(String botName) {
        // The isEmpty check skips the lowercasing when no bot is claimed. Entries are stored
        // lowercased, so the lookup ignores case: "Steve" and "steve" match.
        return !MANUAL.isEmpty() && MANUAL.contains(botName.toLowerCase(Locale.ROOT));
    }

    /** Drops {@code botName} from manual control. */
    public static void forget(String botName) {
        // Removing an absent name does nothing. Unlike release, this does not stop any actions.
        MANUAL.remove(botName.toLowerCase(Locale.ROOT));
    }

    /** {@code control <bot> …} */
    public static LiteralArgumentBuilder<CommandSourceStack> control() {
        // This one argument node holds every verb subtree and is the only child of the control
        // literal.
        RequiredArgumentBuilder<CommandSourceStack, BotTargetArgument.Target> bot =
                Commands.argument("bot", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST);

        // Reuses the move directions, so "control <bot> move forward" and "move <bot> forward" do
        // the same thing.
        bot.then(moveDirs(Commands.literal("move")));

        // look takes three shapes: "at <pos>", "<yaw> <pitch>" in degrees, and one literal per
        // Direction.
        LiteralArgumentBuilder<CommandSourceStack> look = Commands.literal("look")
                .then(Commands.literal("at").then(Commands.argument("pos", Vec3Argument.vec3()).executes(ctx -> {
                    Vec3 p = Vec3Argument.getVec3(ctx, "pos");
                    return each(ctx, "looks at a point", ap -> ap.lookAt(p));
                })))
                .then(Commands.argument("yaw", FloatArgumentType.floatArg(-180f, 360f))
                        .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90f, 90f))
                                .executes(ctx -> {
                                    float y = FloatArgumentType.getFloat(ctx, "yaw");
                                    float p = FloatArgumentType.getFloat(ctx, "pitch");
                                    // Yaw is accepted from -180 to 360 and passed through
                                    // unchanged; pitch is limited to -90 to 90.
                                    return each(ctx, "looks " + y + " " + p, ap -> ap.look(y, p));
                                })));
        // One literal per Direction, named by its serialized name (for example "up" or "north"). d
        // and n are fresh each iteration, so every lambda keeps its own direction.
        for (Direction d : Direction.values()) {
            String n = d.getSerializedName();
            look.then(Commands.literal(n).executes(ctx -> each(ctx, "looks " + n, ap -> ap.look(d))));
        }
        bot.then(look);

        // Turns are relative yaw offsets that leave pitch alone: left is -90, right is +90, back
        // is 180.
        bot.then(Commands.literal("turn")
                .then(Commands.literal("left").executes(ctx -> each(ctx, "turns left", ap -> ap.turn(-90f, 0f))))
                .then(Commands.literal("right").executes(ctx -> each(ctx, "turns right", ap -> ap.turn(90f, 0f))))
                .then(Commands.literal("back").executes(ctx -> each(ctx, "turns around", ap -> ap.turn(180f, 0f)))));

        // Each of these gets a bare form plus once, continuous, interval and stop subcommands, all
        // built by action().
        action(bot, "jump", BotPlayerActionPack.ActionType.JUMP);
        action(bot, "use", BotPlayerActionPack.ActionType.USE);
        action(bot, "attack", BotPlayerActionPack.ActionType.ATTACK);
        action(bot, "drop", BotPlayerActionPack.ActionType.DROP_ITEM);
        action(bot, "dropstack", BotPlayerActionPack.ActionType.DROP_STACK);
        action(bot, "swaphands", BotPlayerActionPack.ActionType.SWAP_HANDS);
        action(bot, "swing", BotPlayerActionPack.ActionType.SWING);

        // The slot is typed 1-based, from 1 to 9, and handed to setSlot unchanged.
        bot.then(Commands.literal("hotbar").then(Commands.argument("slot", IntegerArgumentType.integer(1, 9))
                .executes(ctx -> {
                    int s = IntegerArgumentType.getInteger(ctx, "slot");
                    return each(ctx, "holds hotbar slot " + s, ap -> ap.setSlot(s));
                })));
        bot.then(Commands.literal("sneak").executes(ctx -> each(ctx, "sneaks", ap -> ap.setSneaking(true))));
        bot.then(Commands.literal("unsneak").executes(ctx -> each(ctx, "stops sneaking", ap -> ap.setSneaking(false))));
        bot.then(Commands.literal("sprint").executes(ctx -> each(ctx, "sprints", ap -> ap.setSprinting(true))));
        bot.then(Commands.literal("unsprint").executes(ctx -> each(ctx, "stops sprinting", ap -> ap.setSprinting(false))));

        // stop clears actions, but like every verb it runs through each() and so also claims
        // manual control. Only release hands the bot back.
        bot.then(Commands.literal("stop").executes(ctx -> each(ctx, "stops everything", BotPlayerActionPack::stopAll)));
        bot.then(Commands.literal("release").executes(ControlCli::release));

        return Commands.literal("control").then(bot);
    }

    /** {@code move <bot> …} */
    public static LiteralArgumentBuilder<CommandSourceStack> move() {
        // Shortcut form: the bot argument comes first and the direction follows it directly, with
        // no "move" literal after the bot.
        return Commands.literal("move").then(moveDirs(
                Commands.argument("bot", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST)));
    }

    /**
     * Generic over the builder type, so it can hang the same children on a literal ("move" under
     * control) or an argument ("bot" under move) and return that same node for chaining.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T moveDirs(T node) {
        // forward and backward set the forward input to +1 and -1; left and right set strafing to
        // +1 and -1.
        return node
                .then(Commands.literal("forward").executes(ctx -> each(ctx, "moves forward", ap -> ap.setForward(1f))))
                .then(Commands.literal("backward").executes(ctx -> each(ctx, "moves backward", ap -> ap.setForward(-1f))))
                .then(Commands.literal("left").executes(ctx -> each(ctx, "moves left", ap -> ap.setStrafing(1f))))
                .then(Commands.literal("right").executes(ctx -> each(ctx, "moves right", ap -> ap.setStrafing(-1f))))
                .then(Commands.literal("stop").executes(ctx -> each(ctx, "stops moving", BotPlayerActionPack::stopMovement)));
    }

    /** A ticking action under {@code control …}: once (default) / continuous / interval N / stop. */
    private static void action(ArgumentBuilder<CommandSourceStack, ?> bot,
                               String name, BotPlayerActionPack.ActionType type) {
        // The bare name runs the action once, the same as "once". interval accepts 1 to 72000
        // ticks, so "attack interval 20" starts ATTACK with Action.interval(20). "stop" ends only
        // this action type.
        bot.then(Commands.literal(name)
                .executes(ctx -> each(ctx, name + " (once)", ap -> ap.start(type, BotPlayerActionPack.Action.once())))
                .then(Commands.literal("once").executes(ctx ->
                        each(ctx, name + " (once)", ap -> ap.start(type, BotPlayerActionPack.Action.once()))))
                .then(Commands.literal("continuous").executes(ctx ->
                        each(ctx, name + " (held)", ap -> ap.start(type, BotPlayerActionPack.Action.continuous()))))
                .then(Commands.literal("interval").then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72000))
                        .executes(ctx -> {
                            int t = IntegerArgumentType.getInteger(ctx, "ticks");
                            return each(ctx, name + " every " + t + " ticks",
                                    ap -> ap.start(type, BotPlayerActionPack.Action.interval(t)));
                        })))
                .then(Commands.literal("stop").executes(ctx -> each(ctx, "stops " + name, ap -> ap.stop(type)))));
    }

    /** Acts on each resolved live bot and claims manual control of it. */
    private static int each(CommandContext<CommandSourceStack> ctx, String what,
                            Consumer<BotPlayerActionPack> act) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        return BotTargetArgument.runForEach(ctx, "bot", name -> {
            // Each name is looked up again as a tracked bot. A plain player matched by the
            // argument gets the failure message, yet still counts in runForEach's returned total.
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
            if (p == null) { src.sendFailure(Component.literal("[TellaRix] No bot named '§e" + name + "§r'.")); return; }
            BotPlayerActionPack ap = Internals.get().actionPack(p);
            // With no action pack the target is skipped silently, and no manual claim is made.
            if (ap == null) return;
            // add returns true only on the first claim, so the AI's actions are cleared and the
            // notice is sent once, not on every later command.
            if (MANUAL.add(p.getScoreboardName().toLowerCase(Locale.ROOT))) {
                ap.stopAll(); // clear whatever the AI was holding
                src.sendSuccess(() -> Component.literal("[TellaRix] " + p.getScoreboardName()
                        + " is under manual control (§e/tellarix control " + p.getScoreboardName()
                        + " release§r gives it back to its AI)."), false);
            }
            // Runs after the stopAll above, so the requested action is not wiped out by the claim.
            act.accept(ap);
            // Keep the head yaw in line with the body yaw after look/turn.
            p.setYHeadRot(p.getYRot());
            // Keeps the head yaw equal to the body yaw after look or turn. The line after this
            // sends the per-bot success message.
            src.sendSuccess(() -> Component.literal("[TellaRix] " + p.getScoreboardName() + " " + what + "."), false);
        });
    }

    /** {@code control <bot> release} — lifts the manual-control flag and clears any actions still pending. */
    private static int release(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        return BotTargetArgument.runForEach(ctx, "bot", name -> {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
            // Falls back to the typed name when the bot is no longer tracked, so its flag can
            // still be cleared.
            String n = p != null ? p.getScoreboardName() : name;
            // was separates a real release from a no-op and chooses which message is sent.
            boolean was = MANUAL.remove(n.toLowerCase(Locale.ROOT));
            if (p != null) {
                BotPlayerActionPack ap = Internals.get().actionPack(p);
                // Actions are stopped even when the bot was not under manual control.
                if (ap != null) ap.stopAll();
            }
            src.sendSuccess(() -> Component.literal(was
                    ? "[TellaRix] " + n + " is back on its AI."
                    : "[TellaRix] " + n + " was not under manual control."), false);
        });
    }
}
