package tellarix.bot.ai;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.EnchantmentUtils;
import tellarix.util.VexLog;

public final class ArmorManager {

    private static final double SCAN_RANGE = 16.0;
    private static final int DROP_SCAN_INTERVAL = 10; // ticks between search for armor
    /**
     * Starts at the interval so the first tickNavigation call scans at once: the pre-increment
     * makes it 11, which passes the >= 10 check.
     */
    private int dropScanTick = DROP_SCAN_INTERVAL;
    private static final double MIN_GAIN = 0.5;        // ignore trivial upgrades

    private final ServerPlayer bot;
    private final PathFollower path;

    private ItemEntity targetItem = null;
    private static final int MAX_CHASE_TICKS = 200;
    private static final int MAX_IGNORED = 32;
    private int chaseTicks = 0;
    private final Set<UUID> ignoredDrops = new HashSet<UUID>();

    public ArmorManager(final ServerPlayer bot, final MinecraftServer server) {
        this.bot = bot;
        this.path = new PathFollower(bot, server);
    }


    public void equipFromInventory() {
        if (!EffectiveSettings.of(bot.getScoreboardName()).equipArmor()) return;
        final Inventory inv = bot.getInventory();

        if (InvisibleSuitUp.holdsArmour(bot)) {
            equipBestWeapon();
            return;
        }

        // --- Turtle Shell Logic ---
        if (bot.isInWater()) {
            equipTurtleShell(inv);
        }

        // Slots 0-35 are the hotbar (0-8) and main storage. Worn armor and the offhand are not
        // scanned.
        for (int i = 0; i < 36; i++) {
            final ItemStack stack = inv.getItem(i);
            if (!ArmorEvaluator.isArmor(stack)) continue;
            final EquipmentSlot slot = ArmorEvaluator.getSlot(stack);
            if (slot == null) continue;

            final ItemStack current = bot.getItemBySlot(slot);
            
            // Prevent swapping out Turtle Shell if in water
            if (slot == EquipmentSlot.HEAD && bot.isInWater() && current.is(Items.TURTLE_HELMET)) continue;

            // Strict comparison, so pieces with equal scores never swap back and forth. current is
            // re-read each pass, so a later, better piece for the same slot replaces one equipped
            // earlier in this loop.
            if (ArmorEvaluator.score(stack) <= ArmorEvaluator.score(current)) continue;

            // The worn piece is copied before the slot is overwritten and goes into inventory slot
            // i. It is a swap, so nothing is dropped.
            final ItemStack old = current.copy();
            bot.setItemSlot(slot, stack.copy());
            inv.setItem(i, old);

            VexLog.detail(TellaRix.LOGGER,
                    "[TellaRix] '{}' equipped {} (score {}) over {} (score {})",
                    bot.getScoreboardName(),
                    stack.getHoverName().getString(),
                    String.format("%.1f", ArmorEvaluator.score(stack)),
                    current.isEmpty() ? "nothing" : current.getHoverName().getString(),
                    String.format("%.1f", ArmorEvaluator.score(current)));
        }
        
        equipBestWeapon();
    }

    private void equipTurtleShell(final Inventory inv) {
        final ItemStack currentHelmet = bot.getItemBySlot(EquipmentSlot.HEAD);
        if (currentHelmet.is(Items.TURTLE_HELMET)) return; // Already wearing it

        // Find a Turtle Shell in the inventory
        for (int i = 0; i < 36; i++) {
            final ItemStack stack = inv.getItem(i);
            if (stack.is(Items.TURTLE_HELMET)) {
                bot.setItemSlot(EquipmentSlot.HEAD, stack.copy());
                inv.setItem(i, currentHelmet.copy());

                VexLog.detail(TellaRix.LOGGER,
                        "[TellaRix] '{}' equipped Turtle Shell for water breathing.",
                        bot.getScoreboardName());
                return;
            }
        }
    }

    private void equipBestWeapon() {
        Inventory inv = bot.getInventory();
        int bestSlot = -1;
        // Starting at 0 means only items with a positive weapon score qualify. If none do,
        // bestSlot stays -1.
        double bestScore = 0.0;
        for (int i = 0; i < 36; i++) {
            double s = ItemEvaluator.scoreWeapon(inv.getItem(i));
            if (s > bestScore) { bestScore = s; bestSlot = i; }
        }
        if (bestSlot < 0) return;

        // A weapon already on the hotbar is left where it is, even if that slot is not selected.
        if (bestSlot < 9) return; // already on the hotbar

        // Find the weakest non-critical hotbar slot.
        int destSlot = -1;
        // Starting at MAX_VALUE, the first non-critical hotbar slot always becomes the
        // destination.
        double destScore = Double.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            if (isComboCritical(stack)) continue;
            double s = ItemEvaluator.scoreWeapon(stack);
            if (s < destScore) { destScore = s; destSlot = i; }
        }
        if (destSlot < 0) return; // hotbar is nothing but combo-critical items
        if (bestScore <= destScore) return; // the inventory's best isn't actually an upgrade

