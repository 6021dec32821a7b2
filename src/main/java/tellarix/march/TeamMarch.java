/*
 * Keeps team and solo march orders in static maps and advances each marching bot once per server
 * tick. A caller invokes tick for every bot. It finds the bot's march (its solo march first, then
 * its team's) and reads geometry built once per team per tick. It then ends the march, lets a
 * per-bot tunneler dig, or hands the bot a formation goal to chase. Marches begin with start or
 * startSolo and end through stop, stopSolo, arrival or pruning of vanished teams, each of which
 * resets the affected bots' tunnelers. Map keys are lower-cased names, so lookups ignore case.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/** Terrain-aware march (digs when blocked). Solo + team
 *  state; geometry shared via {@link #teamView}. */
public final class TeamMarch {
    /**
     * Team distance to the destination above which marchers sprint; for example, 7 blocks sprints
     * and 6 does not.
     */
    private static final double FORWARD_PULL = 6.0;
    /**
     * Floor of the arrival radius, which is also the radius for a one-bot march; see arriveRadius.
     */
    private static final double SOLO_ARRIVE = 1.6;
    /**
     * Within this horizontal distance a non-centred formation shrinks toward the destination
     * instead of keeping its full spread.
     */
    private static final double FORM_COLLAPSE_DIST = 10.0;
    /**
     * Cap on the arrival radius however many bots march.
     */
    private static final double ARRIVE_TEAM = 4.0;
    /**
     * Height above a fixed destination beyond which it does not count as reached and the tunneler
     * stays engaged.
     */
    private static final double VERTICAL_ARRIVE = 2.0;
    /**
     * Extra blocks the formation anchor leads the centre beyond the deepest slot.
     */
    private static final double WALK_IN_DIST = 6.0;
    /**
     * Marchers farther than this from the front bot are left out of the centroid, so stragglers
     * don't drag it back.
     */
    private static final double PACK_SPREAD = 32.0;

    /**
     * Either a fixed position or a player to follow; the factories set exactly one field, and
     * isPlayer picks which one is used.
     */
    public record Destination(Vec3 pos, String playerName) {
        public static Destination at(Vec3 pos) { return new Destination(pos, null); }
        public static Destination following(String name) { return new Destination(null, name); }
        public boolean isPlayer() { return playerName != null; }
    }

    /** What a team does once its march completes. */
    public record Arrival(Arrival.Kind kind, String target) {
        public enum Kind { HOLD, ATTACK }
        public static Arrival hold()               { return new Arrival(Kind.HOLD, null); }
        /**
         * The target name is handed to BotManager.setAttackTarget for each eligible marcher on
         * arrival.
         */
        public static Arrival attack(String player){ return new Arrival(Kind.ATTACK, player); }
    }

    /**
     * One active march; every field is fixed at creation except arrived and the per-tick view
     * cache.
     */
    public static final class March {
        public final String teamName;
        public final Destination destination;
        public final String dimension;
        public final FollowFormation.Type formation;
        public final int rowWidth;
        /** Stable marching order. Index == formation slot. */
        public final List<String> order;
        public final Arrival arrival;
        /** Once true the march has ended. See {@link #tick}. */
        public boolean arrived = false;

        /**
         * Server tick at which view was built; MIN_VALUE never matches a real tick, so the first
         * teamView call always computes.
         */
        private int viewTick = Integer.MIN_VALUE;
        private TeamView view;

        March(String teamName, Destination destination, String dimension,
              FollowFormation.Type formation, int rowWidth, List<String> order, Arrival arrival) {
            this.arrival = arrival;
            this.teamName    = teamName;
            this.destination = destination;
            this.dimension   = dimension;
            this.formation   = formation;
            this.rowWidth    = rowWidth;
            this.order       = order;
        }
    }

    /**
     * Team marches keyed by lower-cased team name.
     */
    private static final Map<String, March> MARCHES = new HashMap<>();

    /** Solo marches: single-bot entry in the same data model. */
    private static final Map<String, March> SOLO = new HashMap<>();

