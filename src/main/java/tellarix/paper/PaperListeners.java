package tellarix.paper;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers the Paper-only listeners; PaperPlatform registers itself. */
final class PaperListeners {
  private PaperListeners() {}

  static void register(JavaPlugin plugin) {
    // The legacy command rewrite and the stats tallies.
    Bukkit.getPluginManager().registerEvents(new PaperStatsListeners(), plugin);
  }
}
