/*
 * Lists the online human players for the team menus, leaving bots out. For each, it works out
 * whether they belong to the team being edited, to another team, or to none, and returns the list
 * sorted by name.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.team.TeamManager;
import tellarix.util.BotIdentity;

/** Real (human) players for the team menus and roster commands. */
public final class PlayerMenuHelper {
    private PlayerMenuHelper() {}

    /** Where an online human stands relative to the team a menu edits. */
    public enum HumanRowState { ON_THIS_TEAM, ON_OTHER_TEAM, AVAILABLE }

    public record HumanEntry(String name, HumanRowState state) {}

    /** Not one of our bots. */
    public static boolean isRealPlayer(ServerPlayer p) {
        // Whether a player is a bot is decided by BotIdentity alone.
        return !BotIdentity.isBot(p);
    }

    /** Online humans sorted by name (case-insensitive), each with its state for {@code teamName}. */
    public static List<HumanEntry> onlineHumans(MinecraftServer server, String teamName) {
        List<HumanEntry> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!isRealPlayer(p)) continue;
            String name = p.getName().getString();
            // Membership is looked up by the player's display-name string.
            TeamManager.BotTeam t = TeamManager.getTeamForMember(name);
            // Team names are compared ignoring case, so a teamName of "red" matches a team called
            // "Red".
            HumanRowState state = t == null ? HumanRowState.AVAILABLE
                    : t.getName().equalsIgnoreCase(teamName) ? HumanRowState.ON_THIS_TEAM
                    : HumanRowState.ON_OTHER_TEAM;
            out.add(new HumanEntry(name, state));
        }
        // Sorting ignores case, so "alice" comes before "Bob".
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }
}
