package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps player name tags coloured per their team's name tag colour (TeamManager.BotTeam.nameTagColour), falling back to
 * BotSettings.nameTagColour for players outside any team and for team members whose team has no colour assigned. Also marks
 * bots and devs with a tag when the showTags setting is on. Runs from the server tick as a full sweep on a timer, and sweeps
 * straight away after {@link #repaint()}.
 */
public final class NameTagPainter {
    private NameTagPainter() {}

    /** 20 ticks = once a second. */
    private static final int SWEEP_INTERVAL = 20;

    private static int counter = 0;
    private static volatile boolean dirty = false;

    /** Request an immediate sweep. Call this whenever anything that changes a tag changes. */
    public static void repaint() { dirty = true; }

    /** Sweep on a timer (or straight away when dirty). Every tick is cheap: the first line bails when there is nothing to do. */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        // A dirty flag short-circuits before ++counter, so a repaint doesn't advance the timer.
        // Otherwise the counter runs 1 to 19 and returns, and the 20th call sweeps, giving one
        // sweep every 20 ticks.
        if (!dirty && ++counter < SWEEP_INTERVAL) return;
        counter = 0;
        // The flag is cleared before the sweep rather than after, so a repaint() that lands
        // mid-sweep still triggers another sweep next tick.
        dirty = false;
        // Full sweep: every player is re-stamped with its current colour and tag each pass.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) NameTagColour.apply(server, p, colourFor(p), tagFor(p));
    }

    /** Player names that get the dev tag. */
    private static final java.util.Set<String> DEVS = java.util.Set.of("sample_dev1", "sample_dev2", "sample_dev3");

    /**
     * The tag a player's name should carry: BOT for anyone tagged tellarix, DEV for the devs, and only when the showTags
     * setting is on; null means no tag.
     */
    private static NameTagColour.Tag tagFor(ServerPlayer p) {
        // With showTags off, nobody gets a tag, bots included.
        if (!tellarix.BotSettings.showTags) return null;
        if (tellarix.compat.McCompat.tags(p).contains("tellarix")) return NameTagColour.Tag.BOT;
        // The player name is lowercased before lookup, so entries in DEVS must be stored lowercase
        // to match.
        return DEVS.contains(p.getName().getString().toLowerCase(java.util.Locale.ROOT)) ? NameTagColour.Tag.DEV : null;
    }

    /**
     * Which colour a player's name should carry: the colour of the first team that lists the player, if that team has
     * one; otherwise the default BotSettings.nameTagColour.
     */
    private static String colourFor(ServerPlayer p) {
        String name = p.getName().getString();
        for (String teamName : tellarix.team.TeamManager.teamNames()) {
            tellarix.team.TeamManager.BotTeam t = tellarix.team.TeamManager.get(teamName);
            if (t == null || !memberOf(t, name)) continue;
            String c = t.nameTagColour;
            // Break, not continue: only the first team that lists the player decides. A later team
            // with a colour is never consulted.
            if (c == null || "none".equals(c)) break; // member but uncoloured: fall through to the default
            return c;
        }
        return tellarix.BotSettings.nameTagColour;
    }

    /** True iff the name is among the team's bots or players, compared case-insensitively. */
    private static boolean memberOf(tellarix.team.TeamManager.BotTeam t, String name) {
        // Locale.ROOT keeps case folding independent of the server's default locale.
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        for (String b : t.getBotNames()) if (b.toLowerCase(java.util.Locale.ROOT).equals(lower)) return true;
        for (String pl : t.getPlayerNames()) if (pl.toLowerCase(java.util.Locale.ROOT).equals(lower)) return true;
        return false;
    }
}
