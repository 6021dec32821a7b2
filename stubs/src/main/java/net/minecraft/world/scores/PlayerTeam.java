// Stand-in for the Paper/Minecraft host (not the real server): a scoreboard team: members, colour, prefix and suffix.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Optional<TeamColor> color = Optional.empty();
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    public void setPlayerPrefix(Component c) { this.playerPrefix = c == null ? Component.empty() : c; }
    public Optional<TeamColor> getColor() { return color; }
    public void setColor(Optional<TeamColor> c) { this.color = c; }
    public void setSeeFriendlyInvisibles(boolean b) { this.seeFriendlyInvisibles = b; }
    public Collection<String> getPlayers() { return players; }

}
