// Stand-in for the Paper/Minecraft host (not the real server): names a lifecycle event and the type of event object its handlers get.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "LifecycleEventType[" + name + "]";
    }
}
