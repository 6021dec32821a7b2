/*
 * Connects the shared code to Paper's server events. Code registers handlers through the Platform
 * methods, which append each one to a list for its kind. When the matching Bukkit event fires, or
 * the plugin entry point calls fireStarting or fireStopping, the handlers in that list run in
 * registration order. Tick and load handlers receive the server from MinecraftServer.getServer().
 * Attack and interact events are first unwrapped from Bukkit players and entities to their
 * server-side handles. A handler added after its event has fired only sees later occurrences.
 */
package tellarix.paper;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

import tellarix.command.TellaRixCommand;
import tellarix.platform.Platform;

/**
 * Paper {@link Platform}: backed by the Bukkit event bus and LifecycleEventManager.
 */
public final class PaperPlatform implements Platform, Listener {
  private final JavaPlugin plugin;

  /**
   * Each list is only appended by its on… method and only read when its event is dispatched; a
   * handler registered twice runs twice.
   */
  private final List<Consumer<MinecraftServer>> ticks = new ArrayList<>();
  private final List<Consumer<MinecraftServer>> starting = new ArrayList<>();
  private final List<Consumer<MinecraftServer>> started = new ArrayList<>();
  private final List<Consumer<MinecraftServer>> stopping = new ArrayList<>();
  private final List<AttackEntityHandler> attacks = new ArrayList<>();
  private final List<UseItemHandler> uses = new ArrayList<>();
  private final List<UseBlockHandler> blockUses = new ArrayList<>();

  /**
   * Registering here makes the event methods below live as soon as the object exists, even while
   * every handler list is still empty.
   */
  PaperPlatform(JavaPlugin plugin) {
    this.plugin = plugin;
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }

  @Override
  public String loaderName() {
    return "Paper";
  }

  @Override
  public String modVersion() {
    return plugin.getPluginMeta().getVersion();
  }

  @Override
  public boolean isClient() {
    return false;
  }

  @Override
  public boolean isModLoaded(String modId) {
    // mod ids == plugin names on a plugin server; map the lowercase mod-id convention
    // (e.g. "luckperms") to the plugin name ("LuckPerms"); others are used as given
    String name =
        switch (modId) {
          case "luckperms" -> "LuckPerms";
          default -> modId;
        };
    return Bukkit.getPluginManager().isPluginEnabled(name);
  }

  @Override
  public Path configDir() {
    return plugin.getDataFolder().toPath();
  }

  @Override
  public Path extensionsDir() {
    // The parent of the plugin's data folder, which is the directory that holds the plugin data
    // folders.
    return plugin.getDataFolder().toPath().getParent();
  }

  @Override
  public void onEndServerTick(Consumer<MinecraftServer> h) {
    ticks.add(h);
  }

  @Override
  public void onServerStarting(Consumer<MinecraftServer> h) {
    starting.add(h);
  }

  @Override
  public void onServerStarted(Consumer<MinecraftServer> h) {
    started.add(h);
  }

  @Override
  public void onServerStopping(Consumer<MinecraftServer> h) {
    stopping.add(h);
  }

  @Override
  public void onPlayerAttackEntity(Platform.AttackEntityHandler h) {
    attacks.add(h);
  }

  @Override
  public void onPlayerUseItem(Platform.UseItemHandler h) {
    uses.add(h);
  }

  @Override
  public void onPlayerUseBlock(Platform.UseBlockHandler h) {
    blockUses.add(h);
  }

  // driven by TellaRixPaper's enable/disable
  void fireStarting(MinecraftServer server) {
    // Called once from onEnable after the core is initialized, so starting handlers registered
    // after that call never run.
    starting.forEach(h -> h.accept(server));
  }

  void fireStopping(MinecraftServer server) {
    stopping.forEach(h -> h.accept(server));
  }

  @Override
  public void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> registrar) {
    // The handler runs each time the COMMANDS lifecycle event fires. It builds a fresh node from
    // TellaRixCommand.tree() on every run and registers it with no aliases.
    plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
      // the shared command tree is registered as a raw Brigadier node
      LiteralCommandNode node = TellaRixCommand.tree().build();
      // A new node is built on every firing of the event, so each registration reflects the tree
      // as it is at that moment.
      event.registrar().register(node, "TellaRix", List.of());
    });
  }

  @EventHandler
  public void onTickEnd(ServerTickEndEvent e) {
    // Runs at the end of every server tick, so each tick handler runs once per tick.
    MinecraftServer server = MinecraftServer.getServer();
    for (Consumer<MinecraftServer> h : ticks) {
      h.accept(server);
    }
  }

  @EventHandler
  public void onLoad(ServerLoadEvent e) {
    // ServerLoadEvent covers both startup and reload, and this method does not check which, so
    // started handlers run on either.
    MinecraftServer server = MinecraftServer.getServer();
    for (Consumer<MinecraftServer> h : started) {
      h.accept(server);
    }
  }

  /**
   * MONITOR with ignoreCancelled means this runs after other listeners and is skipped for
   * cancelled attacks; the handlers only observe and cannot cancel the attack.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onAttack(PrePlayerAttackEntityEvent e) {
    ServerPlayer attacker = ((CraftPlayer) e.getPlayer()).getHandle();
    Entity target = ((CraftEntity) e.getAttacked()).getHandle();
    for (AttackEntityHandler h : attacks) {
      h.onAttack(attacker, target);
    }
  }

  @SuppressWarnings("deprecation")
  @EventHandler
  public void onUse(PlayerInteractEvent e) {
    // Block-use handlers run for any right-click on a block, before the item checks below. Bukkit
    // can fire this event once per hand, so they may run twice for one click.
    if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
      Block b = e.getClickedBlock();
      ServerPlayer clicker = ((CraftPlayer) e.getPlayer()).getHandle();
      BlockPos pos = new BlockPos(b.getX(), b.getY(), b.getZ());
      for (UseBlockHandler h : blockUses) {
        h.onUseBlock(clicker, pos);
      }
    }

    if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
      return;
    }
    // Without a hand there is no InteractionHand to pick, so item handlers are not called.
    if (e.getHand() == null) {
      return;
    }
    // Example: right-clicking a block whose type is interactable, without sneaking, is left to the
    // block and no item handler runs; sneaking makes it count as an item use.
    if (e.getAction() == Action.RIGHT_CLICK_BLOCK
        && e.getClickedBlock() != null
        && e.getClickedBlock().getType().isInteractable()
        && !e.getPlayer().isSneaking()) {
      return;
    }
    ServerPlayer sp = ((CraftPlayer) e.getPlayer()).getHandle();
    // OFF_HAND maps to the off hand; any other slot maps to MAIN_HAND.
    InteractionHand hand =
        (e.getHand() == EquipmentSlot.OFF_HAND)
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
    ItemStack stack = sp.getItemInHand(hand);
    for (UseItemHandler h : uses) {
      // The first handler that returns true denies the item use and ends the loop, so later
      // handlers are not called; the block interaction itself is not denied.
      if (h.onUseItem(sp, hand, stack)) {
        e.setUseItemInHand(Event.Result.DENY);
        return;
      }
    }
  }
}
