package tellarix.platform;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.fakeplayer.bot.BotPlayerActionPack;

/**
 * Gateway to the vanilla internals the bot must reach that are not plain public API.
 *
 * <p>An implementation is installed at init via {@link #install(Internals)} and reached
 * through {@link #get()}.
 */
public interface Internals {

    // ---- Connection / identity ----

    /** Sets the {@code Connection.channel} field. */
    void setConnectionChannel(Connection connection, Channel channel);

    /** Sets the player's {@code GameProfile}. */
    void setGameProfile(Player player, GameProfile profile);

    // ---- Entity tracking ----

    /** The {@code TrackedEntity} for an entity id, from the chunk map. */
    ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId);

    /** Broadcast equipment changes for a living entity. */
    void detectEquipmentUpdates(LivingEntity entity);

    // ---- Damage / death ----

    /** Applies the totem-of-undying check; returns whether the death was prevented. */
    boolean checkTotemDeathProtection(LivingEntity entity, DamageSource source);

    /** Plays the secondary hurt sound for a damage source. */
    void playSecondaryHurtSound(LivingEntity entity, DamageSource source);

    /** Stores the last damage source and time. */
    void setLastDamage(LivingEntity entity, DamageSource source, long worldTime);

    /** Disables a blocking item after a blocked hit. */
    void disableBlocking(BlocksAttacks blocksAttacks, ServerLevel level, LivingEntity blocker, float breakForce, ItemStack blockingItem, LivingEntity attacker);

    // ---- Automation ----

    /** Gets this fake player's {@link BotPlayerActionPack}. */
    BotPlayerActionPack actionPack(ServerPlayer player);

    // ---- Identity polish ----

    /** Sets the bot's tab-list latency. */
    void setLatency(ServerPlayer player, int latency);

    /** Toggles whether the bot affects mob spawning. A no-op unless an implementation
        overrides it. */
    default void setAffectsSpawning(ServerPlayer player, boolean affectsSpawning) {}

    // ---- Installation ----

    /** Holds the installed implementation. */
    final class Holder {
        /**
         * Interface fields are implicitly final, so the mutable slot lives in a nested class.
         * volatile makes an install on one thread visible to ticks on others.
         */
        static volatile Internals INSTANCE;
        private Holder() {}
    }

    /** The installed internals. Throws if none has been installed yet. */
    static Internals get() {
        // Read once, so the null check and the return see the same instance.
        Internals i = Holder.INSTANCE;
        if (i == null) {
            throw new IllegalStateException("[TellaRix] Internals not installed");
        }
        return i;
    }

    /** Install the implementation. */
    static void install(Internals internals) {
        // Unlike Platform.install, a second install silently replaces the first.
        if (internals == null) throw new IllegalArgumentException("internals");
        Holder.INSTANCE = internals;
    }
}
