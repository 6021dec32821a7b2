/*
 * Opens each screen by having an operator named Steve type its command, then clicks slots through
 * the host's click line and checks the change with a console command. Slots are found either by
 * the stripped hover name of their item or by a fixed index. open() checks the menu class by
 * simple name before any lookup, so a click never lands on the wrong screen. Anvil search, stale
 * clicks after a team is deleted and two-step confirmations are covered as well.
 */
package tellarix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.ChatFormatting;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.ServerTest;

/** Each screen opens from its command typed by an operator, and one of its slots does its job. */
class ScreensTest extends ServerTest {

    @BeforeEach
    void begin() {
        start();
        run("join Steve", "op Steve");
    }

    private String as(String command) {
        // Prefixes the /tellarix root and runs the line in Steve's name, returning his answer.
        return host.run("as Steve /tellarix " + command);
    }

    private AbstractContainerMenu open(String screen) {
        AbstractContainerMenu menu = player("Steve").containerMenu;
        assertEquals(screen, menu.getClass().getSimpleName());
        return menu;
    }

    /** The top-grid slot whose item name contains {@code text}. */
    private static int slot(AbstractContainerMenu menu, String text) {
        // Slots are scanned from index 0 and the first match wins, so a lower slot carrying the
        // same text is never reached. Formatting codes are stripped before the contains test.
        for (int i = 0; i < menu.slots.size(); i++) {
            String name = ChatFormatting.stripFormatting(menu.slots.get(i).getItem().getHoverName().getString());
            if (name.contains(text)) return i;
        }
        // Throwing AssertionError fails the test with the missing name instead of returning a bad
        // index.
        throw new AssertionError("no slot named " + text);
    }

    private String click(int slot, String how) {
        // how is passed through as the click kind, left or right in these tests.
        return host.run("click Steve " + slot + " " + how);
    }

    /** Clicks the slot named {@code item} on {@code screen}, which must be open. */
    private String click(String screen, String item, String how) {
        return click(slot(open(screen), item), how);
    }

    @Test
    void settingsScreenTogglesASettingGloballyOrForOneTeam() {
        as("settings");
        click("TellaRixSettingsMenu", "Use Potions", "left");
        // Use Potions starts on globally, so one left click turns it off.
        assertTrue(host.run("tellarix settings usepotions").contains("usepotions = off"));

        host.run("tellarix team create Red");
        as("team Red settings");
        click("TellaRixSettingsMenu", "Use Potions", "left");
        assertTrue(host.run("tellarix team Red settings usepotions").contains("usepotions = on"));
        // After the click on the team screen the team's value is on while the global one stays
        // off, so that screen writes the team only.
        assertTrue(host.run("tellarix settings usepotions").contains("usepotions = off"));
    }

    @Test
    void teamBuilderPutsAClickedBotOnTheTeam() {
        host.run("tellarix spawn Bob");
        as("team Red");
        // Red was never created by a command; after the builder click its roster holds Bob.
        click("TeamBuilderMenu", "Bob", "left");
        assertTrue(host.run("tellarix team Red members").contains("bots = Bob"));

        as("team Red members");
        click("TeamBuilderMenu", "Deselect All", "left");
        assertTrue(host.run("tellarix team Red members").contains("bots = (none)"));
    }

    @Test
    void teamSettingsScreenChangesARowAndFindsRowsBySearch() {
        host.run("tellarix team create Red");
        as("team Red menu");
        // Clicking a category row opens its settings in the same screen before Use Potions is
        // clicked.
        click("TeamSettingsMenu", "Healing & Escape", "left");
        click("TeamSettingsMenu", "Use Potions", "left");
        assertTrue(host.run("tellarix team Red settings usepotions").contains("usepotions = off"));

        click(53, "left");   // Search
        host.run("anvil Steve potions");
        // Steve types potions into the anvil, and taking the result slot runs the search.
        click(AnvilMenu.RESULT_SLOT, "left");
        String shown = host.run("show Steve");
        assertTrue(shown.startsWith("Team settings: Red\n") && shown.contains("\"Use Potions\""), shown);
        assertFalse(shown.contains("Pearl Chasing"), shown);
        // The filtered list puts Use Potions first and leaves out Pearl Chasing, and no paper is
        // left in Steve's inventory after the anvil.
        assertEquals(0, slot(open("TeamSettingsMenu"), "Use Potions"));
        assertEquals(0, player("Steve").getInventory().countItem(Items.PAPER));

        // a click after the team is deleted says so and brings no team back
        host.run("tellarix team delete Red");
        // Slot 0 is clicked on the screen that is still open for the deleted team.
        assertTrue(click(0, "left").contains("Team 'Red' no longer exists"), host.output());
        assertTrue(host.run("tellarix team Red members").contains("No team named 'Red'"));
    }

