// Stand-in for the Paper/Minecraft host (not the real server): a level's chunk source: every chunk of the flat world is there.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap();
    }

    public LevelChunk getChunkNow(int cx, int cz) {
        // Makes the chunk on its first request, so it never gives null, unlike Minecraft, which
        // returns null for a chunk that is not loaded.
        return chunks.computeIfAbsent(((long) cx << 32) | (cz & 0xFFFFFFFFL), k -> new LevelChunk(level, cx, cz));
    }

    /** Updates entity tracking after a move (every player sees every entity here). */
    public void move(ServerPlayer player) {
        chunkMap.track(player);
    }
}
