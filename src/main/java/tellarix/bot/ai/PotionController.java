/*
 * Runs one bot's potion use one tick at a time. tick first advances any splash windup or drink
 * already in progress, then drinks honey against poison, then makes emergency Resistance or
 * Instant Health uses, and finally works through queued buffs. Buffs enter potionQueue when a
 * target first appears, every REBUFF_RESCAN_TICKS while it stays, and when checkEffectExpiry sees
 * a tracked effect wear off. Splashes are preferred whenever canSplashAtFeet holds: the bot
 * sneaks, pitches straight down and counts splashWindup to zero before throwing, and a chaining
 * session then pulls the next splash from the queue. queueGapTicks spaces queued uses apart.
 */
package tellarix.bot.ai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;

/**
 * Per-bot buff + emergency potion AI: keeps Strength/Speed/Fire Res/Regen/Invis from the
 * bot's real inventory, self-heals at low HP, and cures poison with honey.
 */
public final class PotionController {

    /**
     * enqueueAvailableBuffs walks this list in order and appends to the queue, so for a fresh
     * target Strength is tried before Speed, Speed before Fire Resistance, and so on.
     */
    private static final List<Holder<MobEffect>> BUFF_EFFECTS = List.of(
            MobEffects.STRENGTH,
            MobEffects.SPEED,
            MobEffects.FIRE_RESISTANCE,
            MobEffects.REGENERATION,
            MobEffects.INVISIBILITY);

    /**
     * Health points out of the usual 20, so 6 is three hearts. Instant Health applies at or below
     * this value.
     */
    private static final float INSTANT_HEAL_HP = 6f;
    /**
     * Resistance is sought strictly below 4 health. It is checked before Instant Health, so at 3
     * health Resistance is tried first.
     */
    private static final float TURTLE_MASTER_HP = 4f;
    /**
     * This pause follows a drink or a finished splash session. It delays queued buffs only,
     * because the emergency checks in tick run before the gap is counted down.
     */
    private static final int QUEUE_GAP_TICKS = 5;
    private static final int REBUFF_RESCAN_TICKS = 60;
    /**
     * Upper bound on how long isDrinking is held. The drink also ends early once the bot stops
     * using the item.
     */
    private static final int DRINK_TICKS = 32;
    private static final int HONEY_DRINK_TICKS = 40;
    /**
     * Ticks a self-splash spends sneaking and aiming down before useItem is called.
     */
    private static final int SPLASH_WINDUP_TICKS = 3;
    /**
     * A pitch of 90 degrees looks straight down, so the potion lands at the bot's feet.
     */
    private static final float THROW_PITCH_SELF = 90f;
    /**
     * Rounded up in canSplashAtFeet, so 1.5 checks the blocks one and two below.
     */
    private static final double MAX_SPLASH_FALL = 1.5;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    /**
     * Effects waiting to be applied. Every add path first checks contains, so each effect appears
     * at most once.
     */
    private final Deque<Holder<MobEffect>> potionQueue = new ArrayDeque<>();
    private int queueGapTicks = 0;
    private boolean isDrinking = false;
    private int drinkTicksLeft = 0;
    /**
     * Ticks left before the pending throw. A positive value sends tick into the windup branch.
     */
    private int splashWindup = 0;
    private int splashSlot = -1;
    private Holder<MobEffect> splashEffect = null;
    /**
     * True for queue-driven sessions that chain into the next queued splash, false for single
     * emergency throws.
     */
    private boolean splashChaining = false;
    /**
     * Previous tick's target presence, used to detect the tick a target is acquired.
     */
    private boolean hadTarget = false;
    private int rescanTicks = 0;
    /**
     * Effect presence seen by the previous checkEffectExpiry call, used to spot an effect that has
     * just worn off.
     */
    private boolean prevStrength = false;
    private boolean prevSpeed = false;
    private boolean prevFireRes = false;
    private boolean prevRegen = false;
    private boolean prevInvis = false;

