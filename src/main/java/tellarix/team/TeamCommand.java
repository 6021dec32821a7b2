/*
 * Static command handlers that read and change the battle orders held in a team's TeamTactics
 * object. Each handler first looks the team up through the private team helper, then validates its
 * arguments before writing any field, so a rejected command leaves the tactics untouched. Handlers
 * that change orders call SettingsPersistence.save with the source's server after writing. Every
 * handler returns 1 on success and 0 after reporting a failure, as Brigadier commands do. The horn
 * handlers bind a player and horn variant to the team, and blowHornNow passes the actual summon to
 * TeamHornSummon.toggle.
 */
package tellarix.team;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;

/**
 * The CLI face of {@link TeamTactics}. Every change is a battle order for the
 * team's bots, persisted immediately.
 */
public final class TeamCommand {

    private TeamCommand() {}

    /**
     * Returns the team or null; on null the failure message has already been sent, so callers only
     * return 0 and never report twice.
     */
    private static TeamManager.BotTeam team(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) source.sendFailure(Component.literal("[TellaRix] No team named '" + name + "'."));
        return t;
    }

    // --- Show orders ---------------------------------------------------

    public static int show(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        TeamTactics tc = t.tactics;
        // The § codes are Minecraft chat colour codes: §e switches to yellow and §r resets the
        // style.
        StringBuilder sb = new StringBuilder("[TellaRix] Battle orders for §e" + name + "§r:");
        // Locale.ROOT keeps the decimal point a dot whatever the server locale, so a speed of 1.5
        // always prints as "1.5x".
        sb.append("\n  formation §e").append(tc.formation.name().toLowerCase(Locale.ROOT))
                .append("§r  size §e").append(tc.formationSize)
                .append("§r  spacing §e").append(String.format(Locale.ROOT, "%.1f", tc.spacing))
                .append("§r  speed §e").append(String.format(Locale.ROOT, "%.1fx", tc.movementSpeed));
        sb.append("\n  boss §e").append(tc.hasBoss() ? tc.boss : "none")
                .append("§r  protect §e").append(tc.protectBoss)
                .append("§r  focusTarget §e").append(tc.focusBossTarget)
                .append("§r  follow §e").append(tc.followBoss);
        sb.append("\n  shields §e").append(tc.shieldBehaviour.name().toLowerCase(Locale.ROOT))
                .append("§r  ranged §e").append(tc.rangedPositioning.name().toLowerCase(Locale.ROOT))
                .append("§r  priority §e").append(tc.targetPriority.name().toLowerCase(Locale.ROOT));
        // The casts truncate toward zero, so a regroup distance of 12.9 is shown as 12.
        sb.append("\n  regroup §e").append((int) tc.regroupDistance)
                .append("§r  maxFromBoss §e").append((int) tc.maxDistanceFromBoss)
                .append("§r  horn §e").append(tc.hornArmed() ? tc.hornType + " by " + tc.hornPlayer : "off");
        // Fixes the text into an immutable string before it goes to sendSuccess, which takes a
        // supplier rather than a finished component.
        String out = sb.toString();
        source.sendSuccess(() -> Component.literal(out), false);
        return 1;
    }

    // --- Formation -----------------------------------------------------

    public static int setFormation(CommandSourceStack source, String name, String shape, int size) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        FollowFormation.Type f = FollowFormation.fromString(shape);
        // A NONE result is accepted only when the user typed one of the none words; any other
        // input that maps to NONE is treated as an unknown shape and rejected.
        if (f == FollowFormation.Type.NONE && !isNoneWord(shape)) {
            source.sendFailure(Component.literal("[TellaRix] Unknown formation '§e" + shape
                    + "§r'. Try: none, " + String.join(", ", FollowFormation.names()) + "."));
            return 0;
        }
        t.tactics.formation = f;
        // A size of 0 or less keeps the current formationSize, so the shape can be changed alone;
        // the reply below then shows the size that is in effect.
        if (size > 0) t.tactics.formationSize = size;
        tellarix.SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + name + "§r formation: §e"
                + f.name().toLowerCase(Locale.ROOT) + "§r (size " + t.tactics.formationSize + ")."), false);
        return 1;
    }

    // --- Boss ----------------------------------------------------------

    /** Empty {@code botName} clears the boss. */
    public static int setBoss(CommandSourceStack source, String name, String botName) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        // Null or blank input clears the boss by storing an empty string rather than null.
        if (botName == null || botName.isBlank()) {
            t.tactics.boss = "";
            tellarix.SettingsPersistence.save(source.getServer());
            source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + name + "§r has no boss."), false);
            return 1;
        }
        // Maps the typed name to the bot's canonical spelling; null means there is no such bot.
        String resolved = BotManager.resolveCanonicalBotName(botName);
        if (resolved == null) {
            source.sendFailure(Component.literal("[TellaRix] No bot named '§e" + botName + "§r'."));
            return 0;
        }
        // Membership is checked case-insensitively, but the canonical spelling from the resolver
        // is what gets stored as boss.
        if (t.getBotNames().stream().noneMatch(n -> n.equalsIgnoreCase(resolved))) {
            source.sendFailure(Component.literal("[TellaRix] §e" + resolved + "§r is not on team §e"
                    + name + "§r. Add it first."));
            return 0;
        }
        t.tactics.boss = resolved;
        tellarix.SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> Component.literal("[TellaRix] §e" + resolved
                + "§r is now the boss of team §e" + name + "§r."), false);
        return 1;
    }

    // --- Goat-horn summon ----------------------------------------------

    /**
     * Binds a player's horn to the team, and optionally chooses which formation
     * it forms up in.
     */
    public static int setHorn(CommandSourceStack source, String name, String player,
                              String variant, String shape) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        // The variant is normalised before validation, but the error message echoes what the user
        // actually typed.
        String v = TeamHornSummon.normalise(variant);
        if (!TeamHornSummon.isValidVariant(v)) {
            source.sendFailure(Component.literal("[TellaRix] '§e" + variant
                    + "§r' is not a goat horn. Try: any, " + String.join(", ", TeamHornSummon.VARIANTS) + "."));
            return 0;
        }
        // An omitted shape yields null, meaning keep the current hornFormation. Unlike
        // setFormation, any shape mapping to NONE is rejected here, so this command cannot set the
        // horn formation to none.
        FollowFormation.Type f = shape != null && !shape.isBlank() ? FollowFormation.fromString(shape) : null;
        if (f == FollowFormation.Type.NONE) {
            source.sendFailure(Component.literal("[TellaRix] '§e" + shape + "§r' is not a formation. Try: "
                    + String.join(", ", FollowFormation.names()) + "."));
            return 0;
        }
        // A null player is stored as an empty string.
        t.tactics.hornPlayer = player == null ? "" : player;
        t.tactics.hornType = v;
        if (f != null) t.tactics.hornFormation = f;
        TeamHornSummon.forget(name);
        tellarix.SettingsPersistence.save(source.getServer());
        // Read after the optional update, so when no shape was given the reply shows the formation
        // kept from before.
        String shown = t.tactics.hornFormation.name().toLowerCase(Locale.ROOT);
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + name + "§r answers §e" + v
                + "§r horns blown by §e" + t.tactics.hornPlayer + "§r \u2014 forming up in §e" + shown + "§r."), false);
        return 1;
    }

    public static int clearHorn(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        // Only the player and variant are cleared; hornFormation is left as it was, so a later
        // setHorn without a shape reuses it.
        t.tactics.hornPlayer = "";
        t.tactics.hornType = "";
        TeamHornSummon.forget(name);
        tellarix.SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + name + "§r no longer answers a horn."), false);
        return 1;
    }

    /** Toggles the horn summon, led by the sending player or else the bound horn player. */
    public static int blowHornNow(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        ServerPlayer who = source.getPlayer();
        // The sending player takes priority over the bound horn player. From the console getPlayer
        // is null, so the bound name is used, and an empty binding is rejected below.
        String leader = who != null ? who.getName().getString() : t.tactics.hornPlayer;
        if (leader == null || leader.isBlank()) {
            source.sendFailure(Component.literal("[TellaRix] Run this as a player, or bind a horn player first."));
            return 0;
        }
        // Nothing is saved here; the toggle result tells whether the bots formed up or stood down
        // and how many were affected.
        TeamHornSummon.Blow blow = TeamHornSummon.toggle(t, leader);
        int n = blow.count();
        if (blow.formedUp()) {
            source.sendSuccess(() -> Component.literal("[TellaRix] §a" + n + "§r bot(s) of team §e" + name
                    + "§r forming up on §e" + blow.leader() + "§r."), false);
        } else {
            source.sendSuccess(() -> Component.literal("[TellaRix] §a" + n
                    + "§r bot(s) of team §e" + name + "§r standing down."), false);
        }
        // Both branches report success, but the command result is 1 only when at least one bot
        // responded.
        return n > 0 ? 1 : 0;
    }

    // --- Toggles --------------------------------------------------------

    /** Boolean battle toggle by short key. */
    public static int setToggle(CommandSourceStack source, String name, String key, boolean value) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        TeamTactics tc = t.tactics;
        // Keys must match exactly in lower case with no trimming, so "ProtectBoss" falls through
        // to the default branch.
        switch (key) {
            case "protectboss"       -> tc.protectBoss = value;
            case "focusbosstarget"   -> tc.focusBossTarget = value;
            case "followboss"        -> tc.followBoss = value;
            case "maintainformation" -> tc.maintainFormation = value;
            case "retreatwhenlow"    -> tc.retreatWhenLow = value;
            // Returns before the save, so an unknown key persists nothing.
            default -> {
                source.sendFailure(Component.literal("[TellaRix] Unknown toggle '" + key + "'."));
                return 0;
            }
        }
        tellarix.SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + name + "§r " + key + ": §e" + value + "§r."), false);
        return 1;
    }

    /**
     * Trims and lower-cases before comparing, so " OFF " counts as a none word; null becomes an
     * empty string and does not.
     */
    private static boolean isNoneWord(String s) {
        String v = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return v.equals("none") || v.equals("off") || v.equals("clear") || v.equals("free");
    }
}
