package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;

/**
 * OffhandManager — ensures the correct item is in inventory slot 40 (the offhand).
 *
 * Priority logic:
 *  1. Park: an item temporarily swapped into the offhand freezes all other
 *     offhand logic until the park expires or is released.
 *  2. Shield, when the caller asks for it and one is available.
 *  3. Totem of Undying, re-grabbed after a reaction delay once one is used up.
 *  4. Otherwise, the best shield in the main inventory.
 */
public final class OffhandManager {

    // Player inventory offhand slot index.
    private static final int OFFHAND_SLOT = 40;

    private final ServerPlayer bot;

    public OffhandManager(ServerPlayer bot) {
        this.bot = bot;
    }

    // =========================================================================================
    // PARK SYSTEM
    // =========================================================================================

    /** Per-bot park table: source slot + park-until game time. */
    private static final Map<UUID, long[]> PARKS
            = new ConcurrentHashMap<>();

    /** Park the item in {@code sourceSlot} (0–35) into offhand for {@code ticks}
     *  game ticks. Auto-unparks once the game time passes the end, or once the
     *  bot's health falls to 10 or lower.
     *
     *  <p>Refuses when the bot's health is 10 or lower, when the source slot
     *  is empty or out of range, and when a park is already active. */
    public static boolean park(ServerPlayer bot, int sourceSlot, int ticks) {
        // At 10 health or lower no park starts, so the totem logic is never frozen at that point.
        if (bot.getHealth() <= 10.0f) return false;
        if (sourceSlot < 0 || sourceSlot > 35) return false;
        if (PARKS.containsKey(bot.getUUID())) return false;
        Inventory inv = bot.getInventory();
        if (inv.getItem(sourceSlot).isEmpty()) return false;
        swap(inv, sourceSlot, OFFHAND_SLOT);
        // The park stays active through gameTime + ticks. Parking at time 100 for 20 ticks lasts
        // through 120 and is released at 121.
        PARKS.put(bot.getUUID(), new long[] { sourceSlot, bot.level().getGameTime() + ticks });
        return true;
    }

    /** Forget the active park and swap back. */
    public static void unpark(ServerPlayer bot) {
        long[] p = PARKS.remove(bot.getUUID());
        if (p == null) return;
        // Swaps by slot position. Whatever now sits in the source slot goes back to the offhand.
        swap(bot.getInventory(), (int) p[0], OFFHAND_SLOT);
    }

    public static boolean isParked(ServerPlayer bot) {
        return PARKS.containsKey(bot.getUUID());
    }

    private boolean parkActive() {
        long[] p = PARKS.get(bot.getUUID());
        if (p == null) return false;
        if (bot.level().getGameTime() > p[1] || bot.getHealth() <= 10.0f) {
            unpark(bot);          // auto-release
            return false;
        }
        return true;
    }

    // When the offhand totem disappears (e.g. consumed), the next totem is
    // re-equipped only after a reaction delay drawn from the difficulty settings.
    private boolean hadTotemLastTick = false;
    private int     totemRegrabDelay = 0;

    // Prevents running the totem logic twice in the same game tick.
    private long lastTotemTick = Long.MIN_VALUE;

    /**
     * Keeps a totem in the offhand, grabbing one from the main inventory once
     * the reaction delay has passed. Returns true when a totem sits in the
     * offhand at return time, or while a park is active.
     */
    public boolean tickTotem() {
        // The park system preempts normal totem logic.
        if (parkActive()) return true;
        long gameTime = bot.level().getGameTime();
        // A second call in the same tick (tick(boolean) also calls this) reports the slot without
        // counting the regrab delay down twice.
        if (gameTime == lastTotemTick) return hasTotemInOffhand();
        lastTotemTick = gameTime;

        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);
        boolean hasTotem = offhand.is(Items.TOTEM_OF_UNDYING);

        // The delay starts only when a totem disappears, not on every tick without one.
        if (hadTotemLastTick && !hasTotem) {
            totemRegrabDelay = reactionTicks();
        }
        hadTotemLastTick = hasTotem;

        if (hasTotem) return true;
        // Returning false while the delay runs lets tick(boolean) put a shield in the meantime.
        if (totemRegrabDelay > 0) { totemRegrabDelay--; return false; }

