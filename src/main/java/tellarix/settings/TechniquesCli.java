/*
 * Keeps a fixed, ordered table of bot combat techniques and serves both chat commands and generic
 * settings screens from it. Each entry has a category and a description, plus a boolean getter and
 * setter on a TechniqueConfig, and may also have an enum variant or named sub-settings. A static
 * block indexes the table by normalized key and alias, and separately by sub-key, so names match
 * whatever their case and whatever hyphens, underscores or dots they contain. The command handlers
 * first confirm that the scope's team exists and then change the scope's TechniqueConfig through
 * the stored lambdas. They then persist the scope and report the before and after values.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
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

/**
 * The technique registry: ONE definition per technique that the command
 * handlers, the tab completions and {@link #settingViews()} all read.
 *
 * Toggles with dependency rules go through the {@code TechniqueConfig}
 * setters (e.g. switching stun-slam on turns backstab off), so every
 * front-end that uses this registry keeps those rules.
 */
public final class TechniquesCli {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private TechniquesCli() {}

    /** What kind of variant value a row accepts. */
    private enum VarKind { NONE, STUN, ROCKET }

    /** A sub-field of a composite technique (on/off booleans and enums). */
    private record Sub(String key, String[] enumNames,
                       Function<TechniqueConfig, String> get,
                       BiConsumer<TechniqueConfig, String> set,
                       String desc) {}

    /** One technique row — everything a front-end needs. */
    private record Def(String key, String[] aliases, String category,
                       Function<TechniqueConfig, Boolean> get,
                       BiConsumer<TechniqueConfig, Boolean> set,
                       VarKind variant,
                       Function<TechniqueConfig, String> variantGet,
                       BiConsumer<TechniqueConfig, String> variantSet,
                       List<Sub> subs,
                       String desc,
                       boolean dangerous) {}

    /**
     * Shorthand for a plain on/off technique: no variant kind, null variant accessors, no subs and
     * not dangerous. Because the variant accessors are null here, code must check variant()
     * against NONE, or test for null, before calling variantGet or variantSet.
     */
    private static Def d(String key, String[] aliases, String cat,
                         Function<TechniqueConfig, Boolean> get,
                         BiConsumer<TechniqueConfig, Boolean> set,
                         String desc) {
        return new Def(key, aliases, cat, get, set,
                VarKind.NONE, null, null, List.of(), desc, false);
    }

    // ==================== THE REGISTRY ====================

