/*
 * Turns each team's tactics into follow and attack orders for its bots, and answers the bot AI's
 * questions about formation slots, leashing and regroup distance. Every tenth call of onServerTick
 * walks all teams. For each team it sends teammates to escort the boss and gives them one shared
 * attack target. ESCORTS and LOCKS remember those orders by lowercased bot name, so a release only
 * undoes orders this class gave. State for teams that no longer exist is released and pruned on
 * the same pass, and standDown pauses escorting until the team's escort settings change or resume
 * is called.
 */
package tellarix.team;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.util.BotCommands;

public final class TeamFormationOrders {

  private TeamFormationOrders() {}

  /**
   * onServerTick does work only when the incremented counter is a multiple of this, so one call in
   * ten.
   */
  private static final int INTERVAL = 10;
  private static int tickCounter = 0;
  /**
   * Search radius in blocks around the weakest-enemy centre; it is compared squared, so 32 becomes
   * 1024.
   */
  private static final double WEAKEST_RADIUS = 32.0;

  /**
   * team holds the lowercased team key; boss and bot keep their original spelling for BotManager
   * calls.
   */
  private record Escort(String team, String boss, String bot) {}
  private record Lock(String team, String target, String bot) {}

  /**
   * Keyed by lowercased bot name; only follow orders recorded here are ever cleared by
   * releaseEscort.
   */
  private static final Map<String, Escort> ESCORTS = new ConcurrentHashMap<>();
  /**
   * Team key to the last escort signature applied; when the signature changes, the team's escorts
   * are released and reissued.
   */
  private static final Map<String, String> ESCORT_SIG = new ConcurrentHashMap<>();
  /**
   * Team key to the bot keys already considered under the current signature; a bot is offered an
   * escort at most once until the signature changes.
   */
  private static final Map<String, Set<String>> ESCORT_SEEN = new ConcurrentHashMap<>();
  private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();
  /**
   * Escorting bots that were sent to attack while maintainFormation was off; releaseLock puts them
   * back into formation.
   */
  private static final java.util.Set<String> DETACHED = java.util.concurrent.ConcurrentHashMap.newKeySet();
  /**
   * Team key to the escort signature at stand-down time; applyBossEscort drops the entry once the
   * live signature differs.
   */
  private static final Map<String, String> STOOD_DOWN = new ConcurrentHashMap<>();

  /**
   * Empty when no escort is wanted, otherwise for example boss "Alex", formation F and size 3 give
   * "alex|F|3", so any change to those three settings changes the signature.
   */
  private static String escortSig(TeamTactics tc) {
    boolean want = tc.hasBoss() && tc.followBoss && tc.formation != FollowFormation.Type.NONE;
    return want ? key(tc.boss) + "|" + tc.formation + "|" + tc.formationSize : "";
  }

  public static void standDown(String teamName) {
    TeamManager.BotTeam team = TeamManager.get(teamName);
    if (team != null) {
      // Saving the current signature lets a later tactics change end the stand-down on its own.
      STOOD_DOWN.put(key(team.getName()), escortSig(team.tactics));
    }
  }

  public static void resume(String teamName) {
    if (teamName != null) {
      STOOD_DOWN.remove(key(teamName));
    }
  }

  public static boolean isStoodDown(String teamName) {
    return teamName != null && STOOD_DOWN.containsKey(key(teamName));
  }

  private static ServerPlayer bossPlayer(MinecraftServer server, TeamTactics tc) {
    if (!tc.hasBoss()) {
      return null;
    }
    ServerPlayer b = BotManager.resolvePlayerOrBotByName(server, tc.boss);
    // A dead or unresolved boss counts as no boss, which turns off boss-based targeting and
    // leashing.
    return (b != null && b.isAlive()) ? b : null;
  }

