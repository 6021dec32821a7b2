/*
 * Gives the platform layer access to server internals on Paper: bot setup writes the connection
 * channel and game profile, combat code calls the living-entity damage and equipment steps, and
 * lookups reach the tracked entity and a bot's action pack. The reflective handles are static
 * finals resolved when the class initialises, so a missing member fails the class load rather than
 * a later call. field() walks up through superclasses, while method() searches only the named
 * class. set() and invoke() turn reflective failures into IllegalStateException and pass on the
 * server's own exceptions.
 */
package tellarix.paper;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;

/**
 * Paper {@link Internals}. Members Paper makes public are used directly; the ones that stay
 * private in the server are reached by reflection, looked up once when this class loads.
 */
public final class PaperInternals implements Internals {
  /**
   * Resolved at class initialisation; any lookup failure here throws from the static initialiser
   * and leaves the class unusable.
   */
  private static final Field GAME_PROFILE = field(Player.class, "gameProfile");
  private static final Field LAST_DAMAGE_SOURCE = field(LivingEntity.class, "lastDamageSource");
  private static final Field LAST_DAMAGE_STAMP = field(LivingEntity.class, "lastDamageStamp");
  private static final Method DETECT_EQUIPMENT = method(LivingEntity.class, "detectEquipmentUpdates");
  private static final Method CHECK_TOTEM =
      method(LivingEntity.class, "checkTotemDeathProtection", DamageSource.class);
  private static final Method SECONDARY_HURT_SOUND =
      method(LivingEntity.class, "playSecondaryHurtSound", DamageSource.class);

  @Override
  public void setConnectionChannel(Connection connection, Channel channel) {
    connection.channel = channel;
  }

  @Override
  public void setGameProfile(Player player, GameProfile profile) {
    set(GAME_PROFILE, player, profile);
  }

  @Override
  public ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId) {
    return chunkMap.entityMap.get(entityId);
  }

  @Override
  public void detectEquipmentUpdates(LivingEntity entity) {
    invoke(DETECT_EQUIPMENT, entity);
  }

  @Override
  public boolean checkTotemDeathProtection(LivingEntity entity, DamageSource source) {
    // The reflective call returns the boolean boxed, and the cast unboxes it again.
    return (Boolean) invoke(CHECK_TOTEM, entity, source);
  }

  @Override
  public void playSecondaryHurtSound(LivingEntity entity, DamageSource source) {
    invoke(SECONDARY_HURT_SOUND, entity, source);
  }

  @Override
  public void setLastDamage(LivingEntity entity, DamageSource source, long worldTime) {
    set(LAST_DAMAGE_SOURCE, entity, source);
    set(LAST_DAMAGE_STAMP, entity, worldTime);
  }

  @Override
  public void disableBlocking(BlocksAttacks blocksAttacks, ServerLevel level, LivingEntity blocker,
      float breakForce, ItemStack blockingItem, LivingEntity attacker) {
    // Paper's overload carries the attacker for its shield-disable event.
    blocksAttacks.disable(level, blocker, breakForce, blockingItem, attacker);
  }

  @Override
  public BotPlayerActionPack actionPack(ServerPlayer player) {
    // Only a BotPlayer has an action pack; any other player gives null.
    return player instanceof BotPlayer bot ? bot.botActionPack() : null;
  }

  /**
   * Unlike the handles above, this field is resolved on every call, from the connection object's
   * runtime class.
   */
  @Override
  public void setLatency(ServerPlayer player, int latency) {
    // The field sits on the common listener, a superclass of the game listener.
    set(field(player.connection.getClass(), "latency"), player.connection, latency);
  }

  @Override
  public void setAffectsSpawning(ServerPlayer player, boolean affectsSpawning) {
    player.affectsSpawning = affectsSpawning;
  }

  /** The named field declared on {@code type} or one of its superclasses, made accessible. */
  private static Field field(Class<?> type, String name) {
    // Tries each class from type upward, because getDeclaredField sees private fields but only
    // those declared on that exact class.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException ignored) {
        // declared further up
      }
    }
    // Reached only when no class up to Object declares the name.
    throw new IllegalStateException("[TellaRix] no field " + name + " on " + type.getName());
  }

  private static Method method(Class<?> type, String name, Class<?>... params) {
    try {
      // getDeclaredMethod looks only at type itself, not its superclasses, so each method must be
      // declared on LivingEntity with exactly these parameter types.
      Method m = type.getDeclaredMethod(name, params);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("[TellaRix] no method " + name + " on " + type.getName(), e);
    }
  }

  private static void set(Field f, Object target, Object value) {
    try {
      f.set(target, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("[TellaRix] cannot set " + f.getName(), e);
    }
  }

  private static Object invoke(Method m, Object target, Object... args) {
    try {
      return m.invoke(target, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("[TellaRix] cannot call " + m.getName(), e);
    } catch (InvocationTargetException e) {
      // The server's own exception goes on unchanged.
      if (e.getCause() instanceof RuntimeException r) throw r;
      if (e.getCause() instanceof Error err) throw err;
      // A checked cause cannot be rethrown from here without a throws clause, so it is wrapped
      // instead.
      throw new IllegalStateException(e.getCause());
    }
  }
}