    private static final List<Def> DEFS = List.of(
        // ---- core swaps ----
        d("mace-swap", new String[]{"maceswap", "attrswap"}, "core-swaps",
            c -> c.maceSwap, (c, v) -> c.maceSwap = v,
            "Build a sword's charge, deliver a mace hit on that cadence (stale-attribute swap)"),
        d("spear-mace-swap", new String[]{"spearmaceswap", "smswap"}, "core-swaps",
            c -> c.spearMaceSwap, (c, v) -> c.spearMaceSwap = v,
            "Spear held for reach, mace delivered — strongest while falling"),
        d("sword-windburst-swap", new String[]{"swordswap", "wbswap"}, "core-swaps",
            c -> c.swordWbSwap, (c, v) -> c.swordWbSwap = v,
            "Sword charge into a Wind Burst mace — a combo STARTER, launches the bot"),
        d("breach-swap", new String[]{"breachswap"}, "core-swaps",
            c -> c.breachSwap, (c, v) -> c.breachSwap = v,
            "Sword charge into a Breach mace vs heavy armour"),
        d("spear-reach-swap", new String[]{"reachswap", "spearreach"}, "core-swaps",
            c -> c.spearReachSwap, (c, v) -> c.spearReachSwap = v,
            "Engage from spear range (3.0-4.3) and deliver with the sword"),
        // ---- fundamentals ----
        new Def("windcharge-mace", new String[]{"wcmace", "windmace"}, "fundamentals",
            c -> c.windchargeMace, (c, v) -> c.windchargeMace = v,
            VarKind.NONE, null, null, List.of(
                new Sub("crouchboost", new String[0], c -> onOff(c.wcCrouchBoost),
                    (c, v) -> c.wcCrouchBoost = parseBool(v, c.wcCrouchBoost),
                    "Crouch during the wind-charge launch for extra height"),
                new Sub("fullcooldown", new String[0], c -> onOff(c.wcFullCooldownDiscipline),
                    (c, v) -> c.wcFullCooldownDiscipline = parseBool(v, c.wcFullCooldownDiscipline),
                    "Wait for the full mace cooldown before the smash (max damage)"),
                new Sub("hitpreference", names(TechniqueConfig.HitPreference.class),
                    c -> c.wcHitPreference.name().toLowerCase(Locale.ROOT),
                    (c, v) -> c.wcHitPreference =
                        TechniqueConfig.HitPreference.valueOf(v.toUpperCase(Locale.ROOT)),
                    "vertical = more airtime, horizontal = more damage + knockback, auto = read the terrain")),
            "Wind charge up, then mace on the way down", false),
        d("hotbar-shield-tracking", new String[]{"hotbarshield", "shieldtrack"}, "fundamentals",
            c -> c.hotbarShieldTracking, (c, v) -> c.hotbarShieldTracking = v,
            "Keep a shield in the hotbar (totem stays in the offhand) and block with it"),
        d("elytra-wc-boost", new String[]{"wcboost", "elytraboost"}, "fundamentals",
            c -> c.elytraWcBoost, (c, v) -> c.elytraWcBoost = v,
            "Wind charge behind the bot mid-glide for a rocketless speed boost"),
        // ---- movement ----
        d("spear-dash", new String[]{"speardash", "lungedash"}, "movement",
            c -> c.spearDash, (c, v) -> c.spearDash = v,
            "Lunge-swap dash — swap to the spear, attack, swap back"),
        d("dash-chain", new String[]{"dashchain"}, "movement",
            c -> c.dashChain, (c, v) -> c.dashChain = v,
            "Chain dashes airborne instead of one per approach"),
        d("spear-macing", new String[]{"spearmacing", "spearmace"}, "movement",
            c -> c.spearMacing, (c, v) -> c.spearMacing = v,
            "The whole spear-mace combo (master switch for the controller)"),
        new Def("wc-reset", new String[]{"wcreset", "windreset"}, "movement",
            c -> c.wcReset, (c, v) -> c.wcReset = v,
            VarKind.NONE, null, null, List.of(
                new Sub("selfreset", new String[0], c -> onOff(c.wcSelfReset),
                    (c, v) -> c.wcSelfReset = parseBool(v, c.wcSelfReset),
                    "Also self-reset with a wind charge when Wind Burst didn't launch (new)")),
            "Mid-air wind-charge resets to reposition or re-height", false),
        // ---- pearl ----
        d("pearl-catch-glide", new String[]{"catchglide", "pcglide"}, "pearl",
            c -> c.pearlCatchGlide, (c, v) -> c.pearlCatchGlide = v,
            "Glide with the elytra after a pearl catch"),
        d("pearl-grapple", new String[]{"farpearl", "grapple"}, "pearl",
            c -> c.pearlGrapple, (c, v) -> c.pearlGrapple = v,
            "Far pearl onto an airborne or distant target, then mace for height"),
        // ---- elytra ----
        d("dive-bomb", new String[]{"divebomb"}, "elytra",
            c -> c.diveBomb, (c, v) -> c.diveBomb = v,
            "Unequip the elytra mid-flight and mace on the way down"),
        d("elytra-stun-slam", new String[]{"elytrastun"}, "elytra",
            c -> c.elytraStunSlam, (c, v) -> c.setElytraStunSlam(v),
            "Stun slam at dive-bomb speed (independent of the ground stun slam)"),
        d("elytra-preservation", new String[]{"preserve", "flightticking"}, "elytra",
            c -> c.elytraPreserve, (c, v) -> c.elytraPreserve = v,
            "Tick the elytra off and on each second so flight costs no durability"),
        // ---- anti-shield ----
        d("ground-backstab", new String[]{"backstab"}, "anti-shield",
            c -> c.groundBackstab, (c, v) -> c.setGroundBackstab(v),
            "Orbit behind a turtling target and hit past the shield arc. Turning this on turns stun slam off"),
        d("elytra-backstab", new String[]{"airbackstab"}, "anti-shield",
            c -> c.elytraBackstab, (c, v) -> c.setElytraBackstab(v),
            "Bend the dive path to arrive behind a blocking target. Turning this on turns stun slam off"),
        new Def("stun-slam", new String[]{"stunslam"}, "anti-shield",
            c -> c.stunSlam, (c, v) -> c.setStunSlam(v),
            VarKind.STUN, c -> c.stunSlamVariant.name().toLowerCase(Locale.ROOT),
            (c, v) -> c.stunSlamVariant = TechniqueConfig.StunSlamVariant.valueOf(v.toUpperCase(Locale.ROOT)),
            List.of(), "Axe disables the shield, mace lands. Turning this on turns backstab off. "
                + "optimal = 2 ticks | easy = spaced | legacy_1tick = pre-2.1.9 timing", false),
        d("spear-stun-slam", new String[]{"spearstun"}, "anti-shield",
            c -> c.spearStunSlam, (c, v) -> c.setSpearStunSlam(v),
            "Stun slam that finishes with the spear's falling hit instead of the mace"),
        new Def("shield-drain", new String[]{"shielddrain", "drain"}, "anti-shield",
            c -> c.shieldDrain, (c, v) -> c.shieldDrain = v,
            VarKind.NONE, null, null, List.of(),
            "Relentlessly chip a raised shield until it breaks", true),
        // ---- finishers ----
        d("detap-spear-mace", new String[]{"detap", "detapspear"}, "finishers",
            c -> c.detapSpearMace, (c, v) -> c.detapSpearMace = v,
            "Jab-mode spear pops the totem, mace kills"),
        d("detap-breach", new String[]{"detapbreach"}, "finishers",
            c -> c.detapBreach, (c, v) -> c.detapBreach = v,
            "Breach mace pops a low target, dive finishes"),
        new Def("spear-double-pop", new String[]{"doublepop"}, "finishers",
            c -> c.spearDoublePop, (c, v) -> c.spearDoublePop = v,
            VarKind.NONE, null, null, List.of(
                new Sub("offhand", new String[0], c -> onOff(c.spearDoublePopOffhand),
                    (c, v) -> c.spearDoublePopOffhand = parseBool(v, c.spearDoublePopOffhand),
                    "Park the spear in the offhand so the mace stays ready (experimental)")),
            "Hold the spear while falling — momentum damage pops twice", false),
        d("wc-cancel", new String[]{"wccancel", "windcancel"}, "finishers",
            c -> c.wcCancel, (c, v) -> c.wcCancel = v,
            "Wind charge to cancel a whiffed smash and re-launch"),
        // ---- rocket-mace ----
        new Def("rocket-mace", new String[]{"rocketmace"}, "rocket-mace",
            c -> c.rocketMace, (c, v) -> c.rocketMace = v,
            VarKind.ROCKET, c -> c.rocketMaceVariant.name().toLowerCase(Locale.ROOT),
            (c, v) -> c.rocketMaceVariant = TechniqueConfig.RocketMaceVariant.valueOf(v.toUpperCase(Locale.ROOT)),
            List.of(), "Rocket-powered dives. OFF makes every bot rocketless. "
                + "v1_climb_drop | v2_boost_turn_hit | v3_unequip_turn_reequip | v4_windburst_loop", false));