    @Test
    void battleOrdersScreenSwitchesAnOrder() {
        host.run("tellarix team create Red");
        as("team Red orders");
        click("TeamSettingsMenu", "Follow Boss", "left");
        assertTrue(host.run("tellarix team Red orders").contains("follow false"));
    }

    @Test
    void targetsScreenCyclesTheModeAndHuntsAPlayer() {
        host.run("tellarix team create Red");
        as("team Red targets");
        // Slot 4 moves a new team's target mode on to all players.
        click(4, "left");
        assertTrue(host.run("tellarix team Red targets").contains("all players"), host.output());
        click("TeamTargetsMenu", "Steve", "left");
        assertTrue(host.run("tellarix team Red targets").contains("Steve"));
    }

    @Test
    void deleteScreensRemoveOneTeamOrAllAfterTwoConfirmations() {
        host.run("tellarix team create Red");
        host.run("tellarix team create Blue");
        host.run("tellarix team create Green");
        as("team delete Red");
        open("TeamDeleteConfirmMenu");
        // Deleting one team needs a single click on slot 11.
        click(11, "left");
        assertTrue(host.run("tellarix team Red members").contains("No team named 'Red'"));

        as("team delete all");
        // The first click on slot 11 only leads to a second screen titled Just to confirm..., and
        // Blue still exists until the second click removes both remaining teams.
        click(11, "left");
        assertTrue(host.run("tellarix team Blue members").contains("bots ="));
        assertEquals("Just to confirm...", open("TeamDeleteAllMenu").getTitle().getString());
        click(11, "left");
        assertTrue(host.run("tellarix team Blue members").contains("No team named 'Blue'"));
        assertTrue(host.run("tellarix team Green members").contains("No team named 'Green'"));
    }

    @Test
    void inventoryViewMovesAnItemIntoTheBot() {
        host.run("tellarix spawn Bob");
        host.run("give Steve minecraft:diamond 3");
        as("view inventory Bob");
        open("InventoryViewMenu");
        click(81, "left");   // the viewer's hotbar slot 0
        click(27, "left");   // Bob's hotbar slot 0
        // The two clicks move the whole stack, so Bob, still at the origin, now holds all three
        // diamonds.
        assertTrue(host.run("players").contains("Bob at 0.0 0.0 0.0, health 20.0, holding 3 minecraft:diamond"));
    }

    @Test
    void kitListGivesAKitAndDeletesItThroughBothSteps() {
        host.run("give Steve minecraft:diamond 3");
        as("kit save pvp");
        host.run("give Steve minecraft:dirt 5");
        as("kit list");
        // A left click on a kit replaces Steve's inventory: the dirt added after saving is gone
        // and the three diamonds are back.
        click("KitListMenu", "pvp", "left");
        assertEquals(0, player("Steve").getInventory().countItem(Items.DIRT));
        assertEquals(3, player("Steve").getInventory().countItem(Items.DIAMOND));

        as("kit list");
        // A right click opens the kit's options instead of giving the kit.
        click("KitListMenu", "pvp", "right");
        click(15, "left");   // Delete
        click(11, "left");   // Yes, delete forever
        // With the only kit deleted, the console list reports that none is saved.
        assertTrue(host.run("tellarix kit list").contains("No kits saved."));
    }
}
