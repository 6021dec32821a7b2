package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;
import tellarix.util.VexLog;

/**
 * Owns the bot's heal session from start to finish: the start gate, the
 * optional retreat movement, the eat loop and the exit conditions.
 *
 * <p>A session starts on low HP, low hunger, a requested sync heal, or a
 * top-up while the target is far away. It ends when HP reaches
 * {@link #safeHp()} (or hunger rises above {@link #HUNGER_EAT_THRESHOLD} for a
 * hunger-only heal), after a single item in one-gap mode, on timeout, when
 * food runs out, or when aborted from outside. Some exits set a re-entry
 * cooldown that blocks the start gate for a while.
 */
public final class HealingController {

    /** Default low-HP threshold; the effective one comes from {@link #lowHpThreshold()}. */
    private static final float LOW_HP = 10.0f;
    /** Minimum HP at which a heal session ends; see {@link #safeHp()}. */
    private static final float SAFE_HP = 14.0f;
    /** Hunger at or below which the bot heals regardless of HP. */
    private static final int HUNGER_EAT_THRESHOLD = 10;
    /** Hunger at or below which the bot counts as starving. */
    private static final int STARVING_LEVEL = 6;
    private static final int HUNGER_FULL_THRESHOLD = 16;

    /** While set, the heal thresholds are raised by 4 HP. */
    private boolean shieldBroken = false;

    /** Distance beyond which a retreating bot no longer flees. */
    private static final double RETREAT_SAFE_DIST = 12.0;
    private static final int FORCE_CONSUME_TICKS = 40;
    private static final int EAT_TIMEOUT = 80;
    private static final int EAT_COOLDOWN_TICKS = 20;
    /** Upper bound on the length of a heal session. */
    private static final int MAX_HEAL_TICKS = 400;

    /**
     * Takes effect on the next threshold read, including the exit check of a running session.
     */
    public void setShieldBroken(boolean v) { this.shieldBroken = v; }

    /** Retreat threshold from the settings (hearts to HP) plus the shield-broken bonus. */
    private float lowHpThreshold() {
        // Example: 5 hearts give 10 HP, or 14 HP while the shield is broken. This is read on every
        // call, so settings and shield changes apply mid-session.
        return (float) (EffectiveSettings.of(botName).retreatHealthHearts() * 2.0) + shieldBrokenBonus();
    }

    private float safeHp() {
        // Ends at least 4 HP above the low threshold, and never below 14. Example: 6 retreat
        // hearts give a threshold of 12 and a safe HP of 16; with the shield broken, 16 and 20.
        return Math.max(SAFE_HP, lowHpThreshold() + 4.0f);
    }

    private float shieldBrokenBonus() {
        return shieldBroken ? 4.0f : 0.0f;
    }
    /** Jitter for eating particles and sounds. */
    private static final Random RNG = new Random();

    // ── Bot + server refs ──────────────────────────────────────────────────
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    // ── In-heal state ──────────────────────────────────────────────────────
    /** True between {@link #enterHealing} and {@link #exitHealing}. */
    private boolean isHealing = false;
    /** True when the session was started for hunger only; it ends once
     *  hunger is above {@link #HUNGER_EAT_THRESHOLD}. */
    private boolean hungerOnlyHeal = false;
    /** True for a single-item heal: the session ends as soon as one food
     *  item has been consumed. */
    private boolean oneGapMode = false;
    /** True while we walk away from the active target during the heal. */
    private boolean retreatEnabled = false;
    /** Ticks since {@link #enterHealing} — bounded by {@link #MAX_HEAL_TICKS}. */
    private int healTicks = 0;
    /** Slot currently being eaten from; -1 when idle. */
    private int eatingSlot = -1;
    /** Eat-tick counter on the current eating item; reset on each item change. */
    private int eatingTicks = 0;
    /** Stack size when eating began; a drop means the item was consumed. */
    private int eatingStartCount = 0;
    /** Ticks before a new heal session may start. */
    private int reentryCd = 0;
    /** Whether the current item has already been force-consumed. */
    private boolean forceConsumed = false;
    /** Ticks to wait between consecutive eats. */
    private int eatCooldownLeft = 0;

