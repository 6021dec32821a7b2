/*
 * Turns typed settings commands, tab completion and click-to-step edits into reads and writes on a
 * GameplaySettingsScope, through one table of setting definitions. Each definition pairs a key and
 * its aliases with a kind, a getter that renders the current value as text, and a setter that
 * parses raw text and throws IllegalArgumentException on bad input. The table holds the
 * hand-written entries followed by entries built from the technique views, and a lookup map
 * indexes every key and alias by its normalized form. The public entry points resolve a name
 * through that map, then run the getter, the setter or both. Both apply and click call ensureTeam
 * before changing anything, and only apply persists the scope and invalidates EffectiveSettings
 * after a successful set.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.team.TeamManager;
import tellarix.util.NameTagColour;
import tellarix.util.NameTagPainter;

/**
 * Declarative settings surface for {@code /tellarix settings …}.
 */
public final class SettingsCli {

	/**
	 * Holds only static members, so no instance is ever created.
	 */
	private SettingsCli() {}

	/**
	 * The kind decides how a setting is offered and edited: which values suggestValues proposes,
	 * which valid-values hint showOne prints, and how click steps the value. Parsing itself lives
	 * in each setter, not here.
	 */
	private enum Kind {
		BOOL,
		ENUM,
		PERCENT,
		STRING,
		NUMBER
	}

	/**
	 * One setting. The getter returns display text such as "on", "75%" or "3.00 (vanilla)", which
	 * click also reads back to find the current value. The setter receives raw text and throws
	 * IllegalArgumentException to reject it. enumValues is null for non-enum kinds and may list
	 * several spellings of one value. rangeHint is null unless a NUMBER entry supplies one.
	 */
	private record SettingDef(
			String key,
			String[] aliases,
			Kind kind,
			Function<GameplaySettingsScope, String> getter,
			BiConsumer<GameplaySettingsScope, String> setter,
			String[] enumValues,
			String description,
			String rangeHint) {}

