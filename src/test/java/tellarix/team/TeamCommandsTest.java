/*
 * Types /tellarix team lines on the console of a freshly started server and checks both the
 * answers and what the bots then do. The areas covered are marching, targeting, formations,
 * membership moves, name pools and kits, the old flat team forms, pruning of stale targets and
 * what a restart keeps. Position checks tick the server until every named bot is within reach of a
 * point. Answer checks run a table of line and expected text in order, so each step sees the state
 * the earlier ones left.
 */
package tellarix.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.ServerTest;

/** The {@code /tellarix team …} paths, typed on the console of the stand-in host. */
class TeamCommandsTest extends ServerTest {

    @BeforeEach
    void begin() {
        start();
    }

    /** Ticks until every named player is within {@code reach} of (x, z), at most {@code ticks} ticks. */
    private boolean arrive(double x, double z, double reach, int ticks, String... names) {
        // Distance is measured in x and z only, so height does not count, and every name must be
        // within reach at the same check.
        return await(ticks, () -> Arrays.stream(names)
                .allMatch(n -> Math.hypot(player(n).getX() - x, player(n).getZ() - z) < reach));
    }

    /** Runs each {line, text} pair in turn; each line's answer must hold its text. */
    private void assertAnswers(String[][] steps) {
        for (String[] step : steps) {
            // Steps run in order on the same server, and a failure prints the line together with
            // its whole answer.
            String out = run(step[0]);
            assertTrue(out.contains(step[1]), step[0] + " gave:\n" + out);
        }
    }

    private void namePool(String pool, String... names) throws IOException {
        Files.createDirectories(dir.resolve("tellarix_names"));
        // Writes one name per line to tellarix_names/<pool>.txt, creating the folder first.
        Files.write(dir.resolve("tellarix_names").resolve(pool + ".txt"), List.of(names));
    }

    @Test
    void teamWithTargetsAndAnAllyMarchesInFormationToAPoint() {
        String out = run("join Steve", "join Alex", "tellarix spawn Bob", "tellarix spawn Ann",
                "tellarix team create Red addbot Bob", "tellarix team create Red addbot Ann",
                "tellarix team create Red addplayer Steve", "tellarix team create Blue addplayer Alex", "tellarix team create Green",
                "tellarix team Red targets players Alex", "tellarix team Red allies add Green",
                "tellarix team Red orders formation line 3", "tellarix team Red goto 10 0 10");
        // The targets answer also reports revenge, on here.
        assertTrue(out.contains("Team Red targets players Alex; revenge on."), out);
        assertTrue(out.contains("Team Red allies: Green"), out);
        // Steve is on Red as a player, so the march answer counts only the 2 bots.
        assertTrue(out.contains("Team Red (2 bots) is marching to 10.0 0.0 10.0 in formation line."), out);
        // Bob and Ann must come within 3 blocks of (10, 10) within 300 ticks.
        assertTrue(arrive(10, 10, 3, 300, "Bob", "Ann"), run("players"));
    }

    /** A team that hunts two players splits its bots between them. */
    @Test
    void aTeamHuntingTwoPlayersSplitsItsBotsBetweenThem() throws Exception {
        run("join Steve", "join Alex", "tellarix spawn Bob", "tellarix spawn Ann", "tellarix team create Red addbot Bob",
                "tellarix team create Red addbot Ann", "tellarix team Red targets players Steve Alex");
        // Two ticks let the bots pick targets; the set of their two targets must be exactly Steve
        // and Alex, one each.
        host.tick(2);
        assertEquals(Set.of("Steve", "Alex"), new HashSet<>(Arrays.asList(targetOf("Bob"), targetOf("Ann"))));
    }

    @Test
    void playerLeavesHisTeamAndJoinsAnother() {
        // Steve must be an operator to type team leave and team join himself.
        String out = run("join Steve", "op Steve", "tellarix team create Red addplayer Steve", "tellarix team create Blue",
                "as Steve /tellarix team leave", "as Steve /tellarix team join Blue", "tellarix team Red members",
                "tellarix team Blue members");
        assertTrue(out.contains("Removed player Steve from team Red."), out);
        assertTrue(out.contains("Added player Steve to team Blue."), out);
        assertTrue(out.contains("Team Red roster:\n  bots = (none)\n  players = (none)"), out);
        assertTrue(out.contains("Team Blue roster:\n  bots = (none)\n  players = Steve"), out);
    }

