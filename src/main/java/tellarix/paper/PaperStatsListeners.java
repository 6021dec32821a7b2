package tellarix.paper;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.server.ServerCommandEvent;

import tellarix.fakeplayer.bot.BotPlayer;

/**
 * The stats framework's live-event tallies (kills, damage, blocks, armor, totems, commands)
 * for Paper. The counting API (tellarix.stats.Stats) is platform-agnostic; only this listener
 * set is Paper-specific.
 */
public final class PaperStatsListeners implements Listener {
  // the bot behind a Bukkit entity, or null if it is not a bot
  private static BotPlayer bot(Entity e) {
    // A null entity, a non-player, or a player whose server handle is not a BotPlayer all yield
    // null.
    return (e instanceof Player p && ((CraftPlayer) p).getHandle() instanceof BotPlayer b) ? b : null;
  }

  // rewrite legacy command syntax before it is dispatched
  @EventHandler(priority = EventPriority.LOWEST)
  public void legacyPlayerCommand(PlayerCommandPreprocessEvent e) {
    String r = tellarix.command.LegacyCommands.rewrite(e.getMessage());
    if (r != null) e.setMessage(r);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void legacyServerCommand(ServerCommandEvent e) {
    String r = tellarix.command.LegacyCommands.rewrite(e.getCommand());
    if (r != null) e.setCommand(r);
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
    if (bot(e.getPlayer()) != null) return; // commands sent by bots are not tallied here
    tallyCommand(e.getMessage());
  }

  // only console commands are tallied from the server command event
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onServerCommand(ServerCommandEvent e) {
    if (!(e.getSender() instanceof ConsoleCommandSender)) return;
    tallyCommand(e.getCommand());
  }

  /**
   * Static, single-slot state: only the most recent bot hit on a player is remembered, so an
   * earlier victim is overwritten.
   */
  private static UUID lastBotHitVictim = null; // last player a bot damaged, set in onDamage
  /**
   * -1 means no bot hit has been recorded yet.
   */
  private static int lastBotHitTick = -1;     // tick the last bot → player hit landed

  private static void tallyCommand(String raw) {
    if (!tellarix.stats.Stats.enabled() || raw == null) return;
    // Player messages carry a leading slash; console commands normally do not.
    String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
    // Example: "/TellaRix  Spawn x" gives root "tellarix" and subcommand "spawn". A bare "/tellarix" is
    // tallied as "bare".
    String[] parts = cmd.trim().split("\\s+");
    if (parts.length == 0) return;
    String root = parts[0].toLowerCase(java.util.Locale.ROOT);
    if (!root.equals("tellarix") && !root.equals("tellarix:tellarix")) return;
    tellarix.stats.Stats.command(parts.length > 1 ? parts[1].toLowerCase(java.util.Locale.ROOT) : "bare");
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onEntityDeath(EntityDeathEvent e) {
    if (!tellarix.stats.Stats.enabled()) return;
    boolean victimIsBot = bot(e.getEntity()) != null;
    if (victimIsBot) tellarix.stats.Stats.inc("deaths");
    // deaths caused by a bot count as kills of a player, a bot or a mob. A death with no causing
    // entity yields null from bot() and is not counted.
    if (bot(e.getDamageSource().getCausingEntity()) != null)
      tellarix.stats.Stats.kill(!victimIsBot && e.getEntity() instanceof Player, victimIsBot);
  }

  // damage a bot dealt: final damage plus what absorption soaked up, clamped to the victim's
  // effective health
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent e) {
    if (!tellarix.stats.Stats.enabled()) return;
    if (bot(e.getDamageSource().getCausingEntity()) == null) return;
    if (!(((CraftEntity) e.getEntity()).getHandle() instanceof LivingEntity victim)) return;
    if (victim instanceof BotPlayer) return; // bot-on-bot damage is not counted
    // remember the last player a bot hit, for armor_broken attribution
    if (victim instanceof ServerPlayer) {
      lastBotHitVictim = victim.getUUID();
      lastBotHitTick = org.bukkit.Bukkit.getCurrentTick();
    }
    // The ABSORPTION modifier is a negative reduction, so it is negated to get the amount
    // absorption soaked up.
    double absorbed = e.isApplicable(org.bukkit.event.entity.EntityDamageEvent.DamageModifier.ABSORPTION)
        ? -e.getDamage(org.bukkit.event.entity.EntityDamageEvent.DamageModifier.ABSORPTION) : 0.0;
    // Example: final 6 plus absorbed 4 against health 8 plus absorption 4 counts 10. Final 15 plus
    // absorbed 4 against health 5 plus absorption 4 is clamped to 9.
    double lost = Math.min(e.getFinalDamage() + Math.max(0, absorbed), victim.getHealth() + victim.getAbsorptionAmount());
    // Hits that removed nothing are not recorded; the amount is rounded to a whole number.
    if (lost > 0) tellarix.stats.Stats.add("damage_dealt", Math.round(lost));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockPlace(BlockPlaceEvent e) {
    if (tellarix.stats.Stats.enabled() && bot(e.getPlayer()) != null) tellarix.stats.Stats.inc("blocks_placed");
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockBreak(BlockBreakEvent e) {
    if (tellarix.stats.Stats.enabled() && bot(e.getPlayer()) != null) tellarix.stats.Stats.inc("blocks_mined");
  }

  // worn armor (not elytra) breaking: a bot's own piece is armor_used, a piece of a player the
  // bot last hurt is armor_broken
  @EventHandler(priority = EventPriority.MONITOR)
  public void onItemBreak(PlayerItemBreakEvent e) {
    if (!tellarix.stats.Stats.enabled()) return;
    ItemStack stack = CraftItemStack.asNMSCopy(e.getBrokenItem());
    Equippable eq = stack.get(DataComponents.EQUIPPABLE);
    // Items that cannot be equipped or do not go in a humanoid armor slot are skipped, and elytra
    // are excluded too.
    if (eq == null || eq.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR || stack.is(Items.ELYTRA)) return;
    ServerPlayer owner = ((CraftPlayer) e.getPlayer()).getHandle();
    if (owner instanceof BotPlayer) tellarix.stats.Stats.inc("armor_used");
    // the wearer was last hurt by a bot, or a bot hit them this very tick
    else if (owner.getLastHurtByMob() instanceof BotPlayer
        || (owner.getUUID().equals(lastBotHitVictim) && lastBotHitTick == org.bukkit.Bukkit.getCurrentTick()))
      tellarix.stats.Stats.inc("armor_broken");
    // unrelated player/mob wearers are not counted
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onResurrect(EntityResurrectEvent e) {
    if (!tellarix.stats.Stats.enabled()) return;
    if (bot(e.getEntity()) != null) {
      tellarix.stats.Stats.inc("totems_popped");
    } else {
      // someone else's totem, forced if the last damage was caused by a bot
      org.bukkit.event.entity.EntityDamageEvent d = e.getEntity().getLastDamageCause();
      // A totem with no recorded last damage cause is not counted.
      if (d != null && bot(d.getDamageSource().getCausingEntity()) != null)
        tellarix.stats.Stats.inc("totems_forced");
    }
  }
}
