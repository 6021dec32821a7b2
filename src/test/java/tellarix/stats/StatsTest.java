/*
 * Checks the stats counters and their reports. One test plays a real fight with a receiver
 * listening and reads the last report, sent at stop; the other drives Stats directly and follows
 * what each send keeps or drops. Stats and BotSettings.statsEnabled are static, so every test ends
 * by resetting them.
 */
package tellarix.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.stats.StatsReceiver;
import tellarix.BotSettings;
import tellarix.ServerTest;

class StatsTest extends ServerTest {

    @AfterEach
    void reset() {
        System.clearProperty("tellarix.stats.url");
        BotSettings.statsEnabled = true;
        // Without clearing, counts from one test would appear in the next test's report.
        Stats.clear();
    }

    private static JsonObject counters(StatsReceiver r, int i) {
        // Parses the i-th body the receiver got and narrows it to its counters object.
        return JsonParser.parseString(r.received().get(i)).getAsJsonObject().getAsJsonObject("counters");
    }

    @Test
    void botKillsDeathsNamesAndTheBotsOnlineAtStopAreSent() throws Exception {
        try (StatsReceiver r = StatsReceiver.start(0, dir.resolve("stats.jsonl"))) {
            System.setProperty("tellarix.stats.url", r.url());
            start();
            // Bob kills the bot Tom, a step ahead of him, then Steve, who stands over him
            run("tellarix spawn Bob", "tellarix spawn Tom", "tellarix control Tom move forward", "wait 8", "tellarix control Tom stop");
            var tom = player("Tom").position();
            // Bob looks at Tom's x and z at height 1, and 0.1 health lets a single hit kill.
            run("tellarix control Bob look at " + tom.x + " 1 " + tom.z);
            player("Tom").setHealth(0.1f);
            run("tellarix control Bob attack once", "wait 20", "join Steve");
            // Steve is also set to 0.1 health so one blow kills him.
            player("Steve").setHealth(0.1f);
            run("tellarix control Bob attack once", "wait 2");
            assertTrue(player("Steve").isDeadOrDying() && player("Tom") == null, host.run("players"));
            // Stopping the host sends the final report, read below as the last body received.
            host.stop();

            JsonObject report = JsonParser.parseString(r.received().get(r.received().size() - 1)).getAsJsonObject();
            // Only Bob is still online when the host stops.
            assertEquals(1, report.get("bots_online").getAsLong());
            JsonObject c = report.getAsJsonObject("counters");
            assertEquals(1, c.get("kills_bots").getAsLong());
            assertEquals(1, c.get("kills_players").getAsLong());
            assertEquals(1, c.get("deaths").getAsLong());
            assertEquals(1, c.get("bot_names.Tom").getAsLong());
        }
    }

    @Test
    void countersReachTheReceiverOnceAndSurviveAFailedSend(@TempDir Path dir) throws Exception {
        try (StatsReceiver r = StatsReceiver.start(0, dir.resolve("stats.jsonl"))) {
            BotSettings.statsEnabled = true;
            Stats.inc("teams_created");
            Stats.add("damage_dealt", 7);
            Stats.command("spawn");
            // kill(false, false) is counted under kills_mobs, as the first accepted report shows.
            Stats.kill(false, false);

            // no URL: nothing is sent and nothing is lost
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));
            // a receiver that refuses (404) keeps the counts for the next send
            System.setProperty("tellarix.stats.url", r.url().replace("/stats", "/elsewhere"));
            // send returns a future that resolves to false here; the 10-second limit keeps a hung
            // send from stalling the test.
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));

            System.setProperty("tellarix.stats.url", r.url());
            // All four counts arrive in the first accepted report despite the two failed sends.
            assertTrue(Stats.send(null).get(10, TimeUnit.SECONDS));
            JsonObject c = counters(r, 0);
            assertEquals(1, c.get("teams_created").getAsLong());
            assertEquals(7, c.get("damage_dealt").getAsLong());
            assertEquals(1, c.get("command.spawn").getAsLong());
            assertEquals(1, c.get("kills_mobs").getAsLong());

            // the next report carries only what came after
            Stats.inc("blocks_placed");
            assertTrue(Stats.send(null).get(10, TimeUnit.SECONDS));
            // A single key means the counts already sent were cleared on success.
            assertEquals(1, counters(r, 1).size());

            // stats off: nothing is counted or sent
            BotSettings.statsEnabled = false;
            Stats.inc("blocks_placed");
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));
            // The receiver still holds just the two accepted reports.
            assertEquals(2, r.received().size());
        }
    }
}