    @Test
    void deletedTeamIsGoneAfterRestart() {
        run("tellarix team create Red", "tellarix team create Blue", "tellarix team Blue allies add Red",
                "tellarix team Blue targets teams Red");
        assertTrue(run("tellarix team delete Red").contains("Deleted team Red; its bots stay."));
        // After a restart, Blue's ally and target entries for the deleted Red are gone too.
        start();
        String out = run("tellarix team Red members", "tellarix team Blue allies", "tellarix team Blue targets");
        assertTrue(out.contains("No team named 'Red'."), out);
        assertTrue(out.contains("Team Blue allies: (none)"), out);
        assertTrue(out.contains("Team Blue targets nobody"), out);
    }

    /** Only the bound player's horn counts; his blow forms the team up on him. */
    @Test
    void hornBlownByItsPlayerBringsTheTeamToHim() {
        // The horn order binds Steve's sing horn to a line formation, and tp places both bots at
        // (20, 20) before any horn sounds.
        run("join Steve", "join Alex", "tellarix spawn Bob", "tellarix spawn Ann",
                "tellarix team create Red addbot Bob", "tellarix team create Red addbot Ann",
                "tellarix team Red orders horn Steve sing line", "tellarix team Red tp 20 0 20",
                "give Alex goat_horn[instrument=\"minecraft:sing_goat_horn\"]",
                "give Steve goat_horn[instrument=\"minecraft:sing_goat_horn\"]");
        // With 0 ticks allowed, the bots must already stand within 1 block of the tp point.
        assertTrue(arrive(20, 20, 1, 0, "Bob", "Ann"), run("players"));
        // Alex blows the same kind of horn and gets no heard answer.
        assertFalse(run("use Alex").contains("heard"));
        String out = run("use Steve");
        assertTrue(out.contains("Red heard the sing horn — 2 forming up on Steve (line)."), out);
        // Both bots must then reach within 4 blocks of (0.5, 0.5), where Steve stands, within 300
        // ticks.
        assertTrue(arrive(0.5, 0.5, 4, 300, "Bob", "Ann"), run("players"));
    }

    @Test
    void massSpawnNamesBotsFromThePoolAndGivesTheKitThenGearReplacesIt() throws IOException {
        namePool("red", "Tom", "Tim");
        run("join Steve", "op Steve", "give Steve diamond_sword", "as Steve /tellarix kit save pvp",
                "tellarix team create Red", "tellarix team Red names red");
        // With advancedspawn off, mass spawn only answers with the setting it needs.
        assertTrue(run("tellarix team Red massspawn 2 pvp").contains("needs /tellarix settings advancedspawn on"));
        String out = run("tellarix settings advancedspawn on", "tellarix team Red massspawn 2 pvp", "tellarix team Red members");
        assertTrue(out.contains("into team Red with kit pvp."), out);
        // The two pool names may be used in either order.
        assertTrue(out.contains("bots = Tom, Tim") || out.contains("bots = Tim, Tom"), out);
        assertTrue(player("Tom").getMainHandItem().is(Items.DIAMOND_SWORD));
        // A netherite to netherite gear config followed by gear replaces the kit's diamond sword
        // and adds a helmet on both bots.
        run("tellarix team Red gearconfig netherite netherite", "tellarix team Red gear");
        for (String bot : new String[] {"Tom", "Tim"}) {
            assertTrue(player(bot).getMainHandItem().is(Items.NETHERITE_SWORD));
            assertTrue(player(bot).getItemBySlot(EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET));
        }
    }

