package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;

/**
 * Stun slam: an axe hit on a blocking target, followed by a mace smash.
 *
 * Driven stepwise since the smash needs a delay: the axe hits first, then the mace is selected and the smash
 * lands on a later tick, but only while the bot is airborne with enough fall distance.
 */
public final class StunSlam {
    /** Outcome of one combat tick. Call {@link #tick} every combat tick until it returns a non-HOLD result. */
    public enum Result { HOLD, SMASHED, PLAIN }

    private int step = 0;                 // 0 idle, 1 axe placed (awaiting mace swap), 2 mace selected (awaiting smash)
    private long pendingTick = -1L;       // world tick when the next step may fire

    /** Abort if the target changes, or once more than STALE_TICKS have passed beyond the pending step. */
    private static final int STALE_TICKS = 2;

    private int targetId = -1;           // target the slam is anchored to

    /**
     * Drive one combat tick. Returns {@link Result#HOLD} while mid-combo so the caller does NOT run its own attack over it;
     * {@link Result#SMASHED} on the final smash; {@link Result#PLAIN} when the stun slam isn't applicable.
     *
     * @param bot the running bot.
     * @param target current target.
     * @param axeSlot hotbar slot of the axe, or -1 if not carrying one.
     * @param maceSlot hotbar slot of the mace, or -1 if not carrying one. Without a mace there is no smash so this returns PLAIN.
     * @param variant which smash variant to execute.
     * @param enabled whether a new combo may be started.
     * @param effs per bot effective settings gating the chance roll.
     */
    public Result tick(ServerPlayer bot, LivingEntity target, int axeSlot, int maceSlot, TechniqueConfig.StunSlamVariant variant, boolean enabled, EffectiveSettings effs) {
        // A missing mace or a dead or null target also cancels a combo already in progress.
        if (target == null || !target.isAlive() || maceSlot < 0) { reset(); return Result.PLAIN; }
        long now = bot.level().getGameTime();
        // a target change or an overdue step drops the running combo.
        if (step > 0 && (target.getId() != targetId || now > pendingTick + STALE_TICKS)) reset();

        if (step > 0) {
            if (now < pendingTick) return Result.HOLD;
            // Reached only when now lies between pendingTick and pendingTick + STALE_TICKS.
            return advance(bot, target, axeSlot, maceSlot, variant);
        }

        // a new combo starts only when enabled and there is an axe.
        if (!enabled || axeSlot < 0) return Result.PLAIN;
        if (!target.isBlocking()) return Result.PLAIN;   // no shield up, nothing to stun
        // This returns HOLD, not PLAIN, so the caller doesn't attack into the hurt window. No roll
        // is spent on this tick.
        if (target.invulnerableTime > 10) return Result.HOLD;         // target still in its hurt window: wait

        // The chance is only rolled on ticks where the target is blocking and out of its hurt
        // window.
        if (!effs.rollStunSlamChanceOnly()) return Result.PLAIN;     // roll missed this tick

        if (variant == TechniqueConfig.StunSlamVariant.LEGACY_1TICK) {
            // Legacy: axe then mace in the same tick.
            SwapEngine.syncedAttack(bot, axeSlot, target);
            SwapEngine.syncedAttack(bot, maceSlot, target);
            reset();
            return Result.SMASHED;
        }
        // other variants: axe hit now, then stage step 1
        SwapEngine.syncedAttack(bot, axeSlot, target);
        // Anchoring happens only for the staged variants. LEGACY_1TICK has already reset and
        // returned.
        targetId = target.getId();
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            InventoryUtils.select(bot.getInventory(), maceSlot);
            step = 1;
            pendingTick = now + 1;    // mace selected now, smash next tick
        } else {
            step = 1;
            // The axe hits at tick now, the mace is selected at now + 2, and the smash lands at
            // now + 3.
            pendingTick = now + 2;    // swap to the mace in 2 ticks, smash the tick after
        }
        return Result.HOLD;
    }

    /** Advance one step once its tick has come. */
    private Result advance(ServerPlayer bot, LivingEntity target, int axeSlot, int maceSlot, TechniqueConfig.StunSlamVariant variant) {
        long now = bot.level().getGameTime();
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            // mace already selected: smash now.
            reset();
            // Reset happens before the fall check, so a failed smash ends the combo with PLAIN
            // after the axe hit has already landed.
            if (bot.onGround() || bot.fallDistance <= 1.5) return Result.PLAIN;   // not falling far enough to smash
            SwapEngine.syncedAttack(bot, maceSlot, target);
            return Result.SMASHED;
        }
        switch (step) {
            case 1:
                // swap to the mace and sync it.
                InventoryUtils.select(bot.getInventory(), maceSlot);
                EquipmentSync.syncNow(bot);
                step = 2;                 // mace staged, smash next tick
                pendingTick = now + 1;
                return Result.HOLD;
            // Step 2 is the only other value reached here.
            default:
                reset();
                if (bot.onGround() || bot.fallDistance <= 1.5) return Result.PLAIN;   // not falling far enough to smash
                SwapEngine.syncedAttack(bot, maceSlot, target);
                return Result.SMASHED;
        }
    }

    public boolean isRunning() { return step > 0; }

    public void reset() {
        step = 0;
        pendingTick = -1L;
        targetId = -1;
    }
}
