/*
 * Builds a 54-slot chest GUI in which a player picks spawned bots and online human players for one
 * team, and writes those choices into TeamManager. The constructor seeds the selection sets from
 * the saved roster, fills the container with gray panes and locks every menu slot. rebuildGrid
 * draws the paged bot grid and the paged human row. vexClicked sends each click by slot to save,
 * navigation, bulk select or a single toggle, and every toggle commits to TeamManager right away
 * before it redraws the item and sends data to the client. broadcastChanges re-reads online bots
 * and humans on every second call and redraws only when either list changed.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Per-team builder GUI -- select bots and online human players and assign them to a named team.
 *
 * <p>Layout (54-slot, 6 rows of 9) matches vanilla {@code MenuType.GENERIC_9x6} ({@link #SIZE}).
 * Only plain clicks inside the menu are handled; every click on a head toggles selection.
 *
 * <p>Layout:
 * <pre>
 *   0-35  Bot heads (paginated; 4x9 grid)
 *   36    Previous players page
 *   37-43 Online human heads
 *   44    Next players page
 *   45    Select All
 *   46    Deselect All
 *   47-48 Previous / next bot page
 *   49    Selection count info
 *   50    Attack targets
 *   52    Save
 *   53    Gameplay settings
 * </pre>
 *
 * <p>Two kinds of players appear for assignment:
 * <ul>
 *   <li><b>Spawned bots</b> — bots not assigned to another team; click toggles.</li>
 *   <li><b>Online humans</b> — real players from {@link PlayerMenuHelper#onlineHumans};
 *       players on another team cannot be added. Click toggles membership and persists via
 *       {@link TeamManager#setTeamPlayers(String, Set)}.</li>
 * </ul>
 * Deselect All clears both bots and human pickers together.
 */
public final class TeamBuilderMenu extends VexMenu {

    private static final int ROWS = 6;
    /**
     * Used both for the container size and for the count of locked menu slots. Container index and
     * menu slot id coincide for 0-53.
     */
    private static final int SIZE = ROWS * 9;               // 54 = GENERIC_9x6

    /**
     * Bottom-row control slots. Slot 51 is never assigned after construction, so it keeps the gray
     * filler.
     */
    private static final int SLOT_SELECT_ALL  = 45;
    private static final int SLOT_DESELECT_ALL = 46;
    private static final int SLOT_COUNT       = 49;
    private static final int SLOT_TARGETS     = 50;
    private static final int SLOT_SAVE        = 52;
    private static final int SLOT_SETTINGS    = 53;

    /** Previous/next bot grid pages. */
    private static final int SLOT_BOT_PREV = 47;
    private static final int SLOT_BOT_NEXT = 48;
    /** First slot of the human heads row (36 = prev page, 44 = next page when paginated). */
    private static final int SLOT_HUMAN_ROW = 37;
    /**
     * The human row holds 7 heads in slots 37-43, between the page arrows at 36 and 44, so one
     * human page equals 7 entries.
     */
    private static final int HUMAN_SLOTS = 7;

    /**
     * Rows 0-3 of the grid. Bot page p shows botList entries p*36 through p*36+35.
     */
    private static final int BOT_GRID_MEMBERS      = 36;

    private static final int SLOT_HUMAN_PREV = 36;
    private static final int SLOT_HUMAN_NEXT = 44;

    /**
     * Zero-based page indexes. rebuildGrid clamps them when the lists shrink.
     */
    private int botPage    = 0;
    private int humanPage  = 0;

    private final SimpleContainer container;
    private final MinecraftServer server;
    /** Canonical name for the team being edited. */
    private final String teamName;
    /**
     * When true, the save labels change, and the targets and settings slots become paper hints,
     * because their click handlers run only when this is false.
     */
    private final boolean membersOnly;

    /** Selected bot names (committed on Save / Select All / slot toggle). */
    private final Set<String> selected = new LinkedHashSet<>();
    /** Online non-bot players chosen for the team (committed on Save / toggle). */
    private final Set<String> selectedHumans = new LinkedHashSet<>();
    /**
     * Currently spawned bot names available to this team.
     * Refreshed every second broadcastChanges call so new bots appear automatically.
     */
    private List<String> botList;
    /** Online humans for the human picker row (refreshed with bot grid). */
    private List<PlayerMenuHelper.HumanEntry> humanList = new ArrayList<>();
    /**
     * Counts broadcastChanges calls. It is reset at 2, so the live lists are re-read on every
     * second call.
     */
    private int refreshTick = 0;