    /** Each old flat team form lands on the team path it names (the forms LegacyCommandsTest types are left out there). */
    @Test
    void everyLegacyFormLandsOnAPathThatAnswers() throws IOException {
        namePool("red", "Tom");
        run("join Steve", "op Steve", "give Steve diamond_sword", "as Steve /tellarix kit save pvp",
                "tellarix settings advancedspawn on", "tellarix spawn Bob",
                "tellarix team create Red addbot Bob", "tellarix team create Blue");
        // Order matters in this table. Tom is the only pool name, so mass_spawn must draw him;
        // teamgivekitid 1 gives pvp, the only saved kit; and Blue is deleted only after being used
        // as an ally.
        String[][] forms = {
                {"tellarix teamsettings Red", "Settings (team Red):"},
                {"tellarix teamsettings Red revenge off", "team Red revengemode: on → off"},
                {"tellarix teammembers Red", "Team Red roster:"},
                {"tellarix teamdifficulty Red hard", "Team Red difficulty: hard."},
                {"tellarix teamalliance Red add Blue", "Team Red allies: Blue"},
                {"tellarix teamfollow Red Steve", "bot(s) of team Red follow Steve"},
                {"tellarix teamgoto Red 5 0 5", "Team Red (1 bots) is marching to 5.0 0.0 5.0"},
                {"tellarix teamlook Red Steve", "Team Red looks at Steve."},
                {"tellarix teamlookat Red 1 2 3", "Team Red looks at 1.0 2.0 3.0."},
                {"tellarix teamtp Red 3 0 3", "Moved 1 bot(s) of team Red to 3.0 0.0 3.0."},
                {"tellarix teamnamepool Red red", "Team Red draws bot names from red."},
                {"tellarix teamplaystyle Red safe", "Every bot on Red now plays safe."},
                {"tellarix teamgivekit Red pvp", "Gave kit pvp to 1 bot(s) of team Red."},
                {"tellarix teamgivekitid Red 1", "Gave kit pvp to 1 bot(s) of team Red."},
                {"tellarix teamrandomgear Red", "Rolled random gear (iron to diamond) for 1 bot(s)"},
                {"tellarix teamrandomgearconfig Red leather iron", "Team Red random gear: leather to iron."},
                {"tellarix teammass_spawn Red 1 pvp", "Spawned Tom into team Red with kit pvp."},
                {"tellarix teamskin Red off", "Team Red wears no team skin."},
                {"tellarix teamtechniques Red info pearlcatch", "team Red pearlcatch = on"},
                {"tellarix teamdelete Blue", "Deleted team Blue"},
                {"as Steve /tellarix teamjoin Red", "Added player Steve to team Red."},
                {"as Steve /tellarix teamleave Red", "Removed player Steve from team Red."},
        };
        assertAnswers(forms);
    }

    @Test
    void membershipMovesBetweenTeams() {
        String out = run("join Steve", "tellarix spawn Bob", "tellarix team create Red addbot Bob",
                "tellarix team create Red addplayer Steve", "tellarix team create Blue addbot Bob",
                "tellarix team create Blue addplayer Steve", "tellarix team Red members", "tellarix team Blue members");
        // A bot moves to the team it is added to; a player has to leave his team first.
        assertTrue(out.contains("Steve is on team Red. Remove them there first"), out);
        assertTrue(out.contains("Team Red roster:\n  bots = (none)\n  players = Steve"), out);
        assertTrue(out.contains("Team Blue roster:\n  bots = Bob\n  players = (none)"), out);
    }

    @Test
    void targetModeChanges() {
        run("join Alex", "tellarix team create Red", "tellarix team create Blue");
        // Worked through: toggle Alex drops the only player target, leaving nobody. Teams Red Blue
        // drops Red itself and keeps Blue. Deleting Blue then leaves the list empty again.
        String[][] steps = {
                {"tellarix team Red targets players Alex", "targets players Alex"},
                {"tellarix team Red targets toggle Alex", "targets nobody"},
                {"tellarix team Red targets teams Blue", "targets teams Blue"},
                {"tellarix team Red targets players Alex", "targets players Alex"},
                {"tellarix team Red targets all", "targets all players"},
                {"tellarix team Red targets revenge off", "revenge off"},
                {"tellarix team Red targets teams Red Blue", "targets teams Blue;"},
                {"tellarix team delete Blue", "Deleted team Blue"},
                {"tellarix team Red targets", "targets nobody"},
                {"tellarix team Red targets none", "targets nobody"},
        };
        assertAnswers(steps);
    }

    @Test
    void aGotoEndsTheTeamsFollow() {
        // Bob follows Steve and is then sent to (-10, -10); reaching it within 3 blocks shows the
        // goto ended the follow.
        run("join Steve", "tellarix spawn Bob", "tellarix team create Red addbot Bob", "tellarix team Red follow Steve",
                "tellarix team Red goto -10 0 -10");
        assertTrue(arrive(-10, -10, 3, 300, "Bob"), run("players"));
    }