        // Delay expired — grab a totem from the main inventory.
        int totemIdx = findInMainInventory(Items.TOTEM_OF_UNDYING);
        if (totemIdx != -1) {
            swap(inv, totemIdx, OFFHAND_SLOT);
            // Marked as held so that losing this totem before the next tick still starts a new
            // delay.
            hadTotemLastTick = true;
            return true;
        }
        return false;
    }

    /**
     * Random totem-regrab delay within the bot's difficulty
     * {@code reactionMinTicks..reactionMaxTicks}.
     */
    private int reactionTicks() {
        DifficultyParams p =
            EffectiveSettings.of(bot.getScoreboardName()).difficultyParams();
        // Clamps the range: a negative minimum becomes 0, and a maximum below the minimum
        // collapses to it. For example, 2..5 gives nextInt(4) + 2, which is 2 to 5 inclusive.
        int lo = Math.max(0, p.reactionMinTicks);
        int hi = Math.max(lo, p.reactionMaxTicks);
        if (lo == hi) return lo;
        return lo + bot.getRandom().nextInt(hi - lo + 1);
    }

    /**
     * Per-tick offhand update without preferring a shield.
     */
    public void tick() {
        // A parked state freezes ALL offhand swaps until the park expires or
        // unpark() is called.
        if (parkActive()) return;
        tick(false);
    }

    /** Offhand update: shield first when preferred, otherwise totem, then shield fallback. */
    public void tick(boolean preferShield) {
        if (parkActive()) return;
        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);
        // A requested shield takes the slot even over a totem.
        if (preferShield && ensureShieldOffhand()) return;
        // Let tickTotem run its full logic (including the regrab delay).
        // Only fall back to a shield if it reports no totem.
        if (tickTotem()) return;
        // Read the slot again after tickTotem so the comparison uses the current contents.
        offhand = inv.getItem(OFFHAND_SLOT);
        // Fall back to the best shield in inventory if no totem is equipped.
        int bestShieldIdx = findBestShieldInMainInventory();
        // Any non-shield offhand item, including an empty slot, is replaced. An existing shield is
        // replaced only by a strictly higher score.
        if (bestShieldIdx != -1 && (!offhand.is(Items.SHIELD)
                || ItemEvaluator.scoreShield(inv.getItem(bestShieldIdx))
                   > ItemEvaluator.scoreShield(offhand))) {
            swap(inv, bestShieldIdx, OFFHAND_SLOT);
        }
    }

    /**
     * Puts the best available shield into the offhand. Returns true when a
     * shield is in the offhand afterwards.
     */
    public boolean ensureShieldOffhand() {
        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);
        int bestShieldIdx = findBestShieldInMainInventory();
        // Upgrade an offhand shield if a better one is in the main inventory.
        if (offhand.is(Items.SHIELD)) {
            if (bestShieldIdx != -1 && ItemEvaluator.scoreShield(inv.getItem(bestShieldIdx))
                    > ItemEvaluator.scoreShield(offhand)) {
                swap(inv, bestShieldIdx, OFFHAND_SLOT);
            }
            // Clearing the flag keeps the next tickTotem from reading a totem replaced by this
            // shield as a used totem and starting a regrab delay.
            hadTotemLastTick = false;
            return true;
        }
        if (bestShieldIdx != -1) {
            swap(inv, bestShieldIdx, OFFHAND_SLOT);
            hadTotemLastTick = false;
            return true;
        }
        return false;
    }

    /** True when a shield is in the offhand or anywhere in the main inventory. */
    public boolean hasShieldAvailable() {
        if (bot.getInventory().getItem(OFFHAND_SLOT).is(Items.SHIELD)) return true;
        return findBestShieldInMainInventory() != -1;
    }

    /** True when our offhand slot currently holds a shield. */
    public boolean hasShieldInOffhand() {
        return bot.getInventory().getItem(OFFHAND_SLOT).is(Items.SHIELD);
    }

    /** True when our offhand slot currently holds a totem. */
    public boolean hasTotemInOffhand() {
        return bot.getInventory().getItem(OFFHAND_SLOT).is(Items.TOTEM_OF_UNDYING);
    }

    // =========================================================================================
    // Queries / manipulation
    // =========================================================================================

    /** Slot index in the main player inventory (0-35) containing an item that matches. -1 if none. */
    private int findInMainInventory(Item item) {
        Inventory inv = bot.getInventory();
        // Only 0-35. Armor slots 36-39 and the offhand 40 are never searched.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }

    /** Slot (0-35) of the highest-scoring shield, -1 if none. */
    private int findBestShieldInMainInventory() {
        Inventory inv = bot.getInventory();
        int bestIdx = -1;
        // Starting below any score of 0 or more means the first such shield is taken. Ties keep
        // the earliest slot.
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (!ItemEvaluator.isShield(stack)) continue;
            double s = ItemEvaluator.scoreShield(stack);
            if (s > bestScore) { bestScore = s; bestIdx = i; }
        }
        return bestIdx;
    }

    /** Swap two inventory slots server-side via setItem. */
    private static void swap(Inventory inv, int slotA, int slotB) {
        // Both stacks are copied before either setItem, so the second write does not pick up the
        // first.
        ItemStack a = inv.getItem(slotA).copy();
        ItemStack b = inv.getItem(slotB).copy();
        inv.setItem(slotA, b);
        inv.setItem(slotB, a);
    }
}
