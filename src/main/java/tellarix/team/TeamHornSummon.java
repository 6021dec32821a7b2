package tellarix.team;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.ai.InvisibleSuitUp;
import tellarix.compat.McCompat;

/**
 * Goat-horn summoning for teams configured through {@link TeamTactics}.
 *
 * <p>{@link #onUseItem} reads the horn's instrument: every team whose
 * {@link TeamTactics} is armed with the matching variant (or "any") answers,
 * provided the blower is the team's horn-bearer or no horn-bearer is set.
 * A blow either charges the team at an enemy player in the blower's
 * crosshair, or toggles the team between formed up (following the
 * horn-bearer, the boss or the blower) and standing down.
 *
 * <h3>Re-summon cooldown</h3>
 * A blow inside the cooldown window of its team's last summon is ignored,
 * so a quick double blow can't flip the toggle twice.
 */
public final class TeamHornSummon {

    private TeamHornSummon() {}

    /** The horn variant names (instrument ids without the
     *  {@code _goat_horn} suffix). */
    public static final List<String> VARIANTS = List.of("ponder", "sing", "seek",
            "feel", "admire", "call", "yearn", "dream");

    /** Sentinel: the team honours any horn variant. */
    public static final String ANY = "any";

    /** Minimum gap between two summons of the same team. */
    private static final long RESUMMON_COOLDOWN_MS = 1500L;

    /** team-name (lower) → last summon timestamp. */
    private static final Map<String, Long> lastSummon = new ConcurrentHashMap<>();

    /** team-name (lower) → true while the team is formed up on a horn
     *  (the horn acts as a toggle: re-blow stands the team down). */
    private static final Map<String, Boolean> formedUp = new ConcurrentHashMap<>();

    /** Max distance for reading a blow as a charge at the player the
     *  blower is looking at. */
    private static final double CHARGE_RANGE = 64.0;

