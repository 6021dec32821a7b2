/*
 * Builds the flat list of rows that the team settings menu shows and clicks, with every value read
 * from and written back to one team's own state. build() runs six section builders in a fixed
 * order, and each appends to the same list, so rows come out in that order. Each Row carries its
 * displayed value and a changed flag. That flag is worked out against a baseline: a fresh
 * TeamTactics, the global settings scope, or the server difficulty values. Each Row also carries
 * an Action lambda that changes team state and may return a chat message. Values and many lambda
 * captures are taken when build() runs, so the list is a snapshot and has to be rebuilt after a
 * click to show the change. Picker lists come from suppliers that run only when the menu asks for
 * them.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import tellarix.BotSettings;
import tellarix.DifficultyKnobs;
import tellarix.DifficultyParams;
import tellarix.bot.ai.FollowFormation;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamCommand;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamHornSummon;
import tellarix.team.TeamManager;
import tellarix.team.TeamTactics;

/** Builds the flat row model behind the team settings screen ({@link TeamSettingsMenu}),
 *  grouped into categories: battle orders, horn summon, combat, healing & escape,
 *  movement & building, weapons & modes, traps & webs, targeting, restock & loot, difficulty,
 *  and team & members. Everything routes to the team's own state (its {@link TeamTactics},
 *  its {@link GameplaySettingsScope}, its {@link DifficultyParams}); server-wide settings
 *  are left out.
 */
final class TeamSettingRows {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private TeamSettingRows() {}

    /**
     * Groups rows for display. The title is also part of the text Row.matches searches. OTHER is
     * used for every pick row, and for settings that neither CATEGORY_OF nor SettingsCli assigns
     * to a group.
     */
    enum Category {
        ORDERS("Battle Orders", Items.GOLDEN_HELMET,
                "Formation, boss, escort duty and how the team fights together."),
        HORN("Horn Summon", Items.GOAT_HORN,
                "Blow a goat horn and the team runs to you and forms up."),
        COMBAT("Combat", Items.DIAMOND_SWORD,
                "Reach, strafing, shields, armour and melee habits."),
        HEALING("Healing & Escape", Items.GOLDEN_APPLE,
                "When to retreat, how to heal and how to get out of trouble."),
        MOVEMENT("Movement & Building", Items.LEATHER_BOOTS,
                "Pearls, bunny hops, bridging, building up and wandering."),
        WEAPONS("Weapons & Modes", Items.MACE,
                "Carts, bows, spears, maces, elytra and other kit."),
        TRAPS("Traps & Webs", Items.COBWEB,
                "Cobwebs, hit-webs and draining the water you escape with."),
        TARGETING("Targeting", Items.TARGET,
                "Who the team fights, hunts, ignores and is allied with."),
        RESTOCK("Restock & Loot", Items.SHULKER_BOX,
                "Ender chest regear, shulkers and picking up loot."),
        DIFFICULTY("Difficulty", Items.EXPERIENCE_BOTTLE,
                "Every difficulty knob, tuned for this team alone."),
        TEAM("Team & Members", Items.PLAYER_HEAD,
                "Members, playstyle, name colour, and deleting the team."),
        OTHER("Other", Items.PAPER, "Settings that have no category yet.");

        /**
         * Title, icon and short description shown for the category; all three are fixed per
         * constant.
         */
        final String title;
        final Item icon;
        final String blurb;

        Category(String title, Item icon, String blurb) {
            this.title = title;
            this.icon = icon;
            this.blurb = blurb;
        }
    }

    /**
     * How a row reacts to a click. TOGGLE flips a boolean, CHOICE cycles a list, NUMBER steps a
     * value, ACTION runs once or selects an entry, and LINK opens another menu or a picker.
     */
    enum Kind { TOGGLE, CHOICE, NUMBER, ACTION, LINK }

    /**
     * The one click handler type used by every row in this file. Here right always means backwards
     * or downwards, so a left click moves forward or up. A null return means the click needs no
     * chat message.
     */
    @FunctionalInterface
    interface Action {
        /** Apply a change; returns a chat message, or null. shift = big step. */
        String run(TeamSettingsMenu menu, boolean right, boolean shift);
    }

    /** One row. {@code keywords} is a space separated list of extra words the row can be
     *  found under in search. */
    record Row(String id, Category category, String name, String description, Item icon,
               Kind kind, boolean on, String value, boolean changed, String controls,
               Action action, String keywords) {

        /**
         * Every non-empty search word must appear as a substring somewhere in the normalised text.
         * An empty word array therefore matches every row. The words are not normalised here, so
         * callers must pass them through norm() first, because the text they are compared against
         * is lowercased.
         */
        boolean matches(String[] words) {
            String hay = norm(name + " " + id + " " + description + " "
                    + category.title + " " + keywords);
            // For example, the word "pearl" matches a row with id "set:enderpearl" through its id,
            // even if the name differs. Pick rows have empty keywords, so they can only be found
            // by their other text.
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) return false;
            return true;
        }

