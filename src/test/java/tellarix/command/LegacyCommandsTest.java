package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LegacyCommandsTest {

    @Test
    void rewritesEachLegacyShape() {
        // team-named root: tellarix <old> <team> <args> -> tellarix team <team> <new> <args>
        assertEquals("/tellarix team red targets all",
                LegacyCommands.rewrite("/tellarix teamtargets red all"));
        assertEquals("tellarix:tellarix team red settings list",
                LegacyCommands.rewrite("tellarix:tellarix teamtechniques red"));
        // membership roots
        assertEquals("tellarix team create red", LegacyCommands.rewrite("tellarix teamcreate red"));
        assertEquals("/tellarix team skin list", LegacyCommands.rewrite("/tellarix teamskin list"));
        // techniques -> settings, with the info and variant shapes
        assertEquals("tellarix settings list", LegacyCommands.rewrite("tellarix techniques"));
        assertEquals("tellarix settings mace-swap", LegacyCommands.rewrite("tellarix techniques info mace-swap"));
        assertEquals("tellarix settings stun-slam-style easy",
                LegacyCommands.rewrite("tellarix techniques stun-slam variant easy"));
        assertEquals("tellarix view inventory Bob", LegacyCommands.rewrite("tellarix viewinv Bob"));
    }

    @Test
    void leavesOtherCommandsAlone() {
        assertNull(LegacyCommands.rewrite("tellarix spawn Bob"));
        assertNull(LegacyCommands.rewrite("tellarix teamtargets")); // a team name is required
        assertNull(LegacyCommands.rewrite("other teamcreate red"));
    }
}
