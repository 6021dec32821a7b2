/*
 * Static checks for whether a player could deliver a fall-boosted hit. isMaceOrSpear classifies
 * one stack, and carriesMaceOrSpear applies it to the offhand and hotbar slots 0 to 8, which in
 * the vanilla inventory include the selected main-hand slot.
 */
package tellarix.bot.ai;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Smash-weapon reads on an opponent: does it hold, or have one swap away, a weapon that
 * hits harder from a fall (a mace or a spear)?
 */
public final class StunSlamDummy {
    private StunSlamDummy() {}

    /** True for a mace or any spear. */
    public static boolean isMaceOrSpear(ItemStack stack) {
        // Empty stacks are rejected first.
        return !stack.isEmpty() && (stack.is(Items.MACE) || stack.is(ItemTags.SPEARS));
    }

    /**
     * True when a mace or spear is in either hand or anywhere on the hotbar: a player swaps
     * to it on the last tick of a dive, so the held item alone is not enough.
     */
    public static boolean carriesMaceOrSpear(Player p) {
        if (isMaceOrSpear(p.getOffhandItem())) return true;
        Inventory inv = p.getInventory();
        // Only slots 0 to 8, the hotbar, are read; the rest of the inventory is not checked.
        for (int i = 0; i < 9; i++) {
            if (isMaceOrSpear(inv.getItem(i))) return true;
        }
        return false;
    }
}
