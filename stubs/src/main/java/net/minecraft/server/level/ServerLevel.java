// Stand-in for the Paper/Minecraft host (not the real server): a server-side level: ticks its entities and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        if (dimension == Level.NETHER) environment.set(EnvironmentAttributes.WATER_EVAPORATES, true);
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public List<ServerPlayer> players() { return players; }

    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Shows a block being broken (nobody sees it here). */
    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) {}

    public void addNewPlayer(ServerPlayer p) {
        p.setLevel(this);
        if (!players.contains(p)) players.add(p);
        entities.put(p.getId(), p);
        chunkSource.chunkMap.track(p);
    }

    public void removePlayerImmediately(ServerPlayer p) {
        players.remove(p);
        entities.remove(p.getId());
        chunkSource.chunkMap.untrack(p);
    }

    @Override
    public boolean addFreshEntity(Entity e) {
        if (e instanceof ServerPlayer p) {
            addNewPlayer(p);
            return true;
        }
        boolean added = super.addFreshEntity(e);
        if (added) chunkSource.chunkMap.track(e);
        return added;
    }

    @Override
    public void onEntityRemoved(Entity e) {
        if (e instanceof ServerPlayer p) players.remove(p);
        super.onEntityRemoved(e);
        chunkSource.chunkMap.untrack(e);
    }

    /** Nobody sees particles here; returns how many would have been sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Gives the count argument whenever any player is in the level, unlike Minecraft, which
        // returns how many players were sent the packet; for example, a count of 10 with 3 players
        // gives 10 here.
        return players.isEmpty() ? 0 : count;
    }

    /** One game tick: scheduled tasks, then every entity (players included). */
    public void tick() {
        gameTime++;
        runScheduled();
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isRemoved() || e.isPassenger() && e.getVehicle().isAlive() && !(e instanceof ServerPlayer)) continue;
            e.tick();
        }
    }
}
