/*
 * Turns the tunable fields of DifficultyParams into a list of menu knobs that can be looked up,
 * shown, set and stepped. Each Knob record pairs a stable id with a getter that reads its field in
 * display units (percent, ms, seconds, ticks), along with its label, unit, step sizes and range.
 * byId finds a knob by id or by alias. apply writes a display-unit value back, converting and
 * clamping it and returning a summary. step reads the current value through the getter, moves it
 * one increment within the knob's range and passes it to apply, so every getter must stay the
 * inverse of its apply case.
 */
package tellarix;

import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * The per-parameter difficulty knobs, defined once. Each knob reads/writes a single
 * {@link DifficultyParams} field by a stable short id, and carries its label, unit and
 * increment so callers can list and step them without duplicating the descriptions.
 */
public final class DifficultyKnobs {
    private DifficultyKnobs() {}

    /** A tunable: id + label + hover description + unit + step sizes + value range + getter. */
    public record Knob(String id, String label, String description, String unit,
                       double step, double bigStep, double min, double max,
                       ToDoubleFunction<DifficultyParams> get) {
        /** Display value: elytramace shows the level name, whole-unit knobs show an integer,
         *  fractional ones two decimals. */
        public String shown(DifficultyParams p) {
            // v is in display units, so an accuracy of 0.8 reads as 80.
            double v = get.applyAsDouble(p);
            // A level of 3 is shown as "hard (3/5)".
            if (id.equals("elytramace")) return levelName((int) Math.round(v)) + " (" + Math.round(v) + "/5)";
            // A knob counts as whole only if both of its step sizes are at least 1. Reaction
            // (50/250) therefore prints an integer such as "200 ms", while potspeed (0.05/0.5)
            // prints "0.50 s".
            boolean whole = step >= 1.0 && bigStep >= 1.0;
            return (whole ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v)) + unit;
        }
    }

    // Plain wording: the menu describes what each knob makes the bot do.
    public static final List<Knob> ALL = List.of(
        new Knob("misschance", "Miss chance", "How often its aim lands off the head. Higher is sloppier.", "%", 5, 25, 0, 100, p -> p.missChance * 100),
        new Knob("accuracy", "Technique accuracy", "How reliably it lands advanced techniques like crits and combos.", "%", 5, 25, 0, 100, p -> p.accuracy * 100),
        new Knob("clutch", "Clutch accuracy", "How often a water-bucket clutch succeeds.", "%", 5, 25, 0, 100, p -> p.clutchAccuracy * 100),
        new Knob("reaction", "Reaction time", "General reaction delay before it responds to what you do.", " ms", 50, 250, 0, 2000, p -> p.reactionMinTicks * 50.0),
        new Knob("shielddisablespeed", "Shield-break reaction", "How long it takes to react and axe your shield.", " ms", 50, 250, 0, 3000, p -> p.shieldReactionMs),
        new Knob("shieldcharge", "Shield-break charge", "Axe charge it waits for before swinging at your shield.", "%", 5, 25, 0, 100, p -> p.shieldDisableCharge * 100),
        new Knob("strafe", "Strafe width", "How wide it circles you while fighting.", "°", 5, 15, 0, 90, p -> p.strafeAngle),
        new Knob("crittiming", "Crit timing", "How close to perfect its critical-hit timing is. 100 is optimal.", "%", 5, 25, 0, 100, p -> (1.0 + p.critThreshold / 0.15) * 100.0),
        new Knob("anchorspeed", "Anchor place interval", "Ticks between respawn-anchor placements.", " ticks", 1, 5, 1, 100, p -> p.anchorIntervalTicks),
        new Knob("stunslam", "Stun-slam chance", "Chance to follow an axe shield-break with a mace smash.", "%", 5, 25, 0, 100, p -> p.stunSlamChance),
        new Knob("potspeed", "Potion throw gap", "Seconds between splash-potion throws.", " s", 0.05, 0.5, 0.05, 5, p -> p.potIntervalSeconds),
        new Knob("webdrainspeed", "Web-drain reaction", "Seconds before it scoops up the water you use to escape a web.", " s", 0.1, 0.5, 0, 5, p -> p.webDrainDelaySeconds),
        new Knob("webescapespeed", "Web-escape delay", "Seconds before it starts escaping a web itself.", " s", 0.1, 0.5, 0, 5, p -> p.webEscapeDelaySeconds),
        new Knob("reachflips", "Reach flips", "How often it gives up full reach. 0 means always full reach.", "", 1, 3, 0, 10, p -> p.reachFlips),
        new Knob("cartskip", "Cart skip chance", "Share of cart opportunities it lets pass.", "%", 5, 25, 0, 100, p -> p.cartSkipChance),
        new Knob("cartspeed", "Cart cooldown", "Ticks between TNT minecarts.", " ticks", 1, 5, 1, 100, p -> p.cartCooldownTicks),
        new Knob("crystalspeed", "Crystal cooldown", "Ticks between end crystals.", " ticks", 1, 5, 0, 100, p -> p.crystalCooldownTicks),
        new Knob("anchorgap", "Anchor cooldown", "Ticks between respawn anchors.", " ticks", 1, 5, 1, 100, p -> p.anchorCooldownTicks),
        new Knob("elytramace", "Elytra-mace skill", "Elytra-mace level from 1 (easy) to 5 (full strength).", "", 1, 1, 1, 5, p -> p.elytraMaceLevel));

    /**
     * Matching ignores case, and null or unknown ids give null. Each alias calls byId again with a
     * canonical id found in ALL, so that call returns at once.
     */
    public static Knob byId(String id) {
        if (id == null) return null;
        String k = id.toLowerCase(Locale.ROOT);
        for (Knob kn : ALL) if (kn.id.equals(k)) return kn;
        return switch (k) { // short-form aliases
            case "shieldreaction" -> byId("shielddisablespeed");
            case "webdrain" -> byId("webdrainspeed");
            case "webescape" -> byId("webescapespeed");
            case "elytramacelevel" -> byId("elytramace");
            default -> null;
        };
    }

    /** Sets {@code knob} on {@code p} to {@code v} (clamped to sane bounds). Returns a short
     *  summary of the value set, or null when {@code knob} isn't a known key. */
    public static String apply(DifficultyParams p, String knob, double v) {
        // knob must not be null because it is lower-cased first. v uses the same display units as
        // the getters, so percentages are divided by 100 and clamped to 0..1. The aliases listed
        // in byId are accepted here as well.
        switch (knob.toLowerCase(Locale.ROOT)) {
            case "misschance" -> { p.missChance = clamp01(v / 100.0); return Math.round(p.missChance * 100) + "% off-head"; }
            case "accuracy" -> { p.accuracy = clamp01(v / 100.0); return Math.round(p.accuracy * 100) + "% advanced tech"; }
            case "clutch" -> { p.clutchAccuracy = clamp01(v / 100.0); return Math.round(p.clutchAccuracy * 100) + "% water-bucket"; }
            case "reaction" -> {
                // Converts at 50 ms per tick, rounded: 175 ms becomes 4 ticks and is answered and
                // reads back as 200 ms. Min and max are set equal, so setting this knob removes any
                // spread in reaction time.
                int t = Math.max(0, (int) Math.round(v / 50.0));
                p.reactionMinTicks = t; p.reactionMaxTicks = t;
                return t * 50 + " ms (" + t + " ticks)"; }
            // Only a lower bound applies here. A direct call with 5000 stores 5000, while step
            // keeps values inside the knob's 0..3000 range.
            case "shielddisablespeed", "shieldreaction" -> { p.shieldReactionMs = Math.max(0, (int) Math.round(v)); return p.shieldReactionMs + " ms to react + disable your shield"; }
            case "shieldcharge" -> { p.shieldDisableCharge = clamp01(v / 100.0); return Math.round(p.shieldDisableCharge * 100) + "% axe charge to pop shield"; }
            case "strafe" -> { p.strafeAngle = Math.max(0, Math.min(90, v)); return Math.round(p.strafeAngle) + "° strafe width"; }
            // This inverts the getter's (1 + critThreshold / 0.15) * 100. For example, 60% gives
            // -(0.4) * 0.15 = -0.06, which reads back as (1 - 0.4) * 100 = 60, and 100% gives a
            // threshold of 0.
            case "crittiming" -> { double pct = Math.max(0, Math.min(100, v)); p.critThreshold = -(1.0 - pct / 100.0) * 0.15; return Math.round(pct) + "% crit timing"; }
            // As with the other tick cooldowns below, only a minimum is enforced, so values above
            // the knob's max of 100 are stored as given.
            case "anchorspeed" -> { p.anchorIntervalTicks = Math.max(1, (int) Math.round(v)); return p.anchorIntervalTicks + " ticks anchor interval"; }
            case "stunslam" -> { p.stunSlamChance = Math.max(0, Math.min(100, (int) Math.round(v))); return p.stunSlamChance + "% stun-slam chance"; }
            case "potspeed" -> { p.potIntervalSeconds = Math.max(0.05, Math.min(5, v)); return p.potIntervalSeconds + " s between potion throws"; }
            case "webdrainspeed", "webdrain" -> { p.webDrainDelaySeconds = Math.max(0, Math.min(5, v)); return p.webDrainDelaySeconds + " s to react + scoop escape water"; }
            case "webescapespeed", "webescape" -> { p.webEscapeDelaySeconds = Math.max(0, Math.min(5, v)); return p.webEscapeDelaySeconds + " s to start escaping a web"; }
            // The value is rounded to a whole count and kept in 0..10. For example, 2.6 becomes 3.
            case "reachflips" -> { p.reachFlips = Math.max(0, Math.min(10, (int) Math.round(v))); return p.reachFlips + " reach flips (0 = always full reach)"; }
            case "cartskip" -> { p.cartSkipChance = Math.max(0, Math.min(100, (int) Math.round(v))); return p.cartSkipChance + "% of carts skipped"; }
            case "cartspeed" -> { p.cartCooldownTicks = Math.max(1, (int) Math.round(v)); return p.cartCooldownTicks + " ticks between carts"; }
            case "crystalspeed" -> { p.crystalCooldownTicks = Math.max(0, (int) Math.round(v)); return p.crystalCooldownTicks + " ticks between crystals"; }
            case "anchorgap" -> { p.anchorCooldownTicks = Math.max(1, (int) Math.round(v)); return p.anchorCooldownTicks + " ticks between anchors"; }
            // The level is rounded and kept in 1..5, and only level 5 adds the "full strength"
            // suffix.
            case "elytramace", "elytramacelevel" -> { p.elytraMaceLevel = Math.max(1, Math.min(5, (int) Math.round(v)));
                return "elytra-mace " + levelName(p.elytraMaceLevel) + " (" + p.elytraMaceLevel + "/5)"
                        + (p.elytraMaceLevel == 5 ? " - full strength" : ""); }
            // Unknown keys return null and leave p unchanged, which callers can treat as "no such
            // knob".
            default -> { return null; }
        }
    }

    /** Steps {@code k} one increment ({@code big} = a bigger leap) up or down, clamped to its range. */
    public static String step(DifficultyParams p, Knob k, boolean up, boolean big) {
        // The current value comes from the getter. For reaction, that getter reads only
        // reactionMinTicks * 50, so any spread between min and max is ignored and then removed by
        // apply.
        double cur = k.get.applyAsDouble(p);
        // Big steps use bigStep. For example, accuracy goes from 80 to 105 with a big step up.
        double d = big ? k.bigStep : k.step;
        // The value is clamped to the knob's min and max before apply, so the 105 from above
        // becomes 100 and accuracy is set to 1.0. Stepping reaction up from 200 ms gives 250,
        // which apply rounds to 5 ticks.
        return apply(p, k.id, Math.max(k.min, Math.min(k.max, cur + (up ? d : -d))));
    }

    /**
     * Out-of-range levels are clamped first, so 0 names "easy" and 9 names "professional".
     */
    public static String levelName(int lvl) {
        return switch (Math.max(1, Math.min(5, lvl))) {
            case 1 -> "easy"; case 2 -> "medium"; case 3 -> "hard"; case 4 -> "expert"; default -> "professional";
        };
    }

    /**
     * Bounds a fraction to 0..1. For example, 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