    /** Per-bot miners; entries only exist while that bot is mining. See {@link #tick}. */
    private static final Map<String, MarchTunneler> DIGGERS = new HashMap<>();

    /**
     * Horizontal distance within which a marcher counts as standing in its slot.
     */
    private static final double SLOT_TOLERANCE = 1.6;

    /**
     * Share of live marchers that must be in their slots for a centred formation to count as
     * formed.
     */
    private static final double FORMED_FRACTION = 0.8;

    private TeamMarch() {}

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    public static March start(TeamManager.BotTeam team, Destination dest, String dimension,
                              FollowFormation.Type formation, int rowWidth, Arrival arrival) {
        // A case-insensitive sorted copy of the roster, so each bot keeps the same slot for the
        // whole march whatever order the team lists it in.
        List<String> order = new ArrayList<>(team.getBotNames());
        order.sort(String.CASE_INSENSITIVE_ORDER);
        March m = new March(team.getName(), dest, dimension, formation, rowWidth, order,
                arrival == null ? Arrival.hold() : arrival);
        // Replaces any earlier march of the same team.
        MARCHES.put(key(team.getName()), m);
        return m;
    }

    public static March startSolo(String botName, Destination dest, String dimension, Arrival arrival) {
        // Formation NONE with a one-name order makes a solo bot walk straight at the destination
        // from slot 0.
        March m = new March(botName, dest, dimension, FollowFormation.Type.NONE, 0,
                List.of(botName), arrival == null ? Arrival.hold() : arrival);
        SOLO.put(key(botName), m);
        return m;
    }

    public static March stopSolo(String botName) {
        March m = SOLO.remove(key(botName));
        // The tunneler is reset as well as removed so it drops any dig in progress.
        MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
        return m;
    }

    public static March getSolo(String botName) {
        return SOLO.get(key(botName));
    }

    public static March stop(String teamName) {
        March m = MARCHES.remove(key(teamName));
        if (m != null) {
            for (String bot : m.order) {
                MarchTunneler d = DIGGERS.remove(key(bot));
                if (d != null) d.reset();
            }
        }
        return m;
    }

    public static March get(String teamName) {
        // Marches of teams that no longer exist are dropped before answering.
        pruneDeadTeams();
        return MARCHES.get(key(teamName));
    }

    /**
     * Counts team marches only; solo marches are not included.
     */
    public static boolean any() {
        return !MARCHES.isEmpty();
    }

    public static List<March> all() {
        pruneDeadTeams();
        return new ArrayList<>(MARCHES.values());
    }

