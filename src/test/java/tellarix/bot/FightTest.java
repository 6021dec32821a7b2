/*
 * Drives the plugin through console commands and direct world edits in a running Host, then checks
 * what bots do: targeting, digging, looting, healing, water clutching, wandering, tier choice,
 * emergency webs and the combat controllers' tick contract. Tests that wait on AI movement use
 * await with generous limits and put the player list in the failure message. Tests of a single
 * decision tick once or twice and read the target back through targetOf. The last two tests build
 * controllers directly, so they first install PaperInternals themselves.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.ServerTest;
import tellarix.bot.ai.CobwebTrapController;
import tellarix.bot.ai.ElytraMaceController;
import tellarix.bot.ai.MaceController;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.paper.PaperInternals;
import tellarix.platform.Internals;

/** A bot's fight, from the plugin's own start in the stand-in host, and the rules it rests on. */
class FightTest extends ServerTest {

    /** Bob with a sword at the spawn, Steve joined and standing {@code away} blocks east of him. */
    private void bobAndSteve(double away) {
        start();
        run("tellarix spawn Bob", "give Bob diamond_sword", "join Steve");
        // Bob's position is read after the spawn and join lines have run, so Steve is placed
        // relative to where Bob actually stands.
        player("Steve").teleportTo(player("Bob").getX() + away, 0, player("Bob").getZ());
    }

    @Test
    void withAutotargetTheBotWalksToAJoinedPlayerAndHitsHim() throws Exception {
        bobAndSteve(8);
        // Twenty ticks with the default settings set the baseline: no target and Steve still at
        // his full 20 health.
        host.tick(20);
        assertNull(targetOf("Bob"), "autotarget is off by default");
        assertEquals(20f, player("Steve").getHealth());

        // The reply shows both the old and the new value, which confirms the setting really
        // changed.
        assertTrue(host.run("tellarix settings autotarget on").contains("autotarget: off → on"));
        // Two ticks give the AI time to pick the new target before it is read.
        host.tick(2);
        assertEquals("Steve", targetOf("Bob"));
        assertTrue(await(200, () -> player("Steve").getHealth() < 20f), "hit him: " + host.run("players"));
        // An absolute x above 4 is taken to mean Bob walked toward Steve, who was placed 8 blocks
        // east of him.
        assertTrue(player("Bob").getX() > 4, "walked to him: " + player("Bob").position());
    }

    /** Steve at the bottom of a 1-wide shaft 3 deep whose top Bob, with a pickaxe, stands on. */
    @Test
    void aBotDigsDownToATargetInAPitUnderIt() {
        start();
        run("tellarix spawn Bob", "give Bob diamond_pickaxe", "join Steve");
        var level = host.server().overworld();
        // Only y -3 and -2 are cleared, so the block at y -1 under Bob stays, and he has to dig
        // through it to reach Steve.
        for (int y = -3; y <= -2; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.AIR.defaultBlockState(), 3);
        player("Steve").teleportTo(0.5, -3, 0.5);
        host.run("tellarix settings autotarget on");
        // The limit is 600 ticks, because digging takes longer than walking.
        assertTrue(await(600, () -> player("Steve").getHealth() < 20f), "reached him: " + host.run("players"));
    }

    /** Steve places a chest and fills it; Bob, unarmed in FFA mode, loots it, then goes for him. */
    @Test
    void inFfaModeAnUnarmedBotLootsAChestThenFightsUntilOff() throws Exception {
        start();
        // Revenge is switched off, so any attack Bob makes on Steve can only come from FFA mode.
        run("join Steve", "tellarix spawn Bob", "give Steve chest", "give Steve diamond_sword", "give Steve iron_chestplate",
                "give Steve iron_helmet", "use Steve 6 -1 0", "use Steve 6 0 0", "click Steve 55 shift", "click Steve 56 shift",
                "click Steve 57 shift", "tellarix settings revenge off");
        // A name that matches no bot is refused with the usual no-match reply.
        assertTrue(run("tellarix ffa Nobody on").contains("No targets matched"));
        assertTrue(run("tellarix ffa Bob on").contains("Bob is in FFA loot mode."));
        // Seeing the helmet on Bob's head shows he took the chest's loot and equipped it. The
        // sword count then shows the sword came too.
        assertTrue(await(300, () -> player("Bob").getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)), host.run("players"));
        assertEquals(1, player("Bob").getInventory().countItem(Items.DIAMOND_SWORD));
        assertTrue(await(300, () -> player("Steve").getHealth() < 20f), "went for him: " + host.run("players"));

