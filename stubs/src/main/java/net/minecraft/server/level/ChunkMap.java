// Stand-in for the Paper/Minecraft host (not the real server): entity tracking: which entities are tracked (no client is shown them here).
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Only records entity ids, while Minecraft's ChunkMap also loads chunks and sends entities to
 * nearby players.
 */
public class ChunkMap {
    /** Tracked entities by entity id. */
    public final Map<Integer, TrackedEntity> entityMap = new LinkedHashMap<>();

    void track(Entity e) { entityMap.computeIfAbsent(e.getId(), id -> new TrackedEntity()); }

    void untrack(Entity e) { entityMap.remove(e.getId()); }

    /** One tracked entity; there are no clients to hide it from or show it to again. */
    public static class TrackedEntity {
        public void removePlayer(ServerPlayer p) {}

        public void updatePlayer(ServerPlayer p) {}
    }
}
