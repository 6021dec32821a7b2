package tellarix.fakeplayer.bot.connection;

import io.papermc.paper.adventure.PaperAdventure;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.bukkit.event.player.PlayerKickEvent;
import org.jspecify.annotations.NonNull;

import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;

/** Minimal ServerGamePacketListenerImpl for a fake player: routes disconnects to the bot removal
 *  path and skips client-side handling that doesn't apply to a fake connection. */
public class BotPlayerNetHandler extends ServerGamePacketListenerImpl {
    /**
     * The arguments are passed unchanged to the vanilla listener.
     */
    public BotPlayerNetHandler(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, player, cookie);
    }

    /** Disconnects a bot through its own removal path. While the bot is still joining, the disconnect
     *  (e.g. a plugin kicking it on join) is ignored and only logged. */
    private void botDisconnect(Component message) {
        // Only BotPlayer instances are handled; for any other player this returns without
        // disconnecting.
        if (this.player instanceof BotPlayer bot) {
            // This is checked before removal, so a kick that arrives during the join does not
            // remove the bot.
            if (bot.botJoining) {
                TellaRix.LOGGER.info("[TellaRix] Ignored a join-time disconnect for bot '{}' (reason: {}) — a plugin tried to kick it; keeping the bot.",
                        bot.getGameProfile().name(), message.getString());
                return;
            }
            bot.botPlayerDisconnect(message);
            return;
        }
    }

    @Override
    public void disconnect(net.kyori.adventure.text.@NonNull Component reason) {
        // Adventure reasons are converted to vanilla components, so every overload shares the same
        // bot guard.
        botDisconnect(PaperAdventure.asVanilla(reason));
    }

    /** Adventure-based disconnect with a kick cause; routed through the same bot guard. */
    @Override
    public void disconnect(net.kyori.adventure.text.@NonNull Component reason,
                           PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(PaperAdventure.asVanilla(reason));
    }

    /** Vanilla-component disconnect with a kick cause. */
    @Override
    public void disconnect(@NonNull Component reason,
                           PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(reason);
    }

    @Override
    public void markClientUnloadedAfterDeath() {
        // Bots skip this step, while other players keep the vanilla behaviour.
        if (!(this.player instanceof BotPlayer)) super.markClientUnloadedAfterDeath();
    }

    /** Teleports, then applies the new position at once and makes the bot's path follower recalculate. */
    @Override
    public void teleport(@NonNull PositionMoveRotation pos, @NonNull Set<Relative> relatives) {
        // super runs first, so resetPosition below takes the new position.
        super.teleport(pos, relatives);

        // Only while the player is present in its level.
        if (this.player.level().getPlayerByUUID(this.player.getUUID()) != null) {
            this.resetPosition();
            this.player.level().getChunkSource().move(this.player);
        }
        // Precondition: this handler is only used for a BotPlayer; otherwise the cast throws
        // ClassCastException.
        BotPlayer botPlayer = (BotPlayer) this.player;
        // The recalculation is requested even when the position update above was skipped.
        if (botPlayer.getPathFollower() != null) botPlayer.getPathFollower().requestRecalc();
    }
}
