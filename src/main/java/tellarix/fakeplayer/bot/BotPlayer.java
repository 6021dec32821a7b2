/*
 * Runs a bot as a server player with no client behind it. join builds an offline-mode profile,
 * preloads permissions, tags the entity and hands it to the player list over a connection that
 * leads nowhere, then applies the per-bot settings. Each tick first checks for death, because no
 * client will ever ask to respawn, and then either disconnects the bot or respawns it in place of
 * normal ticking. Attacks and shield blocks are routed so that the explosion rules and shield
 * disabling treat the bot like a player.
 */
package tellarix.fakeplayer.bot;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.PathFollower;
import tellarix.compat.CompatServerPlayer;
import tellarix.compat.LuckPermsCompat;
import tellarix.fakeplayer.bot.connection.BotClientConnection;
import tellarix.fakeplayer.bot.connection.BotPlayerNetHandler;
import tellarix.nick.NickManager;
import tellarix.platform.Internals;
import tellarix.util.ExplosionRules;

/**
 * A TellaRix bot: a server player with no client behind it, tagged {@code tellarix}. It joins
 * through {@link #join}, leaves through {@link #botPlayerDisconnect}, and since no client asks to
 * respawn, a dead bot leaves or respawns by itself as the botleaveondeath setting says.
 */
public class BotPlayer extends CompatServerPlayer {
    /** The entity tag every bot carries. */
    private static final String TAG = "tellarix";

    /** True while the bot is being placed in the world; a kick in that window is ignored. */
    public boolean botJoining;

    /**
     * Created once per bot and kept for its whole life, so planning state survives between ticks.
     */
    private final PathFollower pathFollower;

