/*
 * Shows and edits one team's settings in a double-chest menu. Each render rebuilds the rows from
 * the live team with TeamSettingRows.build. The fields category, search, picker and page decide
 * which rows fill slots 0-44. A click either changes that view state or runs a row's action, which
 * gets this menu back so it can call showPicker, back or openOther. After a row action the
 * settings are saved, and after any handled click the menu re-renders and pushes every slot to the
 * client. The Search anvil does not return to this menu; it opens a new one in search mode with
 * the typed words.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.SettingsPersistence;
import tellarix.compat.McCompat;
import tellarix.compat.VexAnvilMenu;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * A team's settings screen over {@link TeamSettingRows}: the category index, then a category's
 * rows (45 a page), a picker a row opens, or the rows a search found. The rows are rebuilt after
 * every click, so every value shown is the current one.
 * <pre>
 *   0-44  categories / rows       45 Back     48 / 50 previous / next page
 *   49    info                    53 Search (typed in an anvil)
 * </pre>
 */
public final class TeamSettingsMenu extends VexMenu {

    /**
     * 54 is six rows of nine, the GENERIC_9x6 layout. The top five rows (45 slots) hold content
     * and the bottom row holds the controls.
     */
    private static final int SIZE = 54;
    private static final int PER_PAGE = 45;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 50;
    private static final int SLOT_SEARCH = 53;

    /**
     * Holds only display stacks. render overwrites all 54 entries every time, so nothing placed
     * here survives a click.
     */
    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final MinecraftServer server;
    private final String teamName;
    private final ServerPlayer viewer;

    /** What is shown: a picker wins over a search, a search over a category; none = the index. */
    private TeamSettingRows.Category category;
    /**
     * Set only through show, from the Search anvil. An empty typed name still counts as a search,
     * because it is an empty string and not null.
     */
    private String search;
    private String pickerTitle;
    /**
     * Called again on every render, so a picker's options show current values after each click.
     */
    private Supplier<List<TeamSettingRows.Row>> picker;
    /**
     * Only one level is remembered: showPicker overwrites pageBeforePicker, and back restores only
     * that saved page.
     */
    private int page = 0, pageBeforePicker = 0;
    /**
     * Position n in this list is the category drawn at indexSlot(n). It is rebuilt only when the
     * index view renders, and vexClicked reads it to turn a clicked slot back into a category.
     */
    private final List<TeamSettingRows.Category> index = new ArrayList<>();
    /**
     * The rows of the current view. On page p, content slot i shows shown[p * 45 + i].
     */
    private List<TeamSettingRows.Row> shown = List.of();

    /** Opens the team's category index for {@code viewer}. */
    public static void open(ServerPlayer viewer, String teamName) {
        show(viewer, teamName, null, null);
    }

    /** Opens the team's Battle Orders category straight away. */
    public static void openBattleOrders(ServerPlayer viewer, String teamName) {
        show(viewer, teamName, TeamSettingRows.Category.ORDERS, null);
    }

