/*
 * tick() runs once per tick. It first notices a fresh shield disable and, with fastShieldCooldown,
 * shortens it; then it raises or lowers the offhand shield from the bait and block-hit counters
 * and counts them down. requestBait and requestBlockhit only set counters, so they take effect on
 * the next tick() call. The raised flag ties lowering to raising, so a shield held up by other
 * code is left alone.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;

/**
 * Melee use of the OFFHAND shield. The shield is raised (the offhand held in use) while a
 * bait or a block-hit window asks for it and lowered (use released) otherwise:
 * <ul>
 *   <li>bait: held a few ticks while our swing recharges and the opponent's is ready;</li>
 *   <li>block-hit: after each swing, held until the next swing is charged and the target is in
 *       reach, or until the window runs out;</li>
 *   <li>sacrifice: kept down near an axe holder, so the axe has no shield to disable.</li>
 * </ul>
 * Only a shield this controller raised is ever lowered by it.
 */
public final class ShieldController {

    /** Our charge at which a block-hit lowers the shield for the next swing. */
    private static final float SWING_READY_CHARGE = 0.9f;
    /** Disable cooldown with the fastshield setting: 2.5 s instead of 5 s. */
    private static final int FAST_DISABLE_TICKS = 50;

    private final ServerPlayer bot;
    private final String botName;

    private int baitTicks = 0;
    private int blockhitTicks = 0;
    private boolean sacrifice = false;
    /** True while the offhand use in progress was started here. */
    private boolean raised = false;
    /**
     * The disabled state from the previous tick, so the short cooldown is applied once, on the
     * tick the disable begins.
     */
    private boolean wasDisabled = false;

    public ShieldController(ServerPlayer bot) {
        this.bot = bot;
        this.botName = bot.getScoreboardName();
    }

    /** Hold the shield for {@code ticks} ticks. */
    public void requestBait(int ticks) {
        // The longer of two overlapping baits is kept: asking for 5 while 3 remain gives 5, and
        // asking for 2 leaves 3.
        baitTicks = Math.max(baitTicks, ticks);
    }

    /** Open a block-hit window of {@code windowTicks} after a swing. */
    public void requestBlockhit(int windowTicks) {
        // Unlike a bait, a new window replaces the old one, even when it is shorter.
        blockhitTicks = windowTicks;
    }

    /** While set, the shield stays down and new requests are dropped. */
    public void setSacrifice(boolean sacrifice) {
        this.sacrifice = sacrifice;
    }

    /** Raise or lower the shield for this tick. */
    public void tick(LivingEntity target, boolean shieldAvail) {
        EffectiveSettings es = EffectiveSettings.of(botName);
        ItemStack off = bot.getOffhandItem();
        // A shield in the offhand that is on item cooldown counts as disabled.
        boolean disabled = off.is(Items.SHIELD) && bot.getCooldowns().isOnCooldown(off);
        // fastshield: an axe disable just landed on our shield; cut its cooldown to 2.5 s.
        if (disabled && !wasDisabled && es.fastShieldCooldown()) {
            bot.getCooldowns().addCooldown(off, FAST_DISABLE_TICKS);
        }
        wasDisabled = disabled;

        // Any of these also drops pending requests, so a bait asked for during sacrifice is lost
        // rather than deferred.
        if (!shieldAvail || disabled || sacrifice) {
            reset();
            return;
        }
        // A block-hit ends as soon as the next swing is charged and the target is in reach.
        if (blockhitTicks > 0 && bot.getAttackStrengthScale(0.0f) >= SWING_READY_CHARGE
                && target != null && bot.distanceTo(target) <= es.attackRange()) {
            blockhitTicks = 0;
        }
        if (baitTicks > 0 || blockhitTicks > 0) raise();
        else lower();
        // Counters drop after the raise, so a bait of 3 keeps the shield up for three tick()
        // calls.
        if (baitTicks > 0) baitTicks--;
        if (blockhitTicks > 0) blockhitTicks--;
    }

    /** True while the offhand shield is held up. */
    public boolean isBlocking() {
        return raised && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD);
    }

    /** Drop every request and lower the shield if it was raised here. */
    public void reset() {
        baitTicks = 0;
        blockhitTicks = 0;
        lower();
    }

    private void raise() {
        if (isBlocking()) return;
        // Another item in use (eating, a drawn bow) is never cut off to block.
        if (bot.isUsingItem()) return;
        bot.startUsingItem(InteractionHand.OFF_HAND);
        raised = true;
    }

    private void lower() {
        // raised is cleared even when not blocking, so a later lower never stops a use that was
        // started elsewhere.
        if (isBlocking()) bot.stopUsingItem();
        raised = false;
    }
}
