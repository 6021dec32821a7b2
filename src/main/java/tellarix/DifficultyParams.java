package tellarix;

import com.google.gson.JsonObject;

import java.util.Random;

/**
 * Numeric difficulty parameters for a bot, team or the global default.
 *
 * <p>{@link #forPreset} fills in the table for one of the preset
 * difficulties; every field can then be tweaked and round-tripped
 * through JSON with {@link #writeTo} / {@link #readFrom}.
 */
public final class DifficultyParams {

    // ── 1) Accuracy / miss gate ──────────────────────────────────────
    /**
     * Chance that the bot misses. {@code 0.0} = never miss, {@code 1.0} = always miss.
     */
    public double missChance;
    /**
     * Probability used by the accuracy roll gate.
     */
    public double accuracy;
    /**
     * Accuracy used during a "clutch" roll, separate from {@link #accuracy}.
     */
    public double clutchAccuracy;

    // ── 2) Reaction delay (integer ticks, ranged) ────────────────────
    /**
     * Minimum delay after a combat trigger before the bot acts. When it is
     * not below {@link #reactionMaxTicks}, the roll always returns this value.
     */
    public int reactionMinTicks;
    /**
     * Upper bound of the reaction roll, inclusive. A value below reactionMinTicks is not rejected;
     * the roll then returns reactionMinTicks.
     */
    public int reactionMaxTicks;

    // ── 3) Shield-break delay (decoupled from basic reaction) ────────
    /**
     * Centre of the shield reaction delay in milliseconds. The roll adds a
     * random offset within {@code ±shieldReactionJitterMs}.
     * <p>{@link #rollShieldReactionTicks} converts this to integer ticks
     * with {@code Math.round(ms / 50.0f)}.
     * <p>Kept separate from {@link #reactionMinTicks}/Max so it can be tuned
     * on its own.
     */
    public int shieldReactionMs;
    /**
     * Half-width of the shield-delay jitter in milliseconds. Zero or negative turns jitter off.
     * 150 gives offsets from -150 to +150, which is 301 possible values.
     */
    public int shieldReactionJitterMs;
    /**
     * Charge threshold used when disabling a shield.
     * Ranges from {@code 0.7} on EASY down to {@code 0.1} on PERFECT.
     */
    public double shieldDisableCharge;

    /** Strafe angle in degrees. */
    public double strafeAngle;
    /** Threshold used when deciding on a critical hit. */
    public double critThreshold;

    // ── 4) Reach-flip dice ───────────────────────────────────────────
    /**
     * Reach-flip value for this tier: 10 on EASY and MEDIUM, 8 on HARD,
     * 6 on EXPERT, 0 on PERFECT.
     */
    public int reachFlips = 0;

    // ── 5) Cart / crystal / anchor pacing ────────────────────────────
    /**
     * Percent chance to skip a cart. 0 = never skip.
     */
    public int cartSkipChance = 0;
    /**
     * Cooldown between carts (ticks). Kept on {@code DifficultyParams}
     * so the cart tuning is easier to re-read in one place.
     */
    public int cartCooldownTicks = 3;
    /**
     * Cooldown between crystals (ticks).
     */
    public int crystalCooldownTicks = 0;

    /**
     * Cooldown between anchors (ticks).
     */
    public int anchorCooldownTicks = 5;

    /**
     * Anchor interval, in ticks (Easy 20 ticks, Perfect 2 ticks).
     */
    public int anchorIntervalTicks;

    // ── 6) Stun-slam chance ──────────────────────────────────────────
    /**
     * Percent chance for a stun-slam. Read through
     * {@code EffectiveSettings.stunSlamChance()}.
     */
    public int stunSlamChance;

    // ── 7) Elytra mace level ─────────────────────────────────────────
    /**
     * Elytra-mace level, set by difficulty (1 on EASY up to 5 on PERFECT).
     */
    public int elytraMaceLevel = 5;

