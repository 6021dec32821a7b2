package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

import tellarix.util.InventoryUtils;

/**
 * Shared crossbow mechanics for bots that use a crossbow offensively:
 * checking the charge, firing and clearing the loaded projectile.
 */
public final class CrossbowHelper {

    /** Cooldown (ticks) applied after firing. */
    public static final int POST_FIRE_COOLDOWN_TICKS = 35;

    private CrossbowHelper() {}

    /** The stack currently in the bot's main-hand slot. */
    public static ItemStack selectedStack(ServerPlayer bot) {
        return bot.getInventory().getItem(InventoryUtils.selected(bot.getInventory()));
    }

    /** True if the crossbow in hand is loaded and ready to fire. */
    public static boolean isCharged(ServerPlayer bot) {
        return CrossbowItem.isCharged(selectedStack(bot));
    }

    /** Removes the projectile from a charged crossbow so it can be re-loaded. */
    public static void clearCharge(ServerPlayer bot) {
        int slot = InventoryUtils.selected(bot.getInventory());
        ItemStack s = bot.getInventory().getItem(slot);
        if (s.is(Items.CROSSBOW) && CrossbowItem.isCharged(s)) {
            // Works on a copy and writes it back through setItem, so the stack object read from
            // the slot is not modified in place.
            ItemStack ns = s.copy();
            ns.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            bot.getInventory().setItem(slot, ns);
        }
    }

    /**
     * If the crossbow in hand is charged, use it (fires the bolt) and
     * clear the projectile. Returns true if it fired.
     */
    public static boolean fireIfCharged(ServerPlayer bot) {
        ItemStack s = selectedStack(bot);
        // Only a crossbow stack is used. Any other item in hand returns false without being
        // touched.
        if (s.is(Items.CROSSBOW) && CrossbowItem.isCharged(s)) {
            // useItem gets the stack read before the call. clearCharge then re-reads the slot and
            // acts only if it still holds a charged crossbow.
            bot.gameMode.useItem(bot, bot.level(), s, InteractionHand.MAIN_HAND);
            clearCharge(bot);
            return true;
        }
        return false;
    }
}