        // Swap in place - the displaced item takes the weapon's old slot.
        ItemStack candidate = inv.getItem(bestSlot).copy();
        ItemStack displaced = inv.getItem(destSlot).copy();
        inv.setItem(destSlot, candidate);
        inv.setItem(bestSlot, displaced);

        VexLog.detail(TellaRix.LOGGER,
                "[TellaRix] '{}' pulled best weapon {} to the hotbar (score {})",
                bot.getScoreboardName(),
                candidate.getHoverName().getString(),
                String.format("%.1f", bestScore));
    }

    /**
     * True for hotbar items that must not be displaced by a weapon swap:
     * mace, bow, crossbow, elytra, trident, or anything with Lunge III or higher.
     */
    private static boolean isComboCritical(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(Items.MACE)
                || stack.is(Items.BOW)
                || stack.is(Items.CROSSBOW)
                || stack.is(Items.ELYTRA)) return true;
        if (stack.is(Items.TRIDENT)) return true;
        if (EnchantmentUtils.hasEnchantAtLeast(stack, "lunge", 3)) return true;
        return false;
    }

    /**
     * Scans for a better armor drop every {@value DROP_SCAN_INTERVAL} ticks,
     * moves to the best one found, and picks it up.  Tracks how long we have
     * been chasing the current target; if it exceeds {@value MAX_CHASE_TICKS}
     * ticks (~10 s) the item is marked ignored and a different target is tried.
     */
    public boolean tickNavigation() {
        // With loot pickup off, the target and path are cleared on every call, so nothing resumes
        // when it is turned back on.
        if (!EffectiveSettings.of(bot.getScoreboardName()).pickupLoot()) { targetItem = null; path.reset(); return false; }
        if (targetItem != null && (targetItem.isRemoved() || !targetItem.isAlive())) {
            targetItem = null;
        }

        if (++dropScanTick >= DROP_SCAN_INTERVAL) {
            dropScanTick = 0;
            ItemEntity best = findBestDrop();
            // The chase timer restarts only when the target changes. A rescan that picks the same
            // drop keeps counting toward MAX_CHASE_TICKS.
            if (best != targetItem) chaseTicks = 0;
            targetItem = best;
        }

        if (targetItem == null) {
            chaseTicks = 0;
            path.reset();
            return false;
        }

        if (++chaseTicks > MAX_CHASE_TICKS) {
            // When the ignore set is full it is emptied wholesale rather than trimmed, so every
            // earlier ignored drop becomes eligible again.
            if (ignoredDrops.size() >= MAX_IGNORED) ignoredDrops.clear();
            ignoredDrops.add(targetItem.getUUID());
            targetItem  = null;
            chaseTicks  = 0;
            path.reset();
            return false;
        }

        path.chase(targetItem);
        return true;
    }

    /** Clear current target and abort any in-progress path. */
    public void resetNavigation() {
        targetItem  = null;
        chaseTicks  = 0;
        path.reset();
    }

    /**
     * Searches inside {@value SCAN_RANGE} blocks for the best armor drop that
     * would be an upgrade and is not on the ignored list.
     * Returns {@code null} if the inventory is full or no upgrade exists.
     */
    private ItemEntity findBestDrop() {
        if (bot.getInventory().getFreeSlot() < 0) return null;

        // Inflating by 16 on every side gives a box, not a sphere, so corner drops can be farther
        // than 16 blocks away.
        final AABB box = bot.getBoundingBox().inflate(SCAN_RANGE);
        ItemEntity best = null;
        // A gain must exceed MIN_GAIN. For example, a drop scoring 6.0 against a worn 5.5 gives
        // exactly 0.5 and is rejected.
        double bestGain = MIN_GAIN;

        for (final ItemEntity ie : bot.level().getEntitiesOfClass(ItemEntity.class, box)) {
            if (ie.isRemoved()) continue;
            if (ignoredDrops.contains(ie.getUUID())) continue;

            final ItemStack stack = ie.getItem();
            if (!ArmorEvaluator.isArmor(stack)) continue;
            final EquipmentSlot slot = ArmorEvaluator.getSlot(stack);
            if (slot == null) continue;

            // The gain is measured only against the piece being worn in that slot, not against
            // armor already carried in the inventory.
            final double gain = ArmorEvaluator.score(stack)
                    - ArmorEvaluator.score(bot.getItemBySlot(slot));
            if (gain > bestGain) {
                bestGain = gain;
                best = ie;
            }
        }
        return best;
    }
}