    /**
     * Drives one bot's march step.
     * Returns true if this bot is currently active in a march and the caller
     * should skip its own AI for this tick.
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        // Fast path when nothing marches: a leftover tunneler for this bot is still released, and
        // checking DIGGERS first keeps it cheap.
        if (MARCHES.isEmpty() && SOLO.isEmpty()) {
            if (!DIGGERS.isEmpty()) releaseDigger(bot.getName().getString());
            return false;
        }
        String botName = bot.getName().getString();
        March m = marchFor(botName);
        if (m == null || m.arrived) {
            releaseDigger(botName);
            return false;
        }

        // A bot in a different dimension from the march sits out and runs its own AI.
        if (!bot.level().dimension().identifier().toString().equals(m.dimension)) {
            releaseDigger(botName);
            return false;
        }

        // Null when the destination can't be resolved or no marcher is live. The view is cached
        // per tick, so every bot of the team sees the same geometry.
        TeamView v = teamView(server, m);
        if (v == null) {
            releaseDigger(botName);
            return false;
        }
        Vec3 dest = v.dest();
        List<ServerPlayer> marchers = v.marchers();
        Vec3 centre = v.centre();
        double teamToDest = v.teamToDest();
        ServerPlayer destPlayer = v.destPlayer();
        // canReach is this bot's own sight of a followed player; teamCanReach is true if any
        // marcher sees them, and always true for a fixed position.
        boolean canReach = destPlayer == null || bot.hasLineOfSight(destPlayer);
        boolean teamCanReach = v.teamCanReach();
        Vec3 heading = v.heading();
        float yaw = v.yaw();
        boolean centred = v.centred();
        float shapeYaw = v.shapeYaw();
        boolean atDest = v.atDest();

        // Arrival is decided for the whole team at once. Every live marcher stops and loses its
        // tunneler, and the arrival action fires once because arrived short-circuits later ticks.
        if (atDest && teamCanReach) {
            m.arrived = true;
            for (ServerPlayer p : marchers) {
                String n = p.getName().getString();
                BotCommands.stopMoving(server, n);
                MarchTunneler d = DIGGERS.remove(key(n));
                if (d != null) d.reset();
            }
            fireArrival(server, m);
            // A march with a one-name order is dropped from the solo map; team marches stay in
            // MARCHES with arrived set.
            if (m.order.size() == 1) SOLO.remove(key(m.order.get(0)));
            return true;
        }

        // The anchor leads the pack centre by the deepest slot plus WALK_IN_DIST, capped at the
        // remaining distance. With a deepest slot of 4 and 20 blocks to go, lead is 10; with 7 to
        // go it is 7, which puts the anchor on the destination.
        double lead = Math.min(deepestSlot(m) + WALK_IN_DIST, teamToDest);
        Vec3 anchor = centre.add(heading.scale(lead));
        int slot = slotOf(m, botName);
        // A bot absent from the order snapshot taken at start has no slot and runs its own AI.
        if (slot < 0) {
            releaseDigger(botName);
            return false;
        }
        // Centred formations place slots around the destination using shapeYaw; others place them
        // around the moving anchor facing the heading.
        Vec3 goal = m.formation == FollowFormation.Type.NONE ? dest
                : FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth,
                    centred ? dest : anchor, centred ? shapeYaw : yaw);
        // Slot offsets shrink linearly inside FORM_COLLAPSE_DIST. At 5 blocks keep is 0.5, so a
        // slot 4 blocks to the side of the destination moves to 2.
        if (!centred && teamToDest < FORM_COLLAPSE_DIST) {
            double keep = teamToDest / FORM_COLLAPSE_DIST;
            goal = new Vec3(dest.x + (goal.x - dest.x) * keep, goal.y, dest.z + (goal.z - dest.z) * keep);
        }
        // The goal takes the destination's height, leaving vertical travel to the chase and the
        // tunneler.
        goal = new Vec3(goal.x, dest.y, goal.z);

        double myDist = horiz(bot.position(), dest);
        // Only fixed destinations use this height test.
        boolean above = !m.destination.isPlayer() && bot.getY() - dest.y > VERTICAL_ARRIVE;
        if (!BotSettings.gotoMining) {
            releaseDigger(bot.getScoreboardName());
        } else if ((myDist > arriveRadius(m) || !canReach || above) && digger(bot, server).tick(dest, myDist)) {
            return true;
        }
        chase.accept(goal);
        // Sprinting follows the team's distance rather than the bot's, so the pack changes pace
        // together.
        bot.setSprinting(teamToDest > FORWARD_PULL);
        return true;
    }

    /** Per-team geometry cached per tick, so it is computed once per team
     *  rather than once per bot. */
    private record TeamView(Vec3 dest, List<ServerPlayer> marchers, Vec3 centre,
                            double teamToDest, ServerPlayer destPlayer,
                            boolean teamCanReach, Vec3 heading, float yaw,
                            boolean centred, float shapeYaw, boolean atDest) {}

