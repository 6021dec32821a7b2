package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;

/**
 * Per-tick axe opener logic. Owns the shield-reaction delay and the
 * post-disable punish window so that state stays together.
 *
 * <p>Lifecycle: call one of the tick methods each tick, then read the flags.
 * Call {@link #onDisableSwung} once you commit to actually swing the axe;
 * call {@link #tickWindows} every tick to decay the punish timer.
 */
public final class AxeController {

    /** Length in ticks of the punish window after an axe disable swing. */
    private static final int SHIELD_PUNISH_TICKS = 30;

    /** Single source of randomness for stochastic attack decisions. */
    private static final Random RNG = new Random();

    private final ServerPlayer bot;
    /** Settings are looked up by name each time so changes take effect
     *  without re-instantiating the controller. */
    private final String botName;

    /** -1 sentinel = "not tracking", ≥0 = ticks remaining. */
    private int shieldReactionCountdown = -1;
    /** Counts down once we swing at the shield. */
    private int shieldPunishWindow = 0;

    public AxeController(final ServerPlayer bot) {
        this.bot = bot;
        this.botName = bot.getScoreboardName();
    }

    /**
     * Drives the shield-reaction timer. Returns true once the bot
     * "notices" an active shield and should swing the axe.
     *
     * <p>The timer is reset whenever the target stops blocking, so the next
     * raise gets a fresh human-pause.
     */
    public boolean tickSeesShield(final LivingEntity target) {
        // A null target counts as not blocking and clears the countdown.
        final boolean targetBlocking = target != null && target.isBlocking();
        if (!targetBlocking) {
            // Target stopped blocking - reset so the next raise gets a fresh pause.
            shieldReactionCountdown = -1;
        } else if (shieldReactionCountdown < 0) {
            // The first blocking tick only rolls the delay and does not decrement it. A roll of 0
            // reports the shield on that same tick.
            shieldReactionCountdown = rollShieldReactionDelay();
        } else if (shieldReactionCountdown > 0) {
            shieldReactionCountdown--;
        }
        // Once the countdown reaches 0, this stays true on every tick the target keeps blocking.
        return targetBlocking && shieldReactionCountdown == 0;
    }

    /** Decays the punish-disable timer. Call at the end of each tick. */
    public void tickWindows() {
        if (shieldPunishWindow > 0) shieldPunishWindow--;
    }

    /** True once the axe has charged enough to justify breaking a shield. */
    public boolean shouldDisableNow(final float charge, final EffectiveSettings es) {
        // The difficulty threshold is cast to float before comparing, so equal values pass.
        return charge >= (float) es.difficultyParams().shieldDisableCharge;
    }

    /** True if the reaction delay has elapsed and the bot "sees" the shield. */
    public boolean seesShieldNow() {
        return shieldReactionCountdown == 0;
    }

    /** Call when the axe actually has committed to disabling a shield. */
    public void onDisableSwung() {
        // Restarts the full 30-tick window, even if one is already running.
        shieldPunishWindow = SHIELD_PUNISH_TICKS;
    }

    public boolean punishActive() {
        return shieldPunishWindow > 0;
    }

    /** Clear timers - call on combat disengage. */
    public void reset() {
        shieldReactionCountdown = -1;
        shieldPunishWindow = 0;
    }

    /** Roll the per-raise reaction delay, scaled to difficulty. */
    private int rollShieldReactionDelay() {
        return EffectiveSettings.of(botName).difficultyParams().rollShieldReactionTicks(RNG);
    }
}
