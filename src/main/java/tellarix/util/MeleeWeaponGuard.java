package tellarix.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.bot.ai.ItemEvaluator;

/** Keeps a fake player holding a melee weapon (sword, axe or mace), re-equipping one
 *  from its inventory when the main hand holds something else. */
public final class MeleeWeaponGuard {
    private MeleeWeaponGuard() {}

    /** Per-bot game time until which {@link #ensureWeapon} leaves the held item alone. */
    private static final Map<UUID, Long> staleWindows =
        new ConcurrentHashMap<>();

    public static void allowStaleWindow(ServerPlayer bot, int ticks) {
        // The window is inclusive. At game time 100 with ticks 5, ensureWeapon skips through tick
        // 105.
        staleWindows.put(bot.getUUID(), bot.level().getGameTime() + ticks);
    }
    public static void clearStaleWindow(ServerPlayer bot) { staleWindows.remove(bot.getUUID()); }

    private static boolean isMeleeWeapon(ItemStack s) {
        if (s.isEmpty()) return false;
        if (ItemEvaluator.isMace(s)) return true;
        // Tools are rejected even if isWeapon accepts them. The mace check runs first, so a mace
        // always passes.
        if (s.is(ItemTags.PICKAXES) || s.is(ItemTags.SHOVELS) || s.is(ItemTags.HOES)) return false;
        return ItemEvaluator.isWeapon(s);
    }

    /** If the fake player is not using an item and isn't holding a melee weapon, move
     *  the best melee weapon in the inventory to the hotbar and select it. Cheap no-op
     *  while a weapon is already held. */
    public static void ensureWeapon(ServerPlayer bot) {
        Long until = staleWindows.get(bot.getUUID());
        if (until != null) {
            if (bot.level().getGameTime() <= until) return;
            staleWindows.remove(bot.getUUID());
        }
        if (bot.isUsingItem()) return;                 // don't interrupt an item in use
        if (isMeleeWeapon(bot.getMainHandItem())) return;
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at 0 means only positive scores count, so zero-scored stacks are never picked.
        double bestScore = 0;
        // Slots 0-8 are the hotbar and 9-35 the main inventory; armour and offhand are not
        // scanned.
        for (int i = 0; i < 36; i++) {                 // main inventory + hotbar
            double score = ItemEvaluator.scoreWeapon(inv.getItem(i));
            if (score > bestScore) { bestScore = score; best = i; }
        }
        // The mace pass runs only when no weapon scored above 0, so bestScore is still 0 here.
        if (best < 0) {                                // weapons first; mace fallback
            for (int i = 0; i < 36; i++) {
                double score = ItemEvaluator.scoreMace(inv.getItem(i));
                if (score > bestScore) { bestScore = score; best = i; }
            }
        }
        if (best < 0) {
            // No melee weapon anywhere: select an empty hotbar slot, if any, to fight bare-handed.
            for (int i = 0; i < 9; i++) {
                // If the hotbar has no empty slot, the selection is left unchanged. This branch
                // does not sync equipment.
                if (inv.getItem(i).isEmpty()) { InventoryUtils.select(inv, i); break; }
            }
            return;
        }
        // moveToHotbarSafe keeps a hotbar hit in place and otherwise swaps the weapon
        // into the hotbar, avoiding protected stacks where it can.
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, best));
        // Pushes the new main-hand item to clients now instead of waiting for the regular check.
        EquipmentSync.syncNow(bot);
    }
}
