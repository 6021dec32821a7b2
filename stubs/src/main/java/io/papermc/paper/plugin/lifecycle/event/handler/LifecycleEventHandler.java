// Stand-in for the Paper/Minecraft host (not the real server): code a plugin runs when a lifecycle event fires.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