    private static void show(ServerPlayer viewer, String teamName, TeamSettingRows.Category category, String search) {
        // Uses the team's stored spelling for the title and for every later TeamManager.get. It
        // falls back to the given text when canonicalName returns null.
        String canon = TeamManager.canonicalName(teamName);
        String name = canon != null ? canon : teamName;
        // Captured here because the constructor takes the server as an argument instead of looking
        // it up.
        MinecraftServer server = viewer.level().getServer();
        // Every call builds a new menu that replaces whatever the viewer has open. The Search
        // anvil comes back through this call.
        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new TeamSettingsMenu(id, inv, server, name, category, search),
                Component.literal("Team settings: " + name)));
    }

    private TeamSettingsMenu(int containerId, Inventory playerInventory, MinecraftServer server, String teamName,
                             TeamSettingRows.Category category, String search) {
        // Menu slot ids run 0-53 for the container, 54-80 for the main inventory and 81-89 for the
        // hotbar. That is why vexClicked treats ids of 54 and above as the player's own slots.
        super(MenuType.GENERIC_9x6, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.teamName = teamName;
        this.viewer = (ServerPlayer) playerInventory.player;
        this.category = category;
        this.search = search;
        // Runs before the slots are added, so the container already holds the first view when the
        // slots wrap it.
        render();
        // Slot index col + row * 9 equals the container index, so a clicked slotId below 54 is
        // also the container slot.
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        // Inventory indexes 9-35 (the main inventory), drawn below the chest grid.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
        // Inventory indexes 0-8 (the hotbar), drawn last.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
    }

    // ---- what the rows call ----

    MinecraftServer server() { return server; }
    String teamName() { return teamName; }
    ServerPlayer viewer() { return viewer; }

    /** Shows the options a row offers; {@link #back()} returns to the page the row was on. */
    void showPicker(String title, Supplier<List<TeamSettingRows.Row>> options) {
        // Only records state. The render that vexClicked runs after the action shows the picker,
        // which takes priority because render checks picker first.
        pageBeforePicker = page;
        pickerTitle = title;
        picker = options;
        page = 0;
    }

    /** Leaves a picker for the page it was opened from; otherwise goes up to the index. */
    void back() {
        // Keeps category and search, so leaving a picker returns to the same list.
        if (picker != null) {
            picker = null;
            page = pageBeforePicker;
        } else {
            // Clears both view fields, which leads render to the index branch.
            category = null;
            search = null;
            page = 0;
        }
    }

    /**
     * When this replaces the menu, vexClicked sees containerMenu != this and skips its own render.
     */
    void openOther(MenuProvider provider) { viewer.openMenu(provider); }

    // ---- rendering ----

    private void render() {
        // Each slot gets its own copy of the filler stack.
        ItemStack filler = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());
        TeamManager.BotTeam team = TeamManager.get(teamName);
        // shown is emptied so that no rows from before the team vanished can be shown or clicked.
        if (team == null) {
            shown = List.of();
            container.setItem(22, KitListMenu.makeItem(Items.BARRIER, "§cTeam §e" + teamName + "§c no longer exists"));
            return;
        }
        // Rebuilt from the team on every render, so values and "changed" marks are always current.
        List<TeamSettingRows.Row> rows = TeamSettingRows.build(server, team);
        String heading;
        if (picker != null) {
            shown = picker.get();
            heading = pickerTitle;
        } else if (search != null) {
            // The query is normalised and split on runs of whitespace. For example, "  pvp  range
            // " becomes ["pvp", "range"].
            String[] words = TeamSettingRows.norm(search).trim().split("\\s+");
            List<TeamSettingRows.Row> byName = new ArrayList<>(), byText = new ArrayList<>();
            // Each row lands in at most one list, and a name match wins. Name matches are then
            // placed first. For example, rows A (name), B (text) and C (name) show as A, C, B.
            for (TeamSettingRows.Row r : rows) {
                if (r.nameMatches(words)) byName.add(r);
                else if (r.matches(words)) byText.add(r);
            }
            byName.addAll(byText);
            shown = byName;
            heading = "Search: " + search;
        } else if (category != null) {
            // Keeps build order and drops rows of other categories.
            shown = rows.stream().filter(r -> r.category() == category).toList();
            heading = category.title;
        } else {
            // Empty, so the paging loop writes nothing over the index icons, and pages comes out
            // as 1.
            shown = List.of();
            heading = "Team Settings: §e" + teamName;
            index.clear();
            for (TeamSettingRows.Category c : TeamSettingRows.Category.values()) {
                List<TeamSettingRows.Row> in = rows.stream().filter(r -> r.category() == c).toList();
                // Categories without rows take no slot, so positions stay dense and line up with
                // index.
                if (in.isEmpty()) continue;
                long changed = in.stream().filter(TeamSettingRows.Row::changed).count();
                List<String> lore = wrap(c.blurb);
                lore.add("§8" + in.size() + " setting(s)" + (changed > 0 ? " · §6" + changed + " changed" : ""));
                // Read before the add, so i is this category's position in index.
                int i = index.size();
                container.setItem(indexSlot(i), KitListMenu.makeItem(c.icon, "§6" + c.title, lore.toArray(String[]::new)));
                index.add(c);
            }
        }
        // Ceiling division with a floor of one page. 0 or 45 rows give 1 page, and 46 rows give 2.
        int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps page into range. A Previous click on page 0 sets page to -1, which becomes 0
        // here. A last page that emptied out falls back to the new last page.
        page = Math.max(0, Math.min(page, pages - 1));
        // On page 1 of 46 rows, only slot 0 is filled (row 45). The rest keep the filler.
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < shown.size(); i++) {
            container.setItem(i, render(shown.get(page * PER_PAGE + i)));
        }
        // Only an empty search or picker gets the barrier. An empty category page shows plain
        // filler.
        if (shown.isEmpty() && (search != null || picker != null)) {
            container.setItem(22, KitListMenu.makeItem(Items.BARRIER, "§7Nothing found"));
        }
        // The index has no Back button, because back from there would change nothing.
        boolean atIndex = picker == null && search == null && category == null;
        container.setItem(SLOT_INFO, KitListMenu.makeItem(Items.BOOK, "§6" + heading,
                "§7Page §f" + (page + 1) + "§7 of §f" + pages,
                "§8Left-click: toggle / next value",
                "§8Right-click: previous value",
                "§8Shift: bigger step on numbers"));
        if (!atIndex) container.setItem(SLOT_BACK, KitListMenu.makeItem(Items.ARROW, "§eBack"));
        if (page > 0) container.setItem(SLOT_PREV, KitListMenu.makeItem(Items.ARROW, "§ePrevious page"));
        if (page < pages - 1) container.setItem(SLOT_NEXT, KitListMenu.makeItem(Items.ARROW, "§eNext page"));
        // The Search button is drawn in every view, including when nothing was found.
        container.setItem(SLOT_SEARCH, KitListMenu.makeItem(Items.NAME_TAG, "§eSearch",
                "§7Type words in the anvil, then take", "§7the paper: every matching setting."));
    }

    /** Index entries sit in the middle rows: 10-16, then 19-25. */
    private static int indexSlot(int i) { return 10 + i + (i / 7) * 2; }

    /**
     * A row's own icon wins. Otherwise the icon comes from its kind, and toggles show their
     * current state by colour.
     */
    private static ItemStack render(TeamSettingRows.Row r) {
        Item icon = r.icon();
        if (icon == null) {
            icon = switch (r.kind()) {
                case TOGGLE -> McCompat.pane(r.on() ? DyeColor.LIME : DyeColor.RED);
                case CHOICE -> McCompat.pane(DyeColor.YELLOW);
                case NUMBER -> McCompat.pane(DyeColor.CYAN);
                default -> Items.PAPER;
            };
        }
        // The same colour is used for the name and the current value, so a toggle reads green when
        // on and red when off.
        String colour = r.kind() == TeamSettingRows.Kind.TOGGLE ? (r.on() ? "§a" : "§c") : "§e";
        List<String> lore = wrap(r.description());
        // Rows with no value show only the description, the changed mark and the controls.
        if (r.value() != null) lore.add("§8[Currently: " + colour + r.value() + "§8]");
        if (r.changed()) lore.add("§6● Changed");
        if (!r.controls().isEmpty()) lore.add(r.controls());
        return KitListMenu.makeItem(icon, colour + r.name(), lore.toArray(String[]::new));
    }

    /** Lore lines of at most about 40 characters, broken between words. */
    private static List<String> wrap(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : text.split(" ")) {
            if (line.length() > 0 && line.length() + w.length() > 40) {
                out.add("§7" + line);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        if (line.length() > 0) out.add("§7" + line);
        return out;
    }

    // ---- clicks ----

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Player inventory slots and clicks outside the window take the normal path, so the
        // viewer's items still work.
        if (slotId >= SIZE || slotId < 0) { vanillaClick(slotId, button, player); return; }
        // Clicks that isPlainClick rejects are dropped without a re-render.
        if (!isPlainClick()) return;
        // The menu stays open and unchanged. Only the message tells the viewer.
        if (TeamManager.get(teamName) == null) {
            viewer.sendSystemMessage(Component.literal("§c[TellaRix] Team '§e" + teamName + "§c' no longer exists. Close this menu."));
            return;
        }
        // Returns without rendering, because the anvil now replaces this menu.
        if (slotId == SLOT_SEARCH) {
            viewer.openMenu(new SimpleMenuProvider((id, inv, p) -> new Search(id, inv, teamName),
                    Component.literal("Search settings: " + teamName)));
            return;
        }
        // Page changes are not bounds-checked here; render clamps them.
        if (slotId == SLOT_BACK) back();
        else if (slotId == SLOT_PREV || slotId == SLOT_NEXT) page += slotId == SLOT_NEXT ? 1 : -1;
        else if (slotId >= PER_PAGE) return;
        else if (picker == null && search == null && category == null) {
            // A click on filler matches no position but still re-renders.
            for (int n = 0; n < index.size(); n++) if (indexSlot(n) == slotId) { category = index.get(n); page = 0; }
        } else {
            // Page 1, slot 3 gives row 48. Clicks past the end of shown are ignored.
            int idx = page * PER_PAGE + slotId;
            if (idx >= shown.size()) return;
            // button 1 is a right click, which steps to the previous value. quickMove is a shift
            // click, which takes the bigger numeric step.
            String message = shown.get(idx).action().run(this, button == 1, quickMove);
            if (message != null) viewer.sendSystemMessage(Component.literal("[TellaRix] " + message));
            // Saves after every row action, whether or not anything changed.
            SettingsPersistence.save(server);
            // A row that opened another screen has replaced this one.
            if (viewer.containerMenu != this) return;
        }
        // Re-renders and then pushes every slot, so the client sees the new values at once.
        render();
        sendAllDataToRemote();
    }

    /**
     * Stays open regardless of distance or team state; team loss is handled per click.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicks move nothing between the menu and the inventory.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * The search box: the anvil holds a paper, the words are typed as its new name, and taking
     * the result shows every row they match (name matches first).
     */
    private static final class Search extends VexAnvilMenu {
        /**
         * Kept so the result click can reopen the settings for the same team.
         */
        private final String teamName;

        Search(int containerId, Inventory inventory, String teamName) {
            // Not bound to a world block.
            super(containerId, inventory, ContainerLevelAccess.NULL);
            this.teamName = teamName;
            // The paper gives the anvil an item to rename. Its new name is the search text.
            getSlot(INPUT_SLOT).set(KitListMenu.makeItem(Items.PAPER, "search"));
        }

        @Override
        protected boolean interceptClick(int slotId, boolean plain, Player player) {
            // Only a plain click on the result slot by a server-side player starts the search.
            if (slotId == RESULT_SLOT && plain && player instanceof ServerPlayer sp) {
                // No typed name becomes an empty search, not a null one, so the new menu still
                // opens in search mode at page 0.
                String text = getItemName() == null ? "" : getItemName().trim();
                show(sp, teamName, null, text);
            }
            // The anvil's own slots stay locked; the viewer's inventory works as usual.
            return slotId >= 0 && slotId <= RESULT_SLOT;
        }

        /** The paper is the menu's own; it is not handed to the player on close. */
        @Override
        public void removed(Player player) {
            getSlot(INPUT_SLOT).set(ItemStack.EMPTY);
            super.removed(player);
        }
    }
}