  private static String bossTarget(TeamTactics tc, ServerPlayer boss) {
    // A target tracked by BotManager under the boss's name wins; otherwise a player the boss hit
    // recently is used.
    String t = BotManager.currentTargetName(tc.boss);
    if (t != null) {
      return t;
    }
    LivingEntity hit = boss.getLastHurtMob();
    if (hit instanceof ServerPlayer sp
        && sp.isAlive() && !sp.isSpectator()
        && boss.tickCount - boss.getLastHurtMobTimestamp() < 200) {
      return sp.getName().getString();
    }
    return null;
  }

  private static String key(String s) {
    // Uses the ROOT locale so keys match case-insensitively whatever the server locale; null maps
    // to "".
    return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
  }

  public static void onServerTick(MinecraftServer server) {
    if (++tickCounter % INTERVAL != 0) {
      return;
    }

    // Keys of teams that still exist; anything in the maps below that belongs to another team is
    // stale.
    java.util.Set<String> live = new java.util.HashSet<>();
    for (TeamManager.BotTeam team : TeamManager.allTeams()) {
      live.add(key(team.getName()));
      applyBossEscort(team, team.tactics);
      applyTargets(server, team, team.tactics);
    }

    // Iterates a copy because releaseEscort removes entries from ESCORTS.
    for (Map.Entry<String, Escort> e : new ArrayList<>(ESCORTS.entrySet())) {
      if (!live.contains(e.getValue().team())) {
        releaseEscort(e.getKey());
      }
    }
    for (Map.Entry<String, Lock> e : new ArrayList<>(LOCKS.entrySet())) {
      if (!live.contains(e.getValue().team())) {
        releaseLock(e.getKey());
      }
    }
    // Only team-keyed maps can be pruned this way; the bot-keyed maps were cleaned by the releases
    // above.
    ESCORT_SIG.keySet().retainAll(live);
    ESCORT_SEEN.keySet().retainAll(live);
    STOOD_DOWN.keySet().retainAll(live);
  }