        assertTrue(run("tellarix ffa Bob off").contains("Bob is no longer in FFA loot mode."));
        host.tick(2);
        // Turning FFA mode off clears the target within two ticks.
        assertNull(targetOf("Bob"));
    }

    /** Far from its target and 5 HP down, Bob tops up with one golden apple before he goes on. */
    @Test
    void aBotFarFromItsTargetTopsUpWithOneItem() throws Exception {
        // At 20 blocks Steve is far enough away that Bob tops up before going after him.
        bobAndSteve(20);
        host.run("give Bob golden_apple 4");
        player("Bob").setHealth(15f);
        host.run("tellarix settings autotarget on");
        assertTrue(await(200, () -> player("Bob").getInventory().countItem(Items.GOLDEN_APPLE) < 4), host.run("players"));
        // Exactly 3 left shows one apple was eaten, not enough apples to heal back to full.
        assertEquals(3, player("Bob").getInventory().countItem(Items.GOLDEN_APPLE));
    }

    /** Bob falls 16 blocks with a water bucket: he lands in the water he placed and scoops it back up. */
    @Test
    void aFallingBotClutchesWithItsWaterBucketAndTakesTheWaterBack() {
        start();
        run("tellarix difficulty clutch 100", "tellarix spawn Bob", "give Bob water_bucket", "join Steve");
        ServerPlayer bob = player("Bob");
        host.tick(5);
        // Sixteen blocks up is a fall that would cost health unless it is clutched; full health is
        // checked after landing.
        bob.teleportTo(bob.getX(), 16, bob.getZ());
        host.tick(1);
        assertTrue(await(100, bob::onGround), host.run("players"));
        // The five ticks after touching the ground leave time to scoop the water back up.
        host.tick(5);
        // One water bucket again means the placed water was picked back up, and 20 health means no
        // fall damage was taken.
        assertEquals(1, bob.getInventory().countItem(Items.WATER_BUCKET));
        assertEquals(20f, bob.getHealth());
        var level = host.server().overworld();
        // Searches a 5×4×5 box around the landing spot, from one below to two above Bob's feet,
        // for any water left behind.
        for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
            BlockPos p = bob.blockPosition().offset(dx, dy, dz);
            assertFalse(level.getBlockState(p).is(Blocks.WATER), "water left at " + p);
        }
    }

    @Test
    void aBotHitByAPlayerTurnsOnHim() throws Exception {
        bobAndSteve(3);
        // Forty ticks with autotarget off: Bob picks no one, even with Steve 3 blocks away.
        host.tick(40);
        assertNull(targetOf("Bob"));
        assertEquals(20f, player("Steve").getHealth());

        // Steve hits Bob, and one tick later Bob's target is his attacker.
        host.run("hit Steve Bob");
        host.tick(1);
        assertEquals("Steve", targetOf("Bob"));
        assertTrue(await(200, () -> player("Steve").getHealth() < 20f), "hit back: " + host.run("players"));
    }

    @Test
    void aBotWithNoTargetWandersOnlyWhenWanderIsOn() throws Exception {
        start();
        host.run("tellarix spawn Bob");
        host.tick(5);
        Vec3 still = player("Bob").position();
        host.tick(100);
        // Movement under 0.1 over 100 ticks counts as standing idle.
        assertTrue(player("Bob").position().distanceTo(still) < 0.1, "idles: " + player("Bob").position());

        assertTrue(host.run("tellarix settings wanderwhenidle on").contains("wander: off → on"));
        // wandering pauses for a few random seconds between walks
        assertTrue(await(400, () -> player("Bob").position().distanceTo(still) > 1), "wanders: " + player("Bob").position());
        // Wandering never sets a target.
        assertNull(targetOf("Bob"));
    }

    @Test
    void targetChoiceGoesRevengeThenLowestPriorityScore() throws Exception {
        bobAndSteve(3);
        host.run("join Alex");
        ServerPlayer alex = player("Alex");
        alex.teleportTo(player("Bob").getX() - 8, 0, player("Bob").getZ());
        host.run("tellarix settings autotarget on");
        host.tick(1);
        // Steve is 3 blocks east and Alex 8 west, so at equal health the nearer Steve wins.
        assertEquals("Steve", targetOf("Bob"), "the nearest");

        // low health counts 10 blocks nearer: 8 - 10 beats 3
        alex.setHealth(5f);
        host.tick(1);
        assertEquals("Alex", targetOf("Bob"));
        // Restoring full health makes the score return to plain distance, so the choice goes back
        // to Steve.
        alex.setHealth(20f);
        host.tick(1);
        assertEquals("Steve", targetOf("Bob"));

        // drinking counts 20 blocks nearer: 8 - 20 beats 3
        alex.getInventory().setItem(0, new ItemStack(Items.POTION));
        host.run("use Alex");
        host.tick(1);
        // The potion in slot 0 plus the use command start drinking. The assertion confirms that
        // before the target is checked.
        assertTrue(alex.isUsingItem());
        assertEquals("Alex", targetOf("Bob"));
        // Stopping the item use removes the drinking bonus on the next tick.
        alex.stopUsingItem();
        host.tick(1);
        assertEquals("Steve", targetOf("Bob"));

        // revenge comes before the auto target, however near the other one is
        host.run("hit Alex Bob");
        host.tick(1);
        assertEquals("Alex", targetOf("Bob"));
    }

    @Test
    void aiTierFollowsDistanceAirborneTargetsAndNearbyHumans() {
        start();
        run("tellarix spawn Bob", "tellarix spawn Carl", "join Steve");
        host.tick(1);
        ServerPlayer bob = player("Bob");
        ServerPlayer steve = player("Steve");
        // Carl is a bot 5 blocks from Bob. The SLEEP result below shows he doesn't keep Bob at
        // LIGHT.
        player("Carl").teleportTo(bob.getX() + 5, 0, bob.getZ());

        // no target: a human within 90 blocks keeps it LIGHT; other bots don't count
        steve.teleportTo(bob.getX() + 60, 0, bob.getZ());
        // With a null target, the distance passed is Double.MAX_VALUE.
        assertEquals(BotAiTier.LIGHT, BotAiTierResolver.resolve(bob, null, Double.MAX_VALUE, false, false));
        steve.teleportTo(bob.getX() + 100, 0, bob.getZ());
        assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bob, null, Double.MAX_VALUE, false, false));

        // a target on the ground: FULL up to 40 blocks, LIGHT to 48, then SLEEP
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bob, steve, 40, false, false));
        assertEquals(BotAiTier.LIGHT, BotAiTierResolver.resolve(bob, steve, 45, false, false));
        assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bob, steve, 49, false, false));
        // a mace or special move runs at full rate however far
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bob, steve, 100, true, false));
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bob, null, Double.MAX_VALUE, false, true));

        // a target in the air above the bot stays FULL up to 50 blocks
        steve.teleportTo(bob.getX() + 45, bob.getY() + 10, bob.getZ());
        // One tick lets Steve's on-ground flag update after the teleport. The assertFalse confirms
        // he is airborne before the air rule is tested.
        host.tick(1);
        assertFalse(steve.onGround());
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bob, steve, 45, false, false));
        // At 51, past the 50-block air limit, the tier drops straight to SLEEP.
        assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bob, steve, 51, false, false));
    }

    @Test
    void anEmergencyWebComesFromTheCobwebSlotWhileASwordIsHeld() {
        start();
        // Bob joins as a player, not through tellarix spawn. He is given a sword and four cobwebs.
        run("join Bob", "join Steve", "give Bob diamond_sword", "give Bob cobweb 4");
        ServerPlayer bob = player("Bob");
        ServerPlayer steve = player("Steve");
        steve.teleportTo(bob.getX() + 3, 0, bob.getZ());
        host.tick(5);
        // The controller is built from the test's classes, so the platform must be installed in
        // this class loader first.
        Internals.install(new PaperInternals());
        assertTrue(new CobwebTrapController(bob, host.server()).tryEmergencyWeb(steve));
        // The web stands in Steve's own block cell.
        assertTrue(host.server().overworld().getBlockState(steve.blockPosition()).is(Blocks.COBWEB));
        // One of the four webs was used, and the sword is back in the main hand afterwards.
        assertEquals(3, bob.getInventory().countItem(Items.COBWEB));
        assertTrue(bob.getMainHandItem().is(Items.DIAMOND_SWORD));
    }

    /** The controllers' shared shape, called by name: tick(target, dist), isExecuting(), reset(). */
    private static Object call(Object controller, String method, Object... args) throws ReflectiveOperationException {
        // Any call with arguments is taken to be tick(LivingEntity, double), and zero-argument
        // calls find isExecuting or reset. The boxed 3.0 is unboxed by Method.invoke to match
        // double.
        Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] {LivingEntity.class, double.class};
        return controller.getClass().getMethod(method, types).invoke(controller, args);
    }

    @Test
    void everyCombatControllerKeepsTheTickContract() throws Exception {
        start();
        run("join Bob", "join Steve");
        ServerPlayer bob = player("Bob");
        ServerPlayer steve = player("Steve");
        steve.teleportTo(bob.getX() + 3, 0, bob.getZ());
        host.tick(5);
        // built here, outside the plugin: this class loader's copy of the platform is installed as the plugin does
        Internals.install(new PaperInternals());
        var server = host.server();
        // Bob has no items yet, so neither controller has gear to start a move with.
        List<Object> all = List.of(new MaceController(bob, server), new ElytraMaceController(bob, server));
        // empty-handed, nothing starts: the tick is left to the caller
        for (Object c : all) {
            String name = c.getClass().getSimpleName();
            // A false return from tick means the controller didn't take the tick.
            assertEquals(false, call(c, "tick", steve, 3.0), name);
            assertEquals(false, call(c, "isExecuting"), name);
            call(c, "reset");
            assertEquals(false, call(c, "isExecuting"), name);
        }

        // geared, a move starts and takes the tick; reset ends it and gives back what it held
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        bob.getInventory().setItem(1, new ItemStack(Items.MACE));
        bob.getInventory().setItem(2, new ItemStack(Items.WIND_CHARGE, 8));
        bob.getInventory().setItem(3, new ItemStack(Items.ELYTRA));
        bob.getInventory().setItem(4, new ItemStack(Items.FIREWORK_ROCKET, 8));
        bob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
        // New controllers are built, and both act on the same Bob, so each has to restore his hand
        // and chest before the next one runs.
        for (Object c : List.of(new MaceController(bob, server), new ElytraMaceController(bob, server))) {
            String name = c.getClass().getSimpleName();
            // The first tick starts the move and the second shows it keeps taking the tick.
            assertEquals(true, call(c, "tick", steve, 3.0), name);
            assertEquals(true, call(c, "tick", steve, 3.0), name);
            assertEquals(true, call(c, "isExecuting"), name);
            call(c, "reset");
            assertEquals(false, call(c, "isExecuting"), name);
            assertTrue(bob.getMainHandItem().is(Items.DIAMOND_SWORD), name);
            // The chestplate back in the chest slot shows reset undid any elytra swap.
            assertTrue(bob.getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE), name);
        }
    }
}
