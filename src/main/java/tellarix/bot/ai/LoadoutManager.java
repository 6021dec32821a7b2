package tellarix.bot.ai;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

/**
 * Per-tick loadout enforcement: keeps a mace, bow, crossbow, wind charges, a sword, an
 * axe, a Lunge III+ item and a Riptide III+ trident on the hotbar, pulling each one up
 * from the main inventory when the hotbar has none.
 */
public final class LoadoutManager {
    private final ServerPlayer bot;

    public LoadoutManager(ServerPlayer bot) {
        this.bot = bot;
    }

    public void tick() {
        Inventory inv = bot.getInventory();
        // Each ensure call pulls at most one item, so a full loadout may take several ticks to
        // gather.
        ensureExactItem(inv, Items.MACE);
        ensureExactItem(inv, Items.BOW);
        ensureExactItem(inv, Items.CROSSBOW);
        ensureExactItem(inv, Items.WIND_CHARGE);
        ensureTagged(inv, ItemTags.SWORDS);
        ensureTagged(inv, ItemTags.AXES);
        ensureLungeSpear(inv);
        ensureRiptideTrident(inv);
    }

    /** The item kinds this manager keeps on the hotbar. */
    private static final List<Predicate<ItemStack>> ENSURED = List.of(
        s -> s.is(Items.MACE),
        s -> s.is(Items.BOW),
        s -> s.is(Items.CROSSBOW),
        s -> s.is(Items.WIND_CHARGE),
        s -> s.is(ItemTags.SWORDS),
        s -> s.is(ItemTags.AXES),
        s -> EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 3),
        s -> s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3));

    /** Pull inventory slot {@code from} onto the hotbar — unless every hotbar slot holds a
     *  protected item and slot 8 holds the only hotbar copy of an ensured kind. */
    private void pull(Inventory inv, int from) {
        // Any hotbar slot that is empty or not protected?
        boolean room = false;
        // Stops at the first hotbar slot that is empty or not protected.
        for (int i = 0; i < 9 && !room; i++) {
            ItemStack s = inv.getItem(i);
            room = s.isEmpty() || !InventoryUtils.isProtected(s);
        }
        // With every hotbar slot protected, the pull goes ahead only if slot 8 is not the sole
        // hotbar copy of an ensured kind.
        if (room || !isSoleEnsured(inv, 8)) {
            InventoryUtils.moveToHotbarSafe(inv, from);
        }
    }

    /** True when {@code slot} holds the only hotbar copy of one of the {@link #ENSURED} kinds. */
    private static boolean isSoleEnsured(Inventory inv, int slot) {
        // An empty slot holds no kind, so it is never the sole copy.
        ItemStack held = inv.getItem(slot);
        if (held.isEmpty()) return false;
        for (Predicate<ItemStack> kind : ENSURED) {
            if (!kind.test(held)) continue;
            boolean elsewhere = false;
            // Looks for another hotbar copy of the same kind, skipping the slot itself.
            for (int i = 0; i < 9 && !elsewhere; i++)
                elsewhere = i != slot && kind.test(inv.getItem(i));
            if (!elsewhere) return true;
        }
        return false;
    }

    private void ensureExactItem(Inventory inv, Item item) {
        // Hotbar is 0 to 8 and main inventory 9 to 35; the first match is pulled.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(item)) return;
        for (int i = 9; i < 36; i++) if (inv.getItem(i).is(item)) {
            pull(inv, i);
            return;
        }
    }

    private void ensureTagged(Inventory inv, TagKey<Item> tag) {
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(tag)) return;
        for (int i = 9; i < 36; i++) if (inv.getItem(i).is(tag)) {
            pull(inv, i);
            return;
        }
    }

    private void ensureLungeSpear(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 3)) return;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 3)) {
                pull(inv, i);
                return;
            }
        }
    }

    /** Pull a Riptide III+ trident onto the hotbar if none is there already. */
    private void ensureRiptideTrident(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) return;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) {
                pull(inv, i);
                return;
            }
        }
    }
}