        /** Matches on the row's name and id only, never on descriptions or category text. */
        boolean nameMatches(String[] words) {
            // Same substring rule as matches(), over a narrower text: a word found only in the
            // description, category title or keywords does not count.
            String hay = norm(name + " " + id);
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) return false;
            return true;
        }
    }

    /** Normalises text for search: lowercases and treats hyphens, underscores and section signs
     *  as spaces, so every search term matches every naming style of the same setting. */
    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace('-', ' ').replace('_', ' ').replace("\u00a7", " ");
    }

    /** Server-wide settings no team profile has: the team screen leaves them out. */
    static final Set<String> SERVER_WIDE = Set.of(
            "stats", "gamelogs",
            "botdontleave", "botadvancements", "botspawnmobs",
            "kitpotiondosplash", "gotomining", "advancedspawn", "silent",
            "tags");

    /** Settings the team screen never shows. */
    private static final Set<String> HIDDEN = Set.of("stunslamchance");

    /** Human category per setting key. Unlisted keys fall back to their technique group. */
    private static final Map<String, Category> CATEGORY_OF = Map.ofEntries(
            Map.entry("spread-out", Category.ORDERS),
            Map.entry("attackrange", Category.COMBAT),
            Map.entry("equiparmor", Category.COMBAT),
            Map.entry("strafeincombo", Category.COMBAT),
            Map.entry("jumpresetchance", Category.COMBAT),
            Map.entry("counterstunchance", Category.COMBAT),
            Map.entry("fastshield", Category.COMBAT),
            Map.entry("backstab", Category.COMBAT),
            Map.entry("offhand", Category.COMBAT),
            Map.entry("offhandtotemhearts", Category.COMBAT),
            Map.entry("shieldmacedive", Category.COMBAT),
            Map.entry("stunslam", Category.COMBAT),
            Map.entry("retreat", Category.HEALING),
            Map.entry("retreattohealthreshold", Category.HEALING),
            Map.entry("usepotions", Category.HEALING),
            Map.entry("healing", Category.HEALING),
            Map.entry("chorusescape", Category.HEALING),
            Map.entry("fireescape", Category.HEALING),
            Map.entry("webescape", Category.HEALING),
            Map.entry("waterbucketclutch", Category.HEALING),
            Map.entry("botleaveondeath", Category.HEALING),
            Map.entry("bunnyhop", Category.MOVEMENT),
            Map.entry("wander", Category.MOVEMENT),
            Map.entry("enderpearl", Category.MOVEMENT),
            Map.entry("pearlchasing", Category.MOVEMENT),
            Map.entry("pearlcatch", Category.MOVEMENT),
            Map.entry("pearlcatchtype", Category.MOVEMENT),
            Map.entry("elytraglide", Category.MOVEMENT),
            Map.entry("bridgemode", Category.MOVEMENT),
            Map.entry("buildup", Category.MOVEMENT),
            Map.entry("buildupminheight", Category.MOVEMENT),
            Map.entry("riptideanywhere", Category.MOVEMENT),
            Map.entry("carting", Category.WEAPONS),
            Map.entry("cartmode", Category.WEAPONS),
            Map.entry("cartdoctrine", Category.WEAPONS),
            Map.entry("usebows", Category.WEAPONS),
            Map.entry("speardash", Category.WEAPONS),
            Map.entry("elytramace", Category.WEAPONS),
            Map.entry("elytraspear", Category.WEAPONS),
            Map.entry("orbitalstrike", Category.WEAPONS),
            Map.entry("usecobwebs", Category.TRAPS),
            Map.entry("hitweb", Category.TRAPS),
            Map.entry("webdrain", Category.TRAPS),
            Map.entry("webdrainchance", Category.TRAPS),
            Map.entry("targetplayers", Category.TARGETING),
            Map.entry("autotarget", Category.TARGETING),
            Map.entry("targetbots", Category.TARGETING),
            Map.entry("targetmobs", Category.TARGETING),
            Map.entry("ignorecreative", Category.TARGETING),
            Map.entry("revengemode", Category.TARGETING),
            Map.entry("enderchestregear", Category.RESTOCK),
            Map.entry("shulkersteal", Category.RESTOCK),
            Map.entry("shulker-regear", Category.RESTOCK),
            Map.entry("lootpackradius", Category.RESTOCK),
            Map.entry("pickuploot", Category.RESTOCK),
            Map.entry("nametagcolour", Category.TEAM),
            Map.entry("botping", Category.TEAM),
            Map.entry("doblockexplosion", Category.TEAM),
            Map.entry("speednojump", Category.MOVEMENT),
            Map.entry("macetotem", Category.COMBAT),
            Map.entry("chasespread", Category.MOVEMENT),
            Map.entry("placeblocksmoving", Category.MOVEMENT));

    /**
     * Fallback category for keys missing from CATEGORY_OF. It maps the group name SettingsCli
     * reports: movement and pearl go to MOVEMENT, anti-shield and finishers go to COMBAT, any
     * other named group goes to WEAPONS, and no group at all gives OTHER.
     */
    private static Category techniqueCategory(String key) {
        String group = SettingsCli.techniqueCategory(key);
        if (group == null) return Category.OTHER;
        return switch (group) {
            case "movement", "pearl" -> Category.MOVEMENT;
            case "anti-shield", "finishers" -> Category.COMBAT;
            // Any group name not listed above, including groups added later, lands in WEAPONS
            // rather than OTHER.
            default -> Category.WEAPONS;
        };
    }

    /** Rebuilds every team row. */
    static List<Row> build(MinecraftServer server, TeamManager.BotTeam team) {
        // 160 is only the starting capacity; the list grows if the sections add more rows.
        List<Row> out = new ArrayList<>(160);
        // The call order below sets the order of rows within the list, which is why orders come
        // first and the delete row comes last.
        orders(out, team);
        horn(out, server, team);
        gameplay(out, team);
        targetingLinks(out, server, team);
        difficulty(out, team);
        teamRows(out, server, team);
        return out;
    }

    // --- Battle orders -------------------------------------------------------------------------

    private static void orders(List<Row> out, TeamManager.BotTeam team) {
        // The live tactics object: every action lambda in this section writes into it directly.
        TeamTactics tc = team.tactics;
        // Throwaway instance, used only as the baseline for each row's changed flag. A field
        // counts as changed when it differs from what the TeamTactics constructor sets.
        TeamTactics def = new TeamTactics();
        Category c = Category.ORDERS;

        // Cycles the formation enum in declaration order. Left click goes to the next constant and
        // right click to the previous one, wrapping at both ends (see cycle()).
        out.add(choice("order:formation", c, "Formation",
                "The shape the team holds while it escorts its boss or answers a horn. None means "
                        + "no formation: the team fights freely.", Items.ARMOR_STAND,
                pretty(tc.formation.name()), tc.formation != def.formation,
                "\u00a78Options: " + String.join(", ", tellarix.bot.ai.FollowFormation.names()),
                (m, right, shift) -> { tc.formation = cycle(tc.formation, right); return null; },
                "shape line wall circle square column rows triangle grid hexagon none free"));
        // Row width in bots. The value is an int and is stepped by clampInt.
        out.add(number("order:formationsize", c, "Row Width",
                "How many bots stand side by side in each row of the formation.", Items.PAPER,
                String.valueOf(tc.formationSize), tc.formationSize != def.formationSize,
                "\u00a78Left +1 \u00b7 Right \u22121 \u00b7 Shift \u00b15",
                (m, right, shift) -> {
                    // Result is limited to 1..50. For example, 48 with a shift left click gives
                    // 53, which clamps to 50. A right click at 1 stays 1.
                    tc.formationSize = clampInt(tc.formationSize, right, shift ? 5 : 1, 1, 50);
                    return null;
                }, "formation size width per row"));
        // Spacing is a double, shown with one decimal by fmt1.
        out.add(number("order:spacing", c, "Spacing",
                "Blocks between neighbouring bots in the formation. 2 is the classic gap.",
                Items.STRING,
                fmt1(tc.spacing), tc.spacing != def.spacing,
                "\u00a78Left +0.5 \u00b7 Right \u22120.5 \u00b7 Shift \u00b11",
                (m, right, shift) -> {
                    // Limited to 0.5..6.0 blocks. For example, 5.8 plus 0.5 gives 6.3, which
                    // clamps to 6.0. A right click at 0.5 gives 0.0, which clamps back to 0.5.
                    tc.spacing = clamp(tc.spacing, right, shift ? 1.0 : 0.5, 0.5, 6.0);
                    return null;
                }, "gap distance apart"));
        // Shown as a multiplier with an "x" suffix, for example "1.2x".
        out.add(number("order:speed", c, "Movement Speed",
                "How fast the formation marches. Below 1 the team walks slower and never sprints; "
                        + "above 1 it sprints the whole way; from 1.5 it sprint-jumps.",
                Items.SUGAR,
                fmt1(tc.movementSpeed) + "x", tc.movementSpeed != def.movementSpeed,
                "\u00a78Left +0.1 \u00b7 Right \u22120.1 \u00b7 Shift \u00b10.5",
                (m, right, shift) -> {
                    // Limited to 0.5..2.0. The rounding in clamp() keeps 0.1 steps exact to two
                    // decimals.
                    tc.movementSpeed = clamp(tc.movementSpeed, right, shift ? 0.5 : 0.1, 0.5, 2.0);
                    return null;
                }, "march pace sprint walk slow fast"));
        // The boss is stored as a plain name string. The row's on and changed flags both follow
        // hasBoss(), and it shows "none" when there is no boss.
        out.add(new Row("order:boss", c, "Boss",
                "The bot or player the team is built around. Follow Boss, Protect Boss, Focus Boss "
                        + "Target and the boss target priorities all need one.", Items.GOLDEN_HELMET,
                Kind.LINK, tc.hasBoss(), tc.hasBoss() ? tc.boss : "none", tc.hasBoss(),
                "\u00a78Left: pick the boss \u00b7 Right: clear it",
                (m, right, shift) -> {
                    // Right click clears the boss by storing an empty string, and does not open
                    // the picker.
                    if (right) { tc.boss = ""; return "\u00a77Boss cleared."; }
                    // The option list is a supplier, so bossOptions runs when the menu builds the
                    // picker, against the server the menu reports at that time.
                    m.showPicker("Pick the boss", () -> bossOptions(m.server(), team));
                    return null;
                }, "leader king captain general"));

        // Like every toggle, the click writes the opposite of the value captured when the row was
        // built (see toggle()).
        out.add(toggle("order:followboss", c, "Follow Boss",
                "Everyone else escorts the boss in the team's formation, fights whoever hits them "
                        + "or the boss, then returns to their slot. Needs a boss and a formation.",
                Items.LEAD, tc.followBoss, tc.followBoss != def.followBoss,
                v -> tc.followBoss = v, "escort bodyguard travel with"));
        // Same snapshot toggle pattern, on the protectBoss field.
        out.add(toggle("order:protectboss", c, "Protect Boss",
                "Whoever hits the boss becomes the whole team's target.", Items.SHIELD,
                tc.protectBoss, tc.protectBoss != def.protectBoss,
                v -> tc.protectBoss = v, "defend guard attacker"));
        // Same snapshot toggle pattern, on the focusBossTarget field.
        out.add(toggle("order:focusbosstarget", c, "Focus Boss Target",
                "Everyone joins whatever fight the boss is in.", Items.SPYGLASS,
                tc.focusBossTarget, tc.focusBossTarget != def.focusBossTarget,
                v -> tc.focusBossTarget = v, "focus fire assist"));
        // Same snapshot toggle pattern, on the maintainFormation field.
        out.add(toggle("order:maintainformation", c, "Maintain Formation",
                "Bots fight from their slot and return to it, instead of breaking off to chase.",
                Items.IRON_BARS, tc.maintainFormation, tc.maintainFormation != def.maintainFormation,
                v -> tc.maintainFormation = v, "hold line keep slot"));
        // Same snapshot toggle pattern, on the retreatWhenLow field.
        out.add(toggle("order:retreatwhenlow", c, "Retreat When Low",
                "Every bot on the team pulls back to heal when it gets low, whatever its playstyle "
                        + "or Retreat setting says.", Items.GOLDEN_CARROT,
                tc.retreatWhenLow, tc.retreatWhenLow != def.retreatWhenLow,
                v -> tc.retreatWhenLow = v, "heal fall back low health"));

        // Shield behaviour cycles through its enum constants in declaration order; the displayed
        // name comes from pretty().
        out.add(choice("order:shield", c, "Shield Behaviour",
                "Free: shields as normal. Shields Up: raised while holding the formation or with an "
                        + "enemy near. Shield Wall: raised and crouched, a slow advancing wall.",
                Items.SHIELD,
                pretty(tc.shieldBehaviour.name()),
                tc.shieldBehaviour != def.shieldBehaviour,
                "\u00a78Left: next \u00b7 Right: previous",
                (m, right, shift) -> { tc.shieldBehaviour = cycle(tc.shieldBehaviour, right); return null; },
                "shields up wall block"));
        // Ranged positioning, cycled the same way as the rows above.
        out.add(choice("order:ranged", c, "Ranged Positioning",
                "Where bots with a bow or crossbow and no melee weapon stand: anywhere, in the back "
                        + "rows, or in the middle of a square, circle or hexagon.", Items.BOW,
                pretty(tc.rangedPositioning.name()),
                tc.rangedPositioning != def.rangedPositioning,
                "\u00a78Left: next \u00b7 Right: previous",
                (m, right, shift) -> { tc.rangedPositioning = cycle(tc.rangedPositioning, right); return null; },
                "archers bows crossbows back inside"));

        // Target priority, cycled the same way. The description lists the behaviour of each
        // constant.
        out.add(choice("order:priority", c, "Target Priority",
                "Independent: each bot picks its own fight. Boss Target: everyone fights whoever "
                        + "the boss is fighting. Weakest: everyone converges on the lowest-health "
                        + "enemy near the boss. Boss Attacker: everyone turns on whoever last hit "
                        + "the boss.", Items.IRON_SWORD,
                pretty(tc.targetPriority.name()), tc.targetPriority != def.targetPriority,
                "\u00a78Left: next \u00b7 Right: previous",
                (m, right, shift) -> { tc.targetPriority = cycle(tc.targetPriority, right); return null; },
                "focus weakest attacker independent"));

        // The display casts to int, so any fractional distance is truncated. For example, 12.5
        // shows as "12 blocks".
        out.add(number("order:regroup", c, "Regroup Distance",
                "With Maintain Formation on, a bot chasing a fight gives up once it is this many "
                        + "blocks from the boss and goes back to its slot.", Items.COMPASS,
                (int) tc.regroupDistance + " blocks", tc.regroupDistance != def.regroupDistance,
                "\u00a78Left +1 \u00b7 Right \u22121 \u00b7 Shift \u00b15",
                (m, right, shift) -> {
                    // Limited to 4..64 blocks, in steps of 1, or 5 with shift.
                    tc.regroupDistance = clamp(tc.regroupDistance, right, shift ? 5.0 : 1.0, 4.0, 64.0);
                    return null;
                }, "chase leash return"));
        // Max distance from the boss, displayed the same truncated way.
        out.add(number("order:maxdistance", c, "Max Distance From Boss",
                "With Follow Boss on, a bot further than this from the boss stops whatever it is "
                        + "doing and walks back.", Items.LEAD,
                (int) tc.maxDistanceFromBoss + " blocks", tc.maxDistanceFromBoss != def.maxDistanceFromBoss,
                "\u00a78Left +1 \u00b7 Right \u22121 \u00b7 Shift \u00b15",
                (m, right, shift) -> {
                    // Limited to 4..128 blocks, a wider range than the regroup distance.
                    tc.maxDistanceFromBoss = clamp(tc.maxDistanceFromBoss, right, shift ? 5.0 : 1.0, 4.0, 128.0);
                    return null;
                }, "leash range far"));

        // Four one-shot group gesture rows, with ids such as "order:gesture:jump".
        out.add(gesture(c, TeamTactics.GroupAction.JUMP, "Everyone: Jump", Items.SLIME_BALL,
                "The whole team jumps once."));
        out.add(gesture(c, TeamTactics.GroupAction.SWING, "Everyone: Swing", Items.WOODEN_SWORD,
                "The whole team swings its arm once. Nobody gets hit."));
        out.add(gesture(c, TeamTactics.GroupAction.CROUCH, "Everyone: Crouch / Stand",
                Items.LEATHER_LEGGINGS, "Every bot on the team toggles crouching."));
        out.add(gesture(c, TeamTactics.GroupAction.WAVE, "Everyone: Wave", Items.FEATHER,
                "The whole team swings and jumps together."));
    }

    /**
     * Builds an ACTION row that asks TeamFormationOrders to run one group action for this team,
     * looked up by the menu's team name at click time. The id is made from the lowercased enum
     * name, so each gesture constant gives a distinct id.
     */
    private static Row gesture(Category c, TeamTactics.GroupAction a, String name, Item icon, String desc) {
        return new Row("order:gesture:" + a.name().toLowerCase(Locale.ROOT), c, name, desc,
                icon, Kind.ACTION, false, null, false, "\u00a78Click to do it now",
                (m, right, shift) -> {
                    // A zero return is reported to the viewer as "no bots in the world". Any other
                    // count gives no message.
                    int n = tellarix.team.TeamFormationOrders.groupAction(m.server(), m.teamName(), a);
                    return n == 0 ? "\u00a77No bots of this team are in the world." : null;
                }, "gesture parade emote group action");
    }

    /**
     * Builds the boss picker in this order: a "No boss" entry, this team's bots, this team's
     * players, then real players online on the server. The seen set ignores case, so a name
     * appears only once, under the first group that lists it. For example, a name that is both a
     * team bot and online is shown as a bot.
     */
    private static List<Row> bossOptions(MinecraftServer server, TeamManager.BotTeam team) {
        TeamTactics tc = team.tactics;
        List<Row> out = new ArrayList<>();
        // The "No boss" entry clears the boss and returns to the previous screen; it is marked
        // current when there is no boss.
        out.add(pick("pick:boss:none", "No boss", "The team has no boss.", Items.BARRIER,
                !tc.hasBoss(),
                (m, right, shift) -> { tc.boss = ""; m.back(); return "\u00a77Boss cleared."; }));
        // A case-insensitive set, so "Steve" and "steve" count as the same candidate across all
        // three groups.
        Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Team members first.
        for (String bot : new TreeSet<>(team.getBotNames())) {
            // Each team group is copied into a TreeSet with natural (case-sensitive) ordering, so
            // within a group uppercase names sort before lowercase ones. add() returns false for a
            // name already listed.
            if (!seen.add(bot)) continue;
            out.add(bossOption(tc, bot, "\u00a78Bot on this team"));
        }
        // Same rule for the team's human players, after its bots.
        for (String human : new TreeSet<>(team.getPlayerNames())) {
            if (!seen.add(human)) continue;
            out.add(bossOption(tc, human, "\u00a78Player on this team"));
        }
        // Then anyone else online.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String n = p.getName().getString();
            // Only real players are listed, in the server's player-list order. Because of the
            // short-circuit, filtered-out entries never reach the seen set.
            if (!tellarix.gui.PlayerMenuHelper.isRealPlayer(p) || !seen.add(n)) continue;
            out.add(bossOption(tc, n, "\u00a78Online player, not on this team"));
        }
        return out;
    }

    /**
     * Builds one boss pick row. It is marked current when the name equals the stored boss,
     * ignoring case.
     */
    private static Row bossOption(TeamTactics tc, String name, String what) {
        boolean current = name.equalsIgnoreCase(tc.boss);
        return pick("pick:boss:" + name, name, what, Items.PLAYER_HEAD, current,
                (m, right, shift) -> {
                    // Stores the name exactly as listed, then returns to the previous screen
                    // before reporting the change.
                    tc.boss = name;
                    m.back();
                    return "\u00a77Boss is now \u00a7e" + name + "\u00a77.";
                });
    }

    // --- Horn summon ---------------------------------------------------------------------------

    private static void horn(List<Row> out, MinecraftServer server, TeamManager.BotTeam team) {
        // The horn section reads and writes the team's tactics, in the same way as battle orders.
        TeamTactics tc = team.tactics;
        Category c = Category.HORN;

        // The order of this list drives cycling: "off", then "any", then each horn variant
        // TeamHornSummon lists.
        List<String> types = new ArrayList<>();
        types.add("off");
        types.add("any");
        types.addAll(TeamHornSummon.VARIANTS);
        // Shows "off" whenever the horn is not armed. Otherwise the stored type is normalised so
        // it can be found in the list below.
        String curType = tc.hornArmed() ? TeamHornSummon.normalise(tc.hornType) : "off";
        out.add(choice("horn:type", c, "Horn",
                "Which goat horn calls the team. Any means every horn. Off means the team ignores "
                        + "horns. Blow it once to summon the team, again to dismiss it.", Items.GOAT_HORN,
                curType, tc.hornArmed(),
                "\u00a78Options: " + String.join(", ", types),
                (m, right, shift) -> {
                    // If the normalised type is not in the list, indexOf gives -1 and the index
                    // falls back to 0 ("off"). Stepping back adds size-1 instead of subtracting 1,
                    // so the modulo never goes negative. For example, with six entries at index 1
                    // ("any"), right click gives (1+5)%6 = 0 ("off").
                    int i = Math.max(0, types.indexOf(curType));
                    String next = types.get((i + (right ? types.size() - 1 : 1)) % types.size());
                    // "off" is stored as an empty string rather than as the word itself.
                    tc.hornType = next.equals("off") ? "" : next;
                    // Every change to the horn type or the horn player in this file is followed by
                    // this forget() call for the team. New horn settings should keep that pairing.
                    TeamHornSummon.forget(team.getName());
                    return null;
                }, "goat horn summon call"));

        // Horn player: the one player whose horn is listened to, or anyone.
        boolean anyone = tc.hornPlayer == null || tc.hornPlayer.isBlank();
        // A LINK row. A null or blank horn player is treated as "anyone", and that case shows as
        // neither on nor changed.
        out.add(new Row("horn:player", c, "Horn Player",
                "Who can call the team with the horn. Anyone means any player blowing that horn. "
                        + "The team forms up on this player, else on the boss, else on whoever blew it.",
                Items.PLAYER_HEAD, Kind.LINK, !anyone,
                anyone ? "anyone" : tc.hornPlayer, !anyone,
                "\u00a78Left: pick a player \u00b7 Right: anyone",
                (m, right, shift) -> {
                    // Right click resets to anyone by storing an empty string, then calls forget()
                    // like every other horn change.
                    if (right) {
                        tc.hornPlayer = "";
                        TeamHornSummon.forget(team.getName());
                        return "\u00a77Anyone can blow the horn now.";
                    }
                    // The candidate list is built only when the picker is shown.
                    m.showPicker("Who blows the horn", () -> hornPlayerOptions(m.server(), team));
                    return null;
                }, "summoner owner who"));

        // Changed is measured against LINE, not against a fresh TeamTactics.
        out.add(choice("horn:formation", c, "Horn Formation",
                "The shape the team forms when it answers the horn.", Items.ARMOR_STAND,
                pretty(tc.hornFormation.name()), tc.hornFormation != tellarix.bot.ai.FollowFormation.Type.LINE,
                "\u00a78Left: next \u00b7 Right: previous",
                (m, right, shift) -> {
                    tellarix.bot.ai.FollowFormation.Type f = tc.hornFormation;
                    // Skips NONE: if a step lands on NONE, the loop steps once more in the same
                    // direction, so the horn formation can never be set to NONE.
                    do f = cycle(f, right); while (f == tellarix.bot.ai.FollowFormation.Type.NONE);
                    tc.hornFormation = f;
                    return null;
                }, "shape horn line wall circle"));

        // The summon row runs blowHornNow for this team with the viewing player's command source,
        // so the result depends on who clicks.
        out.add(new Row("horn:summon", c, "Summon Team To Me",
                "Calls the team to you right now and forms it up, exactly as blowing the horn "
                        + "would.", Items.BELL, Kind.ACTION, false, null, false,
                "\u00a78Click to summon",
                (m, right, shift) -> {
                    // Runs with the viewer's command source.
                    tellarix.team.TeamCommand.blowHornNow(
                            m.viewer().createCommandSourceStack(), team.getName());
                    return null;
                }, "call rally form up now"));
        // Dismiss always answers with the count the dismiss call returns, even when it is zero.
        out.add(new Row("horn:dismiss", c, "Dismiss Team",
                "Every bot on the team stops following and goes back to fighting on its own.",
                Items.BARRIER, Kind.ACTION, false, null, false, "\u00a78Click to dismiss",
                (m, right, shift) -> {
                    // The returned count is the number reported as stood down.
                    int n = TeamHornSummon.dismiss(team);
                    return "\u00a77" + n + " bot(s) stood down.";
                }, "stand down release unfollow"));
    }

    /**
     * Builds the horn player picker: "Anyone" first, then player names sorted case-insensitively.
     * The current horn player is always listed, even when offline.
     */
    private static List<Row> hornPlayerOptions(MinecraftServer server, TeamManager.BotTeam team) {
        TeamTactics tc = team.tactics;
        List<Row> out = new ArrayList<>();
        boolean anyone = tc.hornPlayer == null || tc.hornPlayer.isBlank();
        // Selecting "Anyone" stores an empty string, calls forget() and returns to the previous
        // screen without a chat message.
        out.add(pick("pick:horn:anyone", "Anyone", "Any player blowing the horn.",
                Items.GOAT_HORN, anyone,
                (m, right, shift) -> {
                    tc.hornPlayer = "";
                    TeamHornSummon.forget(team.getName());
                    m.back();
                    return null;
                }));
        java.util.Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Only real online players are offered, and the set ignores case, so names differing only
        // by case appear once.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (PlayerMenuHelper.isRealPlayer(p)) names.add(p.getName().getString());
        // Adding the stored horn player keeps an offline choice visible and marked as current.
        if (!anyone) names.add(tc.hornPlayer);
        for (String n : names) {
            // Marks the current player with a case-insensitive match, which lines up with the
            // case-insensitive set.
            boolean current = n.equalsIgnoreCase(tc.hornPlayer);
            out.add(pick("pick:horn:" + n, n, "\u00a78Player", Items.PLAYER_HEAD, current,
                    (m, right, shift) -> {
                        // Stores the name as listed, then calls forget() and goes back, like the
                        // other horn changes.
                        tc.hornPlayer = n;
                        TeamHornSummon.forget(team.getName());
                        m.back();
                        return "\u00a77Only \u00a7e" + n + "\u00a77 can call this team now.";
                    }));
        }
        return out;
    }

    // --- Gameplay settings ---------------------------------------------------------------------

    private static void gameplay(List<Row> out, TeamManager.BotTeam team) {
        // Team settings are read and written through the team's scope. The global scope is read
        // only, as the baseline for the changed flag.
        GameplaySettingsScope scope = GameplaySettingsScope.forTeam(team.getName());
        GameplaySettingsScope global = GameplaySettingsScope.global();
        // One row per setting SettingsCli lists for this scope. Each entry supplies key, kind,
        // value, allowed values and description.
        for (SettingsCli.Entry e : SettingsCli.entries(scope)) {
            // Server-wide and hidden keys are skipped entirely, so they can neither be seen nor
            // changed from this screen.
            if (SERVER_WIDE.contains(e.key()) || HIDDEN.contains(e.key())) continue;
            // An explicit entry in CATEGORY_OF wins; otherwise the technique group decides the
            // category.
            Category cat = CATEGORY_OF.getOrDefault(e.key(), techniqueCategory(e.key()));
            // Only BOOL and ENUM get their own kinds. PERCENT, NUMBER and any other kind are all
            // treated as NUMBER rows.
            Kind kind = switch (e.kind()) {
                case "BOOL" -> Kind.TOGGLE;
                case "ENUM" -> Kind.CHOICE;
                default -> Kind.NUMBER;
            };
            // The control hint depends on the setting kind. PERCENT uses fixed 5/25 steps. NUMBER
            // reads its small and shift steps from SettingsCli. Any other kind gets a hint to use
            // the chat command instead.
            String controls = switch (e.kind()) {
                case "BOOL" -> "\u00a78Click to switch on/off";
                case "ENUM" -> "\u00a78Left: next \u00b7 Right: previous";
                case "PERCENT" -> "\u00a78Left +5 \u00b7 Right \u22125 \u00b7 Shift \u00b125";
                case "NUMBER" -> {
                    // s[0] is the plain step and s[1] the shift step. For example, {1.0, 5.0}
                    // shows "Left +1 · Right −1 · Shift ±5", and {0.5, 2.0} shows "+0.5" and "±2".
                    double[] s = SettingsCli.numberSteps(e.key());
                    yield "\u00a78Left +" + fmtStep(s[0]) + " \u00b7 Right \u2212" + fmtStep(s[0])
                            + " \u00b7 Shift \u00b1" + fmtStep(s[1]);
                }
                default -> "\u00a78Set with /tellarix team " + team.getName()
                        + " settings " + e.key() + " <value>";
            };
            // A missing description becomes empty, so the options text below can still be appended
            // safely.
            String desc = e.description() == null ? "" : e.description();
            // For ENUM settings, the allowed values are written into the description, which also
            // makes them searchable.
            if (kind == Kind.CHOICE && !e.values().isEmpty()) {
                desc = desc + " Options: " + String.join(", ", e.values()) + ".";
            }
            // Compares the team's value string with the global value for the same key.
            // Objects.equals also covers a null on either side.
            boolean changed = !Objects.equals(e.value(), SettingsCli.currentValue(global, e.key()));
            // The id is prefixed "set:" and the keyword is the raw key, so both spellings can be
            // searched. The action passes !right as the forward flag, so left click steps up. The
            // chat message is whatever SettingsCli.click returns.
            out.add(new Row("set:" + e.key(), cat, TellaRixSettingsMenu.displayName(e.key()), desc,
                    TellaRixSettingsMenu.iconFor(e.key()), kind,
                    "on".equalsIgnoreCase(e.value()), e.value(), changed, controls,
                    (m, right, shift) -> SettingsCli.click(scope, e.key(), !right, shift),
                    e.key()));
        }
    }

    // --- Targeting dashboard ------------------------------------------------------------------

    private static void targetingLinks(List<Row> out, MinecraftServer server,
                                       TeamManager.BotTeam team) {
        // Targeting rows that open another menu or the ally picker, rather than editing a value in
        // place.
        Category c = Category.TARGETING;
        String name = team.getName();

        // Shows the team's target mode name. It counts as changed whenever the mode is not NONE,
        // and the on flag is always false.
        out.add(new Row("link:targets", c, "Team Targets",
                "Target mode, hunted players and enemy teams: who this team goes after on its own.",
                Items.CROSSBOW, Kind.LINK, false, pretty(team.getMode().name()),
                team.getMode() != TeamManager.TargetMode.NONE, "\u00a78Click to open",
                (m, right, shift) -> {
                    // Opens a separate TeamTargetsMenu for the team, by name, with a title that
                    // includes the name.
                    m.openOther(new SimpleMenuProvider(
                            (id, inv, p) -> new TeamTargetsMenu(id, inv, m.server(), name),
                            Component.literal("Team targets: " + name)));
                    return null;
                }, "hunt enemy teams mode targets players"));

        // Sorts a copy, so the team's own ally collection is left untouched.
        List<String> allies = new ArrayList<>(team.getAllies());
        allies.sort(String.CASE_INSENSITIVE_ORDER);
        // The row shows the allies joined by commas, or "none". On and changed both mean that at
        // least one ally exists.
        out.add(new Row("link:allies", c, "Allied Teams",
                "Teams this team never fights. An alliance works both ways.", Items.EMERALD,
                Kind.LINK, !allies.isEmpty(),
                allies.isEmpty() ? "none" : String.join(", ", allies), !allies.isEmpty(),
                "\u00a78Click to choose allies",
                (m, right, shift) -> {
                    // Passes only the team name; allyOptions looks the team up again when the
                    // picker is built.
                    m.showPicker("Allied teams", () -> allyOptions(name));
                    return null;
                }, "alliance friends allies peace"));
    }

    /**
     * Builds the ally picker with one toggle-style pick row per other team, sorted
     * case-insensitively. If the team no longer exists, it returns an empty list straight away,
     * without the "No other teams" placeholder.
     */
    private static List<Row> allyOptions(String teamName) {
        List<Row> out = new ArrayList<>();
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) return out;
        List<String> others = new ArrayList<>(TeamManager.teamNames());
        others.sort(String.CASE_INSENSITIVE_ORDER);
        for (String other : others) {
            // A team is never offered as its own ally; the comparison ignores case.
            if (other.equalsIgnoreCase(teamName)) continue;
            boolean allied = false;
            // Alliance membership is tested ignoring case, by scanning every ally name.
            for (String a : team.getAllies()) if (a.equalsIgnoreCase(other)) allied = true;
            // The state is captured when the picker is built. The click adds or removes the
            // alliance based on that snapshot, not on the current state.
            final boolean was = allied;
            out.add(pick("pick:ally:" + other, other,
                    was ? "\u00a7aAllied \u00a78\u00b7 click to end it"
                            : "\u00a77Not allied \u00a78\u00b7 click to ally",
                    Items.EMERALD, was,
                    (m, right, shift) -> {
                        // Alliance changes go through TeamManager by team names, rather than
                        // editing the ally list directly.
                        if (was) TeamManager.removeAlliance(teamName, other);
                        else TeamManager.addAlliance(teamName, other);
                        return was ? "\u00a77No longer allied with \u00a7e" + other + "\u00a77."
                                : "\u00a7aAllied with \u00a7e" + other + "\u00a7a.";
                    }));
        }
        // When there are no other teams, a single placeholder row with a do-nothing action is
        // shown instead of an empty picker.
        if (out.isEmpty()) {
            out.add(new Row("pick:ally:none", Category.TARGETING, "No other teams",
                    "Create another team first.", Items.BARRIER, Kind.ACTION, false, null, false,
                    "", (m, right, shift) -> null, ""));
        }
        return out;
    }

    // --- Difficulty ----------------------------------------------------------------------------

    private static void difficulty(List<Row> out, TeamManager.BotTeam team) {
        // Difficulty rows: the preset is stored through the team scope, and the knobs in the
        // team's own DifficultyParams.
        Category c = Category.DIFFICULTY;
        GameplaySettingsScope scope = GameplaySettingsScope.forTeam(team.getName());
        BotSettings.Difficulty cur = scope.difficulty();
        // The preset counts as changed when it differs from the server-wide difficulty in
        // BotSettings.
        out.add(choice("diff:preset", c, "Difficulty Preset",
                "Sets every knob below at once to a preset. Tuning a knob afterwards keeps the rest.",
                Items.EXPERIENCE_BOTTLE, pretty(cur.name()), cur != BotSettings.difficulty,
                "\u00a78Left: harder \u00b7 Right: easier",
                (m, right, shift) -> {
                    // Cycles from the preset captured at build time. A left click moves to the
                    // next enum constant, which the hint calls harder, and setDifficulty applies
                    // it through the scope.
                    BotSettings.Difficulty next = cycle(cur, right);
                    scope.setDifficulty(next);
                    return "\u00a77Every difficulty knob set to \u00a7e" + pretty(next.name()) + "\u00a77.";
                }, "preset easy medium hard expert perfect"));
        // One row per difficulty knob, marked changed when it differs from the server value.
        DifficultyParams p = team.difficultyParams;
        // The server-wide values, used only for comparison.
        DifficultyParams g = BotSettings.difficultyParams;
        for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL) {
            // Knob values are compared as doubles with a 1e-6 tolerance, so tiny floating-point
            // differences do not flag a knob as changed.
            boolean changed = Math.abs(k.get().applyAsDouble(p) - k.get().applyAsDouble(g)) > 1.0e-6;
            // The displayed text comes from the knob's own shown() formatting of the team value;
            // ids are prefixed "knob:".
            out.add(number("knob:" + k.id(), c, k.label(), k.description(), Items.REPEATER,
                    k.shown(p), changed, "\u00a78Left: up \u00b7 Right: down \u00b7 Shift: bigger step",
                    (m, right, shift) -> {
                        // Steps the team's difficultyParams field as read at click time, not the p
                        // captured above. !right means up, and shift means a bigger step.
                        DifficultyKnobs.step(team.difficultyParams, k, !right, shift);
                        return null;
                    }, "difficulty knob " + k.id()));
        }
    }

    // --- Team & members -------------------------------------------------------------------------

    private static void teamRows(List<Row> out, MinecraftServer server, TeamManager.BotTeam team) {
        // Team-level rows: members, builder, playstyle and delete.
        Category c = Category.TEAM;
        String name = team.getName();
        // Member counts are taken at build time and shown in the Members row.
        int bots = team.getBotNames().size();
        int humans = team.getPlayerNames().size();

        // Opens TeamBuilderMenu with the flag set to true. The Team Builder row below opens the
        // same menu class with it set to false.
        out.add(new Row("team:members", c, "Members",
                "Add or remove the bots and players on this team.", Items.PLAYER_HEAD, Kind.LINK,
                false, bots + " bot(s), " + humans + " player(s)", false, "\u00a78Click to open",
                (m, right, shift) -> {
                    m.openOther(new SimpleMenuProvider(
                            (id, inv, p) -> new TeamBuilderMenu(id, inv, m.server(), name, true),
                            Component.literal("Team members: " + name)));
                    return null;
                }, "roster add remove bots players"));

        out.add(new Row("team:builder", c, "Team Builder",
                "The full team builder: members, presets and kits in one screen.", Items.CRAFTING_TABLE,
                Kind.LINK, false, null, false, "\u00a78Click to open",
                (m, right, shift) -> {
                    // Same menu class as the members row, with the flag set to false and a
                    // different title.
                    m.openOther(new SimpleMenuProvider(
                            (id, inv, p) -> new TeamBuilderMenu(id, inv, m.server(), name, false),
                            Component.literal("Build Team: " + name)));
                    return null;
                }, "build kits presets"));

        // Playstyle: shown as shared, or mixed when members differ; setting it sets every member's own.
        BotSettings.PlayStyle shared = null;
        boolean mixed = false;
        // The first bot's playstyle becomes the shared value. Any later bot with a different style
        // marks the team as mixed.
        for (String b : team.getBotNames()) {
            BotSettings.PlayStyle s = BotSettings.playStyleFor(b);
            if (shared == null) shared = s;
            else if (shared != s) mixed = true;
        }
        // With no bots, DEFAULT is used as the starting point for cycling.
        BotSettings.PlayStyle from = shared == null ? BotSettings.PlayStyle.DEFAULT : shared;
        // Shows "no bots", "mixed" or the shared style. It only counts as changed when every bot
        // agrees on a style other than DEFAULT.
        out.add(choice("team:playstyle", c, "Playstyle",
                "How every bot on the team plays its fights: default, safe, aggressive, adaptive, "
                        + "defensive or balanced. Sets each member's own playstyle.", Items.TOTEM_OF_UNDYING,
                bots == 0 ? "no bots" : mixed ? "mixed" : pretty(from.name()),
                !mixed && from != BotSettings.PlayStyle.DEFAULT, "\u00a78Left: next \u00b7 Right: previous",
                (m, right, shift) -> {
                    // The bot list is checked again at click time, so a team that has lost its
                    // bots since the build gets a message instead of a change.
                    if (team.getBotNames().isEmpty()) return "\u00a77This team has no bots yet.";
                    // Cycles from the build-time style. When the team is mixed, that is the first
                    // bot's style: for example, with SAFE and then AGGRESSIVE, a left click sets
                    // everyone to the constant after SAFE.
                    BotSettings.PlayStyle next = cycle(from, right);
                    // Writes the new style to each member individually; there is no team-wide
                    // playstyle field.
                    for (String b : team.getBotNames()) BotSettings.setPlayStyle(b, next);
                    return "\u00a77Every bot on \u00a7e" + name + "\u00a77 now plays \u00a7e" + pretty(next.name()) + "\u00a77.";
                }, "safe aggressive adaptive defensive balanced style"));

        // Deletion is not done here. The row only opens a confirmation menu for this team.
        out.add(new Row("team:delete", c, "Delete Team",
                "Deletes this team and its settings. Its bots stay in the world.", Items.LAVA_BUCKET,
                Kind.LINK, false, null, false, "\u00a78Click, then confirm",
                (m, right, shift) -> {
                    m.openOther(new SimpleMenuProvider(
                            (id, inv, p) -> new TeamDeleteConfirmMenu(id, inv, name),
                            Component.literal("Delete Team: " + name)));
                    return null;
                }, "remove disband"));
    }

    // --- Row factories ---------------------------------------------------------------------------

    private static Row toggle(String id, Category c, String name, String desc, Item icon,
                              boolean on, boolean changed, Consumer<Boolean> set, String keywords) {
        // The action writes !on using the value captured when the row was built. Two clicks
        // without a rebuild therefore both write the same value rather than flipping twice.
        return new Row(id, c, name, desc, icon, Kind.TOGGLE, on, on ? "on" : "off", changed,
                "\u00a78Click to switch on/off",
                (m, right, shift) -> { set.accept(!on); return null; }, keywords);
    }

    private static Row choice(String id, Category c, String name, String desc, Item icon,
                              String value, boolean changed, String controls, Action a, String keywords) {
        // Choice rows never use the on flag; only their value text is shown.
        return new Row(id, c, name, desc, icon, Kind.CHOICE, false, value, changed, controls, a, keywords);
    }

    private static Row number(String id, Category c, String name, String desc, Item icon,
                              String value, boolean changed, String controls, Action a, String keywords) {
        // Number rows never use the on flag either; the caller supplies the formatted value text.
        return new Row(id, c, name, desc, icon, Kind.NUMBER, false, value, changed, controls, a, keywords);
    }

    private static Row pick(String id, String name, String desc, Item icon, boolean current, Action a) {
        // Picker entries always use category OTHER and empty keywords. The current entry is named
        // with a green tick prefix and the hint "Selected".
        return new Row(id, Category.OTHER, (current ? "\u00a7a\u2714 " : "") + name, desc, icon,
                Kind.ACTION, current, null, false,
                current ? "\u00a7aSelected" : "\u00a78Click to choose", a, "");
    }

    // --- Small helpers ----------------------------------------------------------------------------

    static <E extends Enum<E>> E cycle(E value, boolean back) {
        // Steps one constant forward or back, wrapping at both ends. With four constants, going
        // back from ordinal 0 gives (0+3)%4 = 3, and going forward from 3 gives 0.
        E[] all = value.getDeclaringClass().getEnumConstants();
        return all[(value.ordinal() + (back ? all.length - 1 : 1)) % all.length];
    }

    private static double clamp(double v, boolean down, double step, double min, double max) {
        // Round to two decimals so repeated steps don't accumulate float drift.
        double next = java.lang.Math.round((down ? v - step : v + step) * 100.0) / 100.0;
        // The min/max clamp runs after rounding, so the bounds are always hit exactly.
        return java.lang.Math.max(min, java.lang.Math.min(max, next));
    }

    private static int clampInt(int v, boolean down, int step, int min, int max) {
        // Plain int stepping clamped to [min, max]. The steps and bounds used in this file are
        // small, so the addition cannot overflow.
        return java.lang.Math.max(min, java.lang.Math.min(max, down ? v - step : v + step));
    }

    /** Turns {@code LOW_FIRST} into {@code Low First}. */
    static String pretty(String enumName) {
        // Splits on underscores and skips empty pieces, so "BOSS__TARGET" or a leading underscore
        // still gives "Boss Target".
        StringBuilder sb = new StringBuilder();
        for (String w : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    private static String fmt1(double v) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale; one decimal place,
        // for example 2.0 becomes "2.0".
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String fmtStep(double v) {
        // Whole numbers print without a fraction, so 5.0 becomes "5", while 0.5 stays "0.5".
        return v == java.lang.Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
