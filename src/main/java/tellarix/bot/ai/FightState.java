package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-bot view of the current bot-vs-target fight.
 *
 * Refreshed once per tick from the live (bot, target) pair. The class is a small
 * read-only snapshot so callers can ask the same questions without needing their
 * own hurtTime bookkeeping.
 *
 * Three axes track the fight:
 *
 *   1. FIRST HIT — has any hit been traded with this target yet?
 *      Reset on every new target lock.
 *
 *   2. EXCHANGE — has anything actually happened in this engagement?
 *      Tracked via hurtTime deltas in either direction. The opening
 *      ends the moment any hit is traded.
 *
 *   3. COMBO — quick-succession back-to-back hits. We track both how many of
 *      OUR hits are linking AND how many of THEIR hits are landing on us.
 */
final class FightState {

    /** Max gap between any two consecutive exchanges (our hit OR theirs) to
     *  still count as the same engagement. */
    static final int ENCOUNTER_GAP_TICKS = 70;

    /** Window after target acquisition during which "no exchange yet" counts as
     *  the OPENING. 5 s. */
    static final int OPENING_MAX_TICKS = 100;

    /** Ticks between back-to-back hits to count as a combo link. Generous
     *  enough that 1-tick server jitter doesn't break the chain. */
    static final int COMBO_LINK_TICKS = 20;

    /** Minimum chain length before {@link #comboing()} / {@link #beingCombod()} fire. */
    static final int COMBO_MIN_HITS = 2;

    // ─── Identity & timing ──────────────────────────────────────────────
    private int       targetId        = -1;
    private boolean   inFight         = false;
    private boolean   firstHitDone    = false;
    private int       lastExchangeTick = Integer.MIN_VALUE;
    private int       tick            = 0;
    private int       fightStartTick  = 0;

    // ─── hurtTime cache for detecting new hits ──────────────────────────
    private int lastTargetHurt = 0;
    private int lastSelfHurt   = 0;

    // ─── Combo chains ───────────────────────────────────────────────────
    private int  ourChain          = 0;
    private int  ourLastHitTick    = Integer.MIN_VALUE;
    private int  theirChain        = 0;
    private int  theirLastHitTick  = Integer.MIN_VALUE;
    /** Longest combo WE have landed in this fight. */
    private int  ourLongestChain   = 0;

    /** Refresh state against the current target. Pass {@code null} if no target. */
    void tick(ServerPlayer bot, LivingEntity target) {
        tick++;
        if (target == null) {
            // Disengaged — stop tracking and drop the chains.
            inFight = false;
            targetId = -1;
            resetChains();
            // tick still advances while disengaged, so time keeps moving between fights.
            return;
        }
        // Fresh acquisition?
        if (target.getId() != targetId) {
            targetId        = target.getId();
            inFight         = true;
            firstHitDone    = false;
            fightStartTick  = tick;
            lastExchangeTick = Integer.MIN_VALUE;
            // Seeding with the current hurtTime keeps a hit taken before the lock from counting.
            // The early return means the acquisition tick never records an exchange.
            lastTargetHurt  = target.hurtTime;
            lastSelfHurt    = bot.hurtTime;
            resetChains();
            return;
        }
        inFight = true;
        // Only an increase counts as a new hit; hurtTime counting down between hits does not.
        boolean theyHurt = target.hurtTime > lastTargetHurt;
        boolean weHurt   = bot.hurtTime    > lastSelfHurt;
        lastTargetHurt = target.hurtTime;
        lastSelfHurt   = bot.hurtTime;

        // Exchange detection — any new hurt anywhere = real fight activity.
        if (theyHurt || weHurt) {
            lastExchangeTick = tick;
            firstHitDone = true;
        }

        // Combo links — gated on WHO actually hurt whom. hurtTime spikes from fall
        // damage, lava/DOT, potions and explosions must not count as combo hits,
        // so credit only applies when the last damage source names the other fighter.
        boolean theyGotHit = theyHurt && damagedBy(target, bot);
        boolean weGotHit   = weHurt   && damagedBy(bot, target);
        // With the MIN_VALUE sentinel this subtraction overflows and the test is false, but the
        // chain is already 0 in that case.
        if (tick - ourLastHitTick   > COMBO_LINK_TICKS) ourChain   = 0;
        if (tick - theirLastHitTick > COMBO_LINK_TICKS) theirChain = 0;
        // The ourChain/theirChain resets above run first, so a stale streak never survives into
        // this tick's credit.
        if (theyGotHit && weGotHit) {
            // Trade — damage flowed both ways: points for neither.
            ourChain = 0; theirChain = 0;
        } else if (theyGotHit) {
            ourChain++; ourLastHitTick = tick; theirChain = 0; // we hit them → reset THEIR streak
            if (ourChain > ourLongestChain) ourLongestChain = ourChain;
        } else if (weGotHit) {
            theirChain++; theirLastHitTick = tick; ourChain = 0; // they hit US → reset OUR streak
        } // else: ambient hurtTime spikes (DOT/fall/explosion) — chains untouched.
    }