    // ── 8) Pot + web pacing ──────────────────────────────────────────
    /**
     * Seconds between successive pots (Easy 1.0, Perfect 0.05).
     */
    public double potIntervalSeconds;
    /**
     * Seconds before a web drain starts.
     */
    public double webDrainDelaySeconds;
    /**
     * Seconds before a web escape starts.
     */
    public double webEscapeDelaySeconds;

    /** Seconds between successive pots for this tier, as integer ticks (at least 1). */
    public int potIntervalTicks() {
        // Math.round returns a long, hence the cast. At 20 ticks per second, 0.05 s gives 1 tick
        // and 0.7 s gives 14. The floor of 1 stops a zero or negative setting from giving a
        // zero-tick interval.
        return Math.max(1, (int) Math.round(potIntervalSeconds * 20.0));
    }
    /** Seconds before web-drain begins, as integer ticks. */
    public int webDrainDelayTicks() {
        // At 20 ticks per second, 1.5 s gives 30 ticks and 0.1 s gives 2. Negative seconds clamp
        // to 0.
        return Math.max(0, (int) Math.round(webDrainDelaySeconds * 20.0));
    }
    /** Seconds before web-escape begins, as integer ticks. */
    public int webEscapeDelayTicks() {
        // Same conversion as the drain delay: 0.6 s gives 12 ticks, and negative seconds clamp to
        // 0.
        return Math.max(0, (int) Math.round(webEscapeDelaySeconds * 20.0));
    }

    // ════════════════════════════════════════════════════════════════
    //                       P R E S E T   T A B L E
    // ════════════════════════════════════════════════════════════════
    //
    //  PRESET     | miss | reaction | shield ms | strafe | stunS | accuracy
    //  -----------+------+----------+-----------+--------+-------+---------
    //  EASY       |  35% |   6-14   |  700 ±150 |   50   |   20  | 0.15
    //  MEDIUM     |  25% |   3-7    |  400 ±100 |   38   |   45  | 0.45
    //  HARD       |  10% |   1-3    |  200 ±50  |   28   |   70  | 0.70
    //  EXPERT     |   5% |   1-1    |  100 ±50  |   22   |   90  | 0.90
    //  PERFECT    |   0% |   0-0    |   50 ±0   |   18   |  100  | 1.00
    // ════════════════════════════════════════════════════════════════