    /**
     * Builds the TeamView once per server tick. Because view is cleared before any early return, a
     * failed build caches null for the rest of that tick.
     */
    private static TeamView teamView(MinecraftServer server, March m) {
        int now = server.getTickCount();
        if (m.viewTick == now) return m.view;
        m.viewTick = now;
        m.view = null;
        Vec3 dest = destinationPos(server, m);
        if (dest == null) return null;
        List<ServerPlayer> marchers = liveMarchers(server, m);
        if (marchers.isEmpty()) return null;
        // The centre comes from the front cluster, so marchers stuck far behind don't pull the
        // anchor backward.
        Vec3 centre = packCentre(marchers, dest);
        double teamToDest = horiz(centre, dest);
        ServerPlayer destPlayer = m.destination.isPlayer() ? findPlayer(server, m.destination.playerName()) : null;
        boolean teamCanReach = destPlayer == null;
        if (destPlayer != null) {
            for (ServerPlayer p : marchers) {
                if (p.hasLineOfSight(destPlayer)) { teamCanReach = true; break; }
            }
        }
        Vec3 toDest = dest.subtract(centre);
        double flat = Math.sqrt(toDest.x * toDest.x + toDest.z * toDest.z);
        // When the pack is right over the destination, the heading falls back to +Z instead of
        // dividing by a near-zero length.
        Vec3 heading = flat < 0.001 ? new Vec3(0, 0, 1) : new Vec3(toDest.x / flat, 0, toDest.z / flat);
        // A +Z heading gives yaw 0 and a +X heading gives -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.x, heading.z));
        boolean centred = FollowFormation.isCentred(m.formation);
        float shapeYaw = FollowFormation.worldAligned(m.formation) ? 0f : yaw;
        // Centred formations arrive once enough bots stand in their slots; other formations arrive
        // when the centre is within the arrival radius.
        boolean atDest = centred ? formedUp(marchers, m, dest, shapeYaw) : teamToDest <= arriveRadius(m);
        // A fixed destination isn't reached while the pack is still well above it.
        if (!m.destination.isPlayer() && centre.y - dest.y > VERTICAL_ARRIVE) atDest = false;
        m.view = new TeamView(dest, marchers, centre, teamToDest, destPlayer, teamCanReach,
                heading, yaw, centred, shapeYaw, atDest);
        return m.view;
    }

    private static void releaseDigger(String botName) {
        if (DIGGERS.isEmpty()) return;
        MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
    }

    /** The team march this bot belongs to — its own solo march wins. */
    private static March marchFor(String botName) {
        // A solo march overrides the team's march for this bot.
        March solo = SOLO.get(key(botName));
        if (solo != null) return solo;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        return team == null ? null : MARCHES.get(key(team.getName()));
    }

    /** True while the bot is in a march that hasn't arrived yet. */
    public static boolean hasOrder(String botName) {
        if (MARCHES.isEmpty() && SOLO.isEmpty()) return false;
        March m = marchFor(botName);
        return m != null && !m.arrived;
    }

    /** Current world position of the destination, or null if it can't be resolved. */
    public static Vec3 destinationPos(MinecraftServer server, March m) {
        // A fixed position is returned as stored. A followed player yields their live position, or
        // null when they are offline or in another dimension.
        if (!m.destination.isPlayer()) return m.destination.pos();
        ServerPlayer p = findPlayer(server, m.destination.playerName());
        if (p == null) return null;
        if (!p.level().dimension().identifier().toString().equals(m.dimension)) return null;
        return p.position();
    }

    /** Online, alive bots that belong to this march and are in the march dim. */
    private static List<ServerPlayer> liveMarchers(MinecraftServer server, March m) {
        List<ServerPlayer> out = new ArrayList<>(m.order.size());
        for (String n : m.order) {
            ServerPlayer p = findPlayer(server, n);
            if (p == null || !p.isAlive()) continue;
            // Skips bots whose current march is a different one, such as their own solo march.
            if (marchFor(n) != m) continue;
            if (!p.level().dimension().identifier().toString().equals(m.dimension)) continue;
            out.add(p);
        }
        return out;
    }

    private static int slotOf(March m, String botName) {
        for (int i = 0; i < m.order.size(); i++) {
            if (m.order.get(i).equalsIgnoreCase(botName)) return i;
        }
        return -1;
    }