    /** True if {@code victim}'s most recent damage was dealt by {@code attacker}.
     *  False when there is no recorded source or it had no attacker (environment). */
    private static boolean damagedBy(LivingEntity victim, LivingEntity attacker) {
        net.minecraft.world.damagesource.DamageSource src = victim.getLastDamageSource();
        // Identity comparison: only this exact entity counts as the attacker.
        return src != null && src.getEntity() == attacker;
    }

    private void resetChains() {
        ourChain = 0;
        theirChain = 0;
        ourLastHitTick = Integer.MIN_VALUE;
        theirLastHitTick = Integer.MIN_VALUE;
        // Longest combo is per target: cleared on every new lock and on disengage.
        ourLongestChain = 0;
    }

    // ═════════════════════ Read API ═════════════════════

    boolean inFight() { return inFight; }

    /** Has any hit been traded (either direction) with this target, this fight? */
    boolean firstHitDone() { return firstHitDone; }

    /** Has any exchange happened recently enough to count as a live engagement?
     *  Goes false during a long lull. */
    boolean inEncounter() {
        // The sentinel check is required: tick - Integer.MIN_VALUE overflows to a negative number
        // and would pass the gap test.
        return inFight && lastExchangeTick != Integer.MIN_VALUE
                && (tick - lastExchangeTick) <= ENCOUNTER_GAP_TICKS;
    }

    /** True only during the first OPENING_MAX_TICKS of a fight where no hit has
     *  been traded yet. */
    boolean isOpening() {
        // For example, a fight starting at tick 50 counts as the opening through tick 150 unless a
        // hit lands first.
        return inFight && !firstHitDone
                && (tick - fightStartTick) <= OPENING_MAX_TICKS;
    }

    /** Length of OUR most-recent unbroken combo. Resets to 0 the moment they land a hit. */
    int     comboHits()       { return ourChain; }

    /** Length of THEIR most-recent unbroken combo against us. */
    int     incomingComboHits()    { return theirChain; }

    /** Currently combo'ing them at the threshold level. */
    boolean comboing()        { return ourChain   >= COMBO_MIN_HITS; }

    /** Currently being combo'd at the threshold level. */
    boolean beingCombod()     { return theirChain >= COMBO_MIN_HITS; }

    /** Ticks since we last landed a hit (MAX_VALUE if never). */
    int     ticksSinceOurHit()   { return ourLastHitTick   == Integer.MIN_VALUE ? Integer.MAX_VALUE : tick - ourLastHitTick; }
    int     ticksSinceHitTaken() { return theirLastHitTick == Integer.MIN_VALUE ? Integer.MAX_VALUE : tick - theirLastHitTick; }
    int     longestCombo()       { return ourLongestChain; }
}
