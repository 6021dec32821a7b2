/*
 * Hooks Bukkit events to the plugin's own systems. A quit clears the player's nick state,
 * player-on-player melee feeds the combat recorder, and explosions ask ExplosionRules whether they
 * may break blocks. register attaches this listener and the stats listener to the plugin, and the
 * handlers convert Bukkit objects to server handles through the CraftBukkit classes.
 */
package tellarix.paper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import tellarix.combat.CombatRecorder;
import tellarix.nick.NickManager;
import tellarix.util.ExplosionRules;

/** Registers the Paper-only listeners; PaperPlatform registers itself. */
final class PaperListeners implements Listener {
  private PaperListeners() {}

  static void register(JavaPlugin plugin) {
    // The legacy command rewrite and the stats tallies.
    Bukkit.getPluginManager().registerEvents(new PaperStatsListeners(), plugin);
    // Nick cleanup, combat recording and the doblockexplosion rule.
    Bukkit.getPluginManager().registerEvents(new PaperListeners(), plugin);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent e) {
    // MONITOR runs after every other priority, so other handlers still see the nick state during
    // the quit.
    NickManager.forget(e.getPlayer().getUniqueId());
  }

  // player → player melee, logged while a combat recording runs
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent e) {
    // Only direct hits are logged: for an arrow or another projectile the damager is the
    // projectile, not a Player. With MONITOR and ignoreCancelled, getFinalDamage is the amount
    // left after every other handler has run.
    if (CombatRecorder.isRecording() && e.getDamager() instanceof Player a && e.getEntity() instanceof Player v) {
      CombatRecorder.logHit(((CraftPlayer) a).getHandle(), ((CraftPlayer) v).getHandle(), (float) e.getFinalDamage());
    }
  }

  // an explosion whose causing side has doblockexplosion off destroys no blocks
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityExplode(EntityExplodeEvent e) {
    Location l = e.getLocation();
    // Clearing the block list keeps the explosion itself but breaks no blocks. Because this runs
    // at HIGH, MONITOR handlers already see the cleared list.
    if (!ExplosionRules.blocksAllowed(((CraftWorld) l.getWorld()).getHandle(), new Vec3(l.getX(), l.getY(), l.getZ()),
        ((CraftEntity) e.getEntity()).getHandle(), null, null)) e.blockList().clear();
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent e) {
    Block b = e.getBlock();
    // A block explosion has no entity, so the rule gets the centre of the exploding block and null
    // in place of one.
    if (!ExplosionRules.blocksAllowed(((CraftWorld) b.getWorld()).getHandle(),
        Vec3.atCenterOf(new BlockPos(b.getX(), b.getY(), b.getZ())), null, null, null)) e.blockList().clear();
  }
}