    public HealingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isHealing() { return isHealing; }

    /** Requests a heal on the next tick; the flag is consumed by {@link #tick}. */
    public void requestSyncHeal() { this.syncHealRequested = true; }

    /** True when the bot's hunger is at or below {@link #STARVING_LEVEL}. */
    public boolean starving() { return bot.getFoodData().getFoodLevel() <= STARVING_LEVEL; }

    // ── Healing tunables ──────────────────────────────────────────────────
    /** One-tick heal request set via {@link #requestSyncHeal()}. */
    private boolean syncHealRequested = false;

    /** Maximum fall height accepted when moving during a heal. */
    private static final int SAFE_DROP = 4;
    /** While retreating from a fleeing target, pursue it only when farther than
     *  {@code PURSUE_HOLD_DIST}; closer than that, hold position. */
    private static final double PURSUE_HOLD_DIST = 6.0;
    private static final double PURSUE_FAR_DIST = 12.0;
    /** Ticks the target must keep moving away before the bot pursues it. */
    private static final int FLEE_CONFIRM_TICKS = 4;

    // ── Start gate ─────────────────────────────────────────────────────────

    public boolean isRetreating() { return isHealing; }

    public void abortHealing() { exitHealing(); }

    /** Ends the heal session and blocks a new one for at least {@code ticks}. */
    public void forceAbortWithLockout(int ticks) {
        // Math.max keeps a longer lockout that is already running from being shortened.
        reentryCd = Math.max(reentryCd, ticks);
        exitHealing();
    }

