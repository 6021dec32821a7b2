/*
 * Drives old flat command spellings through a running server. Each one must be rewritten onto its
 * current path and answered as that path would answer, both for an operator typing in chat and on
 * the console. LegacyCommands.rewrite is also called directly, to show that lines outside its
 * rules give null.
 */
package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tellarix.ServerTest;

class LegacyCommandsTest extends ServerTest {

    @Test
    void aLegacyFormIsRewrittenAndAnswered() {
        start();
        // Steve must be an operator before the "as Steve" lines work, and Bob is spawned so
        // viewinv has a bot to open.
        run("join Steve", "op Steve", "tellarix spawn Bob");
        // membership roots: tellarix <old> <arg> -> tellarix team <new> <arg>
        assertTrue(host.run("as Steve /tellarix teamcreate red").contains("[Steve] [TellaRix] Team red roster:"));
        assertTrue(host.run("as Steve /tellarix teamskin list").contains("[Steve] [TellaRix] No team skins yet"));
        // team-named roots: tellarix <old> <team> <args> -> tellarix team <team> <new> <args>
        assertTrue(host.run("as Steve /tellarix teamtargets red all").contains("[Steve] [TellaRix] Team red targets all players"));
        // techniques -> settings, with the info and variant shapes, typed by a player
        assertTrue(host.run("as Steve /tellarix techniques").contains("[Steve] [TellaRix] Settings (global):"));
        assertTrue(host.run("as Steve /tellarix techniques info mace-swap").contains("[Steve] [TellaRix] global mace-swap = on"));
        assertTrue(host.run("as Steve /tellarix techniques stun-slam variant easy").contains("stun-slam-style: optimal → easy"));
        // an old dotted <technique>.<sub> key names the <technique>-<sub> setting
        assertTrue(host.run("as Steve /tellarix techniques windcharge-mace.crouchboost off").contains("global windcharge-mace-crouchboost: on → off"));
        // and on the console, under the namespaced root
        assertTrue(host.run("tellarix:tellarix teamtechniques red").contains("[TellaRix] Settings (team red):"));
        // viewinv -> view inventory: the bot's inventory screen opens
        host.run("as Steve /tellarix viewinv Bob");
        // The viewinv answer is not read; the class name of Steve's open menu is what shows the
        // rewrite reached view inventory.
        assertEquals("InventoryViewMenu", player("Steve").containerMenu.getClass().getSimpleName());
        // a current form is left as typed
        assertTrue(host.run("as Steve /tellarix spawn Al").contains("Spawned bot Al"));
        assertNotNull(player("Al"));
    }

    @Test
    void leavesOtherCommandsAlone() {
        // A null result means rewrite declines the line. Here that is a team-named root with
        // nothing after it, and next a known old word under a root other than tellarix.
        assertNull(LegacyCommands.rewrite("tellarix teamtargets")); // a team name is required
        assertNull(LegacyCommands.rewrite("other teamcreate red"));
    }
}
