/*
 * Starts the plugin by creating and installing the Paper platform and internals, storing the
 * running server, initializing the shared core, registering listeners, and then firing the
 * starting handlers. On disable it fires the stopping handlers.
 */
package tellarix.paper;

import net.minecraft.server.MinecraftServer;

import org.bukkit.plugin.java.JavaPlugin;

import tellarix.TellaRix;
import tellarix.TellaRixCore;
import tellarix.platform.Internals;
import tellarix.platform.Platform;

/** Paper plugin entry point — wires the platform with Bukkit events. */
public final class TellaRixPaper extends JavaPlugin {
  private PaperPlatform platform;

  @Override
  public void onEnable() {
    platform = new PaperPlatform(this);
    Platform.install(platform);
    Internals.install(new PaperInternals());

    BotTargetArgumentPaper.install();
    TellaRix.SERVER = MinecraftServer.getServer();
    TellaRixCore.init();
    PaperListeners.register(this);
    platform.fireStarting(TellaRix.SERVER);
    getLogger().info("[TellaRix] enabled on Paper");
  }

  @Override
  public void onDisable() {
    // Either field can still be null if onEnable did not reach the point where it is set.
    if (platform != null && TellaRix.SERVER != null) {
      platform.fireStopping(TellaRix.SERVER);
    }
  }
}
