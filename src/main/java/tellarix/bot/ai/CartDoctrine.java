package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;

/**
 * Cart doctrine — when a bot may open a dash-cart on its target, and how
 * much of its own health it must keep to do so.
 *
 * <p>Only bots with the {@link BotSettings.CartDoctrine#GUIDE} doctrine
 * go through the HP-based rules; all others cart unconditionally.
 */
public final class CartDoctrine {
    /**
     * Static-only holder.
     */
    private CartDoctrine() {}

    /** Own-HP threshold for exiting a cart exchange. */
    public static final float EXCHANGE_EXIT_HP = 14f;
    /** Below this own HP, a bot that isn't ahead on HP doesn't cart
     *  (unless a finish or punish reason applies first). */
    public static final float ENTER_EXCHANGE_HP = 18f;
    /** HP gap used by the melee-range and open-gap checks. */
    private static final float GAP_WORTH_CARTING = 4f;
    /** Target at/below this HP is a finish. */
    private static final float FINISH_HP = 8f;
    /** Melee range: already in reach, no cart needed. */
    private static final double MELEE_RANGE = 3.6;

    /** Why this bot may cart right now. {@code NONE} forbids. */
    public enum Reason { FINISH, OPEN_GAP, PUNISH_PEARL, PUNISH_MISS,
        /** Returned for non-guide bots, which cart unconditionally. */
        RELENTLESS, NONE }

    public static boolean isGuideDoctrine(String botName) {
        return EffectiveSettings.of(botName).cartDoctrine()
                == BotSettings.CartDoctrine.GUIDE;
    }

    /**
     * May this bot open a dash-cart on {@code target} this tick?
     *
     * <p>Non-guide bots return {@link Reason#RELENTLESS}. Guide bots fall
     * through the doctrine below. This is only the doctrine half; the
     * own-HP gate is {@link #selfDamageOk}.
     */
    public static Reason shouldCart(ServerPlayer bot, LivingEntity target, double dist,
                                     int sinceTargetPearled, int sinceTargetCartMiss) {
        if (target == null || !target.isAlive()) return Reason.NONE;
        // Every doctrine gate below is for GUIDE bots only.
        if (!isGuideDoctrine(bot.getScoreboardName())) return Reason.RELENTLESS;
        // Both sides count absorption together with health.
        float myHp = bot.getHealth() + bot.getAbsorptionAmount();
        float theirHp = target.getHealth() + target.getAbsorptionAmount();
        // Finish and punish come before the own-HP gates, so a hurt guide bot may still cart for
        // them. selfDamageOk() applies afterwards.
        if (theirHp <= FINISH_HP) return Reason.FINISH;
        // Punish a recent pearl or a recent missed cart by the target.
        if (sinceTargetPearled <= 40) return Reason.PUNISH_PEARL;
        if (sinceTargetCartMiss <= 30) return Reason.PUNISH_MISS;
        // Hurt and not ahead on HP — no cart.
        if (myHp < ENTER_EXCHANGE_HP && myHp <= theirHp) return Reason.NONE;
        // Already in melee range without a clear HP lead — no cart.
        if (dist <= MELEE_RANGE && myHp - theirHp < GAP_WORTH_CARTING) return Reason.NONE;
        // Open only when we're not trailing by more than the gap.
        if (myHp + GAP_WORTH_CARTING >= theirHp) return Reason.OPEN_GAP;
        return Reason.NONE;
    }

    /**
     * Self-damage gate — can our own hearts afford a cart right now?
     * A finish with a totem in the offhand needs 6 HP, everything else 12
     * (health plus absorption).
     */
    public static boolean selfDamageOk(ServerPlayer bot, LivingEntity target, Reason why) {
        float myHp = bot.getHealth() + bot.getAbsorptionAmount();
        // Example: 7 HP with an offhand totem may cart to finish. 7 HP without a totem, or for any
        // other reason, may not, since 12 is needed.
        if (why == Reason.FINISH && hasTotem(bot)) return myHp >= 6f;
        return myHp >= 12f;
    }

    /**
     * HP-graded minimum distance (blocks) to the target for a cart commit:
     * the lower our own HP, the farther away the target must be.
     */
    public static double selfMinDistance(ServerPlayer bot) {
        float myHp = bot.getHealth() + bot.getAbsorptionAmount();
        // Example: 20 HP gives 3.0 blocks, 15 gives 4.0, and 10 gives 5.0.
        if (myHp >= 18f) return 3.0;
        if (myHp >= 12f) return 4.0;
        return 5.0;
    }

    /** Per-reason minimum distance: a FINISH caps it at 4.25 blocks,
     *  other reasons use {@link #selfMinDistance(ServerPlayer)}. */
    public static double selfMinDistance(ServerPlayer bot, Reason why) {
        double d = selfMinDistance(bot);
        // Only ever lowers the distance. Under 12 HP a finish needs 4.25 instead of 5.0, while 3.0
        // and 4.0 stay as they are.
        return why == Reason.FINISH ? Math.min(4.25, d) : d;
    }

    /** Is the bot inside the finish window? Target HP at/below
     *  {@link #FINISH_HP} and a totem in our offhand. */
    public static boolean isFinishWindow(ServerPlayer bot, LivingEntity target) {
        // Does not check the doctrine, so it applies to guide and non-guide bots alike.
        if (target == null || !target.isAlive()) return false;
        float theirHp = target.getHealth() + target.getAbsorptionAmount();
        return theirHp <= FINISH_HP && hasTotem(bot);
    }

    private static boolean hasTotem(ServerPlayer bot) {
        ItemStack off = bot.getOffhandItem();
        // Only the offhand counts; a totem in the main hand or inventory does not.
        return off != null && off.is(Items.TOTEM_OF_UNDYING);
    }
}
