/*
 * Builds a two-stage, 27-slot confirmation screen for deleting every team. open() creates the menu
 * through a SimpleMenuProvider, and finalStep sets the title, the filler colour and the button
 * texts. The constructor counts teams and their bots from TeamManager, fills the grid with panes,
 * and places the confirm, info and cancel items before adding the player's inventory slots. The
 * first confirm click reopens the menu with finalStep true. Only the confirm on that second menu
 * calls TellaRixCommand.deleteAllTeams and reports the count it returns, while cancel closes the
 * menu without changes.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.List;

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

import tellarix.command.TellaRixCommand;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Confirmation menu for deleting every team. The first confirm click reopens
 * the menu as a final step; only the confirm click there deletes the teams.
 */
public final class TeamDeleteAllMenu extends VexMenu {

    /**
     * Matches GENERIC_9x3, three rows of nine, so menu slot ids 0..26 are this container and ids
     * from 27 up are the player's inventory.
     */
    private static final int SIZE = 27;
    /**
     * Confirm, info and cancel sit in the middle row (indices 9..17), at columns 2, 4 and 6.
     */
    private static final int SLOT_CONFIRM = 11;
    private static final int SLOT_INFO    = 13;
    private static final int SLOT_CANCEL  = 15;

    /** Opens the menu; {@code finalStep} asks for the second confirmation. */
    public static void open(ServerPlayer viewer, MinecraftServer server, boolean finalStep) {
        // The factory lambda captures server and finalStep, so each call builds a fresh menu; the
        // title is chosen here from finalStep.
        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new TeamDeleteAllMenu(id, inv, server, finalStep),
                Component.literal(finalStep ? "Just to confirm..." : "Delete ALL teams?")));
    }

    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final MinecraftServer server;
    private final boolean finalStep;

    private TeamDeleteAllMenu(int id, Inventory inv, MinecraftServer server, boolean finalStep) {
        super(MenuType.GENERIC_9x3, id, inv);
        BukkitCompat.setMenuPlayer(this, inv);
        this.server = server;
        this.finalStep = finalStep;

        // Sorts a copy of the names, so TeamManager's own collection is not reordered.
        List<String> names = new ArrayList<>(TeamManager.teamNames());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int bots = 0;
        for (String n : names) {
            // A name whose lookup returns null adds no bots; for example, teams with 3 and 2 bots
            // give bots = 5, shown as left teamless.
            TeamManager.BotTeam t = TeamManager.get(n);
            if (t != null) bots += t.getBotNames().size();
        }

        // A red filler marks the final step, and each slot gets its own copy so the 27 stacks are
        // independent.
        ItemStack filler = item(McCompat.pane(finalStep ? DyeColor.RED : DyeColor.GRAY), " ");
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

        // The info slot spells out exactly what is about to be destroyed.
        List<String> info = new ArrayList<>();
        info.add("\u00a77Teams: \u00a7f" + names.size() + "\u00a77 · bots left teamless: \u00a7f" + bots);
        // At most 12 names are listed: with 15 teams the loop lists the first 12 alphabetically
        // and the next line adds "…and 3 more".
        for (int i = 0; i < Math.min(names.size(), 12); i++) info.add("\u00a78• \u00a7e" + names.get(i));
        if (names.size() > 12) info.add("\u00a78…and " + (names.size() - 12) + " more");
        info.add("\u00a7cSettings, orders, targets, alliances and horns go too.");
        info.add("\u00a7cThis cannot be undone.");
        container.setItem(SLOT_INFO, item(Items.TNT,
                finalStep ? "\u00a74\u00a7lJust to confirm — delete every team?"
                          : "\u00a7c\u00a7lDelete ALL teams?",
                info.toArray(String[]::new)));
        container.setItem(SLOT_CONFIRM, item(McCompat.pane(DyeColor.LIME),
                finalStep ? "\u00a7a\u00a7l✔ Yes, delete them all" : "\u00a7a✔ I'm sure",
                finalStep ? "\u00a77Deletes every team now." : "\u00a77One more confirmation follows."));
        container.setItem(SLOT_CANCEL, item(McCompat.pane(DyeColor.RED), "\u00a7c✖ Cancel", "\u00a77Keep every team."));

        // Locked menu grid, then the player inventory and hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Non-plain clicks inside the grid are dropped first, so only a plain click can confirm or
        // cancel; ids outside 0..26 are not filtered here.
        if (slotId >= 0 && slotId < SIZE && !isPlainClick()) return;
        // Every action below needs a server-side player, and a click from any other Player is
        // ignored.
        if (!(player instanceof ServerPlayer sp)) return;

        if (slotId == SLOT_CANCEL) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("[TellaRix] \u00a77Cancelled — no teams were deleted."));
            return;
        }
        if (slotId == SLOT_CONFIRM) {
            // The first confirm only opens the final-step menu with the same server, and nothing
            // is deleted until that second menu's confirm.
            if (!finalStep) { open(sp, server, true); return; }
            sp.closeContainer();
            // The container closes before the delete, and the returned count picks the message,
            // with 0 meaning there were no teams.
            int n = TellaRixCommand.deleteAllTeams(server);
            sp.sendSystemMessage(Component.literal(n == 0
                    ? "[TellaRix] \u00a77There were no teams to delete."
                    : "[TellaRix] \u00a7aDeleted all \u00a7e" + n + "\u00a7a team(s). (Bots themselves are not removed.)"));
            return;
        }
        // Grid clicks other than confirm and cancel end here with no effect; only negative ids and
        // player-inventory ids reach vanillaClick.
        if (slotId >= SIZE || slotId < 0) vanillaClick(slotId, button, player);
    }

    /**
     * Returning true means this menu is never closed for failing a validity check, and quick-move
     * returns EMPTY, so it moves nothing.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int i) { return ItemStack.EMPTY; }

    /**
     * The name and each lore line get a non-italic style so they don't show in the italics used by
     * default for custom names; lore is set only when at least one line is given.
     */
    private static ItemStack item(Item icon, String name, String... lore) {
        ItemStack s = new ItemStack(icon);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        if (lore.length > 0) {
            List<Component> lines = new ArrayList<>();
            for (String l : lore) lines.add(Component.literal(l).setStyle(Style.EMPTY.withItalic(false)));
            s.set(DataComponents.LORE, new ItemLore(lines));
        }
        return s;
    }
}
