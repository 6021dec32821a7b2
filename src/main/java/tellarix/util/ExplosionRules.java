package tellarix.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.team.TeamManager;

/**
 * Enforces the global and per-team {@code doBlockExplosion} flags: when the causing
 * player's side has it off, the explosion does not destroy blocks. Recent ignitions
 * are noted so a detonation without a known source can be attributed to a player.
 */
public final class ExplosionRules {
    private ExplosionRules() {}

    /** How close to a note a detonation must be to be attributed to it. */
    private static final double NOTE_RADIUS = 12.0;
    /**
     * Hard cap. At the cap the oldest note is dropped before adding, so the deque never holds more
     * than 256.
     */
    private static final int MAX_NOTES = 256;

    /**
     * tick is the server tick count when noted. Levels are later compared by identity.
     */
    private record Note(UUID player, ServerLevel level, Vec3 pos, int tick) {}

    private static final ArrayDeque<Note> NOTES = new ArrayDeque<>();

    /** Note an ignition by {@code player} at {@code pos}; notes older than the previous
     *  tick are dropped. */
    public static synchronized void note(ServerPlayer player, Vec3 pos) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null || !(player.level() instanceof ServerLevel level)) return;
        int tick = server.getTickCount();
        while (!NOTES.isEmpty() && NOTES.peekFirst().tick() < tick - 1) NOTES.removeFirst();
        if (NOTES.size() >= MAX_NOTES) NOTES.removeFirst();
        NOTES.addLast(new Note(player.getUUID(), level, pos, tick));
    }

    /** Whether the blast may destroy blocks: always when the global flag and every team
     *  allow it, otherwise by the causing player's rule. A blast with no attributable
     *  player is allowed. */
    public static boolean blocksAllowed(ServerLevel level, Vec3 center, Entity direct,
                                        Entity indirect, DamageSource source) {
        // Fast path: when no side disables block damage, no actor lookup is needed.
        if (allEnabled()) return true;
        ServerPlayer actor = actor(level, center, direct, indirect, source);
        return actor == null || allowedFor(actor);
    }

    /** Whether explosions caused by {@code player} may destroy blocks: the team's flag,
     *  or the global one for a player without a team. */
    public static boolean allowedFor(ServerPlayer player) {
        TeamManager.BotTeam team = TeamManager.getTeamForMember(player.getScoreboardName());
        // A team's flag overrides the global one in both directions. A team with it on still
        // breaks blocks when the global flag is off.
        return team != null ? team.doBlockExplosion : BotSettings.doBlockExplosion;
    }

    private static boolean allEnabled() {
        if (!BotSettings.doBlockExplosion) return false;
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            if (!team.doBlockExplosion) return false;
        }
        return true;
    }

    /** Player-caused explosion: prefer vanilla's indirect source, then the damage source,
     *  then a freshly noted ignition. */
    private static ServerPlayer actor(ServerLevel level, Vec3 center,
                                      Entity direct, Entity indirect,
                                      DamageSource source) {
        if (indirect instanceof ServerPlayer player) return player;

        if (source != null && source.getEntity() instanceof ServerPlayer player) {
            return player;
        }

        // Only an end crystal, or no direct entity at all, falls back to the notes.
        if (direct != null && !(direct instanceof EndCrystal)) return null;
        return noted(level, center);
    }

    /** Nearest note from this or the previous tick in the same level within
     *  {@link #NOTE_RADIUS}. */
    private static synchronized ServerPlayer noted(ServerLevel level, Vec3 center) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null) return null;
        int tick = server.getTickCount();
        Note best = null;
        // Starts at the squared radius (12 * 12 = 144), so only notes within 12 blocks qualify,
        // without taking a square root.
        double bestD = NOTE_RADIUS * NOTE_RADIUS;
        // Walks newest first. Because ties use <=, an equally close older note replaces a newer
        // one.
        Iterator<Note> it = NOTES.descendingIterator();
        while (it.hasNext()) {
            Note n = it.next();
            // Stale notes are only skipped here; note() is what removes them.
            if (n.tick() < tick - 1 || n.level() != level) continue;
            double d = n.pos().distanceToSqr(center);
            if (d <= bestD) {
                bestD = d;
                best = n;
            }
        }
        // Null when the noted player is no longer online.
        return best == null ? null : server.getPlayerList().getPlayer(best.player());
    }
}