	/**
	 * The order of this list is the order used by settingKeys, listAll and entries, and
	 * withTechniques appends the technique entries after it. Names only need to differ after
	 * normalize, because lookup ignores case, '-', '_' and '.'.
	 */
	private static final List<SettingDef> SETTINGS = withTechniques(List.of(
			def(
					"riptideanywhere",
					new String[] {"riptide_anywhere", "dryriptide", "riptide"},
					Kind.BOOL,
					s -> onOff(s.riptideAnywhere()),
					(s, v) -> s.setRiptideAnywhere(parseBool(v, s.riptideAnywhere())),
					null,
					"Riptide without rain/water (Trident Mace on dry ground)"),
			def(
					"equiparmor",
					new String[] {"equip_armor", "armor"},
					Kind.BOOL,
					s -> onOff(s.equipArmor()),
					(s, v) -> s.setEquipArmor(parseBool(v, s.equipArmor())),
					null,
					"Auto-equip better armour from inventory"),
			def(
					"revengemode",
					new String[] {"revenge", "revenge_mode"},
					Kind.BOOL,
					s -> onOff(s.revengeMode()),
					(s, v) -> s.setRevengeMode(parseBool(v, s.revengeMode())),
					null,
					"Retaliate when a player hits the bot"),
			def(
					"bunnyhop",
					new String[] {"bunny_hop", "bhop"},
					Kind.ENUM,
					s -> s.bunnyHopMode().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setBunnyHopMode(parseEnum(v, BotSettings.BunnyHopMode.class, "bunnyhop")),
					enumNames(BotSettings.BunnyHopMode.class),
					"Sprint-jump: off, on, smart"),
			def(
					"retreat",
					new String[] {"retreattoheal", "heal"},
					Kind.BOOL,
					s -> onOff(s.retreat()),
					(s, v) -> s.setRetreat(parseBool(v, s.retreat())),
					null,
					"Flee combat to eat when HP is low"),
			def(
					"retreattohealthreshold",
					new String[] {"healthreshold", "retreathearts", "healhearts"},
					Kind.NUMBER,
					s -> hearts(s.retreatHealthHearts()),
					(s, v) -> s.setRetreatHealthHearts(parseHearts(v)),
					null,
					"Hearts left at which the bot retreats to heal (0.5–10, default 4)"),
			def(
					"targetplayers",
					new String[] {"target_players", "players"},
					Kind.BOOL,
					s -> onOff(s.targetPlayers()),
					(s, v) -> { s.setTargetPlayers(parseBool(v, s.targetPlayers())); s.reconcileAutoTarget(); },
					null,
					"Auto-target includes real players"),
			def(
					"autotarget",
					new String[] {"auto_target"},
					Kind.BOOL,
					s -> onOff(s.autoTarget()),
					(s, v) -> {
							// Parsing against the current value is what lets "toggle" flip it.
							boolean next = parseBool(v, s.autoTarget());
							// Switching on needs at least one target group enabled, while
							// switching off is always accepted. The check runs before the setter,
							// so a rejected value leaves the setting untouched.
							if (next && !(s.targetPlayers() || s.targetBots() || s.targetMobs())) {
								// apply and click turn this exception's message into the failure
								// text the user sees.
								throw new IllegalArgumentException("Enable targetplayers, targetbots, or targetmobs first.");
							}
							s.setAutoTarget(next);
						},
					null,
					"Hunt automatically when no team directive"),
			def(
					"targetbots",
					new String[] {"target_bots", "bots"},
					Kind.BOOL,
					s -> onOff(s.targetBots()),
					(s, v) -> { s.setTargetBots(parseBool(v, s.targetBots())); s.reconcileAutoTarget(); },
					null,
					"Auto-target includes other VexBots"),
			def(
					"targetmobs",
					new String[] {"target_mobs", "mobs"},
					Kind.BOOL,
					s -> onOff(s.targetMobs()),
					(s, v) -> { s.setTargetMobs(parseBool(v, s.targetMobs())); s.reconcileAutoTarget(); },
					null,
					"Auto-target includes hostile mobs"),
			def(
					"usepotions",
					new String[] {"potions", "use_potions"},
					Kind.BOOL,
					s -> onOff(s.usePotions()),
					(s, v) -> s.setUsePotions(parseBool(v, s.usePotions())),
					null,
					"Pot up, re-pot, splash heal when low"),
			def(
					"carting",
					new String[] {"usecarting", "use_carting", "tntcarting"},
					Kind.BOOL,
					s -> onOff(s.useCarting()),
					(s, v) -> s.setUseCarting(parseBool(v, s.useCarting())),
					null,
					"TNT minecart PvP when items are available"),
			def("stats", new String[] {"telemetry", "livestats"}, Kind.BOOL, s -> onOff(s.statsEnabled()),
					(s, v) -> s.setStatsEnabled(parseBool(v, s.statsEnabled())), null,
					"Anonymous usage stats for the public TellaRix stats page "
							+ "(stats.example/tellarix/stats): bots online, kills, "
							+ "deaths, damage, blocks, armour, totems, teams, command "
							+ "and add-on names, the most-used bot names. Never player names, "
							+ "UUIDs, IPs, coordinates or chat. Global, ON by default"),
			def(
					"attackrange",
					new String[] {"attack_range", "reach", "meleerange", "melee_range"},
					Kind.NUMBER,
					s -> String.format(Locale.ROOT, "%.2f", s.attackRange())
							+ (Math.abs(s.attackRange() - 3.0) < 1e-6 ? " (vanilla)" : ""),
					(s, v) -> s.setAttackRange(parseAttackRange(v)),
					null,
					"Melee reach in blocks (1.0–6.0, default 3.0 = vanilla; \"default\" resets it)",
					"1.0–6.0 (blocks), or \"default\""),
			def(
					"bridgemode",
					new String[] {"bridge_mode", "bridge", "bridging"},
					Kind.ENUM,
					s -> s.bridgeMode().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setBridgeMode(parseBridgeMode(v)),
					new String[] {"ninja", "god", "moonwalk"},
					"How bots bridge a gap: ninja (crouch backwards, safest), god (sprint forwards, fast), moonwalk (sideways)"),
			def(
					"cartmode",
					new String[] {"cart_mode", "cart"},
					Kind.ENUM,
					s -> cartModeLabel(s.cartMode()),
					(s, v) -> s.setCartMode(parseCartMode(v)),
					new String[] {"smart", "precart", "pre_rail", "prerail", "instacart", "xbow_cart", "xbowcart"},
					"Cart sequence: smart (picks per cart), precart, pre_rail, instacart, xbow_cart"),
			def(
					"wander",
					new String[] {"wanderwhenidle", "wander_when_idle"},
					Kind.BOOL,
					s -> onOff(s.wanderWhenIdle()),
					(s, v) -> s.setWanderWhenIdle(parseBool(v, s.wanderWhenIdle())),
					null,
					"Wander within 10 blocks when idle"),
			def(
					"ignorecreative",
					new String[] {"ignore_creative", "creative"},
					Kind.BOOL,
					s -> onOff(s.ignoreCreative()),
					(s, v) -> s.setIgnoreCreative(parseBool(v, s.ignoreCreative())),
					null,
					"Do not attack creative-mode players"),
			def(
					"gamelogs",
					new String[] {"gamelog", "logs", "logging", "loglevel", "log_level"},
					Kind.ENUM,
					s -> s.gameLogs().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setGameLogs(parseGameLogs(v, s.gameLogs())),
					new String[] {"detailed", "brief", "simple"},
					"How much TellaRix writes to the server log: detailed (the play-by-play "
							+ "\u2014 every step of a regear, a status line per bot every 5s), "
							+ "brief (one line per thing that actually happens \u2014 the default), "
							+ "simple (warnings and errors only). Warnings and errors always "
							+ "show, whatever this is set to (GLOBAL)"),
			def(
					"botdontleave",
					new String[] {"dontleave", "keepbots", "persistbots", "botspersist"},
					Kind.BOOL,
					s -> onOff(s.botDontLeave()),
					(s, v) -> s.setBotDontLeave(parseBool(v, s.botDontLeave())),
					null,
					"Bots survive a world restart \u2014 gear, position and health are saved on exit and restored on the next start (GLOBAL, applies to every bot)"),
			def(
					"botadvancements",
					new String[] {"bot_advancements", "advancements"},
					Kind.BOOL,
					s -> onOff(s.botAdvancements()),
					(s, v) -> s.setBotAdvancements(parseBool(v, s.botAdvancements())),
					null,
					"Bots earn advancements like players (GLOBAL). Default OFF: each bot item swap "
							+ "re-checked ~1,300 advancement criteria \u2014 a big share of the server tick with many bots"),
			def(
					"botspawnmobs",
					new String[] {"bot_spawn_mobs", "botsspawnmobs", "botmobspawning"},
					Kind.BOOL,
					s -> onOff(s.botSpawnMobs()),
					(s, v) -> s.setBotSpawnMobs(parseBool(v, s.botSpawnMobs())),
					null,
					"Mobs spawn around bots like around players (GLOBAL, default ON \u2014 bots keep mob "
							+ "farms running). OFF = only real players make mobs spawn: much cheaper with many bots"),
			def(
					"enderpearl",
					new String[] {"useenderpearl", "use_ender_pearl", "pearl"},
					Kind.BOOL,
					s -> onOff(s.useEnderPearl()),
					(s, v) -> s.setUseEnderPearl(parseBool(v, s.useEnderPearl())),
					null,
					"Pearl away instead of retreating on foot when low HP"),
			def(
					"pearlchasing",
					new String[] {"pearlchase", "chasepearl", "offensivepearl"},
					Kind.BOOL,
					s -> onOff(s.pearlChasing()),
					(s, v) -> s.setPearlChasing(parseBool(v, s.pearlChasing())),
					null,
					"Pearl toward the target to close distance (pearl chasing)"),
			def(
					"botleaveondeath",
					new String[] {"leaveondeath", "leaveonkill", "removeondeath", "kickondeath"},
					Kind.BOOL,
					s -> onOff(s.botLeaveOnDeath()),
					(s, v) -> s.setBotLeaveOnDeath(parseBool(v, s.botLeaveOnDeath())),
					null,
					"Bot disconnects when killed (off = it respawns and keeps playing)"),
			def(
					"kitpotiondosplash",
					new String[] {"kitpotionsplash", "splashkit", "kitsplash"},
					Kind.BOOL,
					s -> onOff(s.kitPotionDoSplash()),
					(s, v) -> s.setKitPotionDoSplash(parseBool(v, s.kitPotionDoSplash())),
					null,
					"Throw Kit Potions as splashes \u2014 everyone in range gets the kit (off = right-click restocks you)"),
			def(
					"gotomining",
					new String[] {"gotomine", "gotodig", "marchmining"},
					Kind.BOOL,
					s -> onOff(s.gotoMining()),
					(s, v) -> s.setGotoMining(parseBool(v, s.gotoMining())),
					null,
					"/tellarix goto and team goto mine through blocks in the way "
							+ "(off = walk, climb and swim only)"),
			def(
					"advancedspawn",
					new String[] {"kitspawn", "spawnwithkit", "advspawn"},
					Kind.BOOL,
					s -> onOff(s.advancedSpawn()),
					(s, v) -> s.setAdvancedSpawn(parseBool(v, s.advancedSpawn())),
					null,
					"Enable /tellarix spawn <name> <pos> <kit> and /tellarix team <team> massspawn <amount> <kit>"),
			def(
					"silent",
					new String[] {"silentcommands", "quiet", "nomessages"},
					Kind.BOOL,
					s -> onOff(s.silentCommands()),
					(s, v) -> s.setSilentCommands(parseBool(v, s.silentCommands())),
					null,
					"Suppress TellaRix command confirmation messages (commands run with no chat feedback)"),
			def(
					"orbitalstrike",
					new String[] {"orbital", "osc", "orbitalstrikecannon"},
					Kind.BOOL,
					s -> onOff(s.useOrbitalStrike()),
					(s, v) -> s.setUseOrbitalStrike(parseBool(v, s.useOrbitalStrike())),
					null,
					"§cVERY DESTRUCTIVE§r — bots FIRE an Orbital Strike Cannon rod if their kit has one. "
							+ "Works with both OSC datapacks (Rodmaker42's, and Orbital Strike Cannon Datapack "
							+ "& Mod: Nuke, Stab, Law-Nuke, Wither Nuke, Arrow Shot, Wolf Rod). "
							+ "Nukes are fired from 32+ blocks and the bot runs from the strike"),
			def(
					"buildup",
					new String[] {"scaffold", "scaffolding", "towerup"},
					Kind.BOOL,
					s -> onOff(s.useScaffolding()),
					(s, v) -> s.setUseScaffolding(parseBool(v, s.useScaffolding())),
					null,
					"Bots build to elevated targets that built/flew up (never to wind-charge launches)"),
			def(
					"nametagcolour",
					new String[] {"nametagcolor", "namecolour", "namecolor", "tagcolour", "tagcolor"},
					Kind.ENUM,
					s -> s.nameTagColour(),
					(s, v) -> s.setNameTagColour(NameTagColour.parse(v)),
					NameTagColour.suggestions(),
					"Colour of the floating nametag: a colour name (red, teal, crimson, lavender \u2026) or none"),
			// The pearl variant ladder - standard, higher (charge its own feet and throw at
			// the top of that arc), instant (throws back to back for a low finisher), angle.
			// Smart is the default, and everything else is available but NOT recommended:
			// it chooses per situation, and beats any choice made up front.
			def(
					"pearlcatchtype",
					new String[] {"pearlcatch_type", "pearltype", "catchtype"},
					Kind.ENUM,
					s -> s.pearlCatchType().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setPearlCatchType(parsePearlCatchType(v)),
					new String[] {"smart", "standard", "higher", "instant", "angle"},
					"Which pearl catch the bot does. §esmart§r is the default and picking "
					+ "anything else is NOT RECOMMENDED — smart chooses per situation and "
					+ "will beat a fixed choice: right on top of you and grounded it uses "
					+ "standard, far out it uses angle and hands the descent to the spear "
					+ "dash, and the rest of the time it uses higher for the most height. The fixed ones: "
					+ "standard = straight up, pearl then charge. higher = charge its own "
					+ "feet first, then throw at the PEAK of that launch. instant = charge "
					+ "in the offhand, both throws back to back, for finishing someone low. "
					+ "angle = aim at them instead of straight up, landing out over them. "
					+ "Wall catches are automatic in all of them"),
			def(
					"chorusescape",
					new String[] {"chorus", "chorusfruit", "chorusteleport"},
					Kind.BOOL,
					s -> onOff(s.chorusEscape()),
					(s, v) -> s.setChorusEscape(parseBool(v, s.chorusEscape())),
					null,
					"Bots trapped in a cobweb and boxed in eat a chorus fruit (if they have "
							+ "one) to teleport out"),
			def(
					"fireescape",
					new String[] {"firebucket", "escapefire", "lavaescape", "waterdouse"},
					Kind.BOOL,
					s -> onOff(s.fireEscape()),
					(s, v) -> s.setFireEscape(parseBool(v, s.fireEscape())),
					null,
					"Burning bots with no Fire Resistance water-bucket their own feet to "
							+ "douse, then take the water back (default off)"),
			def(
					"enderchestregear",
					new String[] {"enderregear", "ender_chest_regear", "echestregear"},
					Kind.BOOL,
					s -> onOff(s.enderChestRegear()),
					(s, v) -> s.setEnderChestRegear(parseBool(v, s.enderChestRegear())),
					null,
					"Regear out of the ENDER CHEST, the way it is done on an SMP: pearl "
							+ "away, put the chest down beside itself, take the shulker out, "
							+ "restock from it, put the shulker back and take the chest with "
							+ "it. It waits for room before opening anything and breaks off if "
							+ "the opponent closes in. Needs an ender chest in the bag and a "
							+ "useful shulker inside it. Default ON"),
			def(
					"shulkersteal",
					new String[] {"stealshulker", "shulker_steal", "raidshulker"},
					Kind.BOOL,
					s -> onOff(s.shulkerSteal()),
					(s, v) -> s.setShulkerSteal(parseBool(v, s.shulkerSteal())),
					null,
					"Bots mine an opponent's placed shulker box mid-resupply and take the drop"),
			def(
					"webescape",
					new String[] {"web_escape", "cobwebescape", "escapecobwebs"},
					Kind.BOOL,
					s -> onOff(s.webEscape()),
					(s, v) -> s.setWebEscape(parseBool(v, s.webEscape())),
					null,
					"Webbed bots escape: water bucket first, then ender pearl, then mining (head-only webs pearl out)"),
			def(
					"waterbucketclutch",
					new String[] {"waterbucketcluch", "water_bucket_clutch", "mlgclutch", "waterclutch"},
					Kind.BOOL,
					s -> onOff(s.waterBucketClutch()),
					(s, v) -> s.setWaterBucketClutch(parseBool(v, s.waterBucketClutch())),
					null,
					"Falling bots do a water-bucket MLG clutch to negate fall damage (difficulty 'clutch' sets the success rate)"),
			def(
					"usebows",
					new String[] {"bows", "usebow", "bowing"},
					Kind.BOOL,
					s -> onOff(s.useBows()),
					(s, v) -> s.setUseBows(parseBool(v, s.useBows())),
					null,
					"Bot may bow/crossbow a FAR target instead of chasing (cart PvP flame-bow unaffected)"),
			// How the bot decides WHEN to cart. The techniques (block cart, offhand cart,
			// insta-cart ranging, miss recovery, 2-bow chains) run in both modes - this only
			// changes the STEERING. "relentless" is the long-standing behaviour (carts the
			// moment the cooldown is up); "guide" adds expert-PvP cart doctrine on top
			// (melee is the primary, carts must open a gap or take the kill, cart-at-7-hearts
			// exchanges, scaled self-blast distance).
			def(
					"cartdoctrine",
					new String[] {"cart_doctrine", "cartrule", "cartplay"},
					Kind.ENUM,
					s -> s.cartDoctrine().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setCartDoctrine(parseEnum(v, BotSettings.CartDoctrine.class, "cartdoctrine")),
					enumNames(BotSettings.CartDoctrine.class),
					"How the bot decides WHEN to cart. §erelentless§r (default) carts whenever the "
							+ "cooldown is up — the long-standing behaviour. Every cart TECHNIQUE (block "
							+ "cart, offhand cart, distance-scaled insta-cart, arrow-miss recovery, "
							+ "two-crossbow chains) runs in both modes. §eguide§r adds expert cart "
							+ "DOCTRINE on top: melee is the primary weapon and carts open a health gap "
							+ "or take the kill — it will not cart from sword range with no HP lead, "
							+ "leaves an exchange at 7 hearts, and keeps a wider self-blast distance as "
							+ "its health falls"),
			// How a bot heals once it is actually under pressure. "old" is the long-standing
			// behaviour - break off and run to eat, which gifts the opponent a free window.
			// "advanced" buys the gap first: a short 10-12 block pearl, a web on the
			// opponent, or a knockback hit to shove them off - then eats.
			def(
					"healing",
					new String[] {"healingmode", "healing_mode", "healstyle"},
					Kind.ENUM,
					s -> s.healingMode().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setHealingMode(parseEnum(v, BotSettings.HealingMode.class, "healing")),
					enumNames(BotSettings.HealingMode.class),
					"How a bot heals under pressure. §eadvanced§r (default) BUYS the gap first: a "
							+ "short 10-12 block pearl, or a web on the opponent, or a knockback hit to "
							+ "shove them off — then eats. §eold§r is the long-standing behaviour: break "
							+ "off and run to eat, which hands the opponent a free window"),
			// What a bot keeps in its off-hand. "auto" is the old kit-dependent rule - a
			// pure-sword bot carries a shield while healthy and a totem once it gets low,
			// every other kit always carries a totem. The other two ignore the kit: totem
			// is ALWAYS a totem, and shield is a shield that still swaps to a totem at
			// offhandtotemhearts.
			def(
					"offhand",
					new String[] {"prefer", "offhandpref", "offhand_preference"},
					Kind.ENUM,
					s -> s.offhandPreference().name().toLowerCase(Locale.ROOT),
					(s, v) -> s.setOffhandPreference(parseEnum(v, BotSettings.OffhandPreference.class, "offhand")),
					enumNames(BotSettings.OffhandPreference.class),
					"What the bot keeps in its off-hand. §eauto§r (default) is the old kit-dependent "
							+ "rule — a pure-sword bot shields while healthy and totems low down, every "
							+ "other kit totems always — which is why the off-hand looked inconsistent as "
							+ "gear changed. §etotem§r and §eshield§r are explicit and ignore the kit; "
							+ "§eshield§r still swaps to a totem at §eoffhandtotemhearts§r (default 4 hearts)"),
			def(
					"offhandtotemhearts",
					new String[] {"offhand_totem_hearts", "totemhearts"},
					Kind.NUMBER,
					s -> hearts(s.offhandTotemHearts()),
					(s, v) -> s.setOffhandTotemHearts(parseHearts(v)),
					null,
					"Health, in HEARTS, at which an explicit §eshield§r off-hand preference gives way "
							+ "to a totem. Ignored under §eauto§r and §etotem§r"),
			// Realism. ON = the bot keeps its strafe going through a combo instead of
			// standing square to the target.
			def(
					"strafeincombo",
					new String[] {"strafe_in_combo", "combostrafe"},
					Kind.BOOL,
					s -> onOff(s.strafeInCombo()),
					(s, v) -> s.setStrafeInCombo(parseBool(v, s.strafeInCombo())),
					null,
					"Keep strafing while comboing instead of standing square to the target. "
							+ "Realism — a human never stops moving mid-combo. Default ON"),
			// Buildup: a target that built/flew up put blocks under themselves, so the bot
			// on the ground builds to reach them. The height has to be real - below this
			// above the bot it would be building for a target sitting on a single block.
			def(
					"buildupminheight",
					new String[] {"buildup_min_height", "towerminheight", "buildupheight"},
					Kind.NUMBER,
					s -> String.valueOf(s.buildUpMinHeight()),
					(s, v) -> s.setBuildUpMinHeight(Math.max(1.0, Math.min(32.0, parseNumber(v)))),
					null,
					"How far ABOVE the bot a target must be before buildup towers at it "
							+ "(1-32, default 4). Lower it and bots tower at someone standing on a "
							+ "single block",
					"1–32 (blocks)"),
			// The ping the TAB LIST shows for the bots. Display only: the bots do not play
			// any slower. A trailing "ms" on the value is accepted.
			def(
					"botping",
					new String[] {"bot_ping", "bot-ping", "ping", "latency"},
					Kind.NUMBER,
					s -> s.botPing() + " ms",
					(s, v) -> s.setBotPing((int) Math.round(
							Math.max(0, Math.min(5000, parseNumber(v.replaceAll("(?i)\\s*ms$", ""))))
					)),
					null,
					"The ping bots show in the tab list, in milliseconds (0-5000, default 0). "
							+ "Only what the tab list shows - the bots do not play any slower",
					"0–5000 (ms)"),
			// Long-range block running. Off by default. On, a bot on a long run to its
			// target (over 20 blocks) sprint-jumps and places a block where each jump
			// lands, lands on it and jumps off it, until it is 7 blocks away.
			def(
					"placeblocksmoving",
					new String[] {"place_blocks_moving", "placeblockswhilemoving", "jumpplace", "blockhop"},
					Kind.BOOL,
					s -> onOff(s.placeBlocksMoving()),
					(s, v) -> s.setPlaceBlocksMoving(parseBool(v, s.placeBlocksMoving())),
					null,
					"On a long run to its target (over 20 blocks) the bot sprint-jumps and "
							+ "places a block where each jump lands, lands on it and jumps off it "
							+ "— until it is 7 blocks away. Uses ordinary building blocks, never "
							+ "obsidian, anchors or glowstone. Default OFF"),
			// With this on the bots chasing one target come in SIDE BY SIDE from long range
			// and only bunch up once they are close. The chaser spreads, it does not
			// surround - so the fight is unchanged, just not one clump.
			def(
					"chasespread",
					new String[] {"chase_spread", "spreadout", "spread"},
					Kind.BOOL,
					s -> onOff(s.chaseSpread()),
					(s, v) -> s.setChaseSpread(parseBool(v, s.chaseSpread())),
					null,
					"Bots running in on the same target spread out side by side instead of "
							+ "one clump — about 2 blocks apart from 17 blocks out, closing up by "
							+ "7 blocks so the fight itself is unchanged. Default ON"),
			// Mace totemming. With this on, a bot with no totem in its OFFHAND holds a totem
			// in its MAIN hand until the mace lands. A totem already sitting in the offhand
			// needs nothing.
			def(
					"macetotem",
					new String[] {"mace_totem", "macetotemguard", "totemonmacedive", "maceland"},
					Kind.BOOL,
					s -> onOff(s.maceTotem()),
					(s, v) -> s.setMaceTotem(parseBool(v, s.maceTotem())),
					null,
					"When someone is about to land on the bot with a mace (elytra mace, wind "
							+ "charge drop, a fall) and its offhand has no totem, it holds a totem in "
							+ "its main hand until they land. A totem already in the offhand needs "
							+ "nothing. Default ON"),
			// On = sprint, do not jump, once the bot carries Speed II. Jumps over blocks,
			// crits and jump resets are untouched.
			def(
					"speednojump",
					new String[] {"speed_no_jump", "speed2nojump", "nojumpspeed", "speednohop"},
					Kind.BOOL,
					s -> onOff(s.speedNoJump()),
					(s, v) -> s.setSpeedNoJump(parseBool(v, s.speedNoJump())),
					null,
					"Bots with Speed II or higher run instead of sprint-jumping while chasing "
							+ "or following: at that speed a sprint is faster than a sprint-jump. "
							+ "Jumps over blocks, crits and jump resets still happen. Default ON"),
			def(
					"doblockexplosion",
					new String[] {"do_block_explosion", "blockexplosion", "blockexplosions", "explosionblockdamage"},
					Kind.BOOL,
					s -> onOff(s.doBlockExplosion()),
					(s, v) -> s.setDoBlockExplosion(parseBool(v, s.doBlockExplosion())),
					null,
					"Whether explosions someone sets off break blocks: end crystals, respawn "
							+ "anchors, beds and TNT. Off = they still hurt, but no block breaks "
							+ "and no fire. The global setting covers every real player and bot "
							+ "NOT on a team; a team's own setting covers its members. Default ON"),
			def(
					"lootpackradius",
					new String[] {"loot_pack_radius", "shulkerloot", "packloot"},
					Kind.NUMBER,
					s -> String.valueOf(s.lootPackRadius()),
					(s, v) -> s.setLootPackRadius(Math.max(0, Math.min(256, parseNumber(v)))),
					null,
					"How far around itself a bot must see NO enemy before it packs surplus loot "
							+ "into an empty shulker box instead of dropping it (0-256, default 100). "
							+ "§e0§r turns the packing off",
					"0–256 (blocks)"),
			def(
					"pickuploot",
					new String[] {"pickup_loot", "lootpickup", "takeloot", "pickup"},
					Kind.BOOL,
					s -> onOff(s.pickupLoot()),
					(s, v) -> s.setPickupLoot(parseBool(v, s.pickupLoot())),
					null,
					"Bots pick items up off the ground: FFA loot runs, kill-drop hoovering, "
							+ "walking to a better dropped armour piece, and plain walk-over pickup. "
							+ "Turn it OFF and a bot takes nothing off the floor — it will not eat "
							+ "the items you dropped. Default ON"),
			def(
					"hitweb",
					new String[] {"hit_web", "knockbackweb", "webhit"},
					Kind.BOOL,
					s -> onOff(s.hitWeb()),
					(s, v) -> s.setHitWeb(parseBool(v, s.hitWeb())),
					null,
					"When webbing, 50% chance to KNOCKBACK-hit the opponent then place the web "
							+ "where they'll land (instead of a normal web)"),
			def(
					"fastshield",
					new String[] {"fastshieldcooldown", "fast_shield_cooldown", "shieldcd"},
					Kind.BOOL,
					s -> onOff(s.fastShieldCooldown()),
					(s, v) -> s.setFastShieldCooldown(parseBool(v, s.fastShieldCooldown())),
					null,
					"Shield disable cooldown 2.5s instead of 5s"),
			def(
					"speardash",
					new String[] {"use_spear_dash", "spear"},
					Kind.BOOL,
					s -> onOff(s.useSpearDash()),
					(s, v) -> s.setUseSpearDash(parseBool(v, s.useSpearDash())),
					null,
					"Horizontal spear dash at wind-charge apex"),
			def(
					"backstab",
					new String[] {"backstabbing", "back_stab"},
					Kind.BOOL,
					s -> onOff(s.useBackstab()),
					(s, v) -> s.setUseBackstab(parseBool(v, s.useBackstab())),
					null,
					"Beat a raised shield by getting BEHIND it instead of stunning it: spear-dash "
							+ "past the target, turn 180° and mace their back. The easier answer to a "
							+ "shield. Turning this ON turns stunslam OFF — they are alternatives, and a "
							+ "bot cannot commit to both"),
			def(
					"stunslam",
					new String[] {"stun_slam", "stun"},
					Kind.BOOL,
					s -> onOff(s.useStunSlam()),
					(s, v) -> s.setUseStunSlam(parseBool(v, s.useStunSlam())),
					null,
					"Axe-disable a raised shield, then smash through it. Turning this ON turns "
							+ "backstab OFF — they are alternatives"),
			def(
					"stunslamchance",
					new String[] {"stun_slam_chance", "stunslampercent", "stun_slam_percent"},
					Kind.PERCENT,
					s -> s.stunSlamChance() + "%",
					(s, v) -> s.setStunSlamChance(parsePercent(v)),
					null,
					"Stun slam attempt chance (0–100%) when stun slam is enabled"),
			def(
					"webdrain",
					new String[] {"web_drain", "drain"},
					Kind.BOOL,
					s -> onOff(s.useWebDrain()),
					(s, v) -> s.setUseWebDrain(parseBool(v, s.useWebDrain())),
					null,
					"Scoop a webbed target's escape water with an empty bucket"),
			def(
					"webdrainchance",
					new String[] {"web_drain_chance", "webdrainpercent", "web_drain_percent"},
					Kind.PERCENT,
					s -> s.webDrainChance() + "%",
					(s, v) -> s.setWebDrainChance(parsePercent(v)),
					null,
					"Web drain chance (0–100%) per opportunity when web drain is enabled"),
			def(
					"jumpresetchance",
					new String[] {"jump_reset_chance", "jumpreset", "jump_reset"},
					Kind.PERCENT,
					s -> s.jumpResetChance() + "%",
					(s, v) -> s.setJumpResetChance(parsePercent(v)),
					null,
					"Jump-reset chance (0–100%): jump before the opponent's hit to cut knockback taken"),
			def(
					"counterstunchance",
					new String[] {"counter_stun_chance", "counterstun", "counter_stun"},
					Kind.PERCENT,
					s -> s.counterStunChance() + "%",
					(s, v) -> s.setCounterStunChance(parsePercent(v)),
					null,
					"Counter-stun chance (0–100%): fly out (jump + S) of a hard incoming hit"),
			def(
					"shieldmacedive",
					new String[] {"shield_on_mace_dive", "shieldmace", "macedive"},
					Kind.BOOL,
					s -> onOff(s.shieldOnMaceDive()),
					(s, v) -> s.setShieldOnMaceDive(parseBool(v, s.shieldOnMaceDive())),
					null,
					"Raise shield against incoming fall attacks"),
			def(
					"pearlcatch",
					new String[] {"use_pearl_catch", "pearl_catch"},
					Kind.BOOL,
					s -> onOff(s.usePearlCatch()),
					(s, v) -> s.setUsePearlCatch(parseBool(v, s.usePearlCatch())),
					null,
					"Wind charge + pearl stack for bigger mace falls"),
			def(
					"elytraglide",
					new String[] {"elytra_glide", "glide"},
					Kind.BOOL,
					s -> onOff(s.elytraGlide()),
					(s, v) -> s.setElytraGlide(parseBool(v, s.elytraGlide())),
					null,
					"Pearl-catch glides the elytra onto far targets before smashing"),
			def(
					"usecobwebs",
					new String[] {"cobwebs", "use_cobwebs"},
					Kind.BOOL,
					s -> onOff(s.useCobwebs()),
					(s, v) -> s.setUseCobwebs(parseBool(v, s.useCobwebs())),
					null,
					"Place cobwebs to slow targets"),
			def(
					"elytramace",
					new String[] {"useelytramace", "use_elytra_mace", "elytra"},
					Kind.BOOL,
					s -> onOff(s.useElytraMace()),
					(s, v) -> s.setUseElytraMace(parseBool(v, s.useElytraMace())),
					null,
					"Elytra + wind charge mace dive combo"),
			def(
					"elytraspear",
					new String[] {"useelytraspear", "use_elytra_spear", "spearfly"},
					Kind.BOOL,
					s -> onOff(s.useElytraSpear()),
					(s, v) -> s.setUseElytraSpear(parseBool(v, s.useElytraSpear())),
					null,
					"Elytra + rocket spear charge-attack fly-through"),
			def(
					"shulker-regear",
					new String[] {"shulkerregear", "shulker_regear", "regearshulker", "regear-shulker", "boxregear"},
					Kind.BOOL,
					s -> onOff(s.shulkerRegear()),
					(s, v) -> s.setShulkerRegear(parseBool(v, s.shulkerRegear())),
					null,
					"Break off and regear from a shulker box the bot is CARRYING: retreat, place "
							+ "the box, take what it needs, mine the box back up. Also fires when the "
							+ "box holds a straight upgrade - a better armour piece than the one worn, "
							+ "or a totem when the bot has none - not only when a supply has run low. "
							+ "Off leaves the bot to fight with what it is holding, and disables the "
							+ "ender-chest regear with it. Default ON"),
			// Bold floating prefixes on nametags: light-blue BOT on every bot and yellow DEV
			// on the developers. Also toggled with /tellarix tag on|off.
			def(
					"tags",
					new String[] {"tag", "nametags", "nametag", "prefixtags", "showtags"},
					Kind.BOOL,
					s -> onOff(s.showTags()),
					(s, v) -> { s.setShowTags(parseBool(v, s.showTags())); NameTagPainter.repaint(); },
					null,
					"Bold prefix tags on floating nametags: light-blue BOT on every bot, yellow DEV on the developers. Also toggled with /tellarix tag on|off. Default OFF"),
			// The formation turns on only once a team is bigger than 100 bots, and it gives
			// way to the fight the moment anyone is in contact.
			def(
					"spread-out",
					new String[] {"spreadout", "spread_out", "disperse", "nozerg"},
					Kind.BOOL,
					s -> onOff(s.spreadOut()),
					(s, v) -> s.setSpreadOut(parseBool(v, s.spreadOut())),
					null,
					"With more than 100 bots on a team, the team forms up in a rectangle "
							+ "behind its target while CHASING instead of collapsing into one "
							+ "pile. Drops the formation and fights normally the moment anyone "
							+ "is in contact. Per team: /tellarix team <team> spread-out true|false. "
							+ "Default OFF")));

