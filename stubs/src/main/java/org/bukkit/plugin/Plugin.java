// Stand-in for the Paper/Minecraft host (not the real server): a loaded plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    LifecycleEventManager<Plugin> getLifecycleManager();

    void onEnable();

    void onDisable();
}
