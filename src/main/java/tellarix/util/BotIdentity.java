package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;

/**
 * A player is one of ours if it is an engine {@link BotPlayer} or carries the
 * {@code tellarix} tag.
 */
public final class BotIdentity {
    private BotIdentity() {}

    public static boolean isBot(ServerPlayer p) {
        // A plain player carrying the "tellarix" tag also counts as a bot.
        return p instanceof BotPlayer || McCompat.tags(p).contains("tellarix");
    }
}
