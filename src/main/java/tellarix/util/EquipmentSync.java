package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.platform.Internals;

/**
 * Runs the engine's equipment-change detection for a fake player right away, so
 * clients see its current equipment without waiting for the next regular check.
 */
public final class EquipmentSync {
    private EquipmentSync() {}

    /** Force an immediate equipment sync for {@code bot}. */
    public static void syncNow(ServerPlayer bot) {
        // Call this right after changing a bot's held item, as MeleeWeaponGuard does after
        // swapping a weapon in.
        Internals.get().detectEquipmentUpdates(bot);
    }
}