	/**
	 * The techniques as settings: each {@link TechniquesCli} setting view is mapped onto a
	 * {@link SettingDef} bound to the {@link TechniqueConfig} in the scope. Keys and aliases
	 * already owned by a hand-written entry are skipped.
	 */
	private static List<SettingDef> withTechniques(List<SettingDef> base) {
		// Starts from the hand-written entries, so they keep their positions and take precedence
		// over any technique that uses the same name.
		java.util.ArrayList<SettingDef> out = new java.util.ArrayList<>(base);
		// Holds every normalized key and alias claimed so far. When add returns false, the name is
		// already owned.
		java.util.Set<String> taken = new java.util.HashSet<>();
		// Every hand-written name is claimed before any view is looked at, so each view is checked
		// against all of them, whatever their order.
		for (SettingDef d : base) {
			taken.add(normalize(d.key));
			for (String a : d.aliases) taken.add(normalize(a));
		}
		// Reserved key, never mapped to a technique.
		taken.add("pearlcatchglide");
		// Views are handled in the order settingViews returns them, so an earlier view claims a
		// shared name before a later one can.
		for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) {
			if (!taken.add(normalize(v.key()))) continue; // a hand-written entry already owns it
			// Only aliases that are still unclaimed are kept, and each one is claimed as it is
			// kept. A view whose key survives but whose aliases all clash still gets an entry,
			// just with no aliases.
			java.util.List<String> aliases = new java.util.ArrayList<>();
			for (String a : v.aliases()) if (taken.add(normalize(a))) aliases.add(a);
			// A view with no value list becomes an on/off switch. A view with a list becomes an
			// ENUM whose allowed values are exactly that list.
			boolean bool = v.enumValues() == null;
			// The getter and setter both reach the value through the scope's techniqueConfig, so
			// they read and write whichever config the scope hands out.
			out.add(def(
					v.key(),
					aliases.toArray(String[]::new),
					bool ? Kind.BOOL : Kind.ENUM,
					s -> v.get().apply(s.techniqueConfig()),
					(s, val) -> {
						// Reject values outside the closed set, then store them lower-cased.
						if (!bool && !java.util.Arrays.asList(v.enumValues())
								.contains(val.toLowerCase(java.util.Locale.ROOT))) {
							// The lower-cased input is compared against the exact listed strings.
							// Unlike most other settings, '-', '_' and '.' are not stripped before
							// this comparison.
							throw new IllegalArgumentException("'§e" + val + "§r' is not an option. Use: "
									+ String.join(", ", v.enumValues()) + ".");
						}
						// For a switch, the current "on"/"off" text supplies the value that
						// "toggle" flips, and the result is stored as "on" or "off", the same form
						// the getter returns.
						v.set().accept(s.techniqueConfig(), bool
								? onOff(parseBool(val, "on".equals(v.get().apply(s.techniqueConfig()))))
								: val.toLowerCase(java.util.Locale.ROOT));
					},
					v.enumValues(),
					v.description()));
		}
		// The finished table is unmodifiable.
		return List.copyOf(out);
	}

	/**
	 * Category of a technique setting key, or null for the base gameplay settings, which
	 * have no category.
	 */
	public static String techniqueCategory(String key) {
		// Scans the technique views rather than the table, so the answer depends only on whether
		// some view's key matches after normalizing; aliases are not matched. A view key that a
		// hand-written entry took over still reports that view's category, and a hand-written key
		// with no matching view gives null.
		for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) {
			if (normalize(v.key()).equals(normalize(key))) return v.category();
		}
		return null;
	}

	/**
	 * Maps each normalized key or alias to its definition. The static block that fills it must
	 * stay below the SETTINGS declaration, because static initializers run in source order.
	 */
	private static final Map<String, SettingDef> BY_KEY = new LinkedHashMap<>();

	static {
		// Keys and aliases share one namespace. A later put for the same normalized name replaces
		// the earlier definition, so table order decides which entry owns a clash.
		for (SettingDef def : SETTINGS) {
			BY_KEY.put(normalize(def.key), def);
			for (String a : def.aliases) {
				BY_KEY.put(normalize(a), def);
			}
		}
	}

	/**
	 * Returns only primary keys, in table order. resolve accepts aliases, but they are never
	 * suggested.
	 */
	public static List<String> settingKeys() {
		return SETTINGS.stream().map(s -> s.key).toList();
	}

	/**
	 * Completion for the setting-name argument uses the same primary-key list.
	 */
	public static CompletableFuture<Suggestions> suggestSettings(CommandSourceStack source, SuggestionsBuilder builder) {
		return SharedSuggestionProvider.suggest(settingKeys(), builder);
	}

	/**
	 * An unknown or null setting name gives an empty suggestion list instead of an error, because
	 * resolve returns null for both.
	 */
	public static CompletableFuture<Suggestions> suggestValues(CommandSourceStack source, SuggestionsBuilder builder, String settingRaw) {
		SettingDef def = resolve(settingRaw);
		if (def == null) {
			return builder.buildFuture();
		}
		// Offers both the on/off and true/false spellings plus toggle, and parseBool accepts all
		// of them.
		if (def.kind == Kind.BOOL) {
			return SharedSuggestionProvider.suggest(new String[] {"on", "off", "toggle", "true", "false"}, builder);
		}
		// These are fixed sample points only; parsePercent accepts any integer, clamping it to 0
		// to 100.
		if (def.kind == Kind.PERCENT) {
			return SharedSuggestionProvider.suggest(new String[] {"0", "25", "50", "75", "100"}, builder);
		}
		// The same generic samples serve every NUMBER setting, whatever its range. A value outside
		// a setting's range is clamped or rejected by that setting's setter.
		if (def.kind == Kind.NUMBER) {
			return SharedSuggestionProvider.suggest(new String[] {"2", "3", "4", "5", "6", "8"}, builder);
		}
		if (def.kind == Kind.STRING) {
			// Free-form value: suggest team names.
			return SharedSuggestionProvider.suggest(TeamManager.teamNames(), builder);
		}
		// Offers the raw enumValues, so every listed spelling appears, including alternatives such
		// as pre_rail and prerail for cartmode.
		return SharedSuggestionProvider.suggest(def.enumValues, builder);
	}

	/**
	 * Returns the number of settings listed, or 0 when the scope names a team that does not exist.
	 * That number is the command result.
	 */
	public static int listAll(CommandSourceStack source, GameplaySettingsScope scope) {
		if (!scope.teamExists()) {
			source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("[TellaRix] Settings (" + scope.scopeLabel() + "):"), false);
		// Walks the whole table, technique entries included, in table order.
		for (SettingDef def : SETTINGS) {
			String current = def.getter.apply(scope);
			source.sendSuccess(() -> Component.literal(
					"  §e" + def.key + "§r = §f" + current
					+ " §8— " + def.description), false);
		}
		// The closing hint shows the team form or the global form of the command, to match the
		// scope.
		source.sendSuccess(() -> Component.literal(
				"§8Use §e/tellarix " + (scope.isTeamScope() ? "teamsettings <team> " : "settings ")
				+ "<setting> <value>§8 to change."), false);
		return SETTINGS.size();
	}

	/**
	 * Prints one setting's current value, its description and the values it accepts. apply also
	 * calls this when no value is given.
	 */
	public static int showOne(CommandSourceStack source, GameplaySettingsScope scope, String settingRaw) {
		if (!scope.teamExists()) {
			source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
			return 0;
		}
		SettingDef def = resolve(settingRaw);
		if (def == null) {
			source.sendFailure(Component.literal(
					"[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
			return 0;
		}
		String current = def.getter.apply(scope);
		// A NUMBER entry uses its own rangeHint when it has one; entries built with the
		// seven-argument def have none and fall back to "a number". An ENUM entry lists every raw
		// spelling in enumValues.
		String options = def.kind == Kind.BOOL
				? "on, off, toggle"
				: def.kind == Kind.PERCENT
						? "0–100 (percent)"
						: def.kind == Kind.NUMBER
								? (def.rangeHint != null ? def.rangeHint : "a number")
								: def.kind == Kind.STRING
										? "any team name"
										: String.join(", ", def.enumValues);
		source.sendSuccess(() -> Component.literal(
				"[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r = §f" + current), false);
		source.sendSuccess(() -> Component.literal(
				"§8" + def.description + " — valid: " + options), false);
		return 1;
	}

	/**
	 * The order of steps matters. The team check and the name lookup come first, so nothing is
	 * provisioned for a bad request. A blank value shows the setting instead of changing it.
	 * Persisting and invalidation run only after the setter succeeds.
	 */
	public static int apply(CommandSourceStack source, GameplaySettingsScope scope, String settingRaw, String valueRaw) {
		if (!scope.teamExists()) {
			source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
			return 0;
		}
		SettingDef def = resolve(settingRaw);
		if (def == null) {
			source.sendFailure(Component.literal(
					"[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
			return 0;
		}
		// Null or blank means "show", so giving a setting name with no value prints its current
		// value.
		if (valueRaw == null || valueRaw.isBlank()) {
			return showOne(source, scope, settingRaw);
		}

		// Provisioning happens before the old value is read and before the setter runs. It
		// therefore also happens when the setter goes on to reject the value.
		scope.ensureTeam();
		// Captured before the change, for the before-and-after confirmation line.
		String before = def.getter.apply(scope);
		// NumberFormatException is a subclass of IllegalArgumentException, so parse failures from
		// parseNumber in the NUMBER setters are caught here too and reported with their own
		// message.
		try {
			def.setter.accept(scope, valueRaw.trim());
		} catch (IllegalArgumentException e) {
			source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
			return 0;
		}
		// Read back through the getter, so the confirmation shows the canonical stored form; for
		// example, "TRUE" is reported as "on".
		String after = def.getter.apply(scope);
		// Saved only after a successful set, because a rejected value has already returned above.
		scope.persist(source.getServer());
		// Runs after every successful change, whichever setting it was.
		EffectiveSettings.invalidate();
		source.sendSuccess(() -> Component.literal(
				"[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r: §f" + before
				+ " §7→ §f" + after), false);
		// botdontleave is a GLOBAL setting: say so, and point at botleaveondeath, which is
		// the one about dying rather than leaving the world.
		if (def.key.equals("botdontleave")) {
			source.sendSuccess(() -> Component.literal(
					"§7[TellaRix] botdontleave is a §fGLOBAL§7 setting — it applies to every bot in the world, not just this team."), false);
			source.sendSuccess(() -> Component.literal(
					"§7[TellaRix] This is about §fLEAVING THE WORLD§7 — bots come back when you rejoin. "
					+ "If you wanted bots to stay after they §fDIE§7, that is §e/tellarix settings botleaveondeath false§7."), false);
		}
		// Tell who the change covers: the global value covers everyone not on a team,
		// a team's value covers its members.
		if (def.key.equals("doblockexplosion")) {
			String who = scope.teamName() == null
					? "every real player and bot that is §fNOT on a team§7. Team members follow their team's setting: §e/tellarix team <name> settings doblockexplosion§7"
					: "every member of team §f" + scope.teamName() + "§7, players and bots";
			source.sendSuccess(() -> Component.literal("§7[TellaRix] Applies to " + who + "."), false);
		}
		// botleaveondeath is about DYING; surviving a restart is botdontleave.
		if (def.key.equals("botleaveondeath")) {
			source.sendSuccess(() -> Component.literal(
					"§7[TellaRix] This is about §fDYING§7. If you wanted bots to survive closing and "
					+ "reopening the world, that is §e/tellarix settings botdontleave on§7."), false);
		}
		// LOUD warning — Orbital Strike can be nuclear on terrain.
		if (def.key.equals("orbitalstrike") && "on".equals(after)) {
			// Depends on the after text, so the warning appears only when the change leaves the
			// strike on, including a toggle that turns it on.
			source.sendSuccess(() -> Component.literal(
					"§c⚠ Orbital Strike is ON — this can be VERY destructive. Bots will fire Orbital Strike Cannon "
					+ "rods from their kit (rains thousands of TNT). Only use it where you're happy to nuke the terrain."), false);
		}
		return 1;
	}

	/**
	 * One setting for read-only consumers: its key, kind, description, the distinct value
	 * choices (empty for non-enum kinds) and the CURRENT scoped value.
	 */
	public record Entry(String key, String kind, String description, List<String> values, String value) {}

	/**
	 * Every setting's kind, description and valid values plus the CURRENT value in
	 * {@code scope}. Read-only; {@code value} respects team scope exactly like
	 * {@code /tellarix settings list}.
	 */
	public static List<Entry> entries(GameplaySettingsScope scope) {
		// Sized to the table. Values come from distinctValues, so enum spellings that normalize
		// alike appear once. A getter that throws shows "?" instead of failing the whole list.
		java.util.ArrayList<Entry> out = new java.util.ArrayList<>(SETTINGS.size());
		for (SettingDef d : SETTINGS) {
			out.add(new Entry(d.key, d.kind.name(), d.description, distinctValues(d), safeGet(d, scope)));
		}
		return out;
	}

	/** Current scoped value of one setting by key (any alias), or null if unknown. */
	public static String currentValue(GameplaySettingsScope scope, String key) {
		// Accepts any alias, in any case or separator style. An unknown key gives null rather than
		// an error.
		SettingDef d = resolve(key);
		return d == null ? null : safeGet(d, scope);
	}

	/**
	 * Catches any exception from a getter, so read-only callers such as entries, currentValue and
	 * click never fail because of one setting. "?" contains no digits, so leadingNumber reads it
	 * as 0 in click.
	 */
	private static String safeGet(SettingDef d, GameplaySettingsScope scope) {
		try {
			return d.getter.apply(scope);
		} catch (Exception e) {
			return "?";
		}
	}

	/**
	 * Headless click-to-change: {@code forward} steps forward, otherwise back; {@code big}
	 * takes a larger stride. Returns {@code null} on success or a human-readable error
	 * (returned, never thrown).
	 *
	 * <ul>
	 *   <li>BOOL — a {@code toggle}; the setter already flips, no read-modify-write.</li>
	 *   <li>ENUM — steps through {@link #distinctValues} and wraps (the setter re-canonicalises).</li>
	 *   <li>PERCENT — ±{@code 5%} ({@code 25%} with stride), clamped to 0..100, written as a number.</li>
	 *   <li>NUMBER — ± the steps from {@link #numberSteps}, formatted {@code %.2f}.</li>
	 *   <li>STRING — no sensible cycle; the message says to set it by command.</li>
	 * </ul>
	 *
	 * Team-scope provisioning ({@code ensureTeam}) runs first, as it does for a typed set.
	 */
	public static String click(GameplaySettingsScope scope, String key, boolean forward, boolean big) {
		// Errors come back as text: an unknown key, an empty value list, the STRING case, or the
		// message of any IllegalArgumentException a setter throws.
		SettingDef d = resolve(key);
		if (d == null) return "Unknown setting '" + key + "'.";
		// Provisioning comes before the switch, so it runs even when the setter then rejects the
		// value.
		scope.ensureTeam();
		try {
			switch (d.kind) {
				case BOOL -> d.setter.accept(scope, "toggle");
				case ENUM -> {
					// Cycling uses the de-duplicated list, so cartmode steps smart, precart,
					// pre_rail, instacart, xbow_cart rather than visiting pre_rail and prerail
					// separately.
					java.util.List<String> vals = distinctValues(d);
					if (vals.isEmpty()) return "That setting has no values to cycle.";
					// The current value and the candidates are compared after normalize, so a
					// getter text such as "pre_rail" matches its listed entry, whatever its
					// separators.
					String cur = normalize(safeGet(d, scope));
					// If the current value matches no entry, idx stays 0, so a forward click lands
					// on the second value.
					int idx = 0;
					for (int i = 0; i < vals.size(); i++) {
						if (normalize(vals.get(i)).equals(cur)) { idx = i; break; }
					}
					// Going backwards adds size-1 instead of subtracting 1, which keeps the sum
					// non-negative before the remainder. With 3 values at index 0, a back click
					// gives (0+2)%3 = 2, the last value.
					idx = (idx + (forward ? 1 : vals.size() - 1)) % vals.size(); // wrap
					d.setter.accept(scope, vals.get(idx));
				}
				case PERCENT -> {
					// The number is read from display text such as "75%". The next value is
					// written as a plain integer because parsePercent uses Integer.parseInt.
					int cur = (int) leadingNumber(safeGet(d, scope));
					int step = big ? 25 : 5;
					// Clamped here as well as in the setter. At 98% a small forward step gives
					// 103, which is stored as 100; at 3% a small back step gives 0.
					int next = Math.max(0, Math.min(100, cur + (forward ? step : -step)));
					d.setter.accept(scope, String.valueOf(next));
				}
				case NUMBER -> {
					// The display text is parsed back, so forms like "3.00 (vanilla)", "4.5" and
					// "40 ms" each give their leading number.
					double cur = leadingNumber(safeGet(d, scope));
					double[] steps = numberSteps(d.key);
					double step = big ? steps[1] : steps[0];
					// Nothing is clamped here; the setter decides. retreattohealthreshold at 4
					// steps to "4.50". botping at "40 ms" steps by 10 to "50.00", which its setter
					// rounds to 50. attackrange at 6.00 steps to "6.25", which parseAttackRange
					// rejects, so the message is returned and the value stays 6.00.
					double next = cur + (forward ? step : -step);
					// Locale.ROOT keeps '.' as the decimal separator, so parseNumber and
					// parseAttackRange can read the value back in any server locale.
					d.setter.accept(scope, String.format(Locale.ROOT, "%.2f", next));
				}
				case STRING -> { return "Set this one with §e/tellarix settings " + d.key + " <value>§r."; }
			}
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * +- step for a NUMBER setting: {@code {small, big}}. Settings without their own entry
	 * fall to the {@code 0.5/1.0} default.
	 */
	public static double[] numberSteps(String key) {
		// Matched on the normalized key, so an alias or any spelling of the key gets the same
		// steps. Keys not listed, such as retreattohealthreshold and offhandtotemhearts, step by
		// 0.5 and 1.0.
		return switch (normalize(key)) {
			case "attackrange" -> new double[] {0.25, 0.5};
			case "lootpackradius" -> new double[] {5, 25};
			case "buildupminheight" -> new double[] {1, 5};
			case "botping" -> new double[] {10, 50};
			default -> new double[] {0.5, 1.0};
		};
	}

	/**
	 * Gives an empty list for non-enum kinds, and click reports an empty list as nothing to cycle.
	 */
	private static java.util.List<String> distinctValues(SettingDef d) {
		if (d.enumValues == null) return java.util.List.of();
		java.util.LinkedHashMap<String, String> seen = new java.util.LinkedHashMap<>();
		for (String v : d.enumValues) seen.putIfAbsent(normalize(v), v); // collapse spellings that normalize alike (pre_rail/prerail)
		// The first spelling of each normalized name is kept, in listed order, and the returned
		// list is unmodifiable.
		return java.util.List.copyOf(seen.values());
	}

	// The leading numeric value of a display string, e.g. "75%" -> 75, "3.00 (vanilla)" -> 3.0.
	private static double leadingNumber(String display) {
		// Finds the first run of an optional minus sign, digits and an optional fraction. Text
		// with no digits gives 0.0.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(display);
		return m.find() ? Double.parseDouble(m.group()) : 0.0;
	}

	private static SettingDef resolve(String raw) {
		// Null is handled here because normalize would throw on it.
		if (raw == null) {
			return null;
		}
		return BY_KEY.get(normalize(raw));
	}

	private static String normalize(String raw) {
		// "Shulker-Regear", "shulker_regear" and "shulker.regear" all become "shulkerregear". Keys,
		// aliases and most parsed values pass through this, so names that differ only in case,
		// '-', '_' or '.' count as the same name (the old dotted technique keys included).
		return raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(".", "");
	}

	/**
	 * The display form for BOOL settings; parseBool accepts both words back.
	 */
	private static String onOff(boolean v) {
		return v ? "on" : "off";
	}

	/**
	 * The input is normalized first, so "ON", "En-abled" and "TRUE" all match. The current value
	 * matters only for "toggle".
	 */
	private static boolean parseBool(String raw, boolean current) {
		return switch (normalize(raw)) {
			case "on", "true", "yes", "enable", "enabled", "1" -> true;
			case "off", "false", "no", "disable", "disabled", "0" -> false;
			case "toggle" -> !current;
			default -> throw new IllegalArgumentException(
					"Invalid boolean '§e" + raw + "§r'. Use: on, off, toggle.");
		};
	}

	/** Render hearts without a trailing ".0" (4.0 -> {@code "4"}, 4.5 -> {@code "4.5"}). */
	private static String hearts(double v) {
		// The int cast is used only when rint shows there is no fractional part, so nothing is
		// truncated, and the text reads back through parseHearts.
		return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
	}

	/** Parse a plain number; NaN is rejected with a {@link NumberFormatException}. */
	private static double parseNumber(String raw) {
		// Double.parseDouble also accepts forms such as "1e2" and "Infinity", and the callers'
		// clamps bound them; for example, botping "Infinity" becomes 5000.
		double d = Double.parseDouble(raw);
		// NaN has to be stopped here: Math.max and Math.min return NaN when given NaN, so a NaN
		// would pass through every caller's clamp.
		if (Double.isNaN(d)) throw new NumberFormatException("Not a number: '" + raw + "'");
		return d;
	}

	/** A hearts value clamped to 0.5-10. Accepts a bare number (2), {@code "2 hearts"} or {@code "4 hp"}. */
	private static double parseHearts(String raw) {
		String n = raw.trim();
		// Six characters is the length of "hearts", so "2 hearts" leaves "2".
		if (n.toLowerCase(Locale.ROOT).endsWith("hearts")) {
			n = n.substring(0, n.length() - 6).trim();
		} else if (n.toLowerCase(Locale.ROOT).endsWith("hp")) {
			try {
				// "8 hp" == 4 hearts (2 hp per heart)
				return Math.clamp(parseNumber(n.substring(0, n.length() - 2).trim()) / 2.0, 0.5, 10.0);
			} catch (NumberFormatException ignored) { /* fall through to error */ }
		}
		// If the hp branch failed to parse, n still ends in "hp", so this parse fails as well and
		// the user gets the hearts error message.
		try {
			// Out-of-range numbers are clamped rather than rejected: "0" becomes 0.5 and "12"
			// becomes 10.
			return Math.clamp(parseNumber(n), 0.5, 10.0);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid hearts value '§e" + raw + "§r'. Use a number from 0.5 to 10.");
		}
	}

	/** A percent 0-100; accepts a bare number (50) or {@code "50%"}. */
	private static int parsePercent(String raw) {
		String n = raw.trim();
		// A trailing percent sign is optional, and spaces before it are dropped.
		if (n.endsWith("%")) {
			n = n.substring(0, n.length() - 1).trim();
		}
		try {
			// Only integers are accepted, so "50.5" is rejected. Out-of-range integers are
			// clamped: "150%" stores 100 and "-5" stores 0.
			return Math.clamp(Integer.parseInt(n), 0, 100);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid percent '§e" + raw + "§r'. Use an integer from 0 to 100.");
		}
	}

	private static <E extends Enum<E>> E parseEnum(String raw, Class<E> type, String label) {
		// Both sides go through normalize, so "SMART" or "s-mart" matches SMART, and a constant
		// with underscores matches its joined spelling.
		String n = normalize(raw);
		for (E constant : type.getEnumConstants()) {
			if (normalize(constant.name()).equals(n)) {
				return constant;
			}
		}
		// The error lists the lower-cased constant names, the same spellings that enumNames gives
		// for suggestions.
		String valid = String.join(", ", enumNames(type));
		throw new IllegalArgumentException(
				"Invalid " + label + " '§e" + raw + "§r'. Use: " + valid + ".");
	}

	private static TechniqueConfig.PearlCatchVariant parsePearlCatchType(String raw) {
		// Besides the five names shown in the error, synonyms are accepted; for example, "wc"
		// selects HIGHER and "diagonal" selects ANGLE.
		return switch (normalize(raw)) {
			case "smart", "auto", "best" -> TechniqueConfig.PearlCatchVariant.SMART;
			case "standard", "still", "normal" -> TechniqueConfig.PearlCatchVariant.STANDARD;
			case "higher", "windcharge", "wc", "jump", "high" -> TechniqueConfig.PearlCatchVariant.HIGHER;
			case "instant", "quick", "fast", "offhand" -> TechniqueConfig.PearlCatchVariant.INSTANT;
			case "angle", "angled", "diagonal" -> TechniqueConfig.PearlCatchVariant.ANGLE;
			default -> throw new IllegalArgumentException(
					"Invalid pearlcatchtype '§e" + raw + "§r'. Use: smart, standard, higher, instant, angle.");
		};
	}

	/** Melee reach in blocks (1.0-6.0); "default"/"vanilla"/"reset" restores 3.0. */
	private static double parseAttackRange(String raw) {
		// This parser only trims and lower-cases, with no normalize, and it rejects out-of-range
		// values instead of clamping them.
		String v = raw.trim().toLowerCase(Locale.ROOT);
		// Any of the three reset words restores 3.0, which the getter then labels "(vanilla)".
		if (v.equals("default") || v.equals("vanilla") || v.equals("reset")) return 3.0;
		double d;
		try {
			d = Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("attackrange must be a number of blocks (1.0–6.0), or 'default' for vanilla 3.0.");
		}
		// Both bounds are inclusive: 1.0 and 6.0 are accepted, and 6.25 is not.
		if (d < 1.0 || d > 6.0) throw new IllegalArgumentException("attackrange must be between 1.0 and 6.0 blocks (vanilla is 3.0).");
		return d;
	}

	private static BotSettings.GameLogs parseGameLogs(String v, BotSettings.GameLogs fallback) {
		// A null value keeps the current level.
		if (v == null) return fallback;
		// Only lower-cased, not normalized, so a spelling with separators does not match. "off"
		// and "none" both select SIMPLE.
		return switch (v.toLowerCase(java.util.Locale.ROOT)) {
			case "detailed", "detail", "verbose", "all", "full" -> BotSettings.GameLogs.DETAILED;
			case "brief", "normal", "default", "short" -> BotSettings.GameLogs.BRIEF;
			case "simple", "quiet", "minimal", "off", "none" -> BotSettings.GameLogs.SIMPLE;
			default -> throw new IllegalArgumentException(
					"Invalid gamelogs '§e" + v + "§r'. Use: detailed, brief, simple.");
		};
	}

	private static BotSettings.BridgeMode parseBridgeMode(String raw) {
		// Normalized first, and each mode accepts several synonyms; for example, "sideways"
		// selects MOONWALK.
		return switch (normalize(raw)) {
			case "ninja", "crouch", "safe", "backwards" -> BotSettings.BridgeMode.NINJA;
			case "god", "godbridge", "gobridge", "fast" -> BotSettings.BridgeMode.GOD;
			case "moonwalk", "moon", "sideways" -> BotSettings.BridgeMode.MOONWALK;
			default -> throw new IllegalArgumentException(
					"Invalid bridgemode '§e" + raw + "§r'. Use: ninja, god, moonwalk.");
		};
	}

	private static BotSettings.CartMode parseCartMode(String raw) {
		// Normalized first, so "pre_rail", "Pre-Rail" and "prerail" all reach the "prerail" case,
		// and the same holds for xbow_cart.
		String n = normalize(raw);
		return switch (n) {
			case "precart" -> BotSettings.CartMode.PRE_CART;
			case "prerail" -> BotSettings.CartMode.PRE_RAIL;
			case "instacart" -> BotSettings.CartMode.INSTA_CART;
			case "xbowcart" -> BotSettings.CartMode.XBOW_CART;
			case "smart" -> BotSettings.CartMode.SMART;
			default -> throw new IllegalArgumentException(
					"Invalid cartmode '§e" + raw + "§r'. Use: smart, precart, pre_rail, instacart, xbow_cart.");
		};
	}

	private static String cartModeLabel(BotSettings.CartMode mode) {
		// The inverse of parseCartMode, using the spellings in the entry's enumValues, so click
		// can find the current position. The switch covers every constant with no default, so a
		// new constant must be added here or compilation fails.
		return switch (mode) {
			case SMART -> "smart";
			case PRE_CART -> "precart";
			case PRE_RAIL -> "pre_rail";
			case INSTA_CART -> "instacart";
			case XBOW_CART -> "xbow_cart";
		};
	}

	private static <E extends Enum<E>> String[] enumNames(Class<E> type) {
		// Lower-cased constant names in declaration order. They serve as enumValues, suggestions
		// and error text for the enum-backed settings that parseEnum reads.
		return Arrays.stream(type.getEnumConstants())
				.map(e -> e.name().toLowerCase(Locale.ROOT))
				.toArray(String[]::new);
	}

	private static SettingDef def(
			String key,
			String[] aliases,
			Kind kind,
			Function<GameplaySettingsScope, String> getter,
			BiConsumer<GameplaySettingsScope, String> setter,
			String[] enumValues,
			String description) {
		// The seven-argument form, for entries without a range hint; showOne then says "a number"
		// for a NUMBER entry.
		return def(key, aliases, kind, getter, setter, enumValues, description, null);
	}

	private static SettingDef def(
			String key,
			String[] aliases,
			Kind kind,
			Function<GameplaySettingsScope, String> getter,
			BiConsumer<GameplaySettingsScope, String> setter,
			String[] enumValues,
			String description,
			String rangeHint) {
		// Every entry is built through this one constructor call, so both overloads give the same
		// record shape.
		return new SettingDef(key, aliases, kind, getter, setter, enumValues, description, rangeHint);
	}
}
