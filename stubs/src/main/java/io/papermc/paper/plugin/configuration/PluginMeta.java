// Stand-in for the Paper/Minecraft host (not the real server): what plugin.yml says about a plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();

    static PluginMeta of(String name, String version, String mainClass) {
        record Simple(String getName, String getVersion, String getMainClass) implements PluginMeta {}
        return new Simple(name, version, mainClass);
    }
}
