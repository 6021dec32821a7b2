// Stand-in for the Paper/Minecraft host (not the real server): vibration-style game events (nothing listens to them here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public final class GameEvent {
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open"));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close"));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent("block_place"));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy"));

    private final String name;

    private GameEvent(String name) {
        this.name = name;
    }

    @Override public String toString() { return "minecraft:" + name; }
}