  /**
   * Brings the team's escort orders in line with its current signature, then gives a follow order
   * to any new, free teammate.
   */
  private static void applyBossEscort(TeamManager.BotTeam team, TeamTactics tc) {
    String tk = key(team.getName());

    String base = escortSig(tc);
    String downAt = STOOD_DOWN.get(tk);
    // A stand-down lapses as soon as the boss, formation or size changes, or escorting is turned
    // off.
    if (downAt != null && !downAt.equals(base)) {
      STOOD_DOWN.remove(tk);
      downAt = null;
    }
    boolean want = !base.isEmpty() && downAt == null;
    String sig = want ? base : "";
    // A signature that turned empty also matches this path, which releases every escort of a team
    // that was stood down or disabled.
    if (!sig.equals(ESCORT_SIG.getOrDefault(tk, ""))) {
      for (Map.Entry<String, Escort> e : new ArrayList<>(ESCORTS.entrySet())) {
        if (e.getValue().team().equals(tk)) {
          releaseEscort(e.getKey());
        }
      }
      ESCORT_SEEN.put(tk, java.util.concurrent.ConcurrentHashMap.newKeySet());
      ESCORT_SIG.put(tk, sig);
    }

    for (Map.Entry<String, Escort> e : new ArrayList<>(ESCORTS.entrySet())) {
      if (!e.getValue().team().equals(tk)) {
        continue;
      }
      String bot = e.getValue().bot();
      // Bots that left the team or became the boss lose their escort even when the signature is
      // unchanged.
      if (!TeamManager.isMemberOfTeam(team.getName(), bot) || bot.equalsIgnoreCase(tc.boss)) {
        releaseEscort(e.getKey());
      }
    }

    if (!want) {
      return;
    }
    java.util.Set<String> seen =
        ESCORT_SEEN.computeIfAbsent(tk, k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
    for (String mate : team.getBotNames()) {
      // seen.add runs before the follow check. A mate that already follows someone is therefore
      // marked seen and is not escorted later under this signature, even after it is freed.
      if (mate.equalsIgnoreCase(tc.boss) || !seen.add(key(mate)) || BotManager.getFollowTarget(mate) != null) {
        continue;
      }
      BotManager.setFollowTarget(mate, tc.boss, tc.formation, tc.formationSize);
      ESCORTS.put(key(mate), new Escort(tk, tc.boss, mate));
    }
  }

  private static void releaseEscort(String botKey) {
    // Clearing DETACHED here stops a later releaseLock from rebuilding a formation that no longer
    // exists.
    DETACHED.remove(botKey);
    Escort e = ESCORTS.remove(botKey);
    if (e == null) {
      return;
    }
    String now = BotManager.getFollowTarget(e.bot());
    // The follow order is cleared only if it still points at the boss, so a follow order given
    // elsewhere survives.
    if (now != null && now.equalsIgnoreCase(e.boss())) {
      BotManager.clearFollowTarget(e.bot());
    }
  }

  private static void applyTargets(MinecraftServer server, TeamManager.BotTeam team, TeamTactics tc) {
    // protectBoss overrides targetPriority whenever the boss has a valid attacker; otherwise the
    // priority switch picks.
    ServerPlayer boss = bossPlayer(server, tc);

    String chosen = null;
    if (boss != null && tc.protectBoss) {
      chosen = attackerOf(boss, team);
    }
    if (chosen == null) {
      chosen =
          switch (tc.targetPriority) {
            case INDEPENDENT -> tc.focusBossTarget && boss != null ? bossTarget(tc, boss) : null;
            case BOSS_TARGET -> boss != null ? bossTarget(tc, boss) : null;
            case BOSS_ATTACKER -> boss != null ? attackerOf(boss, team) : null;
            case WEAKEST -> weakestEnemy(server, team, boss);
          };
    }

    // Teammates and members of allied teams are never made the shared target.
    if (chosen != null && TeamManager.isMemberOfTeam(team.getName(), chosen)) {
      chosen = null;
    }
    if (chosen != null && allied(team, chosen)) {
      chosen = null;
    }

    String tk = key(team.getName());
    for (String mate : team.getBotNames()) {
      // The boss bot takes no team orders, except under WEAKEST, where it joins the focus.
      if (mate.equalsIgnoreCase(tc.boss) && tc.targetPriority != TeamTactics.TargetPriority.WEAKEST) {
        continue;
      }
      String mk = key(mate);
      String held = BotManager.getAttackTarget(mate);
      // With no target, every lock the team holds is dropped, which may also send detached bots
      // back to their slots.
      if (chosen == null) {
        releaseLock(mk);
        continue;
      }
      // A bot already on the chosen target is skipped, so the order and its lock are not rewritten
      // each pass.
      if (held != null && chosen.equalsIgnoreCase(held)) {
        continue;
      }
      // With maintainFormation off, an escorting bot that attacks leaves its slot; marking it here
      // lets releaseLock restore the follow.
      if (!tc.maintainFormation && ESCORTS.containsKey(mk)) {
        DETACHED.add(mk);
      }
      BotManager.setAttackTarget(mate, chosen, tc.maintainFormation);
      LOCKS.put(mk, new Lock(tk, chosen, mate));
    }

    // Catches locks held by bots that have since left the team.
    for (Map.Entry<String, Lock> e : new ArrayList<>(LOCKS.entrySet())) {
      if (e.getValue().team().equals(tk) && !TeamManager.isMemberOfTeam(team.getName(), e.getValue().bot())) {
        releaseLock(e.getKey());
      }
    }
  }

  /**
   * True only when the bot's current lock names this target, case-insensitively; a null target
   * gives false.
   */
  public static boolean isTeamOrder(String botName, String target) {
    Lock l = LOCKS.get(key(botName));
    return l != null && target != null && l.target().equalsIgnoreCase(target);
  }

  private static void releaseLock(String botKey) {
    Lock l = LOCKS.remove(botKey);
    if (l == null) {
      return;
    }
    String held = BotManager.getAttackTarget(l.bot());
    // The attack target is cleared only if it is still the locked one, so a target changed
    // elsewhere is kept.
    if (held != null && held.equalsIgnoreCase(l.target())) {
      BotManager.clearAttackTarget(l.bot());
    }

    // A bot that left its escort slot to fight rejoins the formation once the lock ends.
    Escort e = ESCORTS.get(botKey);
    // Follow is restored only if the bot was detached, still has an escort record and is following
    // nobody, and only while the team's formation is not NONE.
    if (DETACHED.remove(botKey) && e != null && BotManager.getFollowTarget(e.bot()) == null) {
      TeamManager.BotTeam team = TeamManager.get(e.team());
      if (team != null && team.tactics.formation != FollowFormation.Type.NONE) {
        BotManager.setFollowTarget(e.bot(), e.boss(), team.tactics.formation, team.tactics.formationSize);
      }
    }
  }

  private static String attackerOf(ServerPlayer boss, TeamManager.BotTeam team) {
    LivingEntity a = boss.getLastHurtByMob();
    // Only a living player who is neither spectator nor creative counts as an attacker.
    if (!(a instanceof ServerPlayer sp) || !sp.isAlive() || sp.isSpectator() || sp.isCreative()) {
      return null;
    }
    String n = sp.getName().getString();
    if (TeamManager.isMemberOfTeam(team.getName(), n) || allied(team, n)) {
      return null;
    }
    return n;
  }

  private static String weakestEnemy(MinecraftServer server, TeamManager.BotTeam team, ServerPlayer boss) {
    // Teammate positions are needed only when there is no boss to centre on.
    List<ServerPlayer> mates = new ArrayList<>();
    if (boss == null) {
      for (String n : team.getBotNames()) {
        ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
        if (p != null && p.isAlive()) {
          mates.add(p);
        }
      }
    }
    // The anchor sets the dimension: the boss, or else the first living tracked bot.
    ServerPlayer anchor = boss != null ? boss : (mates.isEmpty() ? null : mates.get(0));
    if (anchor == null) {
      return null;
    }

    // Search centre: the boss, or the average position of the living team bots.
    double cx;
    double cy;
    double cz;
    if (boss != null) {
      cx = boss.getX();
      cy = boss.getY();
      cz = boss.getZ();
    } else {
      cx = 0;
      cy = 0;
      cz = 0;
      for (ServerPlayer m : mates) {
        cx += m.getX();
        cy += m.getY();
        cz += m.getZ();
      }
      // mates is non-empty here, because an empty list left anchor null and returned above.
      cx /= mates.size();
      cy /= mates.size();
      cz /= mates.size();
    }

    boolean ignoreCreative = team.ignoreCreative;
    boolean targetBots = team.targetBots;
    boolean targetPlayers = team.targetPlayers;
    String best = null;
    double bestHp = Double.MAX_VALUE;
    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
      if (!p.isAlive() || p.isSpectator() || p.level() != anchor.level()) {
        continue;
      }
      if (ignoreCreative && p.isCreative()) {
        continue;
      }
      String n = p.getName().getString();
      if (TeamManager.isMemberOfTeam(team.getName(), n) || allied(team, n)) {
        continue;
      }
      // Players that McCompat.tags reports with "tellarix" count as bots for the targetBots and
      // targetPlayers filters.
      boolean isBot = tellarix.compat.McCompat.tags(p).contains("tellarix");
      if (isBot ? !targetBots : !targetPlayers) {
        continue;
      }
      double dx = p.getX() - cx;
      double dy = p.getY() - cy;
      double dz = p.getZ() - cz;
      // For example a player 33 blocks away gives 1089, which is over 1024, so it is skipped.
      if (dx * dx + dy * dy + dz * dz > WEAKEST_RADIUS * WEAKEST_RADIUS) {
        continue;
      }
      // Absorption hearts count as health; the strict comparison keeps the first player found when
      // totals tie.
      double hp = p.getHealth() + p.getAbsorptionAmount();
      if (hp < bestHp) {
        bestHp = hp;
        best = n;
      }
    }
    return best;
  }

