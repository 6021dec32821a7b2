package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

/**
 * Decides when a PvP bot's body should hop while it closes distance.
 *
 * <p>The decision per-tick is:
 * <ol>
 *   <li>If the bot is using an item that isn't a kinetic weapon, do nothing.</li>
 *   <li>The configured bunny-hop mode (OFF / ON / SMART) decides whether
 *       hopping is wanted; with speed-no-jump and Speed II or higher the
 *       bot runs instead.</li>
 *   <li>Airborne → set the "wasAirborne" marker and return.</li>
 *   <li>JUST landed → roll fresh {@link #nextHopDelay} (0..4 ticks) +
 *       {@link #SKIP_CHANCE} (~18%) skip flag.</li>
 *   <li>Sprinting + grounded + not skipped + at least {@link #nextHopDelay}
 *       ticks since landing → emit one jump.
 * </ol>
 */
public final class BunnyHopController {

    /**
     * One generator shared by all bot instances.
     */
    private static final Random RNG = new Random();
    /** Max delay (in ticks) after landing before the bot is allowed to
     *  hop again. Uses {@code RNG.nextInt(MAX_HOP_DELAY + 1)} so values
     *  range [0..4]. */
    private static final int MAX_HOP_DELAY = 4;
    /** Fraction of hop cycles in which the bot SKIPS the hop. */
    private static final double SKIP_CHANCE = 0.18;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private boolean wasAirborne     = false;
    private int     groundTicks     = 0;
    private int     nextHopDelay    = 0;
    private boolean skipThisHop     = false;

    public BunnyHopController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    private void startHopCycle() {
        groundTicks  = 0;
        // Uniform pick in [0..MAX_HOP_DELAY] inclusive.
        nextHopDelay = RNG.nextInt(MAX_HOP_DELAY + 1);
        // Rolled independently of the delay, so each cycle skips with probability 0.18.
        skipThisHop  = RNG.nextDouble() < SKIP_CHANCE;
    }

    /**
     * Whether the bot should run plain sprint instead of hopping: true when
     * the speed-no-jump setting is on and the bot has Speed II or higher.
     */
    public static boolean runsInsteadOfHopping(ServerPlayer bot) {
        if (!EffectiveSettings.of(bot.getScoreboardName()).speedNoJump()) return false;
        MobEffectInstance speed =
                bot.getEffect(MobEffects.SPEED);
        // The amplifier is zero-based, so >= 1 means Speed II or stronger.
        return speed != null && speed.getAmplifier() >= 1;
    }

    /**
     * Decide whether to emit a jump this tick. {@code smartAllowed} is the
     * caller's hop predicate, used under SMART mode; ON and OFF override it.
     * Mutates {@link #wasAirborne}, {@link #groundTicks}, {@link #nextHopDelay}
     * and {@link #skipThisHop} as state rolls forward.
     */
    public void tick(boolean smartAllowed) {
        // Don't hop while using an item, unless it's a kinetic weapon.
        if (bot.isUsingItem()
                && !bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) return;
        // The item-use return above also skips airborne tracking. A landing during item use is
        // picked up on the next tick without it.
        boolean shouldHop = switch (EffectiveSettings.of(bot.getScoreboardName()).bunnyHopMode()) {
            case OFF          -> false;
            case ON           -> true;
            case SMART        -> smartAllowed;
        };
        // Overrides every mode, ON included.
        if (runsInsteadOfHopping(bot)) shouldHop = false;
        if (!bot.onGround()) {
            wasAirborne = true;
            return;
        }
        // Initial state is delay 0 and no skip, so the first grounded tick may hop before any
        // cycle has been rolled.
        if (wasAirborne) {
            wasAirborne = false;
            startHopCycle();
        }
        groundTicks++;
        // groundTicks includes this tick. Delay 0 or 1 allows a hop on the first grounded tick,
        // delay 3 on the third.
        if (groundTicks >= nextHopDelay) {
            if (shouldHop && bot.isSprinting() && !skipThisHop) {
                // Nothing is rerolled after a jump, so jumpOnce is issued every grounded tick
                // until the bot leaves the ground.
                BotCommands.jumpOnce(server, bot.getScoreboardName());
            } else {
                // Rolled a skip or hopping isn't wanted — reroll immediately.
                startHopCycle();
            }
        }
    }
}
