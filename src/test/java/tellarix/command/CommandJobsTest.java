/*
 * Types commands at the console of a freshly started Host and checks the replies, the files
 * written and the world. It covers goto walking and mining, paths, fight recording to CSV, restock
 * plans kept over a restart, kits given at spawn and by potion, doblockexplosion, and refusal of
 * unknown names and bad input. Every test begins with Steve joined and opped, and some commands
 * are run as him. Replies are matched by substring, and movement is waited on with await.
 */
package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.ServerTest;

/** goto, paths, combat recording, the restock plan, kits and doblockexplosion, typed at the console. */
class CommandJobsTest extends ServerTest {

    @BeforeEach
    void begin() {
        start();
        run("join Steve", "op Steve");
    }

    private static double horizontal(Vec3 a, double x, double z) {
        // Compares only x and z, so height changes on the way don't affect arrival.
        return Math.hypot(a.x - x, a.z - z);
    }

    @Test
    void aBotSentWithGotoWalksToThePoint() {
        host.run("tellarix spawn Bob");
        assertTrue(host.run("tellarix goto Bob 10 0 5").contains("Bob is marching to 10.0 0.0 5.0"));
        // Arrival counts within 2.5 blocks of the point.
        assertTrue(await(300, () -> horizontal(player("Bob").position(), 10, 5) < 2.5), host.run("players"));
    }

    @Test
    void withGotoMiningABotDigsDownToAPointBelowIt() {
        // gotomining is off before Bob is spawned and sent below ground.
        run("tellarix settings gotomining off", "tellarix spawn Bob", "tellarix goto Bob 0.5 -4 0.5");
        host.tick(60);
        // Bob's y still 0 within 1e-6 shows nothing was dug.
        assertEquals(0, player("Bob").getY(), 1e-6, "digs nothing with gotomining off");
        host.run("tellarix settings gotomining on");
        assertTrue(await(400, () -> player("Bob").getY() < -1.5), host.run("players"));
    }

    @Test
    void aPathIsMadeAndABotWalksItToAndFro() {
        host.run("tellarix spawn Bob");
        assertTrue(host.run("tellarix path create beat").contains("Created path beat"));
        // Run as Steve, the command adds his own position, which the reply gives as 0.5 0.0 0.5.
        assertTrue(host.run("as Steve /tellarix path add beat").contains("Path beat point 1: 0.5 0.0 0.5"));
        host.run("tellarix path add beat 10.5 0 0.5");
        // The list line shows the point count, the default loop mode, the default walk and the
        // dimension.
        assertTrue(host.run("tellarix path list").contains("beat 2 points, loop, walk (minecraft:overworld)"));
        assertTrue(host.run("tellarix path assign beat Bob").contains("Bob walks path beat"));
        assertTrue(await(300, () -> horizontal(player("Bob").position(), 10.5, 0.5) < 2), host.run("players"));
        // Reaching the far point and then the start again shows the looped path is walked back and
        // forth.
        assertTrue(await(300, () -> horizontal(player("Bob").position(), 0.5, 0.5) < 2), host.run("players"));
        assertTrue(host.run("tellarix path clear Bob").contains("Bob stopped walking its path"));
        run("tellarix path mode beat once", "tellarix path walk beat sprint");
        // The mode and walk changes both show in the listed line.
        assertTrue(host.run("tellarix path list").contains("beat 2 points, once, sprint"));
        assertTrue(host.run("tellarix path delete beat").contains("Deleted path beat"));
    }

    @Test
    void aRecordedFightIsWrittenAsCsvWithItsHits() throws Exception {
        host.run("join Alex");
        host.run("tellarix record start Steve");
        host.run("hit Steve Alex");
        host.tick(12);
        host.run("hit Alex Steve");
        host.tick(2);
        // The CSV path is taken from the stop reply's group 1.
        Matcher m = Pattern.compile("Recording saved to (.+\\.csv)").matcher(host.run("tellarix record stop"));
        assertTrue(m.find(), host.output());
        List<String> rows = Files.readAllLines(Path.of(m.group(1)));
        assertTrue(rows.get(0).startsWith("tick,kind,name,"));
        // Splits on plain commas and reads column 1 as the kind, 2 as the name and 14 as the other
        // party. Only HIT rows are kept, giving attacker>victim in order.
        List<String> hits = rows.stream().filter(r -> r.split(",")[1].equals("HIT")).map(r -> r.split(",")[2] + ">" + r.split(",")[14]).toList();
        assertEquals(List.of("Steve>Alex", "Alex>Steve"), hits);
        // Alex has STATE rows too, although only Steve was named when recording started.
        assertTrue(rows.stream().anyMatch(r -> r.contains(",STATE,Alex,")));
    }

    @Test
    void aRestockPlanIsSetShownAndKeptOverARestartGloballyAndForATeam() {
        assertTrue(host.run("tellarix restock set ender_pearl 16").contains("Bots carry 16 minecraft:ender_pearl"));
        run("tellarix team create Red", "tellarix restock set arrow 8 Red");
        // A second start restarts in the same directory, so both plans and the team have to come
        // back from disk.
        start();
        String global = host.run("tellarix restock view");
        // The global plan and the team plan are kept apart: pearls only in one, arrows only in the
        // other.
        assertTrue(global.contains("minecraft:ender_pearl × 16") && !global.contains("arrow"), global);
        String red = host.run("tellarix restock view Red");
        assertTrue(red.contains("minecraft:arrow × 8") && !red.contains("ender_pearl"), red);
        host.run("tellarix restock clear");
        assertTrue(host.run("tellarix restock view").contains("Nothing is in the global restock plan"));
        // Clearing the global plan leaves the team's plan as it was.
        assertTrue(host.run("tellarix restock view Red").contains("minecraft:arrow × 8"));
    }