  /**
   * Checks only this team's ally list against the team that name belongs to, so an alliance
   * declared from one side only still counts here.
   */
  private static boolean allied(TeamManager.BotTeam team, String name) {
    TeamManager.BotTeam other = TeamManager.getTeamForMember(name);
    if (other == null) {
      return false;
    }
    for (String a : team.getAllies()) {
      if (a.equalsIgnoreCase(other.getName())) {
        return true;
      }
    }
    return false;
  }

  public static TeamTactics tacticsFor(String botName) {
    TeamManager.BotTeam t = TeamManager.getTeamForBot(botName);
    return t == null ? null : t.tactics;
  }

  public static double regroupDistance(String botName, String followName) {
    TeamTactics tc = tacticsFor(botName);
    if (tc == null || !tc.hasBoss() || !tc.maintainFormation || followName == null) {
      return -1.0;
    }
    // -1 means no regroup distance applies; one applies only while following this team's boss with
    // maintainFormation on.
    return tc.boss.equalsIgnoreCase(followName) ? tc.regroupDistance : -1.0;
  }

  /**
   * Returns the boss when the bot should run back to it, else null. The returning flag adds
   * hysteresis: with maxDistanceFromBoss 20, pulling starts beyond 20 and keeps going until within
   * 16.
   */
  public static ServerPlayer leashTarget(MinecraftServer server, ServerPlayer bot, boolean returning) {
    String name = bot.getScoreboardName();
    TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
    TeamTactics tc = team == null ? null : team.tactics;
    if (tc == null || !tc.hasBoss() || !tc.followBoss || name.equalsIgnoreCase(tc.boss)) {
      return null;
    }
    if (isStoodDown(team.getName())) {
      return null;
    }
    ServerPlayer boss = bossPlayer(server, tc);
    if (boss == null || boss.level() != bot.level()) {
      return null;
    }
    // The floor of 4 keeps the returning threshold at zero or more.
    double limit = Math.max(4.0, tc.maxDistanceFromBoss);
    return bot.distanceTo(boss) > (returning ? limit - 4.0 : limit) ? boss : null;
  }