    /**
     * Maps the normalized technique key and every normalized alias to its Def, in DEFS order. When
     * two names normalize alike the later put wins. For example "mace-swap" and its alias
     * "maceswap" both become "maceswap", which is harmless because both point at the same Def.
     */
    private static final Map<String, Def> BY_KEY = new LinkedHashMap<>();
    /**
     * Each value is a two-slot array holding the Def at index 0 and the Sub at index 1; readers
     * cast both slots back.
     */
    private static final Map<String, Object[]> BY_SUB = new LinkedHashMap<>(); // norm(key.sub) and norm(sub) -> [Def, Sub]

    static {
        // Static initializers run in source order, so this block has to stay below the DEFS,
        // BY_KEY and BY_SUB declarations or it would see nulls.
        for (Def def : DEFS) {
            BY_KEY.put(norm(def.key()), def);
            // Aliases share the map with canonical keys, so an alias that normalized to another
            // technique's key would silently redirect that name.
            for (String a : def.aliases()) BY_KEY.put(norm(a), def);
            for (Sub sub : def.subs()) {
                // Qualified form: "windcharge-mace" plus "crouchboost" normalizes to
                // "windchargemacecrouchboost".
                BY_SUB.put(norm(def.key() + "." + sub.key()), new Object[]{def, sub});
                // The bare sub name is also indexed, so "crouchboost" alone resolves to the same
                // pair. If two techniques ever shared a sub name, the later one in DEFS would own
                // the bare form.
                BY_SUB.put(norm(sub.key()), new Object[]{def, sub});
            }
        }
    }

