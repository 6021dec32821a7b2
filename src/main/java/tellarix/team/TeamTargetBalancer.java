package tellarix.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import tellarix.bot.BotManager;

/**
 * Auto-balancer for teams whose mode is {@code SPECIFIC} or
 * {@code SPECIFIC_TEAMS}: when two or more targets are live, the team's bots
 * are split across them so the sides stay as evenly matched as possible.
 *
 * <h3>The model</h3>
 * <ul>
 *   <li><b>Side</b> — the bots assigned to one target.</li>
 *   <li><b>Power</b> — sum of member {@link BotCombatScoring} scores.</li>
 *   <li><b>Membership</b> — each bot keeps its previous assignment (its pin)
 *       if that target is still a side; otherwise it is placed on a side
 *       with the fewest members.</li>
 * </ul>
 *
 * <h3>The pass</h3>
 * <ol>
 *   <li><b>Slide</b> one bot at a time from the largest side to the smallest
 *       while member counts differ by 2+.</li>
 *   <li><b>Swap</b> — when the power gap between the strongest and weakest
 *       side is at least 15% of the average side power, swap a stronger bot
 *       of the strong side with a weaker bot of the weak side, only if this
 *       cuts the gap by more than 25%. Bounded swap attempts and a per-bot
 *       cooldown stop ping-pong.</li>
 * </ol>
 *
 * <p>The result is written as the team's bot→target assignments
 * ({@link TeamManager.BotTeam#setTargetAssignment}).
 */
public final class TeamTargetBalancer {
    /** Minimum gap between two auto-moves of the same bot before it may be
     *  swapped again (ms). */
    private static final long MOVE_COOLDOWN_MS = 10_000L;
    /** Swaps only fire when the power gap reaches this fraction of the avg side power. */
    private static final double GEAR_GAP = 0.15;
    /** Max swaps attempted per pass. */
    private static final int MAX_SWAPS_PER_PASS = 2;
    /** Weight of travel distance (per block) when choosing which bot to move.
     *  Small on purpose — balance dominates. */
    private static final double TRAVEL_WEIGHT = 0.05;

    /** Per-bot (lower-case name) last auto-move time (ms). */
    private static final Map<String, Long> LAST_MOVED = new HashMap<>();

    private TeamTargetBalancer() {}