    private BotPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(server, level, profile, info);
        this.pathFollower = new PathFollower(this, server);
    }

    /**
     * Creates the bot {@code name} at {@code pos} and places it through the player list like a
     * joining player, over a connection that goes nowhere.
     */
    public static BotPlayer join(MinecraftServer server, String name, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        // Offline-mode id, as a server without authentication gives the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The same name always gives the same id, so a bot that rejoins keeps its permissions and
        // any other data keyed by UUID.
        GameProfile profile = new GameProfile(id, name);
        // Permissions are loaded before the player object exists, so they are in memory when the
        // join runs its checks.
        LuckPermsCompat.preloadUser(id, name);

        ClientInformation info = ClientInformation.createDefault();
        BotPlayer bot = new BotPlayer(server, level, profile, info);
        // Position and rotation are set before placement, so the player list spawns the bot where
        // it was asked to.
        bot.snapTo(pos.x, pos.y, pos.z, yaw, pitch);
        bot.setYHeadRot(yaw);
        // Tagged before it joins, so join listeners already see a bot.
        bot.addTag(TAG);

        BotClientConnection connection = new BotClientConnection(PacketFlow.SERVERBOUND);
        CommonListenerCookie cookie = new CommonListenerCookie(profile, 0, info, false);
        // The flag is raised only around placement, the window in which a kick is ignored.
        bot.botJoining = true;
        try {
            server.getPlayerList().placeNewPlayer(connection, bot, cookie);
            // Assigned after placement, so the bot's own handler replaces whatever listener
            // placement installed.
            bot.connection = new BotPlayerNetHandler(server, connection, bot, cookie);
        } finally {
            // Cleared in finally, so a placement that throws does not leave later kicks ignored.
            bot.botJoining = false;
        }
        // Runs after placement, because the latency and spawning flags are set on a player that is
        // already in the list.
        bot.applySettings();
        return bot;
    }

    /** Applies the settings that live on the player: tab-list ping and mob spawning. */
    public void applySettings() {
        // The ping comes from the settings resolved for the bot's real name, so a nicked bot still
        // uses its own settings.
        Internals.get().setLatency(this, EffectiveSettings.of(NickManager.realName(this)).botPing());
        Internals.get().setAffectsSpawning(this, BotSettings.botSpawnMobs);
    }

    /** The path follower that steers this bot; a teleport makes it plan again. */
    public PathFollower getPathFollower() {
        return pathFollower;
    }

    /** The bot's own way out of the game: forgotten by the manager, then removed from the server. */
    public void botPlayerDisconnect(Component reason) {
        TellaRix.LOGGER.info("[TellaRix] Bot '{}' left the game ({})", getGameProfile().name(), reason.getString());
        BotManager.forget(this);
        // The identity check keeps a second call, or a different player with the same UUID, from
        // being removed; only this very instance leaves the list.
        MinecraftServer server = level().getServer();
        if (server.getPlayerList().getPlayer(getUUID()) == this) server.getPlayerList().remove(this);
    }

    @Override
    public void tick() {
        // Checked before super.tick, so a dead bot never runs a normal tick and the death is
        // handled on the first tick it shows.
        if (isDeadOrDying()) {
            if (EffectiveSettings.of(NickManager.realName(this)).botLeaveOnDeath()) {
                botPlayerDisconnect(Component.literal("died"));
            } else {
                respawn();
            }
            // The return skips super.tick for this tick even after a respawn, so the bot ticks
            // normally from the next one.
            return;
        }
        super.tick();
    }

    /** Back to full health at the world spawn, in place of a client's respawn request. */
    private void respawn() {
        // Respawning always goes to the overworld spawn point, whatever dimension the bot died in.
        ServerLevel spawnLevel = level().getServer().overworld();
        BlockPos spawn = spawnLevel.getRespawnData().pos();
        // Held actions are stopped first so the bot does not keep attacking or mining after it
        // respawns.
        botActionPack().stopAll();
        // Restoring health makes isDeadOrDying false, so the next tick runs normally and does not
        // respawn again.
        setHealth(getMaxHealth());
        // Food 20 and saturation 5 are the values a freshly spawned player starts with.
        getFoodData().setFoodLevel(20);
        getFoodData().setSaturation(5f);
        removeAllEffects();
        clearFire();
        resetFallDistance();
        // deathTime counts the death animation, and resetting it stops a respawned bot from
        // carrying that count on.
        deathTime = 0;
        setDeltaMovement(Vec3.ZERO);
        // The +0.5 puts the bot in the middle of the spawn block, and the empty relative set makes
        // all coordinates absolute; the pitch is reset to level.
        teleportTo(spawnLevel, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), getYRot(), 0f, true);
        TellaRix.LOGGER.info("[TellaRix] Bot '{}' respawned", getGameProfile().name());
    }

    /** A bot's hit is noted as a player's is, so a blast it sets off follows its doblockexplosion rule. */
    @Override
    public void attack(Entity target) {
        // The position is noted before the hit lands, so an explosion set off by this attack is
        // already tied to the bot.
        ExplosionRules.note(this, target.position());
        super.attack(target);
    }

    @Override
    protected void vexKnockback(double strength, double x, double z) {
        // Knockback taken by the bot goes through superKnockback unchanged.
        superKnockback(strength, x, z);
    }

    /** A blocked hit from an axe-like weapon disables the shield, as for any player. */
    @Override
    protected void vexBlockUsingItem(ServerLevel level, LivingEntity attacker) {
        ItemStack item = getItemBlockingWith();
        // Only an item with a blocks-attacks component can be disabled, and a null item also
        // leaves blocks null.
        BlocksAttacks blocks = item != null ? item.get(DataComponents.BLOCKS_ATTACKS) : null;
        float seconds = attacker.getSecondsToDisableBlocking();
        // Seconds are above zero only for attackers able to disable blocking, so an ordinary hit
        // on the shield changes nothing.
        if (blocks != null && seconds > 0f) {
            Internals.get().disableBlocking(blocks, level, this, seconds, item, attacker);
        }
    }
}