    // ==================== HELPERS ====================

    private static String norm(String s) {
        // Lowercases with the root locale and drops every hyphen, underscore and dot. "Stun_Slam"
        // becomes "stunslam" and "wc-reset.selfreset" becomes "wcresetselfreset", so "stun.slam"
        // also reaches stun-slam.
        return s.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(".", "");
    }

    private static String onOff(boolean b) {
        return b ? "on" : "off";
    }

    private static boolean parseBool(String v, boolean cur) {
        // Matches case-insensitively against four spellings for each state. Anything else throws
        // IllegalArgumentException, and the handlers turn its message into a chat failure.
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new IllegalArgumentException("Use on or off (got '" + v + "')");
        };
    }

    /**
     * Lowercased constant names in declaration order. The setters uppercase a name before calling
     * valueOf, so a listed name maps back to its constant only when that constant's own name is
     * all upper case.
     */
    private static <E extends Enum<E>> String[] names(Class<E> t) {
        return Arrays.stream(t.getEnumConstants())
                .map(e -> e.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
    }

    /**
     * An exhaustive switch expression over VarKind, so adding a new kind will not compile until it
     * gets a case here.
     */
    private static String[] variantNames(VarKind k) {
        return switch (k) {
            case NONE -> new String[0];
            case STUN -> names(TechniqueConfig.StunSlamVariant.class);
            case ROCKET -> names(TechniqueConfig.RocketMaceVariant.class);
        };
    }

    // ==================== SHARED ACCESS (tabs, UI) ====================

    /** Technique names for tab completion — every technique and every sub-key. */
    public static CompletableFuture<Suggestions> suggestKeys(SuggestionsBuilder b) {
        // Offers only canonical keys and dotted "key.sub" forms. Aliases and bare sub names are
        // accepted by the handlers but never suggested.
        List<String> out = new ArrayList<>();
        for (Def d : DEFS) {
            out.add(d.key());
            for (Sub s : d.subs()) out.add(d.key() + "." + s.key());
        }
        return SharedSuggestionProvider.suggest(out, b);
    }

    /** Values for a state argument: enum values for enum subs, on/off otherwise. */
    public static CompletableFuture<Suggestions> suggestState(String technique, SuggestionsBuilder b) {
        // Resolves the sub-key with the same normalization as apply, so completion matches what
        // the handler will accept.
        Object[] sub = BY_SUB.get(norm(technique));
        if (sub != null && ((Sub) sub[1]).enumNames().length > 0)
            return SharedSuggestionProvider.suggest(((Sub) sub[1]).enumNames(), b);
        // Boolean subs, plain techniques and unknown names all fall through to on/off.
        return SharedSuggestionProvider.suggest(new String[]{"on", "off"}, b);
    }

    /** Variant names for a technique's variant argument. */
    public static CompletableFuture<Suggestions> suggestVariants(String technique, SuggestionsBuilder b) {
        Def d = BY_KEY.get(norm(technique));
        // Unknown names and techniques without variants get an empty suggestion list instead of an
        // error.
        if (d == null || d.variant() == VarKind.NONE) return Suggestions.empty();
        return SharedSuggestionProvider.suggest(variantNames(d.variant()), b);
    }

    /** One technique row: key, category, description, dangerous flag. */
    public record Row(String key, String category, String description, boolean dangerous) {}

    /** A setting the registry exposes generically (toggle, style, or sub). */
    public record SettingView(String key, String[] aliases, String category, String description,
                              String[] enumValues,
                              Function<TechniqueConfig, String> get,
                              BiConsumer<TechniqueConfig, String> set) {}

    /**
     * Every setting the registry knows, flattened: each technique as a
     * boolean setting, a {@code <name>-style} enum setting where it has
     * variants, and a setting per sub-key.
     */
    public static List<SettingView> settingViews() {
        // Produces one boolean view per technique, then a "-style" view when the technique has a
        // variant, then one view per sub, all in DEFS order.
        List<SettingView> out = new ArrayList<>();
        for (Def d : DEFS) {
            // The dangerous flag is folded into the description text because SettingView has no
            // separate field for it.
            String desc = d.desc() + (d.dangerous() ? " (dangerous)" : "");
            // The view's setter routes through d.set(), so the dependency rules in the
            // TechniqueConfig setters still apply. For example, setting stun-slam on through this
            // view goes through setStunSlam. An unparsable value throws IllegalArgumentException
            // from parseBool.
            out.add(new SettingView(d.key(), d.aliases(), d.category(), desc, null,
                c -> onOff(d.get().apply(c)),
                (c, v) -> d.set().accept(c, parseBool(v, d.get().apply(c)))));
            if (d.variant() != VarKind.NONE) {
                // A style key such as "stun-slam-style" normalizes to "stunslamstyle", which is
                // not in BY_KEY, so the command handlers cannot resolve it by name. The setter
                // lowercases its input before passing it on, and the stored variant setter then
                // uppercases it for valueOf.
                out.add(new SettingView(d.key() + "-style", new String[0], d.category(),
                    "Which version of " + d.key() + " the bot uses", variantNames(d.variant()),
                    d.variantGet(), (c, v) -> d.variantSet().accept(c, v.toLowerCase(Locale.ROOT))));
            }
            for (Sub sub : d.subs()) {
                // A sub with no enum names is boolean, and its view passes null enumValues so a UI
                // can tell the two apart.
                boolean bool = sub.enumNames().length == 0;
                // The hyphenated key "windcharge-mace-crouchboost" normalizes to the same string
                // as "windcharge-mace.crouchboost", so it also resolves through BY_SUB.
                out.add(new SettingView(d.key() + "-" + sub.key(), new String[0], d.category(),
                    sub.desc() + " (part of " + d.key() + ")",
                    bool ? null : sub.enumNames(), sub.get(), sub.set()));
            }
        }
        return out;
    }

    /** All technique rows, already categorised. */
    public static List<Row> rows() {
        // Copies only the display fields and exposes none of the accessors, so callers of rows()
        // cannot change a config through it.
        List<Row> out = new ArrayList<>(DEFS.size());
        for (Def d : DEFS) out.add(new Row(d.key(), d.category(), d.desc(), d.dangerous()));
        return out;
    }

    /** Whether a technique is on (false for unknown names). */
    public static boolean isOn(TechniqueConfig cfg, String key) {
        Def d = BY_KEY.get(norm(key));
        // Unknown names give false instead of throwing; Boolean.TRUE.equals also treats a null
        // result as off.
        return d != null && Boolean.TRUE.equals(d.get().apply(cfg));
    }

    /** A technique's variant list ("style" values); empty when it has none. */
    public static List<String> variants(String key) {
        Def d = BY_KEY.get(norm(key));
        // Returns a fresh immutable list each call, built from the lowercased enum names.
        return d == null || d.variant() == VarKind.NONE ? List.of() : List.of(variantNames(d.variant()));
    }

    /** The current variant value, or null when the technique has none. */
    public static String variantOf(TechniqueConfig cfg, String key) {
        Def d = BY_KEY.get(norm(key));
        // Returns null for unknown names as well as for techniques whose variantGet is null.
        return d == null || d.variantGet() == null ? null : d.variantGet().apply(cfg);
    }

    /** Set a technique's variant; false when unknown or not a listed variant. */
    public static boolean setVariant(TechniqueConfig cfg, String key, String variant) {
        Def d = BY_KEY.get(norm(key));
        // The contains check compares exact strings against lowercase names, so "OPTIMAL" is
        // rejected here even though applyVariant would accept it.
        if (d == null || d.variantSet() == null || !variants(key).contains(variant)) return false;
        // Only state on cfg changes here; unlike the command handlers, setVariant never calls
        // persist, so the caller has to save if it wants the change kept.
        d.variantSet().accept(cfg, variant);
        return true;
    }

    /**
     * Set a technique on/off through its registered setter, so the
     * dependency rules of the {@code TechniqueConfig} setters apply.
     * False for an unknown technique.
     */
    public static boolean setOn(TechniqueConfig cfg, String key, boolean on) {
        Def d = BY_KEY.get(norm(key));
        if (d == null) return false;
        // Like setVariant, this changes cfg only and never persists it.
        d.set().accept(cfg, on);
        return true;
    }

    // ==================== COMMAND HANDLERS ====================

    /** {@code <technique> on|off} or {@code <composite>.<sub> <value>}. */
    public static int apply(CommandSourceStack src, GameplaySettingsScope scope, String technique, String value) {
        // Every handler checks the team first, so a missing team is reported before the technique
        // name is even looked up.
        if (!teamExists(src, scope)) return 0;
        TechniqueConfig cfg = scope.techniqueConfig();

        // Sub-keys are tried before techniques, so a name that exists in both maps is treated as a
        // sub setting.
        Object[] subHit = BY_SUB.get(norm(technique));
        if (subHit != null) {
            Def def = (Def) subHit[0];
            Sub sub = (Sub) subHit[1];
            // Captured as a string before the change so the success message can show the old value
            // next to the new one.
            String before = sub.get().apply(cfg);
            try {
                // Enum subs are validated against the listed names case-insensitively before the
                // setter runs, so a bad value gets the full option list instead of a bare valueOf
                // error.
                if (sub.enumNames().length > 0) {
                    String want = value.toLowerCase(Locale.ROOT);
                    if (Arrays.stream(sub.enumNames()).noneMatch(n -> n.equals(want))) {
                        src.sendFailure(Component.literal("§cInvalid value '" + value + "' for "
                                + def.key() + "." + sub.key() + "§c. Options: §e"
                                + String.join(", ", sub.enumNames())));
                        return 0;
                    }
                }
                // The raw value goes to the setter. A boolean sub parses it with parseBool, which
                // may throw, and an enum sub uppercases it for valueOf.
                sub.set().accept(cfg, value);
            } catch (IllegalArgumentException e) {
                // Catches parseBool's "Use on or off" message, plus any valueOf failure that got
                // past the check above.
                src.sendFailure(Component.literal("§c" + e.getMessage()));
                return 0;
            }
            // Read back after the setter runs, so the message reflects what the config actually
            // holds.
            String after = sub.get().apply(cfg);
            // Persists only after a successful change; failed inputs return 0 before reaching this
            // line, leaving cfg untouched.
            scope.persist(src.getServer());
            src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "."
                    + sub.key() + "§7: §f" + before + " §7→ §a" + after + scopeSuffix(scope)), false);
            return 1;
        }

        // Reached only when the name is not a sub-key; both canonical keys and aliases resolve
        // here.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique
                    + "'. §7Try §e/tellarix techniques list"));
            return 0;
        }
        // The getter's Boolean result is unboxed here.
        boolean before = def.get().apply(cfg);
        boolean now;
        try {
            now = parseBool(value, before);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
        // Goes through the registered setter, which for stun-slam, the backstabs and the stun
        // variants applies the TechniqueConfig dependency rules.
        def.set().accept(cfg, now);
        scope.persist(src.getServer());
        // The message shows the requested value "now" rather than re-reading the config after the
        // setter.
        src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "§7: "
                + (before ? "§aon" : "§coff") + " §7→ " + (now ? "§aon" : "§coff") + scopeSuffix(scope)), false);
        // Only shield-drain is marked dangerous in DEFS, and that is why the warning text names it
        // directly. The warning appears only when the technique is turned on.
        if (now && def.dangerous()) {
            src.sendSuccess(() -> Component.literal("§c⚠ shield-drain never stops chipping a raised"
                    + " shield. Legal cadence, but relentless — off by default for a reason."), false);
        }
        return 1;
    }

    /** {@code <technique> variant <variant>}. */
    public static int applyVariant(CommandSourceStack src, GameplaySettingsScope scope, String technique, String value) {
        if (!teamExists(src, scope)) return 0;
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        // This check guarantees that variantGet and variantSet are non-null below, since only NONE
        // rows carry null variant accessors.
        if (def.variant() == VarKind.NONE) {
            src.sendFailure(Component.literal("§c" + def.key() + " has no variants."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        String before = def.variantGet().apply(cfg);
        try {
            // The setter uppercases the value and calls Enum.valueOf, which throws
            // IllegalArgumentException for an unknown name. This makes "Easy" as well as "easy"
            // valid.
            def.variantSet().accept(cfg, value);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("§cInvalid variant '" + value + "' for "
                    + def.key() + "§c. Options: §e" + String.join(", ", variantNames(def.variant()))));
            return 0;
        }
        // Read back through the getter, so the message shows the lowercased constant name whatever
        // case was typed.
        String after = def.variantGet().apply(cfg);
        scope.persist(src.getServer());
        src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "§7 variant: §f"
                + before + " §7→ §a" + after + scopeSuffix(scope)), false);
        return 1;
    }

    /** {@code list} — every technique grouped by category. */
    public static int listAll(CommandSourceStack src, GameplaySettingsScope scope) {
        if (!teamExists(src, scope)) return 0;
        TechniqueConfig cfg = scope.techniqueConfig();
        StringBuilder sb = new StringBuilder("§6── TellaRix techniques" + scopeSuffix(scope) + " §6──");
        // Starts empty so the first Def always emits a header. A new header appears only when the
        // category changes, which means each category's rows must stay contiguous in DEFS or that
        // category will be printed twice.
        String cat = "";
        for (Def d : DEFS) {
            if (!d.category().equals(cat)) {
                cat = d.category();
                sb.append("\n§6— ").append(cat).append(" —");
            }
            // Each technique's line is green or grey according to its state.
            boolean on = d.get().apply(cfg);
            sb.append("\n").append(on ? "§a" : "§7").append(d.key()).append(" §8[")
              .append(on ? "§aON" : "§cOFF").append("§8]");
            // Only rows with a variant kind show their current variant.
            if (d.variant() != VarKind.NONE) {
                sb.append(" §7variant=§e").append(d.variantGet().apply(cfg));
            }
            for (Sub s : d.subs()) {
                sb.append("\n  §8├ §7").append(s.key()).append(" §8[§f")
                  .append(s.get().apply(cfg)).append("§8]");
            }
        }
        // The footer lists the command forms accepted by the handlers above.
        sb.append("\n§8/tellarix techniques <name> on|off  ·  <name> variant <v>  ·  info <name>");
        String out = sb.toString();
        src.sendSuccess(() -> Component.literal(out), false);
        return 1;
    }

    /** {@code info <name>} — one technique (or the technique owning a sub-key) in detail. */
    public static int showOne(CommandSourceStack src, GameplaySettingsScope scope, String technique) {
        if (!teamExists(src, scope)) return 0;
        // A technique name or alias is tried first; if it fails, a sub-key such as "crouchboost"
        // falls back to its owning technique, and the whole technique is shown.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            Object[] subHit = BY_SUB.get(norm(technique));
            if (subHit != null) def = (Def) subHit[0];
        }
        if (def == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        Def d = def;
        StringBuilder sb = new StringBuilder("§6" + d.key() + " §8(" + d.category() + ")");
        sb.append("\n§7").append(d.desc());
        sb.append("\n§7state: ").append(d.get().apply(cfg) ? "§aON" : "§cOFF");
        if (d.variant() != VarKind.NONE) {
            String cur = d.variantGet().apply(cfg);
            sb.append("\n§7variants: ");
            // Lists every variant in declaration order, showing the current one in green and the
            // others dimmed.
            for (String n : variantNames(d.variant()))
                sb.append(n.equals(cur) ? "§a" + n + "§7 " : "§8" + n + "§7 ");
        }
        for (Sub s : d.subs()) {
            sb.append("\n§7  ").append(s.key()).append(" = §f").append(s.get().apply(cfg))
              .append(" §8— ").append(s.desc());
            // Only enum subs get their option list appended; boolean subs show just their current
            // on/off value.
            if (s.enumNames().length > 0) sb.append(" §8(").append(String.join(", ", s.enumNames())).append(")");
        }
        // Only dangerous rows get this warning line.
        if (d.dangerous()) sb.append("\n§c⚠ off by default — relentless, reads as inhuman pressure");
        String out = sb.toString();
        src.sendSuccess(() -> Component.literal(out), false);
        return 1;
    }

    // ==================== PLUMBING ====================

    private static boolean teamExists(CommandSourceStack src, GameplaySettingsScope scope) {
        // On failure, names the team from the scope so the user can see which name failed to
        // match.
        if (scope.teamExists()) return true;
        src.sendFailure(Component.literal("§cNo team named '§e" + scope.teamName() + "§c'."));
        return false;
    }

    private static String scopeSuffix(GameplaySettingsScope scope) {
        String t = scope.teamName();
        // A null team name means the command is not team-scoped, so no suffix is added; otherwise
        // messages end with the team name.
        return t == null ? "" : " §8(team " + t + ")";
    }
}
