package tellarix.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamManager;

/**
 * This is a paged chest menu over SettingsCli entries. The top 45 slots hold toggles, the bottom
 * row holds navigation and info, and every write goes through the given scope.
 */
public class TellaRixSettingsMenu extends VexMenu {

	private static final int ROWS = 6;
	private static final int SIZE = ROWS * 9;  // 54
	private static final int PER_PAGE = 45;    // usable slots
	private static final int SLOT_PREV = 45;
	private static final int SLOT_DIFF_INFO = 47; // informational — difficulty is knob-level now
	private static final int SLOT_INFO = 49;   // headline info button
	private static final int SLOT_TECH_INFO = 51; // techniques info item
	private static final int SLOT_NEXT = 53;

	private final SimpleContainer container = new SimpleContainer(SIZE);
	private final String teamScope; // null = global
	private final GameplaySettingsScope scope;
	private int page = 0;

	/** Global-scope menu. */
	public TellaRixSettingsMenu(int containerId, Inventory playerInventory) {
		this(containerId, playerInventory, null);
	}

	/**
	 * @param teamName a team name, or null for global. Menu contents are
	 *                 identical either way — only where writes land differs
	 *                 (see GameplaySettingsScope).
	 */
	public TellaRixSettingsMenu(int containerId, Inventory playerInventory, String teamName) {
		super(MenuType.GENERIC_9x6, containerId, playerInventory);
		BukkitCompat.setMenuPlayer(this, playerInventory);
		this.teamScope = teamName;
		this.scope = teamName != null
				? GameplaySettingsScope.forTeam(teamName)
				: GameplaySettingsScope.global();
		render();

		// Top inventory slots 0-53: fully locked — a click can't touch the
		// backing container.
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < 9; col++) {
				// Slot ids 0..53 map straight onto container indices, and each cell is 18 px.
				addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
			}
		}

		// Player inventory + hotbar
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Player inventory indices 9..35 are the main grid. Indices 0..8 are the hotbar,
				// which is added below at y 198.
				addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
		}
	}

	/** The team backing this menu's scope, or null when global or the
	 *  team no longer exists. */
	private TeamManager.BotTeam scopedTeam() {
		// The team is looked up on every call, so a team deleted while the menu is open yields
		// null.
		return teamScope != null ? TeamManager.get(teamScope) : null;
	}

	// Toggles hidden from this menu but still reachable from the command line
	// (`/tellarix settings <key> <on|off>`). Subtracted from SettingsCli.entries()
	// at render time only — this is purely a presentation decision.
	private static final Set<String> HIDDEN = Set.of(
			"spread-out");

	/** Every visible toggle in the current scope. Re-computed per call so a
	 *  team-scope override appears/disappears correctly without a separate
	 *  cache to invalidate. HIDDEN-filtered here, so this is the single place
	 *  the menu decides what to show. */
	private List<SettingsCli.Entry> entries() {
		List<SettingsCli.Entry> all = SettingsCli.entries(scope);
		// When HIDDEN is empty, the scope's list is returned as it is, without filtering.
		if (HIDDEN.isEmpty()) return all;
		List<SettingsCli.Entry> shown = new ArrayList<>(all.size());
		for (SettingsCli.Entry e : all) if (!HIDDEN.contains(e.key())) shown.add(e);
		return shown;
	}

	private int pageCount() {
		// This uses the same ceiling division as render(): 45 entries make 1 page and 90 entries
		// make 2.
		return Math.max(1, (entries().size() + PER_PAGE - 1) / PER_PAGE);
	}

	private void render() {
		List<SettingsCli.Entry> all = entries();
		// Entries are recomputed on every render, so the list can shrink while the menu is open,
		// for example when a team override is removed; the page is clamped to stay in range. With
		// 46 entries, (46 + 44) / 45 gives 2 pages, and with 0 entries the max(1, …) still leaves
		// one empty page.
		int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
		if (page >= pages) page = pages - 1;
		if (page < 0) page = 0;

		var filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
		// Each slot gets its own copy so that no two slots share one mutable stack. The filler
		// goes in first, and the entries and the info and arrow items then overwrite it.
		for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

		int base = page * PER_PAGE;
		for (int i = 0; i < PER_PAGE; i++) {
			int idx = base + i;
			if (idx >= all.size()) break;
			container.setItem(i, render(all.get(idx)));
		}

		// Info button. Team-scoped target toggles have no effect while an
		// attack mode overrides targeting, so say so here.
		boolean overridden = isTargetingOverridden();
		container.setItem(SLOT_INFO, makeItem(Items.BOOK,
				teamScope == null ? "§6TellaRix Settings" : "§6Team Settings: §e" + teamScope,
				"§7Page §f" + (page + 1) + "§7 of §f" + pages + "§7 — §f" + all.size() + "§7 settings",
				"§8Left-click: toggle / next value",
				"§8Right-click: previous value",
				"§8Shift: bigger step on numbers",
				teamScope == null ? "§8Scope: global (bots with no team)" : "§8Scope: bots in §e" + teamScope,
				overridden ? "§8Target toggles are overridden by this team's attack mode." : null));

		// Difficulty is not a preset picker and is not edited here: use
		// `/tellarix difficulty list` to browse the knobs and
		// `/tellarix difficulty <knob> <value>` to set one.
		container.setItem(SLOT_DIFF_INFO, makeItem(Items.PAPER,
				"§fDifficulty §8(command-driven)",
				"§7Per-knob, not a preset picker.",
				"§e/tellarix difficulty list §7— show all knobs",
				"§e/tellarix difficulty <knob> <value>",
				"§8[Accuracy currently " + accuracyPercent() + "%]"));

		// Techniques are ordinary settings in this list; this item only explains that.
		container.setItem(SLOT_TECH_INFO, makeItem(Items.MACE,
				"§fTechniques",
				"§7Every spear, mace and elytra technique",
				"§7is a setting in this list now.",
				"§e/tellarix settings <technique> <on|off>"));

		// The arrows appear only when a move is possible; otherwise the gray filler stays in slots
		// 45 and 53.
		if (page > 0) {
			container.setItem(SLOT_PREV, makeItem(Items.ARROW, "§ePrevious page",
					"§7Page " + page + " of " + pages));
		}
		if (page < pages - 1) {
			container.setItem(SLOT_NEXT, makeItem(Items.ARROW, "§eNext page",
					"§7Page " + (page + 2) + " of " + pages));
		}
	}

	/** One toggle/setting as an icon + readable lore, not a generic pane. */
	private ItemStack render(SettingsCli.Entry e) {
		String kind = e.kind(), value = e.value();
		// Only BOOL reads this flag; for other kinds it has no effect.
		boolean on = "on".equalsIgnoreCase(value);
		// A designed icon replaces the kind-based pane. For a BOOL with an icon, the lime/red
		// state then shows only in the name colour and the "Currently" line.
		Item icon = ICONS.get(e.key());
		if (icon == null) {
			icon = switch (kind) {
				case "BOOL" -> on ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.RED);
				case "ENUM" -> McCompat.pane(DyeColor.YELLOW);
				case "PERCENT" -> McCompat.pane(DyeColor.CYAN);
				default -> Items.PAPER;
			};
		}
		String colour = switch (kind) {
			case "BOOL" -> on ? "§a" : "§c";
			case "ENUM" -> "§e";
			default -> "§b";
		};
		String hint = switch (kind) {
			case "BOOL" -> "§8Click to toggle.";
			case "ENUM" -> "§8Left/right-click to cycle: " + String.join(", ", e.values());
			case "PERCENT" -> "§8Left +5, right −5, shift ±25.";
			case "NUMBER" -> "§8Left/right-click to step, shift for bigger.";
			default -> "§8Set with /tellarix settings " + e.key() + " <value>.";
		};
		return makeItem(icon,
				colour + prettyName(e.key()),
				wrap(e.description()),
				"§8[Currently: " + colour + value + "§8]",
				hint);
	}

	/** The name as shown in the menu. */
	public static String displayName(String key) { return prettyName(key); }

	/** The icon a key should show, or {@code null} if none has been designed. */
	public static Item iconFor(String key) { return ICONS.get(key); }

	/** "buildupminheight" → "Buildup Min Height". */
	private static String prettyName(String key) {
		// Keys missing from SPACED are used as they stand, so only their first letter is
		// capitalised: "tags" becomes "Tags".
		String spaced = SPACED.getOrDefault(key, key);
		StringBuilder out = new StringBuilder(spaced.length() + 4);
		boolean start = true;
		for (char c : spaced.toCharArray()) {
			if (c == ' ') { out.append(' '); start = true; }
			else { out.append(start ? Character.toUpperCase(c) : c); start = false; }
		}
		return out.toString();
	}

	/** One lore line; descriptions over 46 chars are cut to 45 plus an ellipsis. */
	private static String wrap(String description) {
		// A 46-char description is kept whole. A 47-char one becomes 45 chars plus "…", so the
		// visible text never exceeds 46 characters.
		return description.length() <= 46 ? "§7" + description : "§7" + description.substring(0, 45) + "…";
	}

	private boolean isTargetingOverridden() {
		// Global scope has no attack mode, so it is never overridden.
		if (teamScope == null) return false;
		TeamManager.BotTeam t = scopedTeam();
		return t != null && t.getMode() != TeamManager.TargetMode.NONE;
	}

	private int accuracyPercent() {
		TeamManager.BotTeam t = scopedTeam();
		// When the team no longer exists, the global difficulty parameters are shown.
		DifficultyParams dp = t != null ? t.difficultyParams : BotSettings.difficultyParams;
		// Accuracy is stored as a fraction: 0.875 is shown as 88.
		return (int) Math.round(dp.accuracy * 100.0);
	}

	@Override
	protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
		// Scoped to a team that was removed while the menu was open: stop
		// writing overrides for it.
		if (teamScope != null && scopedTeam() == null) {
			tell(player, "§c[TellaRix] Team '§e" + teamScope + "§c' no longer exists. Close this menu.");
			return;
		}
		// Top-inventory slots react only to plain clicks.
		if (slotId >= 0 && slotId < SIZE && !isPlainClick()) return;
		// Navigation
		if (slotId == SLOT_PREV || slotId == SLOT_NEXT) {
			int pages = pageCount();
			// The clamp makes a click on an arrow slot that currently shows filler a harmless
			// re-render.
			page = slotId == SLOT_NEXT ? Math.min(pages - 1, page + 1) : Math.max(0, page - 1);
			render();
			sendAllDataToRemote();
			return;
		}
		if (slotId >= 0 && slotId < PER_PAGE) {
			List<SettingsCli.Entry> all = entries();
			// Page 1, slot 3 maps to entry 48. Slots past the end of the last page hold filler and
			// are ignored.
			int idx = page * PER_PAGE + slotId;
			if (idx >= all.size()) return;
			// Only button 1 steps backwards; every other button steps forwards.
			boolean forward = button != 1;   // right-click steps back
			boolean big = quickMove;         // shift held → bigger step
			String err = SettingsCli.click(scope, all.get(idx).key(), forward, big);
			if (err != null) tell(player, "§c[TellaRix] " + err);
			// The menu re-renders and persists even when click() returned an error, so the display
			// always reflects the stored state.
			render();
			sendAllDataToRemote();
			persistSettings();
			return;
		}
		// Filler/info slots (45..53): ignore.
		if (slotId >= PER_PAGE && slotId < SIZE) return;

		// Player inventory click → allow normal shift-clicking/swapping.
		vanillaClick(slotId, button, player);
	}

	private static void tell(Player player, String message) {
		if (player instanceof ServerPlayer sp) {
			sp.sendSystemMessage(Component.literal(message));
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return true;
	}

	/** This menu never moves items on shift-click. */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Returning EMPTY ends any shift-click transfer without moving an item.
		return ItemStack.EMPTY;
	}

	// =============================
	// PERSISTENCE
	// =============================

	/** Saves the scope's settings after a change, when a server is running. */
	private void persistSettings() {
		// With no server running, a change stays in memory only.
		if (TellaRix.SERVER != null) scope.persist(TellaRix.SERVER);
	}

	/** key → spaced display name for the readable labels. */
	private static final Map<String, String> SPACED = Map.ofEntries(
			Map.entry("riptideanywhere", "riptide anywhere"),
			Map.entry("equiparmor", "equip armour"),
			Map.entry("revengemode", "revenge mode"),
			Map.entry("bunnyhop", "bunny hop"),
			Map.entry("retreattohealthreshold", "retreat heal threshold"),
			Map.entry("targetplayers", "target players"),
			Map.entry("autotarget", "auto target"),
			Map.entry("targetbots", "target bots"),
			Map.entry("targetmobs", "target mobs"),
			Map.entry("usepotions", "use potions"),
			Map.entry("attackrange", "attack range"),
			Map.entry("bridgemode", "bridge mode"),
			Map.entry("cartmode", "cart mode"),
			Map.entry("ignorecreative", "ignore creative"),
			Map.entry("enderpearl", "ender pearl escape"),
			Map.entry("pearlchasing", "pearl chasing"),
			Map.entry("botleaveondeath", "bot leave on death"),
			Map.entry("botdontleave", "keep bots on restart"),
			Map.entry("botadvancements", "bots earn advancements"),
			Map.entry("botspawnmobs", "mobs spawn near bots"),
			Map.entry("kitpotiondosplash", "kit potion splash"),
			Map.entry("gotomining", "goto mines through blocks"),
			Map.entry("advancedspawn", "advanced spawn"),
			Map.entry("orbitalstrike", "orbital strike"),
			Map.entry("buildup", "build up (scaffold)"),
			Map.entry("nametagcolour", "nametag colour"),
			Map.entry("pearlcatchtype", "pearl catch type"),
			Map.entry("chorusescape", "chorus escape"),
			Map.entry("fireescape", "fire escape"),
			Map.entry("shulkersteal", "shulker steal"),
			Map.entry("shulker-regear", "shulker regear"),
			Map.entry("spread-out", "spread out"),
			Map.entry("webescape", "web escape"),
			Map.entry("waterbucketclutch", "water bucket clutch"),
			Map.entry("usebows", "use bows"),
			Map.entry("hitweb", "hit web"),
			Map.entry("pickuploot", "pickup loot"),
			Map.entry("lootpackradius", "loot pack radius"),
			Map.entry("buildupminheight", "buildup min height"),
			Map.entry("healing", "healing mode"),
			Map.entry("strafeincombo", "strafe in combo"),
			Map.entry("cartdoctrine", "cart doctrine"),
			Map.entry("fastshield", "fast shield cooldown"),
			Map.entry("speardash", "spear dash"),
			Map.entry("stunslam", "stun slam"),
			Map.entry("stunslamchance", "stun slam chance"),
			Map.entry("webdrain", "web drain"),
			Map.entry("webdrainchance", "web drain chance"),
			Map.entry("jumpresetchance", "jump reset chance"),
			Map.entry("counterstunchance", "counter stun chance"),
			Map.entry("shieldmacedive", "shield on mace dive"),
			Map.entry("pearlcatch", "pearl catch"),
			Map.entry("elytraglide", "elytra glide"),
			Map.entry("usecobwebs", "use cobwebs"),
			Map.entry("elytramace", "elytra mace"),
			Map.entry("elytraspear", "elytra spear")
	);

	/** key → a thematic icon for the menu. */
	private static final Map<String, Item> ICONS = Map.ofEntries(
			Map.entry("tags", Items.NAME_TAG),
			Map.entry("riptideanywhere", Items.TRIDENT),
			Map.entry("equiparmor", Items.DIAMOND_CHESTPLATE),
			Map.entry("revengemode", Items.IRON_SWORD),
			Map.entry("bunnyhop", Items.RABBIT_FOOT),
			Map.entry("retreat", Items.COOKED_BEEF),
			Map.entry("usepotions", Items.SPLASH_POTION),
			Map.entry("carting", Items.TNT_MINECART),
			Map.entry("cartmode", Items.RAIL),
			Map.entry("attackrange", Items.STICK),
			Map.entry("bridgemode", Items.SCAFFOLDING),
			Map.entry("enderpearl", Items.ENDER_PEARL),
			Map.entry("pearlchasing", Items.ENDER_EYE),
			Map.entry("pearlcatch", Items.ENDER_PEARL),
			Map.entry("pearlcatchtype", Items.ENDER_PEARL),
			Map.entry("usecobwebs", Items.COBWEB),
			Map.entry("hitweb", Items.COBWEB),
			Map.entry("pickuploot", Items.HOPPER),
			Map.entry("lootpackradius", Items.SHULKER_BOX),
			Map.entry("buildupminheight", Items.SCAFFOLDING),
			Map.entry("healing", Items.GOLDEN_APPLE),
			Map.entry("strafeincombo", Items.FEATHER),
			Map.entry("cartdoctrine", Items.TNT_MINECART),
			Map.entry("webescape", Items.SHEARS),
			Map.entry("webdrain", Items.BUCKET),
			Map.entry("waterbucketclutch", Items.WATER_BUCKET),
			Map.entry("fireescape", Items.WATER_BUCKET),
			Map.entry("chorusescape", Items.CHORUS_FRUIT),
			Map.entry("shulkersteal", Items.SHULKER_BOX),
			Map.entry("shulker-regear", Items.SHULKER_BOX),
			Map.entry("usebows", Items.BOW),
			Map.entry("fastshield", Items.SHIELD),
			Map.entry("shieldmacedive", Items.SHIELD),
			Map.entry("stunslam", Items.MACE),
			Map.entry("elytramace", Items.ELYTRA),
			Map.entry("elytraspear", Items.ELYTRA),
			Map.entry("elytraglide", Items.FIREWORK_ROCKET),
			Map.entry("speardash", Items.WIND_CHARGE),
			Map.entry("orbitalstrike", Items.END_ROD),
			Map.entry("buildup", Items.SCAFFOLDING),
			Map.entry("nametagcolour", Items.NAME_TAG),
			Map.entry("kitpotiondosplash", Items.SPLASH_POTION),
			Map.entry("gotomining", Items.IRON_PICKAXE),
			Map.entry("advancedspawn", Items.CHEST),
			Map.entry("stats", Items.WRITABLE_BOOK),
			Map.entry("silent", Items.BARRIER),
			Map.entry("botleaveondeath", Items.SKELETON_SKULL),
			Map.entry("botdontleave", Items.ENDER_CHEST),
			Map.entry("botadvancements", Items.KNOWLEDGE_BOOK),
			Map.entry("botspawnmobs", Items.ZOMBIE_HEAD),
			Map.entry("wander", Items.COMPASS),
			Map.entry("ignorecreative", Items.FEATHER)
	);

	private static final class LockedSlot extends Slot {
		LockedSlot(SimpleContainer c, int i, int x, int y) { super(c, i, x, y); }
		/**
		 * Top-row items are display icons only and can never be taken out or replaced.
		 */
		@Override public boolean mayPickup(Player p) { return false; }
		@Override public boolean mayPlace(ItemStack s) { return false; }
	}

	private static ItemStack makeItem(Item item, String name, String... loreLines) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME,
				Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
		// Null lines are skipped, which lets callers pass conditional lines inline.
		List<Component> lines = Arrays.stream(loreLines)
				.filter(Objects::nonNull)
				.map(l -> (Component) Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
				.toList();
		// The lore component is only set when at least one line survives the null filter.
		if (!lines.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lines));
		return stack;
	}
}
