package tellarix.util;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hotbar selection and hotbar move helpers.
 */
public final class InventoryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix/InventoryUtils");

    private InventoryUtils() {}

    // ---- hotbar selection ---------------------------------------------------
    // The selected slot is a hotbar index 0-8, which is also the inventory index.

    /** Currently selected hotbar index 0-8 (inventory slot is the same 0-8). */
    public static int selected(Inventory inv) {
        return inv.getSelectedSlot();
    }

    /** Select a hotbar index 0-8. Out-of-range writes are ignored, not applied. */
    public static void select(Inventory inv, int hotbarIndex) {
        if (hotbarIndex < 0 || hotbarIndex > 8) {
            // Index 0 is getStackTrace and index 1 is select, so index 2 is select's caller. It is
            // used only for the log line.
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            String caller = st.length > 2 ? st[2].toString() : "?";
            VexLog.detail(LOGGER, "ignored out-of-range hotbar select {} from {}",
                hotbarIndex, caller);
            return;
        }
        inv.setSelectedSlot(hotbarIndex);
    }

    // ---- hotbar moves -------------------------------------------------------

    /**
     * Move inventory-slot {@code srcInvIdx} (9-35) into the hotbar by swapping: prefer an
     * empty hotbar slot, then the highest non-protected hotbar slot, and slot 8 only when
     * every hotbar stack is protected. A hotbar index is returned unchanged.
     * Returns the hotbar index (0-8) it landed in.
     */
    public static int moveToHotbarSafe(Inventory inv, int srcInvIdx) {
        // Any index below 9 is returned as is, with no move.
        if (srcInvIdx < 9) return srcInvIdx;
        int dest = -1;
        // The lowest empty hotbar slot wins.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) { dest = i; break; }
        if (dest < 0) {
            // hotbar full: displace the highest-index non-protected item
            for (int i = 8; i >= 0; i--) {
                if (!isProtected(inv.getItem(i))) { dest = i; break; }
            }
        }
        if (dest < 0) dest = 8; // all protected: swap with slot 8
        // Both stacks are copied before either slot is written. The displaced stack, possibly
        // empty, lands in the source slot, so nothing is lost.
        ItemStack moving = inv.getItem(srcInvIdx).copy();
        ItemStack displaced = inv.getItem(dest).copy();
        inv.setItem(dest, moving);
        inv.setItem(srcInvIdx, displaced);
        return dest;
    }

    /**
     * A stack the hotbar should keep: mace, swords, axes, bow, crossbow, spears, a
     * riptide III+ trident, elytra, or anything with lunge III+.
     */
    public static boolean isProtected(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(Items.MACE)) return true;
        if (stack.is(ItemTags.SWORDS)) return true;
        if (stack.is(ItemTags.AXES)) return true;
        if (stack.is(Items.BOW)) return true;
        if (stack.is(Items.CROSSBOW)) return true;
        if (stack.is(ItemTags.SPEARS)) return true;
        // A trident counts only with riptide III or higher. Lower riptide or none leaves it
        // unprotected.
        if (stack.is(Items.TRIDENT)
            && EnchantmentUtils.hasEnchantAtLeast(stack, "riptide", 3)) return true;
        if (stack.is(Items.ELYTRA)) return true;
        // Lunge III+ protects any item, whatever its type.
        if (EnchantmentUtils.hasEnchantAtLeast(stack, "lunge", 3)) return true;
        return false;
    }
}
