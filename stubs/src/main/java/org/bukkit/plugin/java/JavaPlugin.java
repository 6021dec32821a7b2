// Stand-in for the Paper/Minecraft host (not the real server): the base class of a plugin's main class; the host fills in its name, data folder and meta.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the host once, right after it creates the main class and before enabling it. */
    public final void init(PluginMeta meta, File dataFolder) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
    }

    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycleManager; }

    /** Marks the plugin enabled before onEnable runs (so it may register listeners there), or runs onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion();
    }
}