    /**
     * Per-server-tick gate + lifecycle. Starts a heal session when the gate
     * fires and ends it when an exit condition is met.
     *
     * @return true if we're healing this tick
     */
    public boolean tick(boolean inCombat, LivingEntity target, boolean crystalling) {
        float hp = bot.getHealth();
        int foodLevel = bot.getFoodData().getFoodLevel();
        // Consume the sync flag so it never lingers into later ticks.
        boolean syncReq = syncHealRequested;
        // The flag is cleared before any early return. A request made on a tick where the gate
        // bails out is lost, not deferred.
        syncHealRequested = false;
        // Gap-buy cooldown counts down every tick, whether or not a session runs.
        if (gapBuyCooldown > 0) gapBuyCooldown--;

        // While crystalling with a totem available, don't heal unless starving.
        if (crystalling && countTotems() >= 1 && !starving()) {
            if (isHealing) exitHealing();
            return false;
        }

        // ── Start gate (only if not currently healing) ──
        if (reentryCd > 0) reentryCd--;
        if (!isHealing) {
            // The re-entry lockout is ignored at very low HP or when starving.
            if (reentryCd > 0 && hp > 6.0f && !starving()) return false;
            // Far behind the target on HP: heal earlier. Ahead: a single quick heal.
            float thresholdBoost = 0f;
            boolean aheadOnHp = false;
            if (target != null && target.isAlive()) {
                float targetHp = target.getHealth();
                // Example: at 8 HP against a 14 HP target the boost applies, so a 10 HP threshold
                // becomes 12.
                if (hp + 4 < targetHp) thresholdBoost = 2f;
                else if (hp > targetHp + 2) aheadOnHp = true;
            }
            boolean lowHp = hp <= (lowHpThreshold() + thresholdBoost);
            boolean lowHunger = foodLevel <= HUNGER_EAT_THRESHOLD;
            // A sync request only counts when more than 2 HP is missing.
            boolean sync = syncReq && hp < bot.getMaxHealth() - 2;
            // Keep fighting a nearly dead target unless our own HP or hunger is critical.
            if (target != null && target.isAlive() && target.getHealth() <= 4.0f && hp > 6.0f && !lowHunger) {
                return false;
            }
            // Top up while the target is far away and we are missing some HP.
            boolean distanceHeal = !lowHp && !lowHunger && !sync && target != null
                    && target.isAlive() && bot.distanceTo(target) >= 10.0d
                    && hp <= (bot.getMaxHealth() - 4f);
            if (lowHp || lowHunger || sync || distanceHeal) {
                // A hunger-only session exits on hunger, not HP, and prefers regular food to
                // golden apples.
                boolean hungerOnly = lowHunger && !lowHp && !sync;

                int slot = hungerOnly ? findBestRegularFood(-1) : findBestFood();
                if (hungerOnly && slot < 0) {
                      // No regular food: fall back to golden apples.
                      slot = findBestFood();
                }
                // With no food, no session starts and no lockout is set, so the gate is retried on
                // the next tick.
                if (slot >= 0) {
                    boolean retreat = lowHp
                            && EffectiveSettings.of(botName).retreat()
                            && inCombat;
                    hungerOnlyHeal = hungerOnly;
                    // Ahead on HP, far from the target, or a sync heal already at safe HP: one
                    // item, then back to fighting.
                    oneGapMode = (aheadOnHp || distanceHeal || (sync && hp >= safeHp())) && !hungerOnly;
                    // The bot only flees on a real low-HP retreat. Ahead-on-HP and distance heals
                    // eat in place.
                    boolean flee = retreat && !aheadOnHp && !distanceHeal;
                    // buyHealingGap may throw a pearl, place a web or attack before the session
                    // starts.
                    if (flee
                            && !EffectiveSettings.of(botName).retreatOrdered()
                            && EffectiveSettings.of(botName).healingMode() == BotSettings.HealingMode.ADVANCED
                            && target != null
                            && buyHealingGap(target)) {
                        // A gap was bought (or already exists), so eat in place.
                        flee = false;
                    }
                    enterHealing(slot, flee);
                }
            }
        }

        if (!isHealing) return false;

        // ── In-heal exit criteria ──
        healTicks++;
        // Uses HP and hunger read at the start of this tick, before this tick's eating.
        if (hungerOnlyHeal ? foodLevel > HUNGER_EAT_THRESHOLD : (!oneGapMode && hp >= safeHp())) {
            exitHealing();
            return false;
        }
        // The session runs at most 401 ticks; after a timeout a new one waits for the 60-tick
        // lockout.
        if (healTicks > MAX_HEAL_TICKS) {
            TellaRix.LOGGER.warn("[TellaRix] '{}' heal timed out.", botName);
            reentryCd = 60;
            exitHealing();
            return false;
        }

        // Movement is decided before eating so each tick's yaw and move commands are set before
        // the item use.
        tickRetreat(target);
        tickEating();

        return isHealing;
    }

    /** Resets the controller, ending any heal session. */
    public void reset() { exitHealing(); }

    // ── Retreat ────────────────────────────────────────────────────────────