    @Test
    void aRefusedHornOrderOrTeamNameChangesNothing() {
        run("join Alex", "tellarix team create Red");
        // An unknown formation rejects the whole horn order, so no horn owner is stored.
        assertTrue(run("tellarix team Red orders horn Alex ponder blob").contains("'blob' is not a formation"));
        assertFalse(run("tellarix team Red orders").contains("by Alex"));
        // ALL is refused as a team name, and so is skin, even with more words after it.
        assertTrue(run("tellarix team create ALL").contains("'ALL' can't name a team"));
        assertTrue(run("tellarix team create skin addplayer Alex").contains("'skin' can't name a team"));
        // Only Red exists after the refusals, so delete all removes one team.
        assertTrue(run("tellarix team delete all").contains("Deleted 1 team(s)"));
    }

    @Test
    void targetsThatNoLongerHoldArePruned() {
        // Red targets Steve, then Steve joins Red, which drops him from its targets at once. Blue
        // targets a team Ghost that was never created and keeps it until a restart prunes it.
        run("join Steve", "tellarix team create Red", "tellarix team Red targets players Steve",
                "tellarix team create Red addplayer Steve", "tellarix team create Blue", "tellarix team Blue targets teams Ghost");
        assertTrue(run("tellarix team Red targets").contains("targets nobody"));
        assertTrue(run("tellarix team Blue targets").contains("targets teams Ghost"));
        start();
        assertTrue(run("tellarix team Blue targets").contains("targets nobody"));
    }

    @Test
    void aPracticeBotIsOffTheRosterOutOfAtBAndOutOfTheTeamBuilder() {
        run("join Steve", "op Steve", "tellarix spawn Bob", "tellarix spawn Al", "tellarix team create Red addbot Bob");
        assertTrue(run("tellarix practice Bob on").contains("Bob is a practice bot."));
        // goto @b moves Al but not the practice bot Bob, and the team builder shown to Steve lists
        // Al only.
        String out = run("tellarix team Red members", "tellarix goto @b 5 0 5", "as Steve /tellarix team Red", "show Steve");
        assertTrue(out.contains("bots = (none)"), out);
        assertTrue(out.contains("Al is marching") && !out.contains("Bob is marching"), out);
        assertTrue(out.contains("\"Al\"") && !out.contains("\"Bob\""), out);
        // With practice off, @b includes Bob again.
        assertTrue(run("tellarix practice Bob off", "tellarix goto @b 5 0 5").contains("Bob is marching"));
    }

    @Test
    void teamSettingsSurviveARestart() throws IOException {
        namePool("red", "Tom");
        // Steve never joins, yet he is added by name and stays on the roster after the restart.
        run("tellarix spawn Bob", "tellarix team create Red addbot Bob", "tellarix team create Red addplayer Steve",
                "tellarix team create Blue", "tellarix team Red targets players Alex", "tellarix team Red allies add Blue",
                "tellarix team Red orders formation wedge 4", "tellarix team Red orders horn Steve sing",
                "tellarix team Red names red", "tellarix team Red gearconfig chainmail iron",
                "tellarix team Red difficulty easy", "tellarix team Red difficulty reaction 300",
                "tellarix team Red spread-out true");
        start();
        String out = run("tellarix team Red members", "tellarix team Red targets", "tellarix team Red allies",
                "tellarix team Red orders", "tellarix team Red names", "tellarix team Red gearconfig",
                "tellarix team Red difficulty list", "tellarix team Red settings spreadout");
        // Some kept values read differently from what was typed: wedge 4 shows as triangle size 4,
        // spread-out true shows as on, and the horn names its owner.
        for (String kept : new String[] {"bots = Bob\n  players = Steve", "targets players Alex", "allies: Blue",
                "formation triangle  size 4", "horn sing by Steve", "draws names from red", "random gear: chainmail to iron",
                "Reaction time = 300 ms", "team Red spread-out = on"}) {
            assertTrue(out.contains(kept), kept + " is lost:\n" + out);
        }
        // No answer may report Red missing after the restart.
        assertEquals(-1, out.indexOf("No team named"), out);
    }
}
