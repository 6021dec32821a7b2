// Stand-in for the Paper/Minecraft host (not the real server): the lifecycle events plugins can handle.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    private LifecycleEvents() {}

    /** Fired once the plugins are enabled (and again on a reload): handlers register Brigadier commands. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();
}