    /** Totem count in main inventory, armor and offhand. */
    private int countTotems() {
        Inventory inv = bot.getInventory();
        int count = 0;
        // Slots 0-40: main inventory 0-35, armor 36-39, offhand 40. Counts slots holding a totem,
        // not the items in them.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(Items.TOTEM_OF_UNDYING)) count++;
        }
        return count;
    }

    /**
     * Retreat movement during a heal. Without retreat or target the bot stands
     * still. Otherwise it flees from a close target; once the target is farther
     * than {@link #RETREAT_SAFE_DIST} or has been moving away for
     * {@link #FLEE_CONFIRM_TICKS} ticks, the bot pursues it beyond
     * {@link #PURSUE_HOLD_DIST} and holds position closer than that.
     */
    private void tickRetreat(LivingEntity target) {
        if (!retreatEnabled || target == null) {
            BotCommands.stopMoving(server, botName);
            clearSprint();
            return;
        }
        if (isTargetFleeing(target)) targetFleeingTicks++;
        else targetFleeingTicks = 0;
        double dist = bot.distanceTo(target);
        boolean farAway = dist > RETREAT_SAFE_DIST;
        // Not far away and the target not yet confirmed fleeing. Only at exactly 12 blocks does
        // the bot stand still here; closer, it flees.
        if (!farAway && targetFleeingTicks < FLEE_CONFIRM_TICKS) {
            if (dist >= RETREAT_SAFE_DIST) {
                BotCommands.stopMoving(server, botName);
                clearSprint();
            } else {
                fleeFrom(target);
            }
            return;
        }
        // Reached when beyond 12 blocks or once the target has fled for 4 ticks.
        if (dist > PURSUE_HOLD_DIST) {
            pursueToward(target);
        } else {
            BotCommands.stopMoving(server, botName);
            clearSprint();
        }
    }

    /** Consecutive ticks the target has been moving away from us. */
    private int targetFleeingTicks = 0;

    /** True when the target's velocity points away from us with real speed. */
    private boolean isTargetFleeing(LivingEntity target) {
        Vec3 v = target.getDeltaMovement();
        double speed = Math.hypot(v.x, v.z);
        // Below 0.08 blocks per tick of horizontal speed, the target counts as standing still.
        if (speed < 0.08) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        // Guards the division below when both stand at the same x/z.
        if (len < 0.01) return false;
        // dot > 0.5 -> fleeing within ~60 degrees of directly away
        return (v.x * dx + v.z * dz) / (speed * len) > 0.5;
    }

    /** Walk toward {@code target} without sprinting; stops at dangerous drops. */
    private void pursueToward(LivingEntity target) {
        clearSprint();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // Minecraft yaw: 0 faces +Z. Example: a target straight along +X gives dx=1, dz=0 and yaw
        // -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        // The drop check comes after turning, so the bot still faces the target when it stops.
        if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) {
            BotCommands.stopMoving(server, botName); return;
        }
        maybeStepJump(yaw);
        BotCommands.moveForward(server, botName);
    }

    /** Flee yaw offsets, tried in order: straight away first, then widening symmetric search. */
    private static final float[] FLEE_OFFSETS = {0, 25, -25, 50, -50, 75, -75, 105, -105, 135, -135};

    /**
     * Walk away from the threat, picking the first open direction among the
     * {@link #FLEE_OFFSETS}. If all are blocked, stand still and jump.
     */
    private void fleeFrom(LivingEntity threat) {
        clearSprint();
        double awayX = bot.getX() - threat.getX(), awayZ = bot.getZ() - threat.getZ();
        float idealYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));
        float chosenYaw = idealYaw;
        boolean foundOpen = false;
        for (float off : FLEE_OFFSETS) {
            float yaw = idealYaw + off;
            if (isDirectionOpen(yaw)) { chosenYaw = yaw; foundOpen = true; break; }
        }
        bot.setYRot(chosenYaw);
        bot.yHeadRot = chosenYaw;
        // Every direction blocked: jump in place, when on the ground, and stop moving.
        if (!foundOpen) {
            if (bot.onGround()) {
                BotCommands.jumpOnce(server, botName);
            }
            BotCommands.stopMoving(server, botName);
            return;
        }
        maybeStepJump(chosenYaw);
        BotCommands.moveForward(server, botName);
    }

    // ── Movement helpers ───────────────────────────────────────────────────

    /** true if a direction at {@code yaw} is walkable or a 1-high step. */
    private boolean isDirectionOpen(float yaw) {
        double rad = Math.toRadians(yaw);
        // Unit step along the yaw, so the checks below look one block ahead.
        double dx = -Math.sin(rad), dz = Math.cos(rad);
        // Never accept a flee direction with a dangerous drop.
        if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) return false;
        Level level = bot.level();
        BlockPos feet = BlockPos.containing(bot.getX() + dx, bot.getY(), bot.getZ() + dz);
        BlockPos head = feet.above();
        BlockPos above = feet.above(2);
        boolean feetBlocked = isSolid(level, feet), headBlocked = isSolid(level, head);
        if (!feetBlocked && !headBlocked) return true;           // open — walk
        // A step needs its top block and the two blocks above it clear, or the jump would hit a
        // ceiling.
        if (feetBlocked && !headBlocked && !isSolid(level, above)) return true; // 1-high — jump
        return false;                                            // 2+-high or tunnel ceiling — blocked
    }

    /** Jump if there's a 1-high obstacle ahead (feet block, head clear). */
    private void maybeStepJump(float yaw) {
        if (!bot.onGround()) return;
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad), dz = Math.cos(rad);
        Level level = bot.level();
        BlockPos feet = BlockPos.containing(bot.getX() + dx, bot.getY(), bot.getZ() + dz);
        if (isSolid(level, feet) && !isSolid(level, feet.above())) {
            BotCommands.jumpOnce(server, botName);
        }
    }

    private static boolean isSolid(Level level, BlockPos pos) {
        // Any non-empty collision shape counts as solid, including slabs and fences. Blocks
        // without collision count as open.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Clear sprint on the entity and in the bot's command state. */
    private void clearSprint() {
        bot.setSprinting(false);
        // Both are cleared, so neither the entity nor the command state keeps sprinting.
        BotCommands.setSprinting(server, botName, false);
    }

    // ── Eat loop ───────────────────────────────────────────────────────────

    private void tickEating() {
        Inventory inv = bot.getInventory();
        // Re-select the eating slot every tick in case the selection changed.
        if (eatingSlot >= 0 && eatingSlot < 9) {
            InventoryUtils.select(inv, eatingSlot);
        }
        ItemStack held = inv.getSelectedItem();
        // The item counts as consumed once it is no longer food or the stack shrank.
        boolean consumedOne = eatingSlot >= 0
                && (!isFoodItem(held) || held.getCount() < eatingStartCount);
        if (consumedOne) {
            playFinishEatSounds();
            stopEatAction();
            // A one-gap heal ends after a single item.
            if (oneGapMode) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' one-gap heal done \u2014 back to pressure.", botName);
                exitHealing();
                return;
            }
            // End early if the active effects are expected to bring HP to safeHp().
            float predictedHp = predictHpFromEffects();
            if (predictedHp >= safeHp()) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' food consumed, predicted hp={} \u2014 re-engaging.",
                        botName, predictedHp);
                exitHealing();
                return;
            }
            // eatingSlot is now -1, so the next item is picked once the 20-tick cooldown ends.
            eatCooldownLeft = EAT_COOLDOWN_TICKS;
            return;
        }

        // ── Between-eats cooldown ──
        if (eatCooldownLeft > 0) {
            eatCooldownLeft--;
            return;
        }

        // ── Nothing being eaten: pick the next food item. ──
        if (eatingSlot < 0) {
            int next = hungerOnlyHeal ? findBestRegularFood(-1) : findBestFood();
            if (hungerOnlyHeal && next < 0) next = findBestFood();
            if (next < 0) {
                // Out of food: end the session and cool down for 5 s.
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' out of food (hp={}).", botName, bot.getHealth());
                reentryCd = 100;
                exitHealing();
                return;
            }
            beginEatSlot(next, inv);
            return;
        }

        // ── Mid-eat: visuals + safety. ──
        eatingTicks++;

        // Eating particles and sound every 4 ticks, using the held item's texture.
        if (eatingTicks % 4 == 0 && !held.isEmpty()
                && bot.level() instanceof ServerLevel sl) {
            // The particle gets a copy, not the held stack itself.
            ItemStack particleStack = held.copy();
            ItemParticleOption particle = McCompat.itemParticle(particleStack);
            sl.sendParticles(particle,
                    bot.getX() + (RNG.nextDouble() - 0.5d) * 0.3d,
                    bot.getEyeY() - 0.15d,
                    bot.getZ() + (RNG.nextDouble() - 0.5d) * 0.3d,
                    3,
                    0.05d, 0.05d, 0.05d,
                    0.05d);
            float eatVol = 0.5f + (float) (RNG.nextDouble() * 0.5d);
            float eatPitch = 0.8f + (float) (RNG.nextDouble() * 0.4f);
            sl.playSound(null,
                    bot.getX(), bot.getY(), bot.getZ(),
                    SoundEvents.GENERIC_EAT,
                    SoundSource.PLAYERS,
                    eatVol, eatPitch);
        }

        // Hard timeout: eating too long without consumption; try another food item.
        if (eatingTicks > EAT_TIMEOUT) {
            TellaRix.LOGGER.warn("[TellaRix] '{}' eat hard-timeout on {}.",
                    botName, held.getHoverName().getString());
            int stuck = eatingSlot;
            stopEatAction();
            // Skip the failed slot in the next pick.
            int alt = findBestFoodExcl(stuck);
            if (alt < 0) {
                reentryCd = 60;
                exitHealing();
                return;
            }
            beginEatSlot(alt, inv);
            return;
        }

        // If vanilla eating hasn't completed after 40 ticks, consume the item directly.
        if (eatingTicks >= FORCE_CONSUME_TICKS && !forceConsumed) {
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consuming {} (vanilla didn't eat).",
                    botName, held.getHoverName().getString());
            forceConsumeFood(held, inv);
            forceConsumed = true;
            return;
        }

        // (Re)start using the item if it isn't in use.
        if (!bot.isUsingItem()) {
            bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
        }
        if (!bot.isUsingItem()) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }

    }

    /**
     * Force-consume food via {@code finishUsingItem}; if that throws, apply
     * its nutrition directly and shrink the stack.
     */
    private void forceConsumeFood(ItemStack food, Inventory inv) {
        FoodProperties fp = food.get(DataComponents.FOOD);
        // Items without food properties are left alone.
        if (fp == null) return;

        try {
            food.finishUsingItem(bot.level(), bot);
        } catch (Exception e) {
            // Only the food data and the stack change here; effects the item would give on
            // consumption are not applied.
            bot.getFoodData().eat(fp);
            food.shrink(1);
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed (fallback shrink).", botName);
        }
        playFinishEatSounds();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed food (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    // ── HP prediction ──────────────────────────────────────────────────────

    private float predictHpFromEffects() {
        float hp = bot.getHealth();
        int hunger = bot.getFoodData().getFoodLevel();
        float sat = bot.getFoodData().getSaturationLevel();

        // Saturation-based regen only kicks in at hunger>=18.
        if (hunger >= 18 && sat > 0) {
            hp += Math.min(sat, bot.getMaxHealth() - hp);
        }
        // Regeneration effect: one heal every 50 / (amplifier + 1) ticks for the remaining duration.
        MobEffectInstance regen = bot.getEffect(MobEffects.REGENERATION);
        if (regen != null) {
            int ticks = regen.getDuration();
            int amplifier = regen.getAmplifier();
            // Example: amplifier 0 heals every 50 ticks, amplifier 1 every 25, amplifier 2 every
            // 16. Regen II with 100 ticks left adds 4 HP. Amplifiers of 50 or more give interval
            // 1.
            int interval = Math.max(1, 50 / (amplifier + 1));
            float heals = (float) ticks / interval;
            hp += heals;
        }
        float absorption = bot.getAbsorptionAmount();
        hp += absorption;
        // The cap includes absorption, so absorption alone can lift the prediction above max
        // health.
        return Math.min(bot.getMaxHealth() + absorption, hp);
    }

    private float predictHpAfterEating(ItemStack food) {
        float hp = bot.getHealth();
        if (food.isEmpty()) return hp;
        FoodProperties fp = food.get(DataComponents.FOOD);
        if (fp == null) return hp;
        int curHunger = bot.getFoodData().getFoodLevel();
        float curSat = bot.getFoodData().getSaturationLevel();
        int newHunger = Math.min(20, curHunger + fp.nutrition());
        float newSat = Math.min(newHunger, curSat + fp.saturation());
        // Saturation feeds regen at hunger>=18.
        if (newHunger >= 18 && newSat > 0) {
            hp += newSat;  // approximate
        }
        // Golden apples: fixed estimates for absorption and regeneration.
        if (food.is(Items.GOLDEN_APPLE)) {
            hp += 4.0f;  // absorption
            hp += 4.0f;  // regen (simplified)
        } else if (food.is(Items.ENCHANTED_GOLDEN_APPLE)) {
            hp += 20.0f;
            hp += 8.0f;
        }
        return Math.min(bot.getMaxHealth() + 16.0f, hp);
    }

    // ── Slot selection ─────────────────────────────────────────────────────

    private void beginEatSlot(int slot, Inventory inv) {
        if (slot >= 9) {
            // Food outside the hotbar is moved into it first.
            slot = moveToHotbar(slot, inv);
        }
        eatingSlot = slot;
        eatingTicks = 0;
        // Baseline for the consumed check, taken after any move to the hotbar.
        eatingStartCount = inv.getItem(slot).getCount();
        forceConsumed = false;
        InventoryUtils.select(inv, slot);
        // Cancel any previous item use before starting to eat.
        if (bot.isUsingItem()) bot.stopUsingItem();
        ItemStack food = inv.getSelectedItem();
        bot.gameMode.useItem(bot, bot.level(), food, InteractionHand.MAIN_HAND);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' eating {} (hp={}, hunger={}).", botName,
                inv.getSelectedItem().getHoverName().getString(),
                bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    /**
     * eatingStartCount is left as is; the consumed check ignores it while eatingSlot is -1.
     */
    private void stopEatAction() {
        if (bot.isUsingItem()) bot.stopUsingItem();
        eatingSlot = -1;
        eatingTicks = 0;
        forceConsumed = false;
    }

    /** Plays the eat-finish and burp sounds with jittered pitch. */
    private void playFinishEatSounds() {
        if (!(bot.level() instanceof ServerLevel sl)) return;
        double x = bot.getX(), y = bot.getY(), z = bot.getZ();
        // Finish pitch ranges from 0.6 to 1.4; burp pitch from 0.9 to 1.0.
        float finishPitch = 0.6f + (float) (RNG.nextDouble() * 0.8f);
        sl.playSound(null, x, y, z, SoundEvents.GENERIC_EAT,
                SoundSource.NEUTRAL, 1.0f, finishPitch);
        float burpPitch = 0.9f + (float) (RNG.nextDouble() * 0.1f);
        sl.playSound(null, x, y, z, SoundEvents.PLAYER_BURP,
                SoundSource.PLAYERS, 0.5f, burpPitch);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private int findBestFood() { return findBestFoodExcl(-1); }

    /**
     * Best food slot excluding {@code exclude}; -1 if none. Enchanted golden
     * apples first, then golden apples, then the best regular food.
     */
    private int findBestFoodExcl(int exclude) {
        // Golden apples are always picked before regular food, even on a retry after a timeout.
        int ega = findItemExcl(Items.ENCHANTED_GOLDEN_APPLE, exclude);
        if (ega >= 0) return ega;
        int ga = findItemExcl(Items.GOLDEN_APPLE, exclude);
        if (ga >= 0) return ga;
        return findBestRegularFood(exclude);
    }

    /**
     * Best non-golden-apple food by saturation, preferring the hotbar over the
     * main inventory; -1 if none.
     */
    private int findBestRegularFood(int exclude) {
        Inventory inv = bot.getInventory();
        int bestSlot = -1;
        // Starting at -1 lets zero-saturation food still qualify. Ties keep the lowest slot
        // because the comparison is strict.
        float bestSat = -1f;
        // Hotbar first (0-8) then main inventory (9-35).
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? 0 : 9;
            int to = pass == 0 ? 9 : 36;
            for (int i = from; i < to; i++) {
                if (i == exclude) continue;
                ItemStack stack = inv.getItem(i);
                if (!isFoodItem(stack) || stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE))
                    continue;
                FoodProperties fp = stack.get(DataComponents.FOOD);
                if (fp == null) continue;
                if (fp.saturation() > bestSat) { bestSat = fp.saturation(); bestSlot = i; }
            }
            // The main inventory is only searched when the hotbar has no regular food, so weaker
            // hotbar food beats better food outside it.
            if (bestSlot >= 0) break;
        }
        return bestSlot;
    }

    private int findItemExcl(Item item, int exclude) {
        Inventory inv = bot.getInventory();
        // Searches slots 0-35 only; armor and offhand are never chosen.
        for (int i = 0; i < 9; i++) if (i != exclude && inv.getItem(i).is(item)) return i;
        for (int i = 9; i < 36; i++) if (i != exclude && inv.getItem(i).is(item)) return i;
        return -1;
    }

    private static boolean isFoodItem(ItemStack stack) {
        return !stack.isEmpty() && stack.get(DataComponents.FOOD) != null;
    }

    // ── Buying a heal gap ──────────────────────────────────────────────────

    /** Cooldown after a successful gap-buy action. */
    private int gapBuyCooldown = 0;

    /** Gap tools (set by {@link #setGapTools}). */
    private tellarix.bot.ai.EnderPearlController enderPearl;
    private tellarix.bot.ai.CobwebTrapController cobwebTrap;

    public void setGapTools(tellarix.bot.ai.EnderPearlController ep,
                           tellarix.bot.ai.CobwebTrapController ct) {
        this.enderPearl = ep;
        this.cobwebTrap = ct;
    }

    /**
     * Tries to create distance before eating: a pearl, then a web, then a
     * knockback hit on a close target. Returns {@code true} if the target is
     * already more than 10 blocks away or one of the actions succeeded.
     */
    private boolean buyHealingGap(LivingEntity target) {
        // During the cooldown the bot gets no gap and flees instead.
        if (gapBuyCooldown > 0) return false;
        double dist = bot.distanceTo(target);
        // Already far enough away.
        if (dist > 10) return true;
        if (enderPearl != null && enderPearl.tryThrow(target)) {
            gapBuyCooldown = 60;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a short pearl.", botName);
            return true;
        }
        if (cobwebTrap != null && cobwebTrap.tryEmergencyWeb(target)) {
            gapBuyCooldown = 60;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a web.", botName);
            return true;
        }
        // Last resort: a sprint knockback hit on a target within 4 blocks in line of sight.
        if (dist <= 4.0 && bot.hasLineOfSight(target)) {
            double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
            double dy = target.getY() + target.getBbHeight() * 0.5d - bot.getEyeY();
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
            bot.setYRot(yaw); bot.setXRot(pitch); bot.yHeadRot = yaw;
            EquipmentSync.syncNow(bot);
            // enterHealing runs right after this and clears sprint again in the same tick.
            bot.setSprinting(true);
            bot.attack(target);
            bot.swing(InteractionHand.MAIN_HAND);
            // The hit gets a shorter cooldown, 40 ticks, than pearl or web at 60.
            gapBuyCooldown = 40;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a knockback hit.", botName);
            return true;
        }
        return false;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /** Start a heal session. Called from {@link #tick}. */
    private void enterHealing(int foodSlot, boolean retreat) {
        isHealing = true;
        retreatEnabled = retreat;
        healTicks = 0;
        // Clear any left-over use-state.
        if (bot.isUsingItem()) bot.stopUsingItem();
        // Never sprint while healing.
        clearSprint();
        beginEatSlot(foodSlot, bot.getInventory());
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal start (hp={}, hunger={}, retreat={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel(), retreat);
    }

    /**
     * End a heal session. Idempotent; every exit path goes through here and
     * releases the session's eating, movement and sprint state.
     */
    private void exitHealing() {
        // These two are cleared even when no session runs, before the guard below.
        oneGapMode = false;
        // Always clear the sync flag so it can't restart a session later.
        syncHealRequested = false;
        if (!isHealing) return;
        stopEatAction();
        isHealing = false;
        retreatEnabled = false;
        healTicks = 0;
        eatCooldownLeft = 0;
        targetFleeingTicks = 0;
        BotCommands.stopMoving(server, botName);
        clearSprint();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal done (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    private int moveToHotbar(int slot, Inventory inv) {
        return InventoryUtils.moveToHotbarSafe(inv, slot);
    }
}
