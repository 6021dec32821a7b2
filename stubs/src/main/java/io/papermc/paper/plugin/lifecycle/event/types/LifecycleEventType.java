// Stand-in for the Paper/Minecraft host (not the real server): a lifecycle event, typed by the event object its handlers get.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    LifecycleEventType() {}
}