  /**
   * A slot assignment computed on one server tick; it is reused by every bot of the same group
   * asking on that tick.
   */
  private record SlotPlan(long tick, java.util.Map<String, Integer> index) {}

  private static final java.util.Map<String, SlotPlan> SLOT_PLANS =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Returns the bot's position in group unless ranged positioning applies, in which case archers
   * are moved into the slots chosen by plan.
   */
  public static int slotIndex(
      MinecraftServer server,
      String botName,
      String leaderName,
      List<String> group,
      FollowFormation.Type formation,
      int rowWidth,
      boolean centreTaken) {
    int plain = -1;
    for (int i = 0; i < group.size(); i++) {
      if (group.get(i).equalsIgnoreCase(botName)) {
        plain = i;
        break;
      }
    }
    TeamTactics tc = tacticsFor(botName);
    if (plain < 0
        || tc == null
        || tc.rangedPositioning == TeamTactics.RangedPositioning.ANYWHERE
        || formation == FollowFormation.Type.NONE
        || group.size() < 2) {
      return plain;
    }
    // The key includes the group order, so the same bots listed in a different order get their own
    // plan.
    String k =
        key(leaderName)
            + "|"
            + formation
            + "|"
            + rowWidth
            + "|"
            + tc.rangedPositioning
            + "|"
            + String.join(",", group);
    long tick = server.getTickCount();
    SlotPlan plan = SLOT_PLANS.get(k);
    // The plan is rebuilt at most once per tick per key, and the whole cache is cleared once it
    // holds more than 64 plans.
    if (plan == null || plan.tick() != tick) {
      if (SLOT_PLANS.size() > 64) {
        SLOT_PLANS.clear();
      }
      plan =
          new SlotPlan(
              tick, plan(server, group, formation, rowWidth, tc.rangedPositioning, centreTaken));
      SLOT_PLANS.put(k, plan);
    }
    return plan.index().getOrDefault(key(botName), plain);
  }