    private static ServerPlayer findPlayer(MinecraftServer server, String name) {
        // Tries an exact name lookup first, then a case-insensitive scan of online players.
        ServerPlayer exact = server.getPlayerList().getPlayerByName(name);
        if (exact != null) return exact;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private static void fireArrival(MinecraftServer server, March m) {
        // HOLD does nothing more; the bots stay where they stopped.
        if (m.arrival == null || m.arrival.kind() == Arrival.Kind.HOLD) return;
        if (m.arrival.kind() == Arrival.Kind.ATTACK) {
            String target = m.arrival.target();
            for (String bot : m.order) {
                // Skips bots now driven by another march and any bot allied with the target.
                if (marchFor(bot) != m) continue;
                if (TeamManager.isAlliedWithBot(bot, target)) continue; // never attack your own
                BotManager.setAttackTarget(bot, target);
            }
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[TellaRix] Team §e" + m.teamName + "§r arrived — attacking §e" + target + "§r."), false);
        }
    }

    /**
     * True when enough marchers sit within SLOT_TOLERANCE of their slot around {@code dest}.
     * {@code yaw} is the shape axis; pass 0 for world-aligned.
     */
    private static boolean formedUp(List<ServerPlayer> marchers, March m, Vec3 dest, float yaw) {
        if (marchers.isEmpty()) return false;
        int inPlace = 0;
        for (ServerPlayer p : marchers) {
            int slot = slotOf(m, p.getName().getString());
            if (slot < 0) continue;
            Vec3 want = FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth, dest, yaw);
            if (horiz(p.position(), want) <= SLOT_TOLERANCE) inPlace++;
        }
        // Needs the ceiling of 80% of live marchers, with a minimum of one: 5 marchers need 4, 3
        // need 3 and 1 needs 1.
        return inPlace >= Math.max(1, (int) Math.ceil(marchers.size() * FORMED_FRACTION));
    }

    /** Deepest slot's distance behind the centre — so the formation
     *  envelops the destination when the centre arrives. */
    private static double deepestSlot(March m) {
        double deepest = 0;
        // At least one slot is scanned even for an empty order; element 0 of localOffset is read
        // as the distance behind the centre.
        int n = Math.max(1, m.order.size());
        for (int i = 0; i < n; i++) {
            double back = FollowFormation.localOffset(m.formation, i, n, m.rowWidth)[0];
            if (back > deepest) deepest = back;
        }
        return deepest;
    }

    private static MarchTunneler digger(ServerPlayer bot, MinecraftServer server) {
        String k = key(bot.getName().getString());
        MarchTunneler d = DIGGERS.get(k);
        // A cached tunneler is replaced when isFor rejects the current player object.
        if (d == null || !d.isFor(bot)) {
            d = new MarchTunneler(bot, server);
            DIGGERS.put(k, d);
        }
        return d;
    }

    private static double arriveRadius(March m) {
        // Grows by 0.6 per name in the order, clamped between SOLO_ARRIVE and ARRIVE_TEAM: 1 bot
        // gives 1.6, 3 give 2.8, and 5 or more give 4.0.
        return Math.max(SOLO_ARRIVE, Math.min(ARRIVE_TEAM, 1.0 + 0.6 * m.order.size()));
    }

    /**
     * Horizontal distance; height is ignored.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Centroid of the marchers clustered on the one nearest {@code dest}. */
    private static Vec3 packCentre(List<ServerPlayer> marchers, Vec3 dest) {
        ServerPlayer front = null;
        double best = Double.POSITIVE_INFINITY;
        for (ServerPlayer p : marchers) {
            double d = horiz(p.position(), dest);
            if (d < best) { best = d; front = p; }
        }
        // Reached only with an empty list. Otherwise the front bot always counts itself, so n is
        // at least one below.
        if (front == null) return dest;
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (ServerPlayer p : marchers) {
            if (horiz(p.position(), front.position()) > PACK_SPREAD) continue;
            x += p.getX(); y += p.getY(); z += p.getZ(); n++;
        }
        return new Vec3(x / n, y / n, z / n);
    }

    public static void pruneDeadTeams() {
        // Iterates over a copy because stop removes entries from MARCHES.
        for (String k : new ArrayList<>(MARCHES.keySet())) {
            if (!teamExists(k)) stop(k);
        }
    }

    private static boolean teamExists(String name) {
        // The name here may be a lower-cased key, so a case-insensitive scan of team names follows
        // the direct lookup.
        if (TeamManager.get(name) != null) return true;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