    /** Rebalance every team. */
    public static synchronized void rebalanceAll(MinecraftServer server) {
        // Java monitors are reentrant, so rebalance can take the class lock again while this
        // method holds it.
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            rebalance(server, team.getName());
        }
    }

    /** Rebalance every team that is in a split-target mode or still holds
     *  bot target assignments. */
    public static synchronized void tick(MinecraftServer server) {
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            boolean splits = team.getMode() == TeamManager.TargetMode.SPECIFIC
                    || team.getMode() == TeamManager.TargetMode.SPECIFIC_TEAMS;
            // Teams with leftover assignments are rebalanced too, so the
            // assignments get cleared once they no longer apply.
            if (!splits && team.getBotTargetAssignments().isEmpty()) continue;
            // Teams with leftover assignments are rebalanced even outside the split modes. With
            // fewer than two resolved targets, the pass clears those assignments.
            rebalance(server, team.getName());
        }
    }

    /**
     * Every entry point is static synchronized, and that lock is what guards the plain HashMap
     * LAST_MOVED.
     */
    public static synchronized void rebalance(MinecraftServer server, String teamName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) return;

        // Gather this team's live combat bots.
        List<ServerPlayer> live = new ArrayList<>();
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            // Dead or spectating bots neither take a side nor keep their old assignment.
            if (bot == null || !bot.isAlive() || bot.isSpectator()) continue;
            live.add(bot);
        }
        if (live.isEmpty()) {
            team.clearTargetAssignments();
            return;
        }

        // Balance within the level holding the most live bots; bots and
        // targets in other levels are left out.
        Map<Level, Integer> perLevel = new HashMap<>();
        for (ServerPlayer b : live) perLevel.merge(b.level(), 1, Integer::sum);
        // When two levels hold the same number of bots, the winner depends on HashMap iteration
        // order, which is not fixed.
        Level home = Collections.max(perLevel.entrySet(), Map.Entry.comparingByValue()).getKey();
        List<ServerPlayer> targetPlayers = new ArrayList<>();
        for (ServerPlayer t : resolveTargetPlayers(server, team)) {
            if (t.level() == home) targetPlayers.add(t);
        }
        // Fewer than two targets in the home level clears every assignment, even if other levels
        // hold more targets.
        if (targetPlayers.size() < 2) {
            team.clearTargetAssignments();
            return; // single/no target: no split
        }
        List<String> targets = new ArrayList<>();
        // Assignments store these display names. Pins are matched against them ignoring case.
        for (ServerPlayer t : targetPlayers) targets.add(t.getName().getString());

        List<ScoredBot> bots = new ArrayList<>();
        for (ServerPlayer b : live) {
            if (b.level() != home) continue;
            double[] d = new double[targetPlayers.size()];
            for (int i = 0; i < d.length; i++) d[i] = b.distanceTo(targetPlayers.get(i));
            bots.add(new ScoredBot(b.getScoreboardName(), BotCombatScoring.score(b), d));
        }
        if (bots.isEmpty()) {
            team.clearTargetAssignments();
            return;
        }

        // Seat each bot on a target side: an existing assignment (its pin) wins.
        int n = targets.size();
        Map<String, Integer> sideOf = new HashMap<>();
        Map<String, String> old = team.getBotTargetAssignments();
        List<ScoredBot> unplaced = new ArrayList<>();
        for (ScoredBot sb : bots) {
            // A pin counts only while its target is among this pass's resolved targets. Otherwise
            // the bot is placed afresh.
            int side = indexOfTarget(targets, pinOf(old, sb.name));
            if (side >= 0) sideOf.put(sb.name, side);
            else unplaced.add(sb);
        }
        // Place unpinned bots, strongest first.
        int[] count = new int[n];
        double[] power = new double[n];
        for (ScoredBot sb : bots) {
            Integer s = sideOf.get(sb.name);
            if (s != null) { count[s]++; power[s] += sb.power; }
        }
        // Strongest first, so heavy bots are spread over the emptiest sides before lighter ones
        // fill in.
        unplaced.sort((a, b) -> Double.compare(b.power, a.power)); // strongest picks first
        for (ScoredBot sb : unplaced) {
            int s = placeSide(sb, count, power);
            sideOf.put(sb.name, s);
            count[s]++;
            power[s] += sb.power;
        }

        long now = System.currentTimeMillis();

        // 1) Slide — balance member COUNTS (2+ difference). Moves the bot from
        //    the largest side whose power is closest to half the power gap,
        //    with travel to the smaller side as a small penalty. Ignores the
        //    cooldown.
        for (int guard = 0; guard < bots.size(); guard++) {
            // Ties go to the lowest index, which is the alphabetically first target.
            int big = 0, small = 0;
            for (int i = 1; i < n; i++) {
                if (count[i] > count[big]) big = i;
                if (count[i] < count[small]) small = i;
            }
            // Equal counts give big == small and stop the loop here. The guard allows at most one
            // move per bot.
            if (count[big] - count[small] <= 1) break;
            // Moving a bot of power p shrinks the gap by 2p, so p = gap/2 would close it. Example:
            // sides of 40 and 10 give want 15. A 14-power bot 8 blocks from the small side scores
            // 1 + 0.05×8 = 1.4. If the small side is the stronger one, want is negative and the
            // weakest bot of the big side is taken.
            double want = (power[big] - power[small]) / 2.0;
            ScoredBot pick = null;
            double pickScore = Double.MAX_VALUE;
            for (ScoredBot sb : bots) {
                if (sideOf.get(sb.name) != big) continue;
                double score = Math.abs(sb.power - want) + TRAVEL_WEIGHT * sb.dist[small];
                if (score < pickScore) { pickScore = score; pick = sb; }
            }
            if (pick == null) break;
            sideOf.put(pick.name, small);
            count[big]--; count[small]++; power[big] -= pick.power; power[small] += pick.power;
            // Slid bots are stamped, so the swap step skips them in this pass and for the next 10
            // s.
            LAST_MOVED.put(pick.name.toLowerCase(Locale.ROOT), now);
        }

        // 2) Swap — the power gap is at least 15% of the average side power.
        for (int swaps = 0; swaps < MAX_SWAPS_PER_PASS; swaps++) {
            int strong = 0, weak = 0;
            for (int i = 1; i < n; i++) {
                if (power[i] > power[strong]) strong = i;
                if (power[i] < power[weak]) weak = i;
            }
            // Only the strongest and weakest sides are compared. Sides in between are ignored.
            double gap = power[strong] - power[weak];
            double avg = 0; for (double p : power) avg += p; avg /= n;
            // Stops when all sides are equal, when the average power is zero or below, or when the
            // gap is under 15% of the average. Example: powers 50 and 40 give avg 45 and threshold
            // 6.75. The gap of 10 exceeds that, so a swap is tried.
            if (strong == weak || avg <= 0 || gap < GEAR_GAP * avg) break;
            // Find the swap (cooldown-eligible bots only) that leaves the
            // least gap, with extra travel as a small penalty. A swap must
            // cut the gap by more than 25%.
            ScoredBot bestA = null, bestB = null;
            double bestGap = gap;
            for (ScoredBot a : bots) {
                if (sideOf.get(a.name) != strong || recentlyMoved(a.name, now)) continue;
                for (ScoredBot b : bots) {
                    if (sideOf.get(b.name) != weak || recentlyMoved(b.name, now)) continue;
                    double d = a.power - b.power;
                    if (d <= 0) continue; // the stronger side must give up the stronger bot
                    // Trading a for b moves d from the strong side to the weak side, changing the
                    // gap by 2d. Example: gap 20, a = 12, b = 5 gives d = 7 and a new gap of 6,
                    // under the 15 limit.
                    double newGap = Math.abs(gap - 2 * d);
                    // Extra distance both bots travel compared with staying put.
                    double travel = (a.dist[weak] + b.dist[strong])
                            - (a.dist[strong] + b.dist[weak]);
                    // Extra travel only adds a penalty. A swap that shortens travel gets no bonus.
                    double score = newGap + TRAVEL_WEIGHT * Math.max(0, travel);
                    // bestGap starts as the current gap, so the penalised score must also beat it.
                    if (newGap < gap * 0.75 && score < bestGap) {
                        bestGap = score; bestA = a; bestB = b;
                    }
                }
            }
            if (bestA == null) break; // no improving, cooldown-eligible swap
            sideOf.put(bestA.name, weak);
            sideOf.put(bestB.name, strong);
            // A swap leaves member counts unchanged; only powers move.
            power[strong] += bestB.power - bestA.power;
            power[weak] += bestA.power - bestB.power;
            LAST_MOVED.put(bestA.name.toLowerCase(Locale.ROOT), now);
            LAST_MOVED.put(bestB.name.toLowerCase(Locale.ROOT), now);
        }

        // Publish: replace the assignments with each balanced bot's side.
        team.clearTargetAssignments();
        for (ScoredBot sb : bots) {
            team.setTargetAssignment(sb.name, targets.get(sideOf.get(sb.name)));
        }

        // Cooldown-map hygiene (bots that disconnected for good).
        if (LAST_MOVED.size() > 4096) LAST_MOVED.values().removeIf(t -> now - t > MOVE_COOLDOWN_MS);
    }

    /**
     * Is {@code name} one of {@code team}'s targets while two or more
     * targets are currently resolvable? False for a null team or name.
     */
    public static synchronized boolean isSplitTarget(MinecraftServer server,
                                                     TeamManager.BotTeam team, String name) {
        if (team == null || name == null) return false;
        // Counts live targets in every level, not only the home level that rebalance uses.
        List<String> targets = resolveTargets(server, team);
        return targets.size() >= 2 && indexOfTarget(targets, name) >= 0;
    }

    /** The names of a team's live target players. */
    private static List<String> resolveTargets(MinecraftServer server, TeamManager.BotTeam team) {
        List<String> out = new ArrayList<>();
        for (ServerPlayer p : resolveTargetPlayers(server, team)) {
            out.add(p.getName().getString());
        }
        return out;
    }

    /**
     * Resolve a team's targets to live players, sorted by name: the named
     * targets (players, else tracked bots) in {@code SPECIFIC} mode, or every
     * online member of a targeted, non-allied team in {@code SPECIFIC_TEAMS}
     * mode.
     */
    private static List<ServerPlayer> resolveTargetPlayers(MinecraftServer server, TeamManager.BotTeam team) {
        List<ServerPlayer> out = new ArrayList<>();
        if (team.getMode() == TeamManager.TargetMode.SPECIFIC) {
            for (String name : team.getTargetNames()) {
                ServerPlayer p = BotManager.resolveNonBotPlayerByName(server, name);
                // A non-bot player with the name is preferred. A tracked bot of that name is the
                // fallback.
                if (p == null) p = BotManager.resolveTrackedBotPlayer(server, name);
                addIfLive(out, p, team.ignoreCreative);
            }
        } else if (team.getMode() == TeamManager.TargetMode.SPECIFIC_TEAMS) {
            java.util.Set<String> wanted = new java.util.HashSet<>();
            for (String t : team.getTargetTeamNames()) wanted.add(t.toLowerCase(Locale.ROOT));
            java.util.Set<String> allies = new java.util.HashSet<>();
            for (String a : team.getAllies()) allies.add(a.toLowerCase(Locale.ROOT));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                TeamManager.BotTeam theirs = TeamManager.getTeamForMember(p.getScoreboardName());
                // This team's own members are never targets, even if it names itself.
                if (theirs == null || theirs == team) continue;
                String key = theirs.getName().toLowerCase(Locale.ROOT);
                // An ally is skipped even when it is also a targeted team.
                if (!wanted.contains(key) || allies.contains(key)) continue;
                addIfLive(out, p, team.ignoreCreative);
            }
        }
        // Name order fixes the side index of each target for a given target set. The lowest-index
        // tie-breaks depend on it.
        out.sort(Comparator.comparing(p -> p.getName().getString()));
        return out;
    }

    private static void addIfLive(List<ServerPlayer> out, ServerPlayer p, boolean ignoreCreative) {
        if (p == null || !p.isAlive() || p.isSpectator()) return;
        if (ignoreCreative && p.isCreative()) return;
        // A duplicate entry would open two sides for one player, so repeats are dropped.
        if (!out.contains(p)) out.add(p);
    }

    /** The previous assignment of one bot (its pin), matched case-insensitively. */
    private static String pinOf(Map<String, String> pins, String botName) {
        for (Map.Entry<String, String> e : pins.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(botName)) return e.getValue();
        }
        return null;
    }

    /** Placement side for one bot among the sides holding the minimum member
     *  count: the nearest one, unless it outpowers the weakest one by more
     *  than the gear gap — then the weakest. */
    private static int placeSide(ScoredBot sb, int[] count, double[] power) {
        int min = Integer.MAX_VALUE;
        for (int c : count) min = Math.min(min, c);
        int nearest = -1, weakest = -1;
        double avg = 0; for (double p : power) avg += p; avg /= power.length;
        for (int i = 0; i < count.length; i++) {
            if (count[i] != min) continue;
            if (nearest < 0 || sb.dist[i] < sb.dist[nearest]) nearest = i;
            // The 1e-6 margin keeps the earlier index when powers are nearly equal.
            if (weakest < 0 || power[i] < power[weakest] - 1e-6) weakest = i;
        }
        // max(avg, 1.0) keeps the threshold at 0.15 or more when the sides hold little or no
        // power. Example: with two sides of power 30 and 10, avg is 20 and the threshold 3. The
        // gap of 20 exceeds it, so the bot joins the weaker side even if the other is nearer.
        return (power[nearest] - power[weakest] > GEAR_GAP * Math.max(avg, 1.0)) ? weakest : nearest;
    }

    private static boolean recentlyMoved(String botName, long now) {
        Long t = LAST_MOVED.get(botName.toLowerCase(Locale.ROOT));
        // A bot with no recorded move never counts as recently moved.
        return t != null && now - t < MOVE_COOLDOWN_MS;
    }

    private static int indexOfTarget(List<String> targets, String pinned) {
        if (pinned == null) return -1;
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).equalsIgnoreCase(pinned)) return i;
        }
        return -1;
    }

    /** A bot with its combat power and per-target distances. */
    private record ScoredBot(String name, double power, double[] dist) {}
}