    public PotionController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /**
     * Runs one tick of potion handling. Splashes at the bot's feet when possible; drinks only if
     * {@code allowDrinking}. Returns true while a potion or honey is being used this tick.
     */
    public boolean tick(LivingEntity target, double dist, boolean allowDrinking) {
        // With potions disabled, clearing hadTarget makes a later re-enable refill the queue, and
        // any throw in progress is dropped so sneak is released.
        if (!EffectiveSettings.of(bot.getScoreboardName()).usePotions()) {
            hadTarget = false;
            if (isSplashing()) {
                endSplashSession();
            }
            return false;
        }

        // An emergency during a chained buff splash aborts the chain. The pending buff goes back
        // to the queue front, and since splashWindup is now zero, the emergency checks below run
        // in this same tick.
        if (splashWindup > 0 && splashChaining) {
            float hpNow = bot.getHealth();
            boolean turtle = hpNow < TURTLE_MASTER_HP
                    && !hasEffect(MobEffects.RESISTANCE)
                    && canUsePotionNow(MobEffects.RESISTANCE, allowDrinking);
            boolean heal = hpNow <= INSTANT_HEAL_HP
                    && canUsePotionNow(MobEffects.INSTANT_HEALTH, allowDrinking);
            if (turtle || heal) {
                Holder<MobEffect> pending = splashEffect;
                endSplashSession();
                if (pending != null && !potionQueue.contains(pending)) {
                    potionQueue.addFirst(pending);
                }
            }
        }

        // Each windup tick re-finds the splash slot, because the inventory may have changed, and
        // re-applies sneak and pitch. An emergency throw starts at 3, so successive ticks see 2, 1
        // and 0, and the third tick throws.
        if (splashWindup > 0) {
            Inventory inv = bot.getInventory();
            splashSlot = reacquireSplashSlot(inv);
            if (splashSlot < 0) {
                endSplashSession();
                return false;
            }
            InventoryUtils.select(inv, splashSlot);
            bot.setShiftKeyDown(true);
            bot.setXRot(THROW_PITCH_SELF);
            splashWindup--;
            if (splashWindup == 0) {
                bot.gameMode.useItem(bot, bot.level(), inv.getItem(splashSlot), InteractionHand.MAIN_HAND);
                bot.swing(InteractionHand.MAIN_HAND);
                splashSlot = -1;
                splashEffect = null;
                // A chaining session moves straight on to the next queued splash, which gets a
                // windup of potChainTicks. Otherwise the session ends and the queue gap starts.
                if (!splashChaining || !beginNextSplashFromQueue()) {
                    endSplashSession();
                    queueGapTicks = QUEUE_GAP_TICKS;
                }
            }
            return true;
        }

        // The drink ends when the tick budget runs out or the bot is no longer using the item,
        // whether it finished or was interrupted.
        if (isDrinking) {
            drinkTicksLeft--;
            if (drinkTicksLeft > 0 && bot.isUsingItem()) return true;
            isDrinking = false;
            queueGapTicks = QUEUE_GAP_TICKS;
        }

        // Poison is handled before the health emergencies, and honey is considered only when
        // drinking is allowed.
        if (allowDrinking && bot.hasEffect(MobEffects.POISON)) {
            int honeySlot = findItem(Items.HONEY_BOTTLE, bot.getInventory());
            if (honeySlot >= 0) {
                drinkItem(honeySlot, bot.getInventory(), HONEY_DRINK_TICKS);
                return true;
            }
        }

        float hp = bot.getHealth();
        // tryUsePotionNow starts either a splash windup or a drink, so this return is true
        // whenever it succeeds.
        if (hp < TURTLE_MASTER_HP && !hasEffect(MobEffects.RESISTANCE)
                && tryUsePotionNow(MobEffects.RESISTANCE, allowDrinking)) {
            queueGapTicks = QUEUE_GAP_TICKS;
            return isDrinking || splashWindup > 0;
        }
        if (hp <= INSTANT_HEAL_HP && tryUsePotionNow(MobEffects.INSTANT_HEALTH, allowDrinking)) {
            queueGapTicks = QUEUE_GAP_TICKS;
            return isDrinking || splashWindup > 0;
        }

        // With no target the queue is emptied. checkEffectExpiry still runs so the prev flags keep
        // tracking the bot's current effects.
        boolean hasTarget = target != null;
        if (!hasTarget) {
            checkEffectExpiry();
            potionQueue.clear();
            hadTarget = false;
            return false;
        }
        // Acquiring a target fills the queue and resets the timer. The decrement below then leaves
        // 59, so the next rescan comes 59 ticks later.
        if (hasTarget && !hadTarget) {
            enqueueAvailableBuffs();
            rescanTicks = REBUFF_RESCAN_TICKS;
        }
        hadTarget = hasTarget;
        if (hasTarget && --rescanTicks <= 0) {
            enqueueAvailableBuffs();
            rescanTicks = REBUFF_RESCAN_TICKS;
        }

        checkEffectExpiry();

        // Emergency uses above are not held back by this gap; only queued buffs wait for it.
        if (queueGapTicks > 0) {
            queueGapTicks--;
            return false;
        }

        // Drops buffs already active at an equal or higher tier than anything carried.
        potionQueue.removeIf(e -> !needsBuff(e));

        if (canSplashAtFeet() && beginNextSplashFromQueue()) {
            bot.setShiftKeyDown(true);
            bot.setXRot(THROW_PITCH_SELF);
            splashWindup = SPLASH_WINDUP_TICKS;
            splashChaining = true;
            return true;
        }

        // Drinks the first queued effect that has a drinkable potion. An effect with neither kind
        // is dropped, while one with only a splash stays queued until a throw becomes possible.
        if (allowDrinking) {
            Iterator<Holder<MobEffect>> it = potionQueue.iterator();
            while (it.hasNext()) {
                Holder<MobEffect> effect = it.next();
                int slot = findPotion(Items.POTION, effect, bot.getInventory());
                if (slot >= 0) {
                    it.remove();
                    drinkPotion(slot, bot.getInventory());
                    return true;
                }
                if (findPotion(Items.SPLASH_POTION, effect, bot.getInventory()) < 0) {
                    it.remove();
                }
            }
        }

        return false;
    }

