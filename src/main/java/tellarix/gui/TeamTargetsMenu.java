/*
 * Lets a viewer set which players and teams a team attacks, and how it picks them. Each render
 * reads the team from TeamManager. It lists online non-members plus already hunted names, and
 * every other team, and remembers both lists in slot order. A click maps its slot back through
 * those lists and writes a whole new target set, or the next mode, through TeamManager. Then it
 * saves the settings, re-renders and pushes all slots to the client.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.SettingsPersistence;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Who a team goes after on its own.
 * <pre>
 *   4      Target mode (left: next, right: previous)
 *   9-35   Players to hunt: everyone online off this team, plus the hunted ones offline
 *   36-44  Enemy teams
 * </pre>
 * Hunting a player sets the mode to specific players, marking an enemy team sets it to specific
 * teams, and clearing the last one sets it to none (as TeamManager does).
 */
public final class TeamTargetsMenu extends VexMenu {

    private static final int SIZE = 54;
    private static final int SLOT_MODE = 4;
    /**
     * Half-open ranges: 27 player slots (9-35) and 9 team slots (36-44).
     */
    private static final int PLAYERS_FROM = 9, PLAYERS_TO = 36;
    private static final int TEAMS_FROM = 36, TEAMS_TO = 45;

    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final MinecraftServer server;
    private final String teamName;
    /**
     * The names in slot order from the last render. vexClicked reads them, so a click always
     * refers to what the viewer saw.
     */
    private List<String> players = List.of();
    private List<String> teams = List.of();

    /**
     * Unlike TeamSettingsMenu, callers build this directly and must supply the server.
     */
    public TeamTargetsMenu(int containerId, Inventory playerInventory, MinecraftServer server, String teamName) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.teamName = teamName;
        render();
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
    }

    private void render() {
        ItemStack filler = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Every slot is reset first, so entries that left the lists don't linger.
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            container.setItem(22, KitListMenu.makeItem(Items.BARRIER, "§cTeam §e" + teamName + "§c no longer exists"));
            return;
        }
        // Shows the mode only. Clicks on slot 4 cycle it through TeamSettingRows.cycle.
        container.setItem(SLOT_MODE, KitListMenu.makeItem(Items.CROSSBOW,
                "§6Target mode: §e" + TeamSettingRows.pretty(team.getMode().name()),
                "§7None: the team only fights back.",
                "§7All Players: every player off the team.",
                "§7Specific: the hunted players below.",
                "§7Specific Teams: the enemy teams below.",
                "§8Left: next · Right: previous"));

        // A case-insensitive set merges names that differ only in case and sorts them. For
        // example, "alex" and "Alex" give one entry, the spelling added first.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Only online players who aren't on this team are offered.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String n = p.getName().getString();
            if (!TeamManager.isMemberOfTeam(team.getName(), n)) names.add(n);
        }
        // Hunted names are always added, so offline targets stay visible and can be cleared.
        names.addAll(team.getTargetNames());
        players = new ArrayList<>(names);
        // At most 27 players are drawn. Names past that have no slot and can't be clicked.
        for (int i = 0; i < PLAYERS_TO - PLAYERS_FROM && i < players.size(); i++) {
            String n = players.get(i);
            boolean hunted = TeamManager.targetNamesContains(team.getTargetNames(), n);
            container.setItem(PLAYERS_FROM + i, KitListMenu.makeItem(Items.PLAYER_HEAD,
                    hunted ? "§c⚔ " + n : "§7" + n,
                    hunted ? "§cHunted §8· click to stop" : "§8Click to hunt"));
        }

        teams = new ArrayList<>();
        // The team's own name is left out, ignoring case.
        for (String t : TeamManager.teamNames()) if (!t.equalsIgnoreCase(team.getName())) teams.add(t);
        teams.sort(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < TEAMS_TO - TEAMS_FROM && i < teams.size(); i++) {
            String t = teams.get(i);
            boolean enemy = TeamManager.targetNamesContains(team.getTargetTeamNames(), t);
            container.setItem(TEAMS_FROM + i, KitListMenu.makeItem(
                    enemy ? McCompat.pane(DyeColor.RED) : McCompat.pane(DyeColor.WHITE),
                    enemy ? "§c⚔ Team " + t : "§7Team " + t,
                    enemy ? "§cEnemy §8· click to stop" : "§8Click to attack this team"));
        }
        // The barrier sits at slot 36. A click there does nothing, because teams is empty.
        if (teams.isEmpty()) {
            container.setItem(TEAMS_FROM, KitListMenu.makeItem(Items.BARRIER, "§7No other teams"));
        }
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Clicks outside the 54 menu slots get normal inventory handling.
        if (slotId >= SIZE || slotId < 0) { vanillaClick(slotId, button, player); return; }
        if (!isPlainClick()) return;
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            if (player instanceof ServerPlayer sp)
                sp.sendSystemMessage(Component.literal("§c[TellaRix] Team '§e" + teamName + "§c' no longer exists. Close this menu."));
            return;
        }
        // Right click (button 1) steps to the previous mode.
        if (slotId == SLOT_MODE) {
            TeamManager.setMode(team.getName(), TeamSettingRows.cycle(team.getMode(), button == 1));
        } else if (slotId >= PLAYERS_FROM && slotId < PLAYERS_TO && slotId - PLAYERS_FROM < players.size()) {
            // Copies the current set, keeping its order, toggles one name and hands the whole set
            // back to TeamManager.
            Set<String> targets = new LinkedHashSet<>(team.getTargetNames());
            TeamManager.toggleTargetName(targets, players.get(slotId - PLAYERS_FROM));
            TeamManager.setTargets(team.getName(), targets);
        } else if (slotId >= TEAMS_FROM && slotId < TEAMS_TO && slotId - TEAMS_FROM < teams.size()) {
            Set<String> enemies = new LinkedHashSet<>(team.getTargetTeamNames());
            TeamManager.toggleTargetName(enemies, teams.get(slotId - TEAMS_FROM));
            TeamManager.setTargetTeams(team.getName(), enemies);
        } else {
            return;
        }
        // Only reached when something changed: save first, then redraw from the updated team.
        SettingsPersistence.save(server);
        render();
        sendAllDataToRemote();
    }

    /**
     * Never closes on its own; a deleted team is handled per click.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
