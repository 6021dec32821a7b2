// Stand-in for the Paper/Minecraft host (not the real server): vibration-style game events (nothing listens to them here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public final class GameEvent {
    /**
     * A direct holder with no registry entry or radius, unlike the game's registered event.
     */
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent());

    private GameEvent() {}
}
