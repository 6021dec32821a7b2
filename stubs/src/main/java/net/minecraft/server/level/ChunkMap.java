// Stand-in for the Paper/Minecraft host (not the real server): entity tracking: which players are shown which entity (here every player sees every entity).
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;
    /** Tracked entities by entity id. */
    public final Map<Integer, TrackedEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    void track(Entity e) { entityMap.computeIfAbsent(e.getId(), id -> new TrackedEntity(e)); }

    void untrack(Entity e) { entityMap.remove(e.getId()); }

    /** One entity and the players currently shown it. */
    public class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity entity() { return entity; }

        public void removePlayer(ServerPlayer p) { seenBy.remove(p); }

        public void updatePlayer(ServerPlayer p) {
            if (p != entity && p.level() == level && !entity.isRemoved()) seenBy.add(p);
            else seenBy.remove(p);
        }
    }
}
