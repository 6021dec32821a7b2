// Stand-in for the Paper/Minecraft host (not the real server): what plugin.yml says about a plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    static PluginMeta of(String name, String version) {
        record Simple(String getName, String getVersion) implements PluginMeta {}
        return new Simple(name, version);
    }
}