    public TeamBuilderMenu(int containerId, Inventory playerInventory,
                           MinecraftServer server, String teamName) {
        // Delegates with membersOnly false, which gives the full editor with working targets and
        // settings buttons.
        this(containerId, playerInventory, server, teamName, false);
    }

    public TeamBuilderMenu(int containerId, Inventory playerInventory,
                           MinecraftServer server, String teamName, boolean membersOnly) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server  = server;
        String canon = TeamManager.canonicalName(teamName);
        // When canonicalName yields null, the name as passed is kept, so TeamManager lookups use
        // that exact string.
        this.teamName = canon != null ? canon : teamName;
        this.membersOnly = membersOnly;

        // Pre-populate selection from any previously saved roster (bots + humans).
        TeamManager.BotTeam existing = TeamManager.get(this.teamName);
        // With no saved team, both selection sets start empty.
        if (existing != null) {
            selected.addAll(existing.getBotNames());
            for (String pname : existing.getPlayerNames()) {
                // addHumanSelected removes any case-insensitive match first, so saved names that
                // differ only in case collapse into one entry.
                addHumanSelected(pname);
            }
        }

        // Built after the selection is seeded, because makeBotHead and makeHumanHead read the
        // selection sets when they draw heads.
        this.container = new SimpleContainer(SIZE);
        // Both lists must exist before rebuildGrid and refreshCountSlot, which read them.
        this.botList   = currentBotList();
        this.humanList = PlayerMenuHelper.onlineHumans(server, this.teamName);

        // Every slot starts as a gray pane, so any slot that no later code fills, such as 51,
        // still shows filler.
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

        // Overwrites slots 0-48 except the count slot and the select/deselect slots, which the
        // next two calls fill.
        rebuildGrid();

        refreshCountSlot();
        refreshSelectAllSlots();

        // Save button
        container.setItem(SLOT_SAVE,
                makeItem(McCompat.pane(DyeColor.LIME),
                        membersOnly ? "§a✔ Save roster" : "§a✔ Save Team",
                        membersOnly
                                ? "§7Save bots + human players for §e" + teamName + "§7."
                                : "§7Save and assign selected bots",
                        membersOnly ? "" : "§7to team §e" + teamName + "§7."));

        // Attack targets and gameplay settings buttons
        if (membersOnly) {
            // In membersOnly mode these are inert paper items. They only show the command to use
            // instead.
            container.setItem(SLOT_TARGETS,
                    makeItem(Items.PAPER, "§7Attack targets",
                            "§8/tellarix team " + teamName + " targets"));
            container.setItem(SLOT_SETTINGS,
                    makeItem(Items.PAPER, "§7Gameplay settings",
                            "§8/tellarix team " + teamName + " settings"));
        } else {
            container.setItem(SLOT_TARGETS,
                    makeItem(Items.IRON_SWORD, "§cAttack Targets →",
                            "§7Who this team fights (modes, grid).",
                            "§8§e/tellarix team " + teamName + " targets"));
            container.setItem(SLOT_SETTINGS,
                    makeItem(Items.COMPASS, "§eGameplay Settings →",
                            "§7Same options as §e/tellarix settings",
                            "§7but only for bots in §e" + teamName + "§7."));
        }

