/*
 * Picks the first uncharged crossbow in the hotbar, selects it and holds main-hand use each tick
 * so the crossbow charges. Charging stops when no arrows remain, the crossbow becomes charged, its
 * slot changes item, 40 ticks pass or a different main-hand item is in use. Charging state lives
 * in the slot and tick counter that stop clears.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.InventoryUtils;

/**
 * Keeps an uncharged hotbar crossbow charging while arrows are available.
 */
public final class CrossbowChargeController {

    /**
     * The counter is pre-incremented, so ticks 1 to 40 keep charging and the 41st stops.
     */
    private static final int MAX_CHARGE_TICKS = 40;

    private final ServerPlayer bot;
    /**
     * -1 means no crossbow is being charged.
     */
    private int chargingSlot = -1;
    private int chargeTicks  = 0;

    public CrossbowChargeController(ServerPlayer bot) {
        this.bot = bot;
    }

    public boolean isCharging() {
        return chargingSlot >= 0;
    }

    /**
     * Returns true on every tick the controller holds the crossbow in use, false when it stops or
     * finds nothing to charge.
     */
    public boolean tick() {
        if (!hasArrows()) { stop(); return false; }

        if (chargingSlot < 0) {
            int slot = findUnchargedHotbarCrossbow();
            if (slot < 0) return false;
            chargingSlot = slot;
            chargeTicks = 0;
        }

        ItemStack cb = bot.getInventory().getItem(chargingSlot);
        if (!cb.is(Items.CROSSBOW) || CrossbowItem.isCharged(cb) || ++chargeTicks > MAX_CHARGE_TICKS) {
            stop();
            return false;
        }

        // Another item in use in the main hand ends charging rather than being interrupted.
        if (bot.isUsingItem() && !bot.getUseItem().is(Items.CROSSBOW)) {
            if (bot.getUsedItemHand() != InteractionHand.OFF_HAND) {
                stop();
                return false;
            }
            // Interrupt off-hand use so the crossbow can be charged in the main hand.
            bot.stopUsingItem();
        }

        InventoryUtils.select(bot.getInventory(), chargingSlot);
        if (!bot.isUsingItem()) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        return true;
    }

    public void reset() {
        stop();
    }

    /**
     * Releases use only when the active item is a crossbow, so another item's use is left alone.
     */
    private void stop() {
        if (chargingSlot >= 0 && bot.isUsingItem() && bot.getUseItem().is(Items.CROSSBOW)) {
            bot.releaseUsingItem();
        }
        chargingSlot = -1;
        chargeTicks = 0;
    }

    private int findUnchargedHotbarCrossbow() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.CROSSBOW) && !CrossbowItem.isCharged(s)) return i;
        }
        return -1;
    }

    /**
     * Checks slots 0 to 35 and slot 40, the off-hand slot of the vanilla inventory.
     */
    private boolean hasArrows() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(ItemTags.ARROWS)) return true;
        }
        return bot.getInventory().getItem(40).is(ItemTags.ARROWS);
    }
}
