/*
 * Chooses a bot's AI tier through a fixed order of checks: the two PvP flags, then whether there
 * is a target, then an airborne-target override, then distance bands. With no target, the tier
 * comes from nearestHumanDist, which scans online players instead of using the passed distance.
 */
package tellarix.bot.perf;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.compat.McCompat;

/**
 * Picks the AI tier for a bot. Stays dormant when no human is nearby and
 * goes to FULL while a mace or special PvP routine is running.
 */
public final class BotAiTierResolver {
    /**
     * Distance bands for a target: above 48 gives SLEEP, above 40 up to 48 gives LIGHT, and 40 or
     * less gives FULL. For example, 45 gives LIGHT.
     */
    private static final double SLEEP_DIST = 48.0;
    private static final double LIGHT_DIST = 40.0;
    private static final double NEARBY_PLAYER = 90.0;
    private static final double AIR_CHASE_DIST = 50.0;

    private BotAiTierResolver() {}

    public static BotAiTier resolve(ServerPlayer bot, LivingEntity target, double dist, boolean macePvpActive, boolean specialPvpExecuting) {
        if (macePvpActive || specialPvpExecuting) return BotAiTier.FULL;
        if (target == null) {
            return nearestHumanDist(bot) > NEARBY_PLAYER ? BotAiTier.SLEEP : BotAiTier.LIGHT;
        }
        // A target that is airborne and 49 blocks away gets FULL here, even though the distance
        // bands below would give SLEEP.
        if (isAirborneTarget(bot, target) && dist <= AIR_CHASE_DIST) {
            return BotAiTier.FULL;
        }
        if (dist > SLEEP_DIST) return BotAiTier.SLEEP;
        if (dist > LIGHT_DIST) return BotAiTier.LIGHT;
        return BotAiTier.FULL;
    }

    private static boolean isAirborneTarget(ServerPlayer bot, LivingEntity target) {
        if (target.onGround()) return false;
        if (target.isFallFlying()) return true;
        if (target.isAutoSpinAttack()) return true;
        // Only reached for a target off the ground. It counts as airborne when it is more than 4
        // blocks above the bot.
        return target.getY() - bot.getY() > 4.0;
    }

    private static double nearestHumanDist(ServerPlayer bot) {
        MinecraftServer server = bot.level().getServer();
        // Returning Double.MAX_VALUE makes resolve choose SLEEP when there is no server or no
        // qualifying player.
        if (server == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        String self = bot.getScoreboardName();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (p.level() != bot.level()) continue;
            if (p.getScoreboardName().equals(self)) continue;
            // Players carrying the "tellarix" tag are excluded from the search, as is the bot
            // itself.
            if (McCompat.tags(p).contains("tellarix")) continue;
            best = Math.min(best, bot.distanceTo(p));
        }
        return best;
    }
}