    /** Build the param table for a preset difficulty; other values leave
     *  the defaults in place. */
    public static DifficultyParams forPreset(BotSettings.Difficulty preset) {
        // Fields the switch does not set keep their declared initialisers. These are
        // cartCooldownTicks 3, anchorCooldownTicks 5 and elytraMaceLevel 5; every other field is
        // 0.
        DifficultyParams p = new DifficultyParams();
        // A null preset makes this switch throw NullPointerException. Any constant not listed
        // falls to default and returns the initialiser values unchanged.
        switch (preset) {
            case EASY:
                p.missChance = 0.35;
                p.accuracy = 0.15;
                p.clutchAccuracy = 0.10;
                p.reactionMinTicks = 6;
                p.reactionMaxTicks = 14;
                p.shieldReactionMs = 700;
                p.shieldReactionJitterMs = 150;
                p.shieldDisableCharge = 0.70;
                p.strafeAngle = 50;
                p.critThreshold = -0.15;
                p.reachFlips = 10;
                p.cartSkipChance = 80;
                p.cartCooldownTicks = 15;
                p.crystalCooldownTicks = 9;
                p.anchorCooldownTicks = 14;
                p.anchorIntervalTicks = 20;
                p.stunSlamChance = 20;
                p.potIntervalSeconds = 1.0;
                p.webDrainDelaySeconds = 1.5;
                p.webEscapeDelaySeconds = 1.5;
                p.elytraMaceLevel = 1;
                break;
            case MEDIUM:
                p.missChance = 0.25;
                p.accuracy = 0.45;
                p.clutchAccuracy = 0.35;
                p.reactionMinTicks = 3;
                p.reactionMaxTicks = 7;
                p.shieldReactionMs = 400;
                p.shieldReactionJitterMs = 100;
                p.shieldDisableCharge = 0.60;
                p.strafeAngle = 38;
                p.critThreshold = -0.08;
                p.reachFlips = 10;
                p.cartSkipChance = 60;
                p.cartCooldownTicks = 12;
                p.crystalCooldownTicks = 6;
                p.anchorCooldownTicks = 11;
                p.anchorIntervalTicks = 14;
                p.stunSlamChance = 45;
                p.potIntervalSeconds = 0.7;
                p.webDrainDelaySeconds = 1.0;
                p.webEscapeDelaySeconds = 1.0;
                p.elytraMaceLevel = 2;
                break;
            case HARD:
                p.missChance = 0.10;
                p.accuracy = 0.70;
                p.clutchAccuracy = 0.60;
                p.reactionMinTicks = 1;
                p.reactionMaxTicks = 3;
                p.shieldReactionMs = 200;
                p.shieldReactionJitterMs = 50;
                p.shieldDisableCharge = 0.55;
                p.strafeAngle = 28;
                p.critThreshold = -0.03;
                p.reachFlips = 8;
                p.cartSkipChance = 40;
                p.cartCooldownTicks = 9;
                p.crystalCooldownTicks = 4;
                p.anchorCooldownTicks = 8;
                p.anchorIntervalTicks = 8;
                p.stunSlamChance = 70;
                p.potIntervalSeconds = 0.4;
                p.webDrainDelaySeconds = 0.6;
                p.webEscapeDelaySeconds = 0.6;
                p.elytraMaceLevel = 3;
                break;
            case EXPERT:
                p.missChance = 0.05;
                p.accuracy = 0.90;
                p.clutchAccuracy = 0.85;
                p.reactionMinTicks = 1;
                p.reactionMaxTicks = 1;
                p.shieldReactionMs = 100;
                p.shieldReactionJitterMs = 50;
                p.shieldDisableCharge = 0.40;
                p.strafeAngle = 22;
                p.critThreshold = -0.01;
                p.reachFlips = 6;
                p.cartSkipChance = 20;
                p.cartCooldownTicks = 6;
                p.crystalCooldownTicks = 2;
                p.anchorCooldownTicks = 6;
                p.anchorIntervalTicks = 4;
                p.stunSlamChance = 90;
                p.potIntervalSeconds = 0.2;
                p.webDrainDelaySeconds = 0.3;
                p.webEscapeDelaySeconds = 0.3;
                p.elytraMaceLevel = 4;
                break;
            case PERFECT:
                p.missChance = 0.0;
                p.accuracy = 1.0;
                p.clutchAccuracy = 1.0;
                p.reactionMinTicks = 0;
                p.reactionMaxTicks = 0;
                p.shieldReactionMs = 50;
                p.shieldReactionJitterMs = 0;
                p.shieldDisableCharge = 0.10;
                p.strafeAngle = 18;
                p.critThreshold = 0.00;
                p.reachFlips = 0;
                p.cartSkipChance = 0;
                // These pacing values and elytraMaceLevel match the field initialisers, so PERFECT
                // and the default branch agree on them.
                p.cartCooldownTicks = 3;
                p.crystalCooldownTicks = 0;
                p.anchorCooldownTicks = 5;
                p.anchorIntervalTicks = 2;
                p.stunSlamChance = 100;
                p.potIntervalSeconds = 0.05;
                p.webDrainDelaySeconds = 0.10;
                p.webEscapeDelaySeconds = 0.10;
                p.elytraMaceLevel = 5;
                break;
            default:
                break;
        }
        return p;
    }