        // Menu slots (locked)
        for (int row = 0; row < ROWS; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));

        // Player inventory
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 138 + row * 18));
        // The hotbar is added last: menu ids 54-80 map to main inventory indices 9-35, and ids
        // 81-89 map to hotbar indices 0-8. Ids 0-53 are the locked container slots, and vexClicked
        // relies on their ids matching container indices.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 196));
    }

    // ==================== Live refresh ====================

    @Override
    public void broadcastChanges() {
        // The parent broadcast runs first, so pending slot changes go out on every call, even the
        // ones that skip the refresh.
        super.broadcastChanges();
        if (++refreshTick < 2) return;
        refreshTick = 0;

        List<String> freshBots = currentBotList();
        // botList is sorted, so List.equals reports a change only when the set of bots changes,
        // not because of ordering.
        boolean botsChanged = !freshBots.equals(botList);
        botList = freshBots;

        List<PlayerMenuHelper.HumanEntry> freshHumans = PlayerMenuHelper.onlineHumans(server, teamName);
        // Compared with equals against the held list. Only a differing fresh list causes a redraw.
        boolean humansChanged = !freshHumans.equals(humanList);
        humanList = freshHumans;

        if (botsChanged || humansChanged) {
            // Clamps before rebuildGrid. For example, if bots drop from 40 to 30 while page 1 is
            // shown, the page moves back to 0.
            if (botPage > maxBotPage()) botPage = maxBotPage();
            rebuildGrid();
            refreshSelectAllSlots();
            // Pushes the whole container state to the client after the redraw.
            this.sendAllDataToRemote();
        }
        // These run even when neither list changed, because they also depend on TeamManager's
        // saved roster and on the selection sets.
        pruneSelectedFromStaleRoster();
        refreshCountSlot();
    }

    /**
     * Drop selected bots that are neither in this team's saved roster nor in the live
     * bot list. Humans are not pruned here.
     */
    private void pruneSelectedFromStaleRoster() {
        TeamManager.BotTeam roster = TeamManager.get(teamName);
        // Without a saved team nothing is pruned, so picks for a not-yet-saved team survive.
        if (roster == null) return;
        // For example, a selected bot that despawned and is not in the saved roster is dropped,
        // while a saved but offline bot stays selected.
        selected.removeIf(n -> !roster.getBotNames().contains(n)
                && !botList.contains(n));
    }

    private int botPageSize() {
        return BOT_GRID_MEMBERS;
    }

    /**
     * Last zero-based page. With 36 bots: 35/36 = 0, one page. With 37 bots: 36/36 = 1, two pages.
     * An empty list gives 0.
     */
    private int maxBotPage() {
        int ps = botPageSize();
        if (botList.isEmpty() || ps <= 0) return 0;
        return (botList.size() - 1) / ps;
    }

    /**
     * Keeps connected players that are neither real players nor practice bots and that belong to
     * no team or to this one. The names are sorted so paging and the change check in
     * broadcastChanges stay stable.
     */
    private List<String> currentBotList() {
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> !PlayerMenuHelper.isRealPlayer(p))
                .filter(p -> !BotManager.isPracticeBot(p.getName().getString()))
                .filter(p -> {
                    TeamManager.BotTeam t = TeamManager.getTeamForBot(p.getName().getString());
                    // Case-sensitive comparison against the canonical team name resolved in the
                    // constructor.
                    return t == null || t.getName().equals(teamName);
                })
                .map(p -> p.getName().getString())
                .sorted()
                .collect(Collectors.toList());
    }

    private void rebuildGrid() {
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        int ps = botPageSize();
        // Clears the whole grid first, so heads from a longer previous page do not linger on a
        // shorter one.
        for (int i = 0; i < ps; i++) container.setItem(i, filler.copy());
        if (botList.isEmpty()) {
            botPage = 0;
            // Slot 4 is the middle of the top row.
            container.setItem(4, makeItem(Items.BARRIER,
                    "§cNo bots spawned yet",
                    "§7Use §e/tellarix spawn <name>",
                    "§7to spawn bots, then reopen",
                    "§7this menu to assign them."));
        } else {
            if (botPage > maxBotPage()) botPage = maxBotPage();
            int offset = botPage * ps;
            // A partial last page shows only the remainder. With 40 bots on page 1: offset 36,
            // shown = min(36, 4) = 4.
            int shown = Math.min(ps, botList.size() - offset);
            for (int i = 0; i < shown; i++)
                container.setItem(i, makeBotHead(botList.get(offset + i)));
        }
        refreshPaginationSlots(filler);

        // Human picker row
        int maxHumanPage = maxHumanPage();
        if (humanPage > maxHumanPage) humanPage = maxHumanPage;
        int hOffset = humanPage * HUMAN_SLOTS;
        for (int j = 0; j < HUMAN_SLOTS; j++) {
            int slot = SLOT_HUMAN_ROW + j;
            int hidx = hOffset + j;
            if (hidx < humanList.size()) {
                container.setItem(slot, makeHumanHead(humanList.get(hidx)));
            } else if (j == 3 && humanList.isEmpty()) {
                container.setItem(slot, makeItem(Items.PLAYER_HEAD,
                        "§8No guests online",
                        "§7LAN / Essential friends appear here",
                        "§7when they join your world."));
            } else {
                container.setItem(slot, filler.copy());
            }
        }
        refreshHumanPaginationSlots(filler);
    }

    private int maxHumanPage() {
        if (humanList.isEmpty()) return 0;
        // With 7 humans: 6/7 = 0, one page. With 8 humans: 7/7 = 1, two pages.
        return (humanList.size() - 1) / HUMAN_SLOTS;
    }

    private void refreshHumanPaginationSlots(ItemStack filler) {
        // With a single page, both arrow slots revert to plain filler.
        if (maxHumanPage() <= 0) {
            container.setItem(SLOT_HUMAN_PREV, filler.copy());
            container.setItem(SLOT_HUMAN_NEXT, filler.copy());
            return;
        }
        int pages = maxHumanPage() + 1;
        String pageLine = "§7Players page §f" + (humanPage + 1) + "§7/§f" + pages;
        if (humanPage > 0) {
            container.setItem(SLOT_HUMAN_PREV, makeItem(Items.SPECTRAL_ARROW, "§e◀ Prev players", pageLine));
        } else {
            // On the first page the left slot shows a gray "first page" pane instead of an arrow.
            // The click handler's humanPage > 0 check keeps it from paging.
            container.setItem(SLOT_HUMAN_PREV, makeItem(McCompat.pane(DyeColor.GRAY), "§8◀ First page", pageLine));
        }
        if (humanPage < maxHumanPage()) {
            container.setItem(SLOT_HUMAN_NEXT, makeItem(Items.SPECTRAL_ARROW, "§eNext players ▶", pageLine));
        } else {
            container.setItem(SLOT_HUMAN_NEXT, makeItem(McCompat.pane(DyeColor.GRAY), "§8Last page ▶", pageLine));
        }
    }

    private void refreshPaginationSlots(ItemStack filler) {
        // Same rule as the human arrows: plain filler unless there are at least two bot pages.
        if (maxBotPage() <= 0) {
            container.setItem(SLOT_BOT_PREV, filler.copy());
            container.setItem(SLOT_BOT_NEXT, filler.copy());
            return;
        }
        int pages = maxBotPage() + 1;
        String pageLine = "§7Bots page §f" + (botPage + 1) + "§7/§f" + pages;
        if (botPage > 0) {
            container.setItem(SLOT_BOT_PREV, makeItem(Items.SPECTRAL_ARROW,
                    "§e◀ Previous bots",
                    pageLine,
                    "§8Click for previous " + botPageSize() + " bots"));
        } else {
            container.setItem(SLOT_BOT_PREV, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8◀ First page",
                    pageLine));
        }
        if (botPage < maxBotPage()) {
            container.setItem(SLOT_BOT_NEXT, makeItem(Items.SPECTRAL_ARROW,
                    "§eNext bots ▶",
                    pageLine,
                    "§8Click for next " + botPageSize() + " bots"));
        } else {
            container.setItem(SLOT_BOT_NEXT, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8Last page ▶",
                    pageLine));
        }
    }

    // ==================== Click handling ====================

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // On container slots, a click that isPlainClick rejects is dropped. Player-inventory ids
        // (54 and up) and negative ids skip this check.
        if (slotId >= 0 && slotId < SIZE && !isPlainClick()) return;
        if (slotId == SLOT_SAVE) {
            // Both rosters are committed before settings are persisted, so the saved file includes
            // this menu's picks.
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                TeamManager.BotTeam saved = TeamManager.get(teamName);
                // The report reads TeamManager back after the commit, so it lists the stored,
                // case-normalized names.
                String humans = saved != null && !saved.getPlayerNames().isEmpty()
                        ? "§f" + String.join("§7, §f", saved.getPlayerNames())
                        : "§8(none)";
                sp.sendSystemMessage(Component.literal(
                        "§a[TellaRix] Team §e" + teamName + " §asaved — §7bots: §f"
                                + (saved != null ? saved.getBotNames().size() : 0)
                                + "§7, humans: " + humans + "§7. "
                                + "§8(Use §e/tellarix team join§8 to add yourself; deselect here to remove.)"));
                sp.closeContainer();
            }
            return;
        }

        // Only the full editor opens the submenu. It commits and persists first, so the targets
        // menu sees the current roster.
        if (!membersOnly && slotId == SLOT_TARGETS) {
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new TeamTargetsMenu(id, inv, server, teamName),
                        Component.literal("Team targets: " + teamName)));
            }
            return;
        }

        if (!membersOnly && slotId == SLOT_SETTINGS) {
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                TeamSettingsMenu.open(sp, teamName);
            }
            return;
        }

        // Humans marked ON_OTHER_TEAM are skipped, matching the rule enforced on single clicks.
        if (slotId == SLOT_SELECT_ALL) {
            // Select every listed bot + every online human not on another team.
            selected.addAll(botList);
            for (PlayerMenuHelper.HumanEntry e : humanList) {
                if (e.state() != PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
                    addHumanSelected(e.name());
                }
            }
            commitBotRoster();
            commitHumanRoster();
            // commitHumanRoster has already refreshed humanList, so the redraw shows updated
            // states.
            refreshBotAndHumanVisuals();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }

        if (slotId == SLOT_DESELECT_ALL) {
            // Clears bots and humans together. commitHumanRoster then removes every previously
            // saved player from the team.
            selected.clear();
            selectedHumans.clear();
            commitBotRoster();
            commitHumanRoster();
            refreshBotAndHumanVisuals();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }

        // Bot grid pagination
        if (slotId == SLOT_BOT_PREV && botPage > 0) {
            botPage--;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_BOT_NEXT && botPage < maxBotPage()) {
            botPage++;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }

        // Bot grid toggle
        int ps = botPageSize();
        // The grid slot id is the position within the page. On page 1, slot 5 maps to botList
        // index 41.
        int offset = botPage * ps;
        if (slotId >= 0 && slotId < ps) {
            int idx = offset + slotId;
            // Clicks on empty grid slots past the end of the list are consumed without effect.
            if (idx < botList.size()) {
                String name = botList.get(idx);
                if (selected.contains(name)) selected.remove(name);
                else selected.add(name);
                commitBotRoster();
                // Only the clicked head is redrawn. The count and Select All indicators are
                // refreshed separately.
                container.setItem(slotId, makeBotHead(name));
                refreshCountSlot();
                refreshSelectAllSlots();
                this.sendAllDataToRemote();
            }
            return;
        }

        // Human row pagination
        if (slotId == SLOT_HUMAN_PREV && humanPage > 0) {
            humanPage--;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_HUMAN_NEXT && humanPage < maxHumanPage()) {
            humanPage++;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }
        if (slotId >= SLOT_HUMAN_ROW && slotId < SLOT_HUMAN_ROW + HUMAN_SLOTS) {
            // For example, human page 1 and slot 39 give 7 + 2 = 9.
            int idx = humanPage * HUMAN_SLOTS + (slotId - SLOT_HUMAN_ROW);
            if (idx < 0 || idx >= humanList.size()) return;
            var entry = humanList.get(idx);
            // A player on another team cannot be toggled here. The clicker is told which team
            // holds them.
            if (entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
                if (player instanceof ServerPlayer sp) {
                    TeamManager.BotTeam other = TeamManager.getTeamForMember(entry.name());
                    sp.sendSystemMessage(Component.literal("§c[TellaRix] §e" + entry.name()
                            + " §cis on team §e" + (other != null ? other.getName() : "?")
                            + "§c — remove them there first."));
                }
                return;
            }
            String hname = entry.name();
            // Toggling uses the case-insensitive helpers, so "Alex" and "alex" count as the same
            // pick.
            if (containsHumanSelected(hname)) removeHumanSelected(hname);
            else addHumanSelected(hname);
            commitHumanRoster();
            container.setItem(slotId, makeHumanHead(entry));
            refreshCountSlot();
            refreshSelectAllSlots();
            this.sendAllDataToRemote();
            return;
        }
        // Every click not matched above, including player-inventory slots, goes to the default
        // handling.
        vanillaClick(slotId, button, player);
    }

    private void commitBotRoster() {
        // Passes the whole current bot selection, not a single change, to TeamManager.
        TeamManager.setTeamBots(teamName, selected);
    }

    private void commitHumanRoster() {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        // The saved player names are snapshotted before setTeamPlayers, so players who were
        // deselected can be found afterward.
        Set<String> previous = team != null ? new LinkedHashSet<>(team.getPlayerNames()) : Set.of();
        // Persist live canonical names (case may drift from list display).
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String name : selectedHumans) {
            // Null or blank names are skipped. Each remaining name takes the exact spelling of the
            // matching online non-bot player when one resolves, otherwise its stripped form.
            if (name == null || name.isBlank()) continue;
            ServerPlayer live = BotManager.resolveNonBotPlayerByName(server, name);
            normalized.add(live != null ? live.getName().getString() : name.strip());
        }
        // Replacing the set's contents lets later case-insensitive checks and head drawing see the
        // normalized names.
        selectedHumans.clear();
        selectedHumans.addAll(normalized);
        TeamManager.setTeamPlayers(teamName, selectedHumans);
        for (String old : previous) {
            // For example, previous {Alex, Sam} and selection {alex} gives Alex kept by
            // case-insensitive match and Sam removed.
            if (!containsHumanSelected(old)) {
                TeamManager.removePlayerFromTeam(teamName, old);
            }
        }
        // Re-read because membership changes alter each human's row state.
        humanList = PlayerMenuHelper.onlineHumans(server, teamName);
    }

    /** Redraw bot grid + human row after bulk select/deselect. */
    private void refreshBotAndHumanVisuals() {
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        int ps = botPageSize();
        int offset = botPage * ps;
        for (int i = 0; i < ps; i++) {
            if (offset + i < botList.size()) {
                container.setItem(i, makeBotHead(botList.get(offset + i)));
            } else {
                container.setItem(i, filler.copy());
            }
        }
        refreshPaginationSlots(filler);
        int hOffset = humanPage * HUMAN_SLOTS;
        for (int j = 0; j < HUMAN_SLOTS; j++) {
            int hidx = hOffset + j;
            int slot = SLOT_HUMAN_ROW + j;
            if (hidx < humanList.size()) {
                container.setItem(slot, makeHumanHead(humanList.get(hidx)));
            } else {
                container.setItem(slot, filler.copy());
            }
        }
        refreshHumanPaginationSlots(filler);
    }

    /**
     * Linear, case-insensitive scan. Null entries are ignored.
     */
    private boolean containsHumanSelected(String name) {
        for (String s : selectedHumans) {
            if (s != null && s.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private void addHumanSelected(String name) {
        // Removing first means a differently cased existing entry is replaced by the new spelling,
        // so each name is held once.
        removeHumanSelected(name);
        selectedHumans.add(name);
    }

    private void removeHumanSelected(String name) {
        selectedHumans.removeIf(s -> s != null && s.equalsIgnoreCase(name));
    }

    /**
     * Always valid, so the menu stays open whatever the player's position.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-click transfers move nothing in either direction.
        return ItemStack.EMPTY;
    }

    // ==================== Item builders ====================

    private ItemStack makeHumanHead(PlayerMenuHelper.HumanEntry entry) {
        String playerName = entry.name();
        boolean isSelected = containsHumanSelected(playerName);
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // The skin profile is set only when the name resolves to an online non-bot player.
        // Otherwise the default head is shown.
        ServerPlayer sp = BotManager.resolveNonBotPlayerByName(server, playerName);
        if (sp != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(sp.getGameProfile()));
        }
        // Dark gray marks players on other teams. Aqua marks selected players and gray unselected
        // ones, whether they are already on this team or available.
        String prefix = switch (entry.state()) {
            case ON_OTHER_TEAM -> "§8";
            case ON_THIS_TEAM, AVAILABLE -> isSelected ? "§b" : "§7";
        };
        // A check mark takes precedence over the "other team" suffix.
        String suffix = isSelected ? " §b✔"
                : entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM ? " §8(other team)" : "";
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal(prefix + playerName + suffix).setStyle(Style.EMPTY.withItalic(false)));
        List<Component> lore = new ArrayList<>();
        if (entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
            TeamManager.BotTeam other = TeamManager.getTeamForMember(playerName);
            lore.add(Component.literal("§8On team §e" + (other != null ? other.getName() : "?"))
                    .setStyle(Style.EMPTY.withItalic(false)));
            lore.add(Component.literal("§8Cannot add here")
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else if (isSelected) {
            lore.add(Component.literal("§b✔ On team roster")
                    .setStyle(Style.EMPTY.withItalic(false)));
            lore.add(Component.literal("§8Click to remove")
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else {
            lore.add(Component.literal("§8Click to add to team")
                    .setStyle(Style.EMPTY.withItalic(false)));
        }
        lore.add(Component.literal("§8Real player (LAN guest OK)")
                .setStyle(Style.EMPTY.withItalic(false)));
        head.set(DataComponents.LORE, new ItemLore(lore));
        return head;
    }

    private ItemStack makeBotHead(String botName) {
        boolean isSelected = selected.contains(botName);
        TeamManager.BotTeam savedTeam = TeamManager.get(teamName);
        // A bot counts as saved when the stored roster lists it. Selected but not stored shows the
        // yellow "unsaved" lore.
        boolean isSaved = savedTeam != null && savedTeam.getBotNames().contains(botName);

        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // Uses the tracked-bot lookup, unlike human heads, to find the bot's profile for the skin.
        ServerPlayer botPlayer = BotManager.resolveTrackedBotPlayer(server, botName);
        if (botPlayer != null) {
            head.set(DataComponents.PROFILE,
                    ResolvableProfile.createResolved(botPlayer.getGameProfile()));
        }

        String displayName = isSelected ? "§a" + botName + " §a✔" : "§7" + botName;
        head.set(DataComponents.CUSTOM_NAME, Component.literal(displayName).setStyle(Style.EMPTY.withItalic(false)));

        List<Component> lore = new ArrayList<>();
        if (isSelected) {
            lore.add(Component.literal(isSaved ? "§a✔ In this team" : "§e✔ Selected (unsaved)")
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else {
            lore.add(Component.literal("§8Click to add to team")
                    .setStyle(Style.EMPTY.withItalic(false)));
        }
        head.set(DataComponents.LORE, new ItemLore(lore));
        return head;
    }

    private void refreshSelectAllSlots() {
        // Select All turns lime only when at least one bot is listed and all are selected, and
        // every addable human is selected. An empty human list counts as fully selected. For
        // example, 3 of 3 bots selected with no humans gives lime.
        boolean allBots = !botList.isEmpty() && selected.containsAll(botList);
        boolean allHumans = humanList.isEmpty() || humanList.stream()
                .filter(e -> e.state() != PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM)
                .allMatch(e -> containsHumanSelected(e.name()));
        boolean allSelected = allBots && allHumans;
        container.setItem(SLOT_SELECT_ALL,
                makeItem(allSelected ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.GREEN),
                        "§a✔ Select All",
                        "§7All listed bots + online real players (row below bots)."));
        container.setItem(SLOT_DESELECT_ALL,
                makeItem(McCompat.pane(DyeColor.RED), "§c✖ Deselect All",
                        "§7Clears bot and human selections."));
    }

    private void refreshCountSlot() {
        // This gives text such as "2 bots | 1/3 humans | 5 bots online". Note that the bot count
        // is the whole selection, which may include saved bots that are offline.
        int selBots = selected.size();
        int onlineBots = botList.size();
        int hSel = selectedHumans.size();
        int hOnline = humanList.size();
        String text = "§a" + selBots + " §7bots §8| §b" + hSel + "§7/§f" + hOnline + " §7humans §8| §f"
                + onlineBots + " §7bots online";
        // Page positions are appended only when there is more than one page.
        if (maxBotPage() > 0) {
            text += " §8| §7bot p.§f" + (botPage + 1) + "§7/§f" + (maxBotPage() + 1);
        }
        if (maxHumanPage() > 0) {
            text += " §8| §7player p.§f" + (humanPage + 1) + "§7/§f" + (maxHumanPage() + 1);
        }
        // The pane is gray when nothing is selected and lime otherwise.
        container.setItem(SLOT_COUNT,
                makeItem(selBots <= 0 && selectedHumans.isEmpty()
                                ? McCompat.pane(DyeColor.GRAY) : McCompat.pane(DyeColor.LIME),
                        text));
    }

    static ItemStack makeItem(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        // Empty lore strings are dropped, and no lore component is set when none remain. This is
        // how the membersOnly save button loses its third line.
        List<String> loreLines = Arrays.stream(lore).filter(s -> !s.isEmpty()).toList();
        if (!loreLines.isEmpty()) {
            List<Component> lines = loreLines.stream()
                    .map(l -> Component.literal(l).setStyle(Style.EMPTY.withItalic(false))).toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /**
     * Container slots reject both pickup and placement, so the display items cannot be taken or
     * replaced by hand.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int index, int x, int y) {
            super(container, index, x, y);
        }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
    }
}
