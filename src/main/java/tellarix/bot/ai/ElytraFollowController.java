package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;

/**
 * Elytra flight for a following bot, cruising above the leader.
 *
 * Behaviour: on the ground → jump; airborne → equip an elytra (swapping out the
 * chestplate), glide toward the follow slot and boost with rockets when far
 * behind or too low. On landing: restore the chestplate. Elytra availability is
 * best-effort (swap in if carried, else no flight).
 *
 * Generic over the already-resolved follow slot + leader Y, so each bot AI keeps
 * its own follow logic and just defers here while flying.
 */
public final class ElytraFollowController {

    /** Cruise altitude above the leader (blocks). */
    private static final double ALTITUDE = 8.0;
    /** Horizontal distance to the slot beyond which we rocket to catch up. */
    private static final double FOLLOW_CATCHUP_DIST = 9.0;
    /** Horizontal distance to the slot inside which no rocket is fired. */
    private static final double FOLLOW_HOLD_DIST = 4.5;
    /** Altitude deficit to the goal that triggers a rocket climb. */
    private static final double ALT_TOLERANCE = 3.0;
    /** Ticks between firework boosts (~2s). */
    private static final int ROCKET_INTERVAL = 40;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    /**
     * Set on every tick that has an elytra. land() does nothing while this is false, so unwinding
     * only happens after a tickFly that got past ensureElytra.
     */
    private boolean flying = false;
    private int chestSaveSlot = -1; // bag slot the displaced chestplate was parked in
    private int rocketCd = 0;       // ticks until the next firework boost

    public ElytraFollowController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isFlying() { return flying; }

    /**
     * Drive one follow tick toward the computed slot.
     *
     * @param slotXZ  (x,z) follow slot — only x/z are used; altitude is forced to
     *                {@code leaderY + ALTITUDE}.
     * @param leaderY leader's Y, the altitude reference.
     * @return {@code true} if flight handled the tick (caller skips ground follow).
     */
    public boolean tickFly(Vec3 slotXZ, double leaderY) {
        if (!ensureElytra()) {
            land(); // no elytra available — make sure any prior flight state is unwound
            return false;
        }
        flying = true;
        String name = bot.getScoreboardName();
        // Counts down only on ticks where tickFly runs with an elytra. land() zeroes it, so the
        // next flight may boost at once.
        if (rocketCd > 0) rocketCd--;

        // Launch from the ground by jumping.
        if (bot.onGround()) {
            BotCommands.jumpOnce(server, name);
            // Returns true on the jump tick so the caller still skips ground follow.
            return true;
        }

        // Face the flight goal; pitch is clamped to ±45°.
        Vec3 goal = new Vec3(slotXZ.x, leaderY + ALTITUDE, slotXZ.z);
        Vec3 to = goal.subtract(bot.position());
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
        // Minecraft yaw is 0 facing +Z and 90 facing -X, so a goal due +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // Negative pitch looks up. The 0.5 floor keeps a goal almost straight overhead from giving
        // close to -90. For example, 2 blocks up at 0.1 horizontal uses 0.5, gives about -76, and
        // is then clamped to -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.max(0.5, horiz)));
        if (pitch < -45f) pitch = -45f;
        if (pitch > 45f) pitch = 45f;
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(pitch);
        if (!bot.isFallFlying()) {
            ElytraFlight.beginGlide(bot); // start gliding
            // The take-off boost shares the same cooldown as cruise boosts.
            if (rocketCd <= 0 && hasRocket()) { fireRocket(); rocketCd = ROCKET_INTERVAL; }
            return true;
        }

        // Boost only when clearly far behind or too low; never inside the hold radius.
        boolean behind = horiz > FOLLOW_CATCHUP_DIST;
        boolean tooLow = bot.getY() < (goal.y - ALT_TOLERANCE);
        boolean closeOrAhead = horiz < FOLLOW_HOLD_DIST;
        // The hold radius wins. At 3 blocks horizontal and 5 blocks too low, no rocket fires.
        // Between 4.5 and 9 blocks, only the altitude deficit triggers one.
        if (rocketCd <= 0 && !closeOrAhead && (behind || tooLow) && hasRocket()) {
            fireRocket();
            rocketCd = ROCKET_INTERVAL;
        }
        return true;
    }

