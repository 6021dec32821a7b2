package tellarix.nick;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;

/**
 * Command handlers for nicknaming an online player or bot, and for removing the nick again.
 * With an optional skin, the PNG in {@code tellarix_skins/} is resolved asynchronously (cached
 * texture, or a MineSkin upload on first use) and the nick is applied once it completes; if
 * the skin fails, only the name is changed.
 */
public final class NickCli {
    private NickCli() {}

    /**
     * Returns 1 on success and 0 on rejection. With a skin, 1 only means the resolve was started,
     * and the outcome is reported later.
     */
    public static int nick(CommandSourceStack src, String targetName, String newName, String skinName) {
        ServerPlayer target = findPlayer(src.getServer(), targetName);
        if (target == null) {
            src.sendFailure(Component.literal("§cNo online player or bot named '" + targetName + "'"));
            return 0;
        }
        // The nick must be a valid name and must not collide with an online player or a tracked bot.
        if (!newName.matches("[A-Za-z0-9_]{1,16}")) {
            src.sendFailure(Component.literal("§cNick must be 1-16 letters/digits/underscores"));
            return 0;
        }
        ServerPlayer clash = findPlayer(src.getServer(), newName);
        // Matching the target itself is allowed, so a player can take their own name in another
        // case. A tracked bot name passes only when it is the target's real name.
        if ((clash != null && clash != target)
                || (BotManager.isTrackedBotName(newName)
                && !newName.equalsIgnoreCase(NickManager.realName(target)))) {
            src.sendFailure(Component.literal("§c'" + newName + "' is already another player's or bot's name"));
            return 0;
        }

        if (skinName == null) {
            NickManager.apply(target, newName, null);
            src.sendSuccess(() -> Component.literal("§a" + targetName + " is now nicked as §f" + newName), true);
            return 1;
        }
        // Skin: the nick is applied once the texture resolves (MineSkin + cache on first use).
        src.sendSuccess(() -> Component.literal("§7Applying skin '" + skinName + "'… (first use uploads to MineSkin)"), false);
        MinecraftServer server = src.getServer();
        // The future completes off the server thread, so the profile change is handed back through
        // server.execute.
        SkinStorage.getTexture(server, skinName).whenComplete((tex, err) -> server.execute(() -> {
            // The target is looked up again by the typed name because it may have left meanwhile.
            // If it is gone, nothing is applied and no message is sent.
            ServerPlayer t = findPlayer(server, targetName);
            if (t == null) return;
            if (err != null) {
                // Failures from the async task arrive wrapped, so the cause carries the readable
                // message. The immediate missing-file failure has no cause.
                String msg = err.getCause() != null ? err.getCause().getMessage() : err.getMessage();
                src.sendFailure(Component.literal("§c" + msg + " §7— nicking name only"));
                NickManager.apply(t, newName, null);
                return;
            }
            NickManager.apply(t, newName, tex);
            src.sendSuccess(() -> Component.literal("§a" + targetName + " is now nicked as §f" + newName
                    + "§a with skin §f" + skinName), true);
        }));
        return 1;
    }

    public static int stop(CommandSourceStack src, String targetName) {
        ServerPlayer target = findPlayer(src.getServer(), targetName);
        if (target == null) {
            src.sendFailure(Component.literal("§cNo online player or bot named '" + targetName + "'"));
            return 0;
        }
        if (!NickManager.stop(target)) {
            src.sendFailure(Component.literal("§c" + targetName + " isn't nicked"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("§a" + targetName + " is back to their real identity"), true);
        return 1;
    }

    /** Online players by current or original name. */
    private static ServerPlayer findPlayer(MinecraftServer server, String name) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)
                    || p.getScoreboardName().equalsIgnoreCase(name)) return p;
            String was = NickManager.originalName(p.getUUID());
            if (was != null && was.equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
