/*
 * Forecasts, once per tick, the soonest mace or spear dive aimed at the bot by any player nearby.
 * update() walks the level's players and skips those outside a square around the bot, grounded, in
 * water, unarmed or allied. It estimates each remaining player's velocity from the position stored
 * on the previous update and passes it to forecast(), which returns ticks to impact or null. The
 * quickest dive is kept for soonest() to read until the next update. lastPos is rebuilt on each
 * update, so update() must run before soonest() is read in a tick.
 */
package tellarix.bot.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import tellarix.team.TeamManager;

/**
 * Watches every player around the bot, not only its target, for a mace or spear dive coming
 * at it: a fall (wind-charge launch, pearl, drop from a height) whose landing point is on the
 * bot, or an elytra glide pointed at it. Each is forecast as ticks to impact; the soonest one
 * is kept for this tick.
 */
public final class MaceDiveForecast {

    /** One forecast dive: who, ticks until it reaches the bot, and the fall it will have by then. */
    public record Dive(Player diver, int ticks, double drop) {}

    /** Players farther than this (horizontally) are not watched. */
    private static final double WATCH_RADIUS = 48.0;
    /** The diver must be at least this far above the bot's head. */
    private static final double MIN_HEIGHT = 2.0;
    /** A fall counts as landing on the bot within this horizontal radius. */
    private static final double IMPACT_RADIUS = 3.5;
    /** Forecasts beyond this many ticks are dropped. */
    private static final int MAX_TICKS = 40;
    /** A glide counts as aimed at the bot when its direction is within ~35 degrees of the bot. */
    private static final double GLIDE_AIM_COS = 0.82;
    /** Horizontal air drag per tick on a falling player. */
    private static final double AIR_DRAG = 0.91;

    private final ServerPlayer bot;
    private final String botName;
    /**
     * Cleared at the start of each update, so it never holds a dive from an older tick.
     */
    private Dive soonest;
    /** Last-tick positions of the watched players: a client-moved player's own velocity is not kept up on the server. */
    private Map<UUID, Vec3> lastPos = new HashMap<>();
    /**
     * Starts at 0, but the first update has no stored positions, so that large first gap is never
     * used for a velocity.
     */
    private long lastTime;

    public MaceDiveForecast(ServerPlayer bot, String botName) {
        this.bot = bot;
        this.botName = botName;
    }

    /** Re-forecast; call once per tick. */
    public void update() {
        soonest = null;
        long now = bot.level().getGameTime();
        // Per-tick velocity even when a tick was skipped (look orders skip the update).
        double dt = Math.max(1L, now - lastTime);
        lastTime = now;
        // Holds only the players inside the watch square, so anyone who leaves it has no stale
        // position when they come back.
        Map<UUID, Vec3> seen = new HashMap<>();
        for (Player p : bot.level().players()) {
            // The watch area is a square of side 96 around the bot, not a circle.
            if (p == bot || Math.abs(p.getX() - bot.getX()) > WATCH_RADIUS || Math.abs(p.getZ() - bot.getZ()) > WATCH_RADIUS) continue;
            Vec3 last = lastPos.get(p.getUUID());
            // Positions are recorded before the airborne and weapon filters, so a velocity is
            // ready on the first tick a player leaves the ground.
            seen.put(p.getUUID(), p.position());
            if (!p.isAlive() || p.isSpectator() || p.onGround() || p.isInWater()) continue;
            if (!StunSlamDummy.carriesMaceOrSpear(p)) continue;
            if (TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;
            // A jump of more than 6 blocks in a tick is a teleport (a pearl landing), not motion.
            Vec3 v = last != null ? p.position().subtract(last).scale(1.0 / dt) : null;
            // A squared length of 36 is 6 blocks per tick. Anything faster, or a player with no
            // stored position, falls back to the entity's own delta movement.
            Dive d = forecast(p, v != null && v.lengthSqr() <= 36.0 ? v : p.getDeltaMovement());
            if (d != null && (soonest == null || d.ticks() < soonest.ticks())) soonest = d;
        }
        lastPos = seen;
    }

    /** The earliest dive forecast this tick, or null. */
    public Dive soonest() {
        return soonest;
    }

    private Dive forecast(Player p, Vec3 v) {
        // Height is measured from the top of the bot's hitbox, not from its feet.
        double height = p.getY() - (bot.getY() + bot.getBbHeight());
        if (height < MIN_HEIGHT) return null;
        int ticks;
        if (p.isFallFlying()) {
            // Glide: straight-line time along its velocity, only if that line points at the bot.
            Vec3 to = bot.position().add(0, bot.getBbHeight(), 0).subtract(p.position());
            double speed = v.length();
            // The cosine between the velocity and the line to the bot must reach 0.82. A glide
            // slower than 0.1 blocks per tick is ignored, and that check also keeps the division
            // from using a zero speed.
            if (speed < 0.1 || v.dot(to) / (speed * to.length()) < GLIDE_AIM_COS) return null;
            // Example: 20 blocks away at 2 blocks per tick gives 10 ticks.
            ticks = (int) Math.ceil(to.length() / speed);
        } else {
            // Fall: vanilla drop time from the current vertical speed (an apex still to come included).
            ticks = DiveLead.ticksToDrop(height, v.y);
            // Sum of the drag series 1 + 0.91 + 0.91² + ... over the forecast ticks, used as the
            // horizontal distance covered per unit of starting speed. For 10 ticks, (1 - 0.389) /
            // 0.09 is about 6.8.
            double reach = (1.0 - Math.pow(AIR_DRAG, ticks)) / (1.0 - AIR_DRAG);
            double lx = p.getX() + v.x * reach - bot.getX();
            double lz = p.getZ() + v.z * reach - bot.getZ();
            // Compared squared against 3.5² = 12.25, so no square root is taken.
            if (lx * lx + lz * lz > IMPACT_RADIUS * IMPACT_RADIUS) return null;
        }
        if (ticks > MAX_TICKS) return null;
        // The drop is the fall already made (never negative) plus the height still to fall.
        // MaceTotemGuard turns this figure into mace damage.
        return new Dive(p, ticks, Math.max(0.0, p.fallDistance) + height);
    }
}