    /** True if carrying a rocket anywhere in the bag. */
    private boolean hasRocket() {
        Inventory inv = bot.getInventory();
        // Slots 0..35 are the hotbar and main bag. Armor and offhand slots are not searched.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) return true;
        return false;
    }

    /** Fire a rocket from the hotbar, restoring the previously selected slot after. */
    private void fireRocket() {
        Inventory inv = bot.getInventory();
        int slot = -1;
        // Hotbar rockets are preferred so no item has to be moved.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
        if (slot < 0) {
            // No rocket in the hotbar — pull one from the bag into the hotbar.
            for (int i = 9; i < 36; i++) {
                if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
            }
            if (slot < 0) return;
            // The return value is used as the hotbar slot to select.
            slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        }
        int prev = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        // Restores the selection so the main-hand item seen by other logic is unchanged after the
        // boost.
        InventoryUtils.select(inv, prev);
    }

    /** Stop flying and restore the displaced chestplate. Does nothing when not flying. */
    public void land() {
        if (!flying) return;
        flying = false;
        rocketCd = 0;
        if (chestSaveSlot >= 0) {
            ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST); // the elytra
            // The parked chestplate may have moved; search the bag if its slot is wrong.
            int plateSlot = chestSaveSlot;
            // The fallback takes the first non-elytra chest piece in slots 0..35, which may not be
            // the one originally parked.
            if (!isChestPiece(bot.getInventory().getItem(plateSlot))) {
                plateSlot = -1;
                for (int i = 0; i < 36; i++) {
                    if (isChestPiece(bot.getInventory().getItem(i))) { plateSlot = i; break; }
                }
            }
            if (plateSlot >= 0) {
                ItemStack saved = bot.getInventory().getItem(plateSlot).copy();
                // Swap: the worn elytra goes into the chestplate's bag slot and the chestplate
                // goes back onto the chest.
                bot.getInventory().setItem(plateSlot, chest.copy());
                bot.setItemSlot(EquipmentSlot.CHEST, saved);
            }
            // else: no chestplate found — leave the elytra equipped.
            chestSaveSlot = -1;
        }
        // Runs after the swap; gliding is stopped even when no chestplate was found.
        if (bot.isFallFlying()) bot.stopFallFlying();
    }

    /** Full reset. */
    public void reset() {
        land();
    }

    /** Ensure an elytra is equipped, swapping one out of the bag if needed.
     *  @return true if we now have a usable elytra. */
    private boolean ensureElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // An elytra that is already worn and usable leaves chestSaveSlot as it was.
        if (ElytraFlight.isUsable(chest)) return true;

        int slot = findElytra();
        if (slot < 0) return false;

        ItemStack elytra = bot.getInventory().getItem(slot).copy();
        bot.getInventory().setItem(slot, ItemStack.EMPTY);
        bot.setItemSlot(EquipmentSlot.CHEST, elytra);

        // Park the previous chest item (if any) in the vacated bag slot.
        if (chest.is(Items.ELYTRA)) {
            bot.getInventory().setItem(slot, chest.copy());
        } else if (!chest.isEmpty()) {
            bot.getInventory().setItem(slot, chest.copy());
            chestSaveSlot = slot;
        } else {
            // An empty chest slot also discards any earlier saved slot.
            chestSaveSlot = -1; // nothing to restore
        }
        return true;
    }

    private int findElytra() {
        for (int i = 0; i < 36; i++) {
            if (ElytraFlight.isUsable(bot.getInventory().getItem(i))) return i;
        }
        return -1;
    }

    /** Chest-slot item that isn't an elytra (a restorable displaced piece). */
    private static boolean isChestPiece(ItemStack s) {
        return ArmorEvaluator.getSlot(s) == EquipmentSlot.CHEST && !s.is(Items.ELYTRA);
    }
}