    @Test
    void aSavedKitIsGivenBySpawnAndByAKitPotion() {
        host.run("give Steve diamond_sword");
        host.run("give Steve golden_apple 5");
        // The count is items, not stacks: one sword plus five apples makes 6.
        assertTrue(host.run("as Steve /tellarix kit save duel").contains("Saved your inventory as kit duel (6 items)"));
        host.run("tellarix settings advancedspawn on");
        // With advancedspawn on, the spawn line takes a position followed by the kit name.
        host.run("tellarix spawn Bob 3 0 3 duel");
        assertEquals(1, player("Bob").getInventory().countItem(Items.DIAMOND_SWORD));

        host.run("join Alex");
        host.run("give Alex potion[custom_data={tellarix_kit:\"duel\"}]");
        assertTrue(host.run("use Alex").contains("Kit duel restored!"));
        assertEquals(1, player("Alex").getInventory().countItem(Items.DIAMOND_SWORD));
        assertEquals(5, player("Alex").getInventory().countItem(Items.GOLDEN_APPLE));
        // The kit potion is used up when the kit is restored.
        assertEquals(0, player("Alex").getInventory().countItem(Items.POTION));
    }

    /** A crystal at x, z set off by the console lines; the grass block under it afterwards. */
    private Block crystalBlast(double x, double z, String... lines) {
        ServerLevel level = host.server().overworld();
        EndCrystal crystal = new EndCrystal(EntityTypes.END_CRYSTAL, level);
        crystal.setPos(x, 0, z);
        level.addFreshEntity(crystal);
        run(lines);
        // The crystal being gone shows the blast happened before the ground is checked.
        assertFalse(crystal.isAlive(), host.output());
        // The crystal sits at y 0, so the block read at y -1 is the one just under it.
        return level.getBlockState(BlockPos.containing(x, -1, z)).getBlock();
    }

    @Test
    void aBlastSomeoneSetsOffBreaksBlocksOnlyWithDoBlockExplosionOn() {
        host.run("tellarix settings doblockexplosion off");
        assertEquals(Blocks.GRASS_BLOCK, crystalBlast(20.5, 0.5, "hit Steve minecraft:end_crystal"));
        // a bot's own hit is held to the same rule (Steve, who would stand in its way, leaves)
        run("quit Steve", "tellarix spawn Bob");
        // The aim point at y 0.5 is inside the crystal at -2.5 0 0, and the two wait ticks let the
        // attack land.
        assertEquals(Blocks.GRASS_BLOCK, crystalBlast(-2.5, 0, "tellarix control Bob look at -2.5 0.5 0", "tellarix control Bob attack once", "wait 2"));
        run("join Steve", "tellarix settings doblockexplosion on");
        // Each blast is set off at its own x, so the block under one crystal isn't affected by
        // another blast.
        assertEquals(Blocks.AIR, crystalBlast(40.5, 0.5, "hit Steve minecraft:end_crystal"));
    }

    @Test
    void unknownBotsAndPlayersAndABadSkinAreRefused() throws Exception {
        host.run("tellarix spawn Bob");
        assertTrue(host.run("tellarix goto Nobody 1 0 1").contains("No targets matched"));
        assertTrue(host.run("tellarix goto Steve 1 0 1").contains("No bot named 'Steve'"));
        // Each kind of unknown name gets its own reply: no match, a player who isn't a bot, and no
        // such online player.
        assertTrue(host.run("tellarix goto Bob Ghost").contains("No online player named 'Ghost'"));
        assertTrue(host.run("tellarix nick Ghost Rook").contains("No online player or bot named 'Ghost'"));
        assertTrue(host.run("tellarix unnick Steve").contains("Steve isn't nicked"));

        // a skin that isn't in tellarix_skins/: the name alone changes
        var steve = player("Steve");
        host.run("tellarix nick Steve Rook nosuch");
        // The missing-skin message is waited for in real time rather than read from the nick
        // reply.
        awaitOutput("No skin 'nosuch.png' in tellarix_skins/");
        // The nickname applies even though the skin was refused.
        assertEquals("Rook", steve.getGameProfile().name());
    }

    @Test
    void badInputIsRefusedWithoutChangingAnything() {
        assertTrue(host.run("tellarix path assign nope Steve").contains("No path named 'nope'"));
        assertTrue(host.run("tellarix restock set notanitem 3").contains("No item called 'notanitem'"));
        assertTrue(host.run("tellarix restock set arrow 3 Reds").contains("No team named 'Reds'"));
        // The refused restock commands above added nothing to the global plan.
        assertTrue(host.run("tellarix restock view").contains("Nothing is in the global restock plan"));
        // The console isn't a player, so it can't save a kit.
        assertTrue(host.run("tellarix kit save duel").contains("Only a player can save a kit"));
        // A kit named bad.name is refused with a save failure.
        assertTrue(host.run("as Steve /tellarix kit save bad.name").contains("Could not save kit"));
        assertTrue(host.run("tellarix record stop").contains("Nothing recorded"));
    }
}