    /** Independent copy of every field. */
    public DifficultyParams copy() {
        // Every field must be listed here, in writeTo and in readFrom. A field left out of the
        // copy keeps its initialiser in the copy, not the source's value.
        DifficultyParams c = new DifficultyParams();
        c.missChance = this.missChance;
        c.accuracy = this.accuracy;
        c.clutchAccuracy = this.clutchAccuracy;
        c.reactionMinTicks = this.reactionMinTicks;
        c.reactionMaxTicks = this.reactionMaxTicks;
        c.shieldReactionMs = this.shieldReactionMs;
        c.shieldReactionJitterMs = this.shieldReactionJitterMs;
        c.shieldDisableCharge = this.shieldDisableCharge;
        c.strafeAngle = this.strafeAngle;
        c.critThreshold = this.critThreshold;
        c.anchorIntervalTicks = this.anchorIntervalTicks;
        c.stunSlamChance = this.stunSlamChance;
        c.potIntervalSeconds = this.potIntervalSeconds;
        c.webDrainDelaySeconds = this.webDrainDelaySeconds;
        c.webEscapeDelaySeconds = this.webEscapeDelaySeconds;
        c.elytraMaceLevel = this.elytraMaceLevel;
        c.reachFlips = this.reachFlips;
        c.cartSkipChance = this.cartSkipChance;
        c.cartCooldownTicks = this.cartCooldownTicks;
        c.crystalCooldownTicks = this.crystalCooldownTicks;
        c.anchorCooldownTicks = this.anchorCooldownTicks;
        return c;
    }

    // ════════════════════════════════════════════════════════════════
    //                                        R O L L   H E L P E R S
    // ════════════════════════════════════════════════════════════════

    /** Sample a reaction delay int (ticks) in [min, max]. */
    public int rollReactionTicks(Random rng) {
        // The span is clamped so that a max below min gives 0 rather than a negative bound, which
        // nextInt rejects. For EASY 6-14 the span is 8, nextInt(9) gives 0..8, and the result is
        // 6..14 inclusive.
        int span = Math.max(0, reactionMaxTicks - reactionMinTicks);
        // No random number is drawn for a fixed delay such as EXPERT 1-1 or PERFECT 0-0.
        int offset = span == 0 ? 0 : rng.nextInt(span + 1);
        return reactionMinTicks + offset;
    }

    /** Sample a shield-break reaction delay as integer ticks (at least 1). */
    public int rollShieldReactionTicks(Random rng) {
        // nextInt(2j + 1) - j covers -j..+j inclusive. The guard keeps a negative jitter from
        // reaching nextInt with a non-positive bound, which would throw.
        int jitterRange = shieldReactionJitterMs <= 0
            ? 0
            : rng.nextInt(shieldReactionJitterMs * 2 + 1) - shieldReactionJitterMs;
        // Float division, then round to the nearest tick with ties going up. EASY 700 ±150 gives
        // 550..850 ms, which is 11..17 ticks, and 575 ms is 11.5, which becomes 12. The floor of 1
        // makes PERFECT's 50 ms one tick, and a zero or negative sum never gives a zero delay.
        return Math.max(1, Math.round((shieldReactionMs + jitterRange) / 50.0f));
    }

    // ════════════════════════════════════════════════════════════════
    //                                           J S O N   R O U N D
    // ════════════════════════════════════════════════════════════════

