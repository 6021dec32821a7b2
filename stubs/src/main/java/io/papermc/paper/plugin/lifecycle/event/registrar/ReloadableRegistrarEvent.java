// Stand-in for the Paper/Minecraft host (not the real server): a lifecycle event that hands its handlers a registrar (e.g. for commands).
package io.papermc.paper.plugin.lifecycle.event.registrar;

public class ReloadableRegistrarEvent<R> {
    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
