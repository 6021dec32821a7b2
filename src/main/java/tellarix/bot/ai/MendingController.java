package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;

/**
 * MendingController — finds Mending-enchanted armor pieces that are chipping
 * down and spends the inventory's Experience Bottles on them.
 *
 *  - "Low" per-piece        — starts when remaining / max &lt;= 15%, and keeps
 *                             going until every Mending piece is above 90%.
 *  - Throw cadence          — a short windup on entering, then one throw every
 *                             THROW_INTERVAL ticks via gameMode.useItem.
 *  - Aim down               — pitch is set steeply down so the bottles land
 *                             at the bot's feet.
 *  - Safe walk              — the bot faces away from the threat and walks
 *                             forward unless a dangerous drop lies ahead; in
 *                             that case it stops and throws straight down.
 *  - "Also needs Mending"   — bottles are never used for non-Mending pieces
 *                             even if they're low.
 */
public final class MendingController {

    /** Only repair pieces with &lt;= this fraction of durability remaining.
     *  (E.g. 0.15 = 15%). */
    private static final float LOW_DURABILITY_FRACTION = 0.15f;

    /** Stop throwing bottles on this piece once it's back above ~90%. */
    private static final float REPAIRED_FRACTION = 0.90f;

    /** Danger-level threshold — pieces with at most this remaining fraction
     *  are "critical". */
    private static final float CRITICAL_FRACTION = 0.08f;

    // Per-phase pitch. While walking forward we throw at a steep downward
    // angle (78°); when the way ahead is unsafe we stand still and aim
    // straight down (90°).
    private static final float THROW_PITCH = 78f;
    private static final float THROW_PITCH_STATIONARY = 90f;       // straight down

    /** Max drop distance before we refuse to walk forward to keep throwing. */
    private static final int SAFE_WALK_DROP = 2;

    /** Windup ticks before the FIRST throw of a mending window. */
    private static final int WINDUP_TICKS = 3;
    /** Ticks between throws AFTER the first one in a mending window. */
    private static final int THROW_INTERVAL = 2;
    private int throwCooldown = 0;

    /** The four armor slots in a ServerPlayer equip set. */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST,
        EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean isMending = false;

    public MendingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    // =========================================================================================
    // Public API
    // =========================================================================================

    /**
     * Per-tick action: if any Mending armor is below the threshold, pitch down,
     * maybe walk forward, and throw a bottle. Returns true iff the bot is currently
     * mending (so caller can skip other priorities).
     *
     * @param threat the entity to walk away from; may be null.
     */
    public boolean tick(LivingEntity threat) {
        if (!needsMending()) {
            stopMending();
            return false;
        }
        int slot = findBottleSlot();
        // Running out of bottles clears isMending, so the next window needs a piece back at 15% or
        // lower again.
        if (slot < 0) { stopMending(); return false; }

        // Read the old flag before setting it: needsMending() uses REPAIRED_FRACTION once
        // isMending is true, so this assignment is what keeps mending going until every piece
        // passes 90%.
        boolean entering = !isMending;
        isMending = true;

        Inventory inv = bot.getInventory();

        // Move the bottle into the hotbar and select it.
        slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        InventoryUtils.select(inv, slot);

        // Turn away from the threat while keeping pitch down.
        if (threat != null && threat.isAlive()) {
            double ax = bot.getX() - threat.getX();
            double az = bot.getZ() - threat.getZ();
            // Skip the yaw update when bot and threat are almost horizontally on top of each
            // other, where atan2 would give an arbitrary direction.
            if (ax * ax + az * az > 0.0001) {
                // Uses the same convention as the look vector below, (-sin yaw, cos yaw). With the
                // threat due north (az > 0, ax = 0) the yaw is 0 and the bot faces +Z, away from
                // it.
                float yaw = (float) Math.toDegrees(Math.atan2(-ax, az));
                bot.setYRot(yaw);
            }
        }

        // Look ahead along the facing direction and check for a dangerous drop.
        double lookX = -Math.sin(Math.toRadians(bot.getYRot()));
        double lookZ =  Math.cos(Math.toRadians(bot.getYRot()));
        boolean canAdvance = !LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, SAFE_WALK_DROP);