  // Sorts slots by rank and hands the last ones to archers.
  private static java.util.Map<String, Integer> plan(
      MinecraftServer server,
      List<String> group,
      FollowFormation.Type formation,
      int rowWidth,
      TeamTactics.RangedPositioning mode,
      boolean centreTaken) {
    int n = group.size();

    // When the centre is taken and the formation reserves it, slot indices are offset by one
    // against a count of n+1, so the ranks match the real positions.
    boolean shift = centreTaken && FollowFormation.reservesCentre(formation);

    double[] rank = new double[n];
    for (int i = 0; i < n; i++) {
      double[] off =
          FollowFormation.localOffset(formation, shift ? i + 1 : i, shift ? n + 1 : n, rowWidth);

      // BEHIND_FRONTLINE sorts by the first offset coordinate in ascending order. Other modes sort
      // by negative distance, so for distances 1, 2, 3 the order is 3, 2, 1 and archers end up in
      // the nearest slots.
      rank[i] =
          mode == TeamTactics.RangedPositioning.BEHIND_FRONTLINE ? off[0]
              : -Math.hypot(off[0], off[1]);
    }
    Integer[] slots = new Integer[n];
    for (int i = 0; i < n; i++) {
      slots[i] = i;
    }
    // Sorting an Integer array is stable, so slots with equal rank keep their index order.
    java.util.Arrays.sort(slots, (a, b) -> Double.compare(rank[a], rank[b]));

    List<String> ordered = new ArrayList<>(n);
    List<String> archers = new ArrayList<>();
    for (String g : group) {
      if (isArcher(server, g)) {
        archers.add(g);
      } else {
        ordered.add(g);
      }
    }
    // Non-archers take the first sorted slots and archers the last, each group keeping its order
    // from group.
    ordered.addAll(archers);

    java.util.Map<String, Integer> out = new java.util.HashMap<>();
    for (int j = 0; j < n; j++) {
      out.put(key(ordered.get(j)), slots[j]);
    }
    return out;
  }

  /**
   * A bot is an archer when its hotbar slots 0 to 8 hold a bow or crossbow and no melee weapon.
   */
  private static boolean isArcher(MinecraftServer server, String name) {
    ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
    if (p == null) {
      return false;
    }
    boolean bow = false;
    boolean melee = false;
    for (int i = 0; i < 9; i++) {
      net.minecraft.world.item.ItemStack st = p.getInventory().getItem(i);
      if (st.isEmpty()) {
        continue;
      }
      if (st.is(net.minecraft.world.item.Items.BOW) || st.is(net.minecraft.world.item.Items.CROSSBOW)) {
        bow = true;
      }
      if (st.is(net.minecraft.tags.ItemTags.SWORDS) || st.is(net.minecraft.tags.ItemTags.AXES)
          || st.is(net.minecraft.tags.ItemTags.SPEARS)
          || st.is(net.minecraft.world.item.Items.MACE) || st.is(net.minecraft.world.item.Items.TRIDENT)) {
        melee = true;
      }
    }
    return bow && !melee;
  }

  /**
   * Returns how many bots resolved, including those for which an unhandled action did nothing.
   * CROUCH toggles sneaking instead of setting it.
   */
  public static int groupAction(MinecraftServer server, String teamName, TeamTactics.GroupAction action) {
    TeamManager.BotTeam team = TeamManager.get(teamName);
    if (team == null) {
      return 0;
    }
    int n = 0;
    for (String botName : team.getBotNames()) {
      ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
      if (bot == null) {
        continue;
      }
      switch (action) {
        case JUMP -> BotCommands.jumpOnce(server, botName);
        case SWING -> bot.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        case WAVE -> {
          bot.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
          BotCommands.jumpOnce(server, botName);
        }
        case CROUCH -> bot.setShiftKeyDown(!bot.isShiftKeyDown());
        default -> {
        }
      }
      n++;
    }
    return n;
  }
}