    /**
     * Appends each buff that is missing or upgradable and is carried in either form, skipping
     * buffs already queued.
     */
    private void enqueueAvailableBuffs() {
        for (Holder<MobEffect> effect : BUFF_EFFECTS) {
            if (needsBuff(effect) && !potionQueue.contains(effect) && hasPotionInInventory(effect)) {
                potionQueue.add(effect);
            }
        }
    }

    /**
     * Compares each buff's presence now with the previous call. If an effect ends and returns
     * between two calls, the loss is not seen.
     */
    private void checkEffectExpiry() {
        boolean curStrength = hasEffect(MobEffects.STRENGTH);
        boolean curSpeed = hasEffect(MobEffects.SPEED);
        boolean curFireRes = hasEffect(MobEffects.FIRE_RESISTANCE);
        boolean curRegen = hasEffect(MobEffects.REGENERATION);
        boolean curInvis = hasEffect(MobEffects.INVISIBILITY);
        maybeRequeue(MobEffects.STRENGTH, prevStrength, curStrength);
        maybeRequeue(MobEffects.SPEED, prevSpeed, curSpeed);
        maybeRequeue(MobEffects.FIRE_RESISTANCE, prevFireRes, curFireRes);
        maybeRequeue(MobEffects.REGENERATION, prevRegen, curRegen);
        maybeRequeue(MobEffects.INVISIBILITY, prevInvis, curInvis);
        prevStrength = curStrength;
        prevSpeed = curSpeed;
        prevFireRes = curFireRes;
        prevRegen = curRegen;
        prevInvis = curInvis;
    }

    /**
     * Requeues only on a present-to-absent transition, and only if a potion for that effect is
     * still carried.
     */
    private void maybeRequeue(Holder<MobEffect> effect, boolean hadIt, boolean hasIt) {
        if (hadIt && !hasIt && !potionQueue.contains(effect) && hasPotionInInventory(effect)) {
            potionQueue.add(effect);
        }
    }

