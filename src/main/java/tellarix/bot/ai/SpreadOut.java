/*
 * Gives each bot of a large team a slot in a rectangle behind a shared target, computed once per
 * team-and-target pair per game tick and looked up by bot UUID. standoffFor checks the setting and
 * roster size, then reuses or rebuilds the cached Plan. It returns null whenever the formation is
 * off, and the caller then engages normally. build gathers the team's active controllers aimed at
 * the same target, orders them by distance into ranks and sorts each rank from side to side.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.team.TeamManager;

/**
 * Anti-blob formation (setting {@code spread-out}): a team of more than 100 bots chasing one
 * target forms up in a rectangle behind it, on the team's side, instead of collapsing into one
 * pile. The front rank stands inside contact range, so the formation closes on the target and
 * is dropped for every member the moment anyone of the team is in contact.
 *
 * <p>Like {@link ChaseSpread}, one plan per team and target is built per tick and cached, so
 * every member's slot is the same whatever order the bots tick in.
 */
public final class SpreadOut {
    private SpreadOut() {}

    /** Formation only for teams bigger than this. */
    private static final int MIN_TEAM_BOTS = 100;
    /** A team bot this close to the target is in contact: everyone fights. */
    private static final double CONTACT = 3.5;
    /** Depth of the front rank behind the target (inside contact range). */
    private static final double FRONT = 2.5;
    /** Lateral and depth spacing between members (blocks). */
    private static final double SPACING = 2.0;

    /** points = slot per bot; null when the formation is off this tick. */
    private record Plan(long tick, Map<UUID, Vec3> points) {}
    /** Plain HashMap shared by every bot, so all calls must come from one thread (the server tick). */
    private static final Map<String, Plan> PLANS = new HashMap<>();

    /** This bot's standoff point around {@code target}, or null to engage normally. */
    public static Vec3 standoffFor(ServerPlayer bot, String botName, LivingEntity target) {
        // Team size counts names on the roster, not the bots currently chasing.
        if (target == null || !EffectiveSettings.of(botName).spreadOut()) return null;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team == null || team.getBotNames().size() <= MIN_TEAM_BOTS) return null;
        long tick = bot.level().getGameTime();
        // Keyed by team name and target UUID, so one team chasing two targets keeps two separate
        // plans.
        String key = team.getName() + "|" + target.getUUID();
        Plan plan = PLANS.get(key);
        // A plan from an earlier game tick is rebuilt, and within a tick every bot reads the same
        // one. A null points map is cached too, so the contact scan runs once per tick.
        if (plan == null || plan.tick() != tick) {
            // Past 256 keys the whole cache is dropped, live entries included, and each plan is
            // rebuilt on its next call.
            if (PLANS.size() > 256) PLANS.clear();  // bound the cache
            plan = new Plan(tick, build(team, target));
            PLANS.put(key, plan);
        }
        // A bot missing from the plan, for example one in another level or dead, gets null.
        return plan.points() == null ? null : plan.points().get(bot.getUUID());
    }

    private static Map<UUID, Vec3> build(TeamManager.BotTeam team, LivingEntity target) {
        List<ServerPlayer> members = new ArrayList<>();
        for (SwordPvpController ai : BotManager.activeControllers()) {
            ServerPlayer b = ai.getBot();
            // The target is compared by reference, so only controllers aimed at this exact entity
            // object join.
            if (ai.getTarget() != target || b == null || !b.isAlive() || b.level() != target.level()) continue;
            if (TeamManager.getTeamForBot(b.getScoreboardName()) != team) continue;
            // Someone is in contact: the formation gives way to the fight.
            if (b.distanceTo(target) <= CONTACT) return null;
            members.add(b);
        }
        // With fewer than 2 chasing members there is no formation.
        if (members.size() < 2) return null;

        // "Behind" the target as the team sees it: from the target toward the members' centroid.
        double cx = 0, cz = 0;
        for (ServerPlayer b : members) { cx += b.getX(); cz += b.getZ(); }
        cx /= members.size(); cz /= members.size();
        double bx = cx - target.getX(), bz = cz - target.getZ();
        double len = Math.sqrt(bx * bx + bz * bz);
        // When the centroid sits on the target there is no defined "behind" direction.
        if (len < 0.001) return null;
        bx /= len; bz /= len;
        // Rotating (bx, bz) by 90 degrees gives the lateral unit vector.
        double px = -bz, pz = bx;   // unit lateral

        // A rectangle about twice as wide as deep; the nearest members fill the front rank.
        int width = Math.max(2, (int) Math.round(Math.sqrt(members.size() * 2.0)));
        double fx = cx, fz = cz;   // copies for the lambda below
        members.sort(Comparator.comparingDouble(b -> b.distanceToSqr(target)));
        Map<UUID, Vec3> points = new HashMap<>();
        // Rank r takes members r*width up to (r+1)*width-1 of the distance order and stands at
        // depth 2.5 + 2r behind the target.
        for (int r = 0; r * width < members.size(); r++) {
            List<ServerPlayer> rank = new ArrayList<>(members.subList(r * width,
                    Math.min(members.size(), (r + 1) * width)));
            // Each member takes the slot on its own side, so nobody crosses the formation.
            rank.sort(Comparator.comparingDouble(b -> (b.getX() - fx) * px + (b.getZ() - fz) * pz));
            double half = (rank.size() - 1) / 2.0;
            double depth = FRONT + r * SPACING;
            for (int k = 0; k < rank.size(); k++) {
                // Slots are centred on the axis: a rank of 3 has half = 1, giving lateral offsets
                // of -2, 0 and 2.
                double lat = (k - half) * SPACING;
                // Every slot takes the target's Y.
                points.put(rank.get(k).getUUID(), new Vec3(target.getX() + bx * depth + px * lat,
                        target.getY(), target.getZ() + bz * depth + pz * lat));
            }
        }
        return points;
    }
}
