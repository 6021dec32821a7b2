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

class StatsTest {

    @AfterEach
    void reset() {
        System.clearProperty("tellarix.stats.url");
        BotSettings.statsEnabled = true;
        Stats.clear();
    }

    private static JsonObject counters(StatsReceiver r, int i) {
        return JsonParser.parseString(r.received().get(i)).getAsJsonObject().getAsJsonObject("counters");
    }

    @Test
    void countersReachTheReceiverOnceAndSurviveAFailedSend(@TempDir Path dir) throws Exception {
        try (StatsReceiver r = StatsReceiver.start(0, dir.resolve("stats.jsonl"))) {
            BotSettings.statsEnabled = true;
            Stats.inc("teams_created");
            Stats.add("damage_dealt", 7);
            Stats.command("spawn");
            Stats.kill(false, false);

            // no URL: nothing is sent and nothing is lost
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));
            // a receiver that refuses (404) keeps the counts for the next send
            System.setProperty("tellarix.stats.url", r.url().replace("/stats", "/elsewhere"));
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));

            System.setProperty("tellarix.stats.url", r.url());
            assertTrue(Stats.send(null).get(10, TimeUnit.SECONDS));
            JsonObject c = counters(r, 0);
            assertEquals(1, c.get("teams_created").getAsLong());
            assertEquals(7, c.get("damage_dealt").getAsLong());
            assertEquals(1, c.get("command.spawn").getAsLong());
            assertEquals(1, c.get("kills_mobs").getAsLong());
            assertEquals(1, java.nio.file.Files.readAllLines(r.file()).size());

            // the next report carries only what came after
            Stats.inc("blocks_placed");
            assertTrue(Stats.send(null).get(10, TimeUnit.SECONDS));
            assertEquals(1, counters(r, 1).size());

            // stats off: nothing is counted or sent
            BotSettings.statsEnabled = false;
            Stats.inc("blocks_placed");
            assertFalse(Stats.send(null).get(10, TimeUnit.SECONDS));
            assertEquals(2, r.received().size());
        }
    }
}
