// Stand-in for the Paper/Minecraft host (not the real server): scoreboard teams; an entry (player name) is in at most one team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the game's scoreboard, adding teams or entries raises no change callbacks.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(name);
        teams.put(name, t);
        return t;
    }

    public PlayerTeam getPlayersTeam(String entry) { return teamsByPlayer.get(entry); }

    /** Moves an entry into a team (leaving any other first). */
    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(entry);
        if (old != null) removePlayerFromTeam(entry, old);
        teamsByPlayer.put(entry, team);
        return team.getPlayers().add(entry);
    }

    public void removePlayerFromTeam(String entry, PlayerTeam team) {
        if (getPlayersTeam(entry) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(entry);
        team.getPlayers().remove(entry);
    }
}
