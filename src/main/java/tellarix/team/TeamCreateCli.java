/*
 * Command handlers and tab-completion suggesters for editing which bots and human players belong
 * to a team. Each bot change copies the team's current names into a LinkedHashSet, checks
 * membership case-insensitively, and writes the whole set back through TeamManager.setTeamBots.
 * Player changes use TeamManager's add and remove calls instead. Every successful change then
 * calls persist, which saves settings through the source's server. show, addBot and the clear
 * handlers create the team when it is missing, while removeBot and removePlayer fail on an unknown
 * team.
 */
package tellarix.team;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.gui.PlayerMenuHelper;

/** CLI helpers for {@code /tellarix team create ...} (bots/players configuration). */
public final class TeamCreateCli {
    private TeamCreateCli() {}

    public static CompletableFuture<Suggestions> suggestBots(CommandSourceStack source, SuggestionsBuilder builder) {
        // Sorts a copy case-insensitively, so suggestions appear alphabetically regardless of
        // capitalisation.
        List<String> names = new ArrayList<>(BotManager.getBotNames());
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static CompletableFuture<Suggestions> suggestOnlineHumans(CommandSourceStack source, SuggestionsBuilder builder) {
        MinecraftServer server = source.getServer();
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Offers only players that PlayerMenuHelper.isRealPlayer accepts and that are not
            // spectating.
            if (PlayerMenuHelper.isRealPlayer(p) && !p.isSpectator()) names.add(p.getName().getString());
        }
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static int show(CommandSourceStack source, String teamName) {
        // Creating the team first means show lists an empty roster for a new name instead of
        // failing; the null check only guards the lookup that follows.
        TeamManager.getOrCreate(teamName);
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) return 0;
        // Empty lists print a dark-grey "(none)", and names are joined with grey commas.
        String bots = team.getBotNames().isEmpty()
                ? "§8(none)"
                : "§f" + String.join("§7, §f", team.getBotNames());
        String players = team.getPlayerNames().isEmpty()
                ? "§8(none)"
                : "§f" + String.join("§7, §f", team.getPlayerNames());
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + teamName + "§r roster:"), false);
        source.sendSuccess(() -> Component.literal("  bots = " + bots), false);
        source.sendSuccess(() -> Component.literal("  players = " + players), false);
        source.sendSuccess(() -> Component.literal(
                "§8Use §e/tellarix team create " + teamName
                        + " addbot/removebot/addplayer/removeplayer§8."), false);
        return 1;
    }

    public static int addBot(CommandSourceStack source, String teamName, String botName) {
        // A bot counts as known if a current bot name matches case-insensitively or BotManager
        // tracks the name.
        if (!isKnownBot(botName)) {
            source.sendFailure(Component.literal("[TellaRix] No bot named '§e" + botName + "§r'. Spawn it first with §e/tellarix spawn§r."));
            return 0;
        }
        TeamManager.BotTeam team = TeamManager.getOrCreate(teamName);
        // The LinkedHashSet keeps the existing order and appends the new bot at the end.
        Set<String> bots = new LinkedHashSet<>(team.getBotNames());
        // Duplicates are caught case-insensitively: adding "steve" fails when "Steve" is already
        // listed.
        if (containsIgnoreCase(bots, botName)) {
            source.sendFailure(Component.literal("[TellaRix] §e" + botName + "§r is already on team §e" + teamName + "§r."));
            return 0;
        }
        // Stores the canonical spelling when a current bot matches, otherwise the trimmed input;
        // for example, a tracked bot typed as "alex " is stored as "alex".
        bots.add(resolveBotName(botName));
        TeamManager.setTeamBots(teamName, bots);
        BotManager.clearFollowTarget(resolveBotName(botName));
        persist(source);
        // The reply echoes the name as typed, not the resolved spelling that was stored.
        source.sendSuccess(() -> Component.literal("[TellaRix] Added bot §e" + botName + "§r to team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int removeBot(CommandSourceStack source, String teamName, String botName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        Set<String> bots = new LinkedHashSet<>(team.getBotNames());
        // The stored spelling is used for removal, because Set.remove matches exact case.
        String existing = findIgnoreCase(bots, botName);
        if (existing == null) {
            source.sendFailure(Component.literal("[TellaRix] §e" + botName + "§r is not on team §e" + teamName + "§r."));
            return 0;
        }
        bots.remove(existing);
        TeamManager.setTeamBots(teamName, bots);
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Removed bot §e" + existing + "§r from team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int addPlayer(CommandSourceStack source, String teamName, String playerName) {
        if (playerName == null || playerName.isBlank()) {
            source.sendFailure(Component.literal("[TellaRix] Player name cannot be empty."));
            return 0;
        }
        TeamManager.BotTeam other = TeamManager.getTeamForMember(playerName);
        // Rejects a player who is already on a different team; re-adding to the same team passes,
        // since the team names are compared case-insensitively.
        if (other != null && !other.getName().equalsIgnoreCase(teamName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] §e" + playerName + "§r is on team §e" + other.getName()
                            + "§r. Remove them there first, or use §e/tellarix team leave§r."));
            return 0;
        }
        ServerPlayer live = BotManager.resolveNonBotPlayerByName(source.getServer(), playerName);
        // Uses the exact name of an online non-bot player when one matches, otherwise the trimmed
        // input, so offline players can still be added.
        String resolved = live != null ? live.getName().getString() : playerName.strip();
        TeamManager.addPlayerToTeam(teamName, resolved);
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Added player §e" + resolved + "§r to team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int removePlayer(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        String existing = findIgnoreCase(team.getPlayerNames(), playerName);
        if (existing == null) {
            source.sendFailure(Component.literal("[TellaRix] §e" + playerName + "§r is not on team §e" + teamName + "§r."));
            return 0;
        }
        TeamManager.removePlayerFromTeam(teamName, existing);
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Removed player §e" + existing + "§r from team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int clearBots(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        // Works on any name: a missing team is created and left empty.
        TeamManager.setTeamBots(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Cleared all bots from team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int clearPlayers(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        TeamManager.setTeamPlayers(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Cleared all players from team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int clearRoster(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        // Both lists are emptied before a single save.
        TeamManager.setTeamBots(teamName, List.of());
        TeamManager.setTeamPlayers(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> Component.literal("[TellaRix] Cleared full roster for team §e" + teamName + "§r."), false);
        return 1;
    }

    private static void persist(CommandSourceStack source) {
        SettingsPersistence.save(source.getServer());
    }

    private static boolean isKnownBot(String name) {
        return BotManager.getBotNames().stream().anyMatch(n -> n.equalsIgnoreCase(name))
                || BotManager.isTrackedBotName(name);
    }

    private static String resolveBotName(String name) {
        // The first case-insensitive match in BotManager's list wins.
        for (String n : BotManager.getBotNames()) {
            if (n.equalsIgnoreCase(name)) return n;
        }
        return name.strip();
    }

    private static boolean containsIgnoreCase(Set<String> set, String query) {
        return findIgnoreCase(set, query) != null;
    }

    private static String findIgnoreCase(Set<String> set, String query) {
        // A null query finds nothing and null entries are skipped; the stored spelling is returned
        // so callers can act on the exact element.
        if (query == null) return null;
        for (String s : set) {
            if (s != null && s.equalsIgnoreCase(query)) return s;
        }
        return null;
    }
}