        bot.setShiftKeyDown(false);
        // Phase-specific pitch: walking = steep down; stationary = straight down.
        bot.setXRot(canAdvance ? THROW_PITCH : THROW_PITCH_STATIONARY);
        bot.yHeadRot = bot.getYRot();    // keep body + head facing the same way

        if (canAdvance) {
            BotCommands.moveForward(server, botName);
            BotCommands.setSprinting(server, botName, false);
        } else {
            BotCommands.stopMoving(server, botName);
        }

        // On entering, wait WINDUP_TICKS before the first throw.
        if (entering) throwCooldown = WINDUP_TICKS;

        // Throw once every THROW_INTERVAL ticks while a bottle is held.
        if (throwCooldown > 0) {
            throwCooldown--;
            return true;
        }
        // Check the slot again before using it. The cooldown is reset even when nothing is thrown.
        if (inv.getItem(slot).is(Items.EXPERIENCE_BOTTLE)) {
            bot.swing(InteractionHand.MAIN_HAND);
            bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        }
        // The counter runs 2, 1, 0, so a throw happens every third tick, not every second.
        throwCooldown = THROW_INTERVAL;
        return true;
    }

    public boolean isMending() { return isMending; }

    /** Stops mending immediately. */
    public void abortMending() { stopMending(); }

    private void stopMending() {
        // Movement is only stopped when leaving a mending window, so calling this on idle ticks
        // does not cancel movement set elsewhere.
        if (isMending) {
            bot.setShiftKeyDown(false);
            BotCommands.stopMoving(server, botName);
        }
        isMending = false;
        throwCooldown = 0;
    }

    // =========================================================================================
    // Helpers
    // =========================================================================================

    /**
     * True when ANY Mending-enchanted armor piece has at most
     * CRITICAL_FRACTION of its durability remaining.
     */
    public boolean hasCriticalPiece() {
        for (EquipmentSlot s : ARMOR_SLOTS) {
            ItemStack piece = bot.getItemBySlot(s);
            if (piece.isEmpty()) continue;
            int max = piece.getMaxDamage();
            // Skips unbreakable items and avoids dividing by zero below.
            if (max <= 0) continue;
            if (!EnchantmentUtils.hasEnchantAtLeast(piece, "mending", 1)) continue;
            int remaining = max - piece.getDamageValue();
            // Unlike needsMending(), this threshold does not depend on isMending.
            if (((float) remaining / max) <= CRITICAL_FRACTION) return true;
        }
        return false;
    }

    /**
     * True when any Mending piece needs repair AND we're carrying a bottle.
     */
    public boolean wantsToMend() {
        // Uses the same hysteresis threshold as tick(), so the result depends on whether a mending
        // window is already open.
        return needsMending() && findBottleSlot() >= 0;
    }

    /**
     * True when at least one Mending-enchanted piece is at or below the
     * current threshold of remaining durability.
     */
    private boolean needsMending() {
        // Hysteresis: enter at LOW_DURABILITY_FRACTION, keep going until every
        // piece has repaired past REPAIRED_FRACTION, so small durability gains
        // around the entry threshold don't toggle mending on and off.
        float threshold = isMending ? REPAIRED_FRACTION : LOW_DURABILITY_FRACTION;
        for (EquipmentSlot s : ARMOR_SLOTS) {
            ItemStack piece = bot.getItemBySlot(s);
            if (piece.isEmpty()) continue;
            int max = piece.getMaxDamage();
            if (max <= 0) continue;
            if (!EnchantmentUtils.hasEnchantAtLeast(piece, "mending", 1)) continue;
            int remaining = max - piece.getDamageValue();
            // Example: max 363 and damage 310 give 53 remaining, about 0.146, which starts mending
            // at the 0.15 entry threshold.
            float frac = (float) remaining / max;
            if (frac <= threshold) return true;
        }
        return false;
    }

    /** Slot 0-35 containing an Experience Bottle (hotbar first), -1 if none. */
    private int findBottleSlot() {
        Inventory inv = bot.getInventory();
        // The first pass scans the hotbar (0-8) and the second scans the rest of the main
        // inventory, so a hotbar bottle always wins.
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? 0 : 9;
            int to   = pass == 0 ? 9 : Inventory.INVENTORY_SIZE;
            for (int i = from; i < to; i++) {
                if (inv.getItem(i).is(Items.EXPERIENCE_BOTTLE)) return i;
            }
        }
        return -1;
    }
}
