package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The plugin's own start in the stand-in host, driven by console lines as a user types them. */
class TellaRixCommandTest {
    @TempDir
    Path dir;
    private Host host;

    private Host start() {
        host = Host.start(dir, Path.of("target/classes"));
        return host;
    }

    /** Stops the server and starts it again in the same directory. */
    private Host restart() {
        host.stop();
        return start();
    }

    private ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    @Test
    void spawnPutsATaggedBotInTheWorld() {
        start();
        assertTrue(host.run("tellarix spawn Bob").contains("Spawned bot Bob"));
        assertTrue(host.run("players").contains("Bob at "));
        assertTrue(player("Bob").entityTags().contains("tellarix"));
    }

    @Test
    void controlMovesTheBotAndReleaseHandsItBack() {
        start();
        host.run("tellarix spawn Bob");
        Vec3 before = player("Bob").position();
        assertTrue(host.run("tellarix control Bob move forward").contains("Bob moves forward"));
        host.tick(10);
        // yaw 0 faces south (+z)
        assertTrue(player("Bob").position().z - before.z > 1, "walked forward: " + player("Bob").position());

        assertTrue(host.run("tellarix control Bob release").contains("Bob is back on its AI"));
        host.tick(5);
        Vec3 released = player("Bob").position();
        host.tick(20);
        assertTrue(player("Bob").position().distanceTo(released) < 0.1, "no longer walks: " + player("Bob").position());
        assertTrue(host.run("tellarix control Bob release").contains("Bob was not under manual control"));
    }

    @Test
    void aSettingIsStillSetAfterARestart() {
        start();
        assertTrue(host.run("tellarix settings bunnyhop smart").contains("bunnyhop: on → smart"));
        restart();
        assertTrue(host.run("tellarix settings bunnyhop").contains("bunnyhop = smart"));
    }

    @Test
    void withBotDontLeaveABotAndItsInventoryComeBack() {
        start();
        host.run("tellarix settings botdontleave on");
        host.run("tellarix spawn Bob");
        host.run("give Bob minecraft:diamond_sword");
        restart();
        host.tick(1);
        ServerPlayer bob = player("Bob");
        assertNotNull(bob, host.output());
        assertTrue(bob.entityTags().contains("tellarix"));
        assertEquals(1, bob.getInventory().countItem(Items.DIAMOND_SWORD));
    }

    @Test
    void spawnRefusesTakenAndInvalidNames() {
        start();
        host.run("join Steve");
        host.run("tellarix spawn Bob");
        assertTrue(host.run("tellarix spawn bob").contains("There is already a bot named 'bob'"));
        assertTrue(host.run("tellarix spawn Steve").contains("A player named 'Steve' is online"));
        assertTrue(host.run("tellarix spawn B-b").contains("A bot name is 1-16 letters"));
        assertTrue(host.run("tellarix spawn ABCDEFGHIJKLMNOPQ").contains("A bot name is 1-16 letters"));
        assertEquals(2, host.server().getPlayerList().getPlayers().size());
    }

    @Test
    void onlyOperatorsHaveTheCommand() {
        start();
        host.run("join Steve");
        assertTrue(host.run("as Steve /tellarix spawn Bob").contains("Unknown or incomplete command"));
        assertNull(player("Bob"));
        host.run("op Steve");
        assertTrue(host.run("as Steve /tellarix spawn Bob").contains("Spawned bot Bob"));
    }

    @Test
    void silentSuppressesFeedbackWhileOn() {
        start();
        host.run("tellarix settings silent on");
        assertEquals("", host.run("tellarix spawn Bob"));
        assertNotNull(player("Bob"));
        assertEquals("", host.run("tellarix settings silent off"));
        assertTrue(host.run("tellarix spawn Al").contains("Spawned bot Al"));
    }
}