    /** Write all combat parameters to {@code json}. */
    public void writeTo(JsonObject json) {
        // Key names here must stay identical to those in readFrom, or a saved value is skipped on
        // load and the field keeps whatever it held before.
        json.addProperty("missChance", missChance);
        json.addProperty("accuracy", accuracy);
        json.addProperty("clutchAccuracy", clutchAccuracy);
        json.addProperty("reactionMinTicks", reactionMinTicks);
        json.addProperty("reactionMaxTicks", reactionMaxTicks);
        json.addProperty("shieldReactionMs", shieldReactionMs);
        json.addProperty("shieldReactionJitterMs", shieldReactionJitterMs);
        json.addProperty("shieldDisableCharge", shieldDisableCharge);
        json.addProperty("strafeAngle", strafeAngle);
        json.addProperty("critThreshold", critThreshold);
        json.addProperty("anchorIntervalTicks", anchorIntervalTicks);
        json.addProperty("stunSlamChance", stunSlamChance);
        json.addProperty("potIntervalSeconds", potIntervalSeconds);
        json.addProperty("webDrainDelaySeconds", webDrainDelaySeconds);
        json.addProperty("webEscapeDelaySeconds", webEscapeDelaySeconds);
        json.addProperty("elytraMaceLevel", elytraMaceLevel);
        json.addProperty("reachFlips", reachFlips);
        json.addProperty("cartSkipChance", cartSkipChance);
        json.addProperty("cartCooldownTicks", cartCooldownTicks);
        json.addProperty("crystalCooldownTicks", crystalCooldownTicks);
        json.addProperty("anchorCooldownTicks", anchorCooldownTicks);
    }

    /** Read overrides from {@code json} onto this instance; missing keys are preserved. */
    public void readFrom(JsonObject json) {
        // A null object leaves every field unchanged. Present keys overwrite in place, so calling
        // this on a forPreset result gives that preset with per-key overrides.
        if (json == null) return;
        // No range checks are applied; values are stored as given. A value Gson cannot convert
        // throws part-way through, leaving the keys already read applied.
        if (json.has("missChance")) this.missChance = json.get("missChance").getAsDouble();
        if (json.has("accuracy")) this.accuracy = json.get("accuracy").getAsDouble();
        if (json.has("clutchAccuracy")) this.clutchAccuracy = json.get("clutchAccuracy").getAsDouble();
        if (json.has("reactionMinTicks")) this.reactionMinTicks = json.get("reactionMinTicks").getAsInt();
        if (json.has("reactionMaxTicks")) this.reactionMaxTicks = json.get("reactionMaxTicks").getAsInt();
        if (json.has("shieldReactionMs")) this.shieldReactionMs = json.get("shieldReactionMs").getAsInt();
        if (json.has("shieldReactionJitterMs")) this.shieldReactionJitterMs = json.get("shieldReactionJitterMs").getAsInt();
        if (json.has("shieldDisableCharge")) this.shieldDisableCharge = json.get("shieldDisableCharge").getAsDouble();
        if (json.has("strafeAngle")) this.strafeAngle = json.get("strafeAngle").getAsDouble();
        if (json.has("critThreshold")) this.critThreshold = json.get("critThreshold").getAsDouble();
        if (json.has("anchorIntervalTicks")) this.anchorIntervalTicks = json.get("anchorIntervalTicks").getAsInt();
        if (json.has("stunSlamChance")) this.stunSlamChance = json.get("stunSlamChance").getAsInt();
        if (json.has("potIntervalSeconds")) this.potIntervalSeconds = json.get("potIntervalSeconds").getAsDouble();
        if (json.has("webDrainDelaySeconds")) this.webDrainDelaySeconds = json.get("webDrainDelaySeconds").getAsDouble();
        if (json.has("webEscapeDelaySeconds")) this.webEscapeDelaySeconds = json.get("webEscapeDelaySeconds").getAsDouble();
        if (json.has("elytraMaceLevel")) this.elytraMaceLevel = json.get("elytraMaceLevel").getAsInt();
        if (json.has("reachFlips")) this.reachFlips = json.get("reachFlips").getAsInt();
        if (json.has("cartSkipChance")) this.cartSkipChance = json.get("cartSkipChance").getAsInt();
        if (json.has("cartCooldownTicks")) this.cartCooldownTicks = json.get("cartCooldownTicks").getAsInt();
        if (json.has("crystalCooldownTicks")) this.crystalCooldownTicks = json.get("crystalCooldownTicks").getAsInt();
        if (json.has("anchorCooldownTicks")) this.anchorCooldownTicks = json.get("anchorCooldownTicks").getAsInt();
    }
}