    /**
     * Prefers a splash at the feet over drinking. The splash starts a single, non-chaining throw.
     */
    private boolean tryUsePotionNow(Holder<MobEffect> wantedEffect, boolean allowDrinking) {
        Inventory inv = bot.getInventory();
        int slot = canSplashAtFeet() ? findPotion(Items.SPLASH_POTION, wantedEffect, inv) : -1;
        if (slot >= 0) {
            throwSplashPotion(slot, inv, wantedEffect);
            return true;
        }
        if (allowDrinking) {
            slot = findPotion(Items.POTION, wantedEffect, inv);
            if (slot >= 0) {
                drinkPotion(slot, inv);
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as tryUsePotionNow without acting on it. It decides whether aborting a splash
     * chain is worthwhile.
     */
    private boolean canUsePotionNow(Holder<MobEffect> effect, boolean allowDrinking) {
        Inventory inv = bot.getInventory();
        return (canSplashAtFeet() && findPotion(Items.SPLASH_POTION, effect, inv) >= 0)
                || (allowDrinking && findPotion(Items.POTION, effect, inv) >= 0);
    }

    private boolean hasPotionInInventory(Holder<MobEffect> effect) {
        Inventory inv = bot.getInventory();
        return findPotion(Items.SPLASH_POTION, effect, inv) >= 0
                || findPotion(Items.POTION, effect, inv) >= 0;
    }

    private int findPotion(Item potionItem, Holder<MobEffect> wantedEffect, Inventory inv) {
        int best = -1;
        int bestAmp = -1;
        for (int pass = 0; pass < 2; pass++) {
            int from = (pass == 0) ? 0 : 9;
            int to = (pass == 0) ? 9 : 36;
            for (int i = from; i < to; i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.is(potionItem) || !grants(stack, wantedEffect)) continue;
                int amp = amplifierOf(stack, wantedEffect);
                if (amp > bestAmp) {
                    best = i;
                    bestAmp = amp;
                }
            }
        }
        return best;
    }

    /** Splash lands at the feet when on ground, or a solid block lies within MAX_SPLASH_FALL below (not while gliding). */
    private boolean canSplashAtFeet() {
        // Gliding is rejected. In the air, any non-air block state one or two blocks below counts.
        if (bot.onGround()) return true;
        if (bot.isFallFlying()) return false;
        BlockPos p = bot.blockPosition();
        for (int d = 1; d <= (int) Math.ceil(MAX_SPLASH_FALL); d++) {
            if (!bot.level().getBlockState(p.below(d)).isAir()) return true;
        }
        return false;
    }

    private static boolean grants(ItemStack stack, Holder<MobEffect> effect) {
        // A null effect is reachable from reacquireSplashSlot when no splash is pending.
        if (effect == null) return false;
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return false;
        for (MobEffectInstance inst : contents.getAllEffects()) {
            if (inst.getEffect().equals(effect)) return true;
        }
        return false;
    }

    /** Keeps the hotbar slot if it still holds the same splash; else finds one and moves it to the hotbar. */
    private int reacquireSplashSlot(Inventory inv) {
        // A -1 result makes tick end the splash session.
        if (splashSlot >= 0 && splashSlot < 9
                && inv.getItem(splashSlot).is(Items.SPLASH_POTION)
                && grants(inv.getItem(splashSlot), splashEffect)) {
            return splashSlot;
        }
        if (splashEffect == null) return -1;
        int slot = findPotion(Items.SPLASH_POTION, splashEffect, inv);
        if (slot < 0) return -1;
        return ensureHotbar(slot, inv);
    }

    /**
     * Clears sneak and all splash state. The queue and queueGapTicks are left untouched.
     */
    private void endSplashSession() {
        bot.setShiftKeyDown(false);
        splashWindup = 0;
        splashSlot = -1;
        splashEffect = null;
        splashChaining = false;
    }

    /** True if this controller is shift-throwing a splash. */
    public boolean isSplashing() {
        return splashWindup > 0 || splashChaining;
    }

    /**
     * Starts an emergency throw. splashChaining is cleared so the windup branch ends the session
     * after this one throw, and any drink flag is dropped.
     */
    private void throwSplashPotion(int slot, Inventory inv, Holder<MobEffect> effect) {
        slot = ensureHotbar(slot, inv);
        InventoryUtils.select(inv, slot);
        bot.setShiftKeyDown(true);
        bot.setXRot(THROW_PITCH_SELF);
        splashSlot = slot;
        splashEffect = effect;
        splashWindup = SPLASH_WINDUP_TICKS;
        splashChaining = false;
        isDrinking = false;
    }

    /**
     * Walks the queue in order, removing buffs no longer needed and skipping, but keeping, buffs
     * with no splash so they can still be drunk. Only the chosen effect is removed. Sneak and
     * pitch are applied by the windup branch on each tick.
     */
    private boolean beginNextSplashFromQueue() {
        Inventory inv = bot.getInventory();
        Iterator<Holder<MobEffect>> it = potionQueue.iterator();
        while (it.hasNext()) {
            Holder<MobEffect> effect = it.next();
            if (!needsBuff(effect)) {
                it.remove();
                continue;
            }
            int slot = findPotion(Items.SPLASH_POTION, effect, inv);
            if (slot < 0) continue;
            it.remove();
            slot = ensureHotbar(slot, inv);
            InventoryUtils.select(inv, slot);
            splashSlot = slot;
            splashEffect = effect;
            splashWindup = potChainTicks();
            return true;
        }
        return false;
    }

    /**
     * Windup length for each chained throw, taken from the bot's difficulty settings.
     */
    private int potChainTicks() {
        return EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().potIntervalTicks();
    }

    private void drinkPotion(int slot, Inventory inv) {
        drinkItem(slot, inv, DRINK_TICKS);
    }

    /**
     * Starts main-hand use from the hotbar copy of the slot. tick then counts drinkTicksLeft down.
     */
    private void drinkItem(int slot, Inventory inv, int ticks) {
        slot = ensureHotbar(slot, inv);
        InventoryUtils.select(inv, slot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        isDrinking = true;
        drinkTicksLeft = ticks;
    }

    /**
     * Returns the first slot from 0 to 35 holding the item, regardless of count.
     */
    private int findItem(Item item, Inventory inv) {
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }

    private int ensureHotbar(int slot, Inventory inv) {
        return InventoryUtils.moveToHotbarSafe(inv, slot);
    }

    private boolean hasEffect(Holder<MobEffect> effect) {
        return bot.hasEffect(effect);
    }

    /**
     * Needs {@code effect} if no live instance, or the best instance in any carried splash/potion
     * grants a stronger amplifier (tier upgrade — e.g. II overwrites I).
     */
    private boolean needsBuff(Holder<MobEffect> effect) {
        MobEffectInstance cur = bot.getEffect(effect);
        if (cur == null) return true;
        return bestCarriedAmplifier(effect) > cur.getAmplifier();
    }

    /** Highest amplifier of {@code effect} across every splash + drinkable potion in the bot's inventory. */
    private int bestCarriedAmplifier(Holder<MobEffect> effect) {
        Inventory inv = bot.getInventory();
        // Stays -1 when no carried potion has the effect, which never beats a live amplifier of 0
        // or more.
        int best = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.is(Items.SPLASH_POTION) && !st.is(Items.POTION)) continue;
            best = Math.max(best, amplifierOf(st, effect));
        }
        return best;
    }

    /**
     * Returns -1 if the stack has no potion contents or lacks the effect. Amplifier 0 is level I.
     */
    private static int amplifierOf(ItemStack stack, Holder<MobEffect> effect) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return -1;
        int best = -1;
        for (MobEffectInstance inst : contents.getAllEffects()) {
            if (inst.getEffect().equals(effect)) best = Math.max(best, inst.getAmplifier());
        }
        return best;
    }
}