    /** Strip namespace, case and the goat-horn suffix from a horn variant
     *  ("minecraft:ponder_goat_horn" → "ponder"). Returns "" for null. */
    public static String normalise(String variant) {
        // Null yields "", which onUseItem reads as "not a goat horn". Only a leading "minecraft:"
        // namespace is stripped, so any other namespace stays. Example: "
        // Minecraft:Ponder_Goat_Horn" becomes "ponder".
        if (variant == null) return "";
        String v = variant.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("minecraft:")) v = v.substring("minecraft:".length());
        if (v.endsWith("_goat_horn")) v = v.substring(0, v.length() - "_goat_horn".length());
        return v;
    }

    /** True when {@code variant} names a goat horn variant — or is
     *  {@link #ANY}. */
    public static boolean isValidVariant(String variant) {
        // A bare "any" and "any_goat_horn" both normalise to ANY and pass.
        String v = normalise(variant);
        return v.equals(ANY) || VARIANTS.contains(v);
    }

    /**
     * Handles a player using an item. Sends orders to every team answering
     * the blown horn and reports each answer to the blower. Always returns
     * false, so the item use itself goes on as usual.
     */
    public static boolean onUseItem(ServerPlayer player, ItemStack stack) {
        if (player == null) return false;
        String blown = normalise(McCompat.instrumentId(stack));
        if (blown.isEmpty()) return false; // not a goat horn

        String who = player.getName().getString();
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            TeamTactics t = team.tactics;
            // Teams with no tactics, or with an empty or blank horn type, never answer.
            if (t == null || !t.hornArmed()) continue;
            // Only the designated horn-bearer may blow; no bearer means anyone may.
            if (t.hornPlayer != null && !t.hornPlayer.isBlank()
                    && !t.hornPlayer.equalsIgnoreCase(who)) continue;
            // hornType is stored as typed, so it is normalised the same way as the blown
            // instrument before the two are compared.
            String want = normalise(t.hornType);
            if (!want.equals(ANY) && !want.equals(blown)) continue;

            // The stamp is taken before the charge or toggle is tried. A blow that orders no bots
            // still blocks this team for the next 1500 ms. Keys are lower-cased team names, the
            // same keys forget() removes.
            long now = System.currentTimeMillis();
            String key = team.getName().toLowerCase(Locale.ROOT);
            Long prev = lastSummon.get(key);
            if (prev != null && now - prev < RESUMMON_COOLDOWN_MS) continue; // anti-spam
            lastSummon.put(key, now);

            // Charge: a blow with an enemy player in the blower's crosshair
            // tasks the team at them instead of toggling the stance.
            ServerPlayer mark = lookedAt(player, team);
            if (mark != null) {
                String order = charge(team, mark, player.level().getServer());
                // A null order means the team has no bots. The blow then falls through to the
                // toggle, which finds no bots either.
                if (order != null) {
                    player.sendSystemMessage(Component.literal("§6♪ §e" + team.getName()
                            + " §7heard the §e" + blown + " §7horn — §cattacking "
                            + order + "§7."));
                    continue;
                }
            }

            Blow blow = toggle(team, who);
            // Zero covers a summon with nobody to order and a stand-down of a team with no bots.
            // Nothing is reported for either.
            if (blow.count() == 0) continue; // no bots answered
            if (!blow.formedUp()) {
                player.sendSystemMessage(Component.literal("§6♪ §e" + team.getName()
                        + " §7heard the §e" + blown + " §7horn — §a"
                        + blow.count() + " §7standing down."));
                continue;
            }
            player.sendSystemMessage(Component.literal("§6♪ §e" + team.getName()
                    + " §7heard the §e" + blown + " §7horn — §a" + blow.count()
                    + " §7forming up on §e" + blow.leader()
                    + " §7(§b" + t.hornFormation.name().toLowerCase(Locale.ROOT) + "§7)."));
        }
        return false;
    }

    /**
     * The live player the blower is aiming at, or null: within
     * {@link #CHARGE_RANGE}, inside a small aim cone, in line of sight and
     * not on the team's own side. The one closest to the aim line wins.
     */
    private static ServerPlayer lookedAt(ServerPlayer blower, TeamManager.BotTeam team) {
        net.minecraft.world.phys.Vec3 eye = blower.getEyePosition();
        net.minecraft.world.phys.Vec3 dir = blower.getViewVector(1.0f);
        ServerPlayer best = null;
        double bestAngle = Double.MAX_VALUE;
        for (ServerPlayer p : blower.level().getServer().getPlayerList().getPlayers()) {
            // Only players in the blower's own level can be marked.
            if (p == blower || p.level() != blower.level() || !p.isAlive() || p.isSpectator()) continue;
            // Aims at the middle of the target's bounding box, measured from the blower's eye.
            net.minecraft.world.phys.Vec3 to = p.position()
                    .add(0, p.getBbHeight() * 0.5, 0).subtract(eye);
            double dist = to.length();
            // Players more than 64 blocks away, or less than 1 block from the eye, are never
            // picked.
            if (dist > CHARGE_RANGE || dist < 1.0) continue;
            // Rounding can push the dot product just past ±1, where acos returns NaN. The clamp
            // keeps the angle defined.
            double angle = Math.toDegrees(Math.acos(
                    Math.max(-1.0, Math.min(1.0, to.normalize().dot(dir)))));
            // The cone allows a sideways offset of 0.9 blocks from the aim line, but is never
            // narrower than 4 degrees. At 5 blocks, atan(0.18) is about 10.2°. From about 12.9
            // blocks on, the 4° floor applies.
            double allow = Math.max(4.0, Math.toDegrees(Math.atan(0.9 / dist)));
            if (angle > allow) continue;
            // The cheap angle tests come first. The line-of-sight ray cast and the team lookup run
            // only for a candidate that would beat the current best.
            if (angle >= bestAngle) continue;
            if (!blower.hasLineOfSight(p)) continue;
            if (onSide(team, p.getScoreboardName())) continue;
            best = p;
            bestAngle = angle;
        }
        return best;
    }

    /** Is this player on the team's own side (full teammate or ally)? */
    private static boolean onSide(TeamManager.BotTeam team, String name) {
        // A player on no team is never on the side.
        TeamManager.BotTeam other = TeamManager.getTeamForMember(name);
        if (other == null) return false;
        // Allies are taken from this team's list only. Whether the other team lists this one back
        // is not checked.
        if (other.getName().equalsIgnoreCase(team.getName())) return true;
        for (String a : team.getAllies()) {
            if (a.equalsIgnoreCase(other.getName())) return true;
        }
        return false;
    }

    /**
     * Charge order: target {@code mark}'s team (or {@code mark} alone when
     * teamless), drop any formation or follow targets, call every bot to
     * arms, rebalance the team's targets and save settings. Returns the order
     * label, or null when the team has no bots.
     */
    private static String charge(TeamManager.BotTeam team, ServerPlayer mark,
                                 net.minecraft.server.MinecraftServer server) {
        if (team.getBotNames().isEmpty()) return null;
        String markName = mark.getScoreboardName();
        TeamManager.BotTeam markTeam = TeamManager.getTeamForMember(markName);
        String order;
        // A mark who is on a team turns the charge onto that whole team, not only the player
        // looked at.
        if (markTeam != null) {
            TeamManager.setTargetTeams(team.getName(), List.of(markTeam.getName()));
            order = "team §e" + markTeam.getName();
        } else {
            TeamManager.setTargets(team.getName(), List.of(markName));
            order = "§e" + markName;
        }
        // dismiss also sets formedUp to false, so the next plain blow summons the team again
        // instead of standing it down.
        if (isFormedUp(team.getName())) {
            // Grouped: drop the formation so every bot closes on the target
            // instead of holding its formation slot.
            dismiss(team);
        } else {
            // A leftover follow target must not override the new assignment.
            for (String botName : team.getBotNames()) {
                BotManager.clearFollowTarget(botName);
            }
        }
        // Without a server the targets are still set, but no bot is called to arms, nothing is
        // rebalanced and nothing is saved.
        if (server != null) {
            for (String botName : team.getBotNames()) {
                ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
                if (bot != null) InvisibleSuitUp.callToArms(bot);
            }
            // Runs after the new targets are set, so a target team with several live members is
            // split across the bots.
            TeamTargetBalancer.rebalance(server, team.getName());
            tellarix.SettingsPersistence.save(server);
        }
        return order;
    }

    /** Result of a stance toggle: {@code formedUp == true} means the team was
     *  summoned onto {@code leader}; false means it stood down. {@code count}
     *  is how many bots were ordered. */
    public record Blow(boolean formedUp, int count, String leader) {}

    /**
     * The horn as a toggle: when {@code team} is formed up on a horn, stand
     * it down; otherwise summon it onto its leader in the horn formation
     * (LINE when the team has no tactics).
     */
    public static Blow toggle(TeamManager.BotTeam team, String blower) {
        if (team == null) return new Blow(false, 0, blower);
        TeamTactics t = team.tactics;
        String key = team.getName().toLowerCase(Locale.ROOT);
        // A stand-down still reports leaderFor, but onUseItem's stand-down message shows only the
        // count.
        if (Boolean.TRUE.equals(formedUp.get(key))) {
            return new Blow(false, dismiss(team), leaderFor(team, blower));
        }
        String leader = leaderFor(team, blower);
        FollowFormation.Type shape = t == null ? FollowFormation.Type.LINE : t.hornFormation;
        // Without tactics the row width is 0, and it is passed on unchanged.
        int size = t == null ? 0 : t.formationSize;
        int n = summon(team, leader, shape, size);
        // The team is marked formed up only when at least one bot was ordered. A summon with no
        // followers leaves the next blow to try summoning again.
        if (n > 0) formedUp.put(key, true);
        return new Blow(true, n, leader);
    }

    /** Who the team forms up on: the horn-bearer first, then the boss,
     *  then the blower. */
    private static String leaderFor(TeamManager.BotTeam team, String blower) {
        TeamTactics t = team.tactics;
        if (t != null) {
            if (t.hornPlayer != null && !t.hornPlayer.isBlank()) return t.hornPlayer;
            if (t.hasBoss()) return t.boss;
        }
        return blower;
    }

    /** Stand the team down to free agents. Returns how many bots were
     *  released. */
    public static int dismiss(TeamManager.BotTeam team) {
        if (team == null) return 0;
        int n = 0;
        for (String botName : team.getBotNames()) {
            // Every listed bot is counted, whether online or not.
            BotManager.clearFollowTarget(botName);
            n++;
        }
        // Stored as false rather than removed. isFormedUp treats the two the same.
        formedUp.put(team.getName().toLowerCase(Locale.ROOT), false);
        TeamFormationOrders.standDown(team.getName());
        return n;
    }

    /** Mark a team stood down and stand down its formation orders, without
     *  touching the bots' follow targets. */
    public static void markStoodDown(String teamName) {
        if (teamName == null) return;
        formedUp.put(teamName.toLowerCase(Locale.ROOT), false);
        TeamFormationOrders.standDown(teamName);
    }

    /** Is this team currently summoned (formed up on a horn)? */
    public static boolean isFormedUp(String teamName) {
        return teamName != null && Boolean.TRUE.equals(formedUp.get(teamName.toLowerCase(Locale.ROOT)));
    }

    /** Mark a team formed up and resume its formation orders. */
    public static void markFormedUp(String teamName) {
        if (teamName == null) return;
        formedUp.put(teamName.toLowerCase(Locale.ROOT), true);
        TeamFormationOrders.resume(teamName);
    }

    /**
     * Order {@code team}'s bots to follow {@code leader} in {@code formation}
     * (LINE when null) and call every online bot to arms. Returns how many
     * bots were ordered (excluding {@code leader} itself).
     */
    public static int summon(TeamManager.BotTeam team, String leader,
                             FollowFormation.Type formation, int rowWidth) {
        if (team == null || leader == null) return 0;
        FollowFormation.Type f = formation == null ? FollowFormation.Type.LINE : formation;
        // Formation orders are resumed before any bot is given a follow target.
        TeamFormationOrders.resume(team.getName());
        int n = 0;
        net.minecraft.server.MinecraftServer server = TellaRix.SERVER;
        for (String botName : team.getBotNames()) {
            if (server != null) {
                ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
                if (bot != null) InvisibleSuitUp.callToArms(bot);
            }
            // A leader who is one of the team's bots is still called to arms, but gets no follow
            // target and is not counted. The name match ignores case.
            if (botName.equalsIgnoreCase(leader)) continue;
            BotManager.setFollowTarget(botName, leader, f, rowWidth);
            n++;
        }
        return n;
    }

    /** Suggestions for the variant argument: "any" plus the eight horn
     *  variants. */
    public static String[] hornSuggestions() {
        // Example: 8 variants give a 9-element array, with "any" first and then the variants in
        // VARIANTS order.
        String[] out = new String[VARIANTS.size() + 1];
        out[0] = ANY;
        for (int i = 0; i < VARIANTS.size(); i++) out[i + 1] = VARIANTS.get(i);
        return out;
    }

    /** Drop horn state for a disbanded team so a recreated namesake starts clean. */
    public static void forget(String teamName) {
        if (teamName == null) return;
        String key = teamName.toLowerCase(Locale.ROOT);
        // Both maps use the lower-cased key used throughout this class.
        lastSummon.remove(key);
        formedUp.remove(key);
    }
}
