// Stand-in for the Paper/Minecraft host (not the real server): a scoreboard team: members, colour and prefix (its see-invisibles flag only shows on a client, and there is none here).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private Component prefix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Component getPlayerPrefix() { return prefix; }
    public void setPlayerPrefix(Component c) { this.prefix = c; }
    public Optional<TeamColor> getColor() { return color; }
    public void setColor(Optional<TeamColor> c) { this.color = c; }
    /**
     * Dropped, so nothing can read it back, where the game's team stores it.
     */
    public void setSeeFriendlyInvisibles(boolean b) {}
    public Collection<String> getPlayers() { return players; }
}
