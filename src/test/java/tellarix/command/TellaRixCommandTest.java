/*
 * Starts the plugin fresh before every test and types console lines at it, checking both the
 * answers and the server state they leave. The areas covered are bot tags and movement, settings
 * and difficulty knobs kept in tellarix_settings.json across a restart, name rules, the scoreboard
 * team behind name tags, operator-only access and silent mode. A second start() stands for a
 * server restart, and stop() is called wherever the saved file must be read.
 */
package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.ServerTest;

/** The plugin's own start in the stand-in host, driven by console lines as a user types them. */
class TellaRixCommandTest extends ServerTest {

    @BeforeEach
    void begin() {
        start();
    }

    @Test
    void spawnPutsATaggedBotInTheWorld() {
        assertTrue(host.run("tellarix spawn Bob").contains("Spawned bot Bob"));
        assertTrue(host.run("players").contains("Bob at "));
        // Spawned bots carry the tellarix entity tag.
        assertTrue(player("Bob").entityTags().contains("tellarix"));
    }

    @Test
    void controlMovesTheBotAndReleaseHandsItBack() {
        host.run("tellarix spawn Bob");
        Vec3 before = player("Bob").position();
        assertTrue(host.run("tellarix control Bob move forward").contains("Bob moves forward"));
        // Ten ticks of walking must cover more than one block along +z.
        host.tick(10);
        // yaw 0 faces south (+z)
        assertTrue(player("Bob").position().z - before.z > 1, "walked forward: " + player("Bob").position());

        assertTrue(host.run("tellarix control Bob release").contains("Bob is back on its AI"));
        // Five ticks let the bot come to rest after release; only then is its position taken, and
        // it must move less than 0.1 over the next twenty ticks.
        host.tick(5);
        Vec3 released = player("Bob").position();
        host.tick(20);
        assertTrue(player("Bob").position().distanceTo(released) < 0.1, "no longer walks: " + player("Bob").position());
        // A second release is answered, not failed, with a note that Bob was already free.
        assertTrue(host.run("tellarix control Bob release").contains("Bob was not under manual control"));
    }

    /** The saved settings' global part. */
    private JsonObject savedGlobal() throws Exception {
        // Reads the global object of the settings file the plugin saves in the server folder.
        return JsonParser.parseString(Files.readString(dir.resolve("tellarix_settings.json"))).getAsJsonObject().getAsJsonObject("global");
    }

    @Test
    void aSpawnedBotGetsAPlayStyleRolledFromTheChancesAndKeepsIt() throws Exception {
        // Stopping first leaves a saved settings file to copy the global part from.
        host.stop();
        JsonObject root = new JsonObject(), global = savedGlobal(), chances = global.getAsJsonObject("playStyleChances");
        // Every play style chance is set to 0 except AGGRESSIVE at 100, so any roll from these
        // weights must land on AGGRESSIVE; the rewritten file holds only the global part.
        for (String style : chances.keySet()) chances.addProperty(style, style.equals("AGGRESSIVE") ? 100 : 0);
        root.add("global", global);
        Files.writeString(dir.resolve("tellarix_settings.json"), root.toString());
        start();
        host.run("tellarix spawn Bob");
        // The second stop writes the rolled style into playStyles under Bob, which is where the
        // test reads it back.
        host.stop();
        assertEquals("AGGRESSIVE", savedGlobal().getAsJsonObject("playStyles").get("Bob").getAsString());
    }

    @Test
    void aSettingIsStillSetAfterARestart() {
        // The answer shows the old and new value, here on → smart.
        assertTrue(host.run("tellarix settings bunnyhop smart").contains("bunnyhop: on → smart"));
        start();
        assertTrue(host.run("tellarix settings bunnyhop").contains("bunnyhop = smart"));
    }

    @Test
    void withBotDontLeaveABotAndItsInventoryComeBack() {
        run("tellarix settings botdontleave on", "tellarix spawn Bob", "give Bob minecraft:diamond_sword");
        start();
        // One tick after the restart lets the kept bot come back before it is looked up; the sword
        // given earlier shows its inventory came back too.
        host.tick(1);
        ServerPlayer bob = player("Bob");
        assertNotNull(bob, host.output());
        assertTrue(bob.entityTags().contains("tellarix"));
        assertEquals(1, bob.getInventory().countItem(Items.DIAMOND_SWORD));
    }

    @Test
    void aGlobalDifficultyKnobIsSetAndListed() {
        assertTrue(host.run("tellarix difficulty reaction 300").contains("Reaction time"), host.output());
        assertTrue(host.run("tellarix difficulty list").contains("Reaction time = 300 ms"), host.output());
        assertTrue(host.run("tellarix difficulty nosuch 1").contains("Unknown difficulty knob 'nosuch'"), host.output());
        // the answer gives the value set, not the one typed
        assertTrue(host.run("tellarix difficulty accuracy 150").contains("100% advanced tech"), host.output());
    }

    /** The scoreboard team that shows Bob's name tag, or null. */
    private PlayerTeam tagTeam() {
        // getPlayersTeam looks up the scoreboard team whose entries hold the name Bob.
        return host.server().getScoreboard().getPlayersTeam("Bob");
    }

    @Test
    void tagMarksTheBotsNameWhileOn() {
        run("tellarix spawn Bob", "tellarix tag on");
        host.tick(1);
        assertTrue(tagTeam() != null && tagTeam().getName().startsWith("tellarix_t_bot"), String.valueOf(tagTeam()));
        run("tellarix tag off");
        host.tick(1);
        // After tag off, Bob may have no team or some other team, but none whose name has the
        // tellarix_t_ prefix.
        assertTrue(tagTeam() == null || !tagTeam().getName().startsWith("tellarix_t_"), String.valueOf(tagTeam()));
    }

    @Test
    void spawnRefusesTakenAndInvalidNames() {
        run("join Steve", "tellarix spawn Bob");
        // Bot names clash regardless of case, so bob is refused while Bob exists.
        assertTrue(host.run("tellarix spawn bob").contains("There is already a bot named 'bob'"));
        assertTrue(host.run("tellarix spawn Steve").contains("A player named 'Steve' is online"));
        assertTrue(host.run("tellarix spawn B-b").contains("A bot name is 1-16 letters"));
        // Only Steve and Bob are online, so none of the refused spawns left a player behind.
        assertEquals(2, host.server().getPlayerList().getPlayers().size());
    }

    @Test
    void onlyOperatorsHaveTheCommand() {
        host.run("join Steve");
        // Until Steve is an operator the command looks absent to him, and he gets the server's own
        // unknown-command reply.
        assertTrue(host.run("as Steve /tellarix spawn Bob").contains("Unknown or incomplete command"));
        assertNull(player("Bob"));
        host.run("op Steve");
        assertTrue(host.run("as Steve /tellarix spawn Bob").contains("Spawned bot Bob"));
    }

    @Test
    void silentSuppressesFeedbackWhileOn() {
        host.run("tellarix settings silent on");
        // With silent on even spawn answers nothing, yet the bot is still spawned; turning silent
        // off is itself silent.
        assertEquals("", host.run("tellarix spawn Bob"));
        assertNotNull(player("Bob"));
        assertEquals("", host.run("tellarix settings silent off"));
        assertTrue(host.run("tellarix spawn Al").contains("Spawned bot Al"));
    }
}
