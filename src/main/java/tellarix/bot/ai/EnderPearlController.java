package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Handles ender-pearl throws: escape pearls away from a threat and offensive
 * gap-closing pearls toward a target.
 *
 * THROW MODES
 * ───────────
 *   Grounded → server-side jump, then the throw fires once the bot is rising
 *     (or after a short safety window).
 *
 *   Airborne → the throw fires immediately.
 *     Escape throws use a fixed upward pitch AWAY from the threat.
 *
 * FIGHT MODE (tryThrowToward)
 * ───────────────────────────
 *   When the target is on the ground, the bot fires a pearl TOWARD it to close
 *   the gap. At ≥ 20 blocks from a grounded bot the throw is preceded by a jump.
 *   Pitch is aimed above the target's head so the arc lands on/near the target
 *   rather than under their feet.
 *
 * The throw LEADS the target by projectile flight time when they're moving, so
 * the pearl aims where they will be rather than where they are.
 *
 * DOUBLE-PEARL
 * ────────────
 *   While the escape cooldown is running, one extra escape throw is allowed per
 *   cooldown if the threat is still close within the chain window.
 */
public final class EnderPearlController {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Pearl");

    // Pitch for the escape throw: degrees UPWARD from horizontal.
    private static final float THROW_PITCH = -22f;
    // Fixed cooldown after an escape throw (6 s).
    private static final int   COOLDOWN_TICKS  = 120;
    // Short, fixed cooldown for OFFENSIVE gap-closing pearls. Also bounds the throw-spam from
    // tryThrowToward re-checking its conditions every tick.
    private static final int   OFFENSIVE_COOLDOWN_TICKS = 44;   // ~2.2s
    // Ticks webs stay suppressed after an offensive pearl lands.
    private static final int   POST_LAND_WEB_BLOCK_TICKS = 20;
    // Longest an offensive pearl is treated as in flight without a detected teleport.
    private static final int   PEARL_FLIGHT_MAX_TICKS = 60;

    // When a jump was queued, allow up to this many ticks for the physical jump before a
    // safety fire-out.
    private static final int JUMP_QUEUE_MAX_TICKS = 4;
    private static final double JUMP_BOOST_MIN_DIST = 20.0;

    // ─── Double-pearl: second escape throw while the first cooldown runs ──────
    // After throwing a pearl at t=0, if an enemy is still chasing at t=CHAIN_MIN_ELAPSED .. CHAIN_MAX_ELAPSED,
    // allow one additional throw away from the threat (chain escape), but only when the enemy is still
    // within CHAIN_THREAT_DIST.
    private static final int    CHAIN_MIN_ELAPSED  = 20;   // ~1 s
    private static final int    CHAIN_MAX_ELAPSED  = 90;   // ~4.5 s
    private static final double CHAIN_THREAT_DIST  = 9.0;  // must be within 9 blocks to bother


    // ── Predictive lead aiming ────────────────────────────
    private static final double PEARL_SPEED_BPT      = 1.5;  // projectile speed in blocks/tick
    private static final double LEAD_MIN_SPEED       = 0.08; // below this, aim ahead along the target's look direction instead
    private static final double LEAD_MAX_BLOCKS      = 6.0;  // cap on how far ahead to predict

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /** Non-zero = escape throws are still on this controller's cooldown. */
    private int cooldownLeft = 0;
    /** Short cooldown on the offensive (fight-mode) lane ONLY — see OFFENSIVE_COOLDOWN_TICKS. The
     *  flee/panic lane uses cooldownLeft above; the two are independent. */
    private int offensiveCooldownLeft = 0;

    /** 1 throw + 1 chain per cooldown; resets when the escape cooldown hits 0. */
    private boolean chainUsed = false;

    /** Ticks left until the pending throw fires anyway. */
    private int pendingTicks = 0;
    /** Entity the pending throw is aimed relative to (null = no throw pending). */
    private LivingEntity pendingEntity = null;
    /** True when the pending throw was a fight-mode pearl-toward-target. */
    private boolean pendingToward = false;

    /** True while an offensive pearl is in flight — suppresses web placement
     *  so the web doesn't catch the bot mid-arc. postLandWebBlock extends this after landing. */
    private boolean offensivePearlInFlight = false;
    private int postLandWebBlock = 0;
    private int flightTicks = 0;
    private net.minecraft.world.phys.Vec3 prevBotPos = null;

    public EnderPearlController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** True when a pearl throw has been queued but not yet fired (between the
     *  queued jump and the release). */
    public boolean isThrowPending() { return pendingEntity != null; }

    // ── Escape-throw convenience (no target needed) ───────────────────────────

    /**
     * Queue an AWAY-from-threat throw.
     *
     * @param threat the entity to escape (used for the away-vector)
     */
    public boolean tryThrow(LivingEntity threat) {
        if (pendingEntity != null) return false; // already queued
        // Item cooldown already running — nothing to throw.
        if (pearlOnItemCooldown()) return false;
        boolean offCooldown = cooldownLeft <= 0;
        if (!offCooldown) {
            // Ticks since the first escape throw, because cooldownLeft counts down from
            // COOLDOWN_TICKS. For example, cooldownLeft 100 gives elapsed 20, the earliest chain,
            // and cooldownLeft 30 gives elapsed 90, the last.
            int elapsed = COOLDOWN_TICKS - cooldownLeft;
            boolean chainAllowed = !chainUsed
                    && elapsed >= CHAIN_MIN_ELAPSED && elapsed <= CHAIN_MAX_ELAPSED
                    && threat != null && threat.isAlive()
                    && bot.distanceTo(threat) <= CHAIN_THREAT_DIST;
            if (!chainAllowed) return false;
            chainUsed = true;
            VexLog.detail(LOGGER, "[Pearl] {} double-pearls — {} chased through the first", botName, threat.getName().getString());
        }
        if (findInInventory() < 0) return false;
        // A chain throw also restarts the full 120-tick cooldown. chainUsed stays true until that
        // new countdown reaches 0, so only one chain can happen per window.
        cooldownLeft = COOLDOWN_TICKS;
        if (bot.onGround()) {
            BotCommands.jumpOnce(server, botName);          // server-side jump, throw fires on the rise
            pendingEntity = threat;
            pendingToward = false;
            pendingTicks  = JUMP_QUEUE_MAX_TICKS;
            return true;
        }
        // Already airborne — throw immediately with escape pitch.
        return fireEscape(threat);
    }

    // ── Offensive throw (fight-mode gap-close) ────────────────────────────────

    /**
     * Fire a pearl TOWARD a target that's currently on the ground. Pitch aims
     * above the target's head, not their feet, so the throw comes on a clean
     * parabola and lands near them rather than the ground.
     *
     * No-op (returns false) if:
     *   • throw already pending
     *   • pearl item cooldown or offensive cooldown is active
     *   • target is null/dead or airborne
     *   • no pearl in inventory
     */
    public boolean tryThrowToward(LivingEntity target) {
        if (pendingEntity != null) return false;
        if (pearlOnItemCooldown()) return false;
        if (offensiveCooldownLeft > 0) return false;
        if (target == null || !target.isAlive()) return false;
        if (!target.onGround()) return false;          // only throw at a grounded target
        if (findInInventory() < 0) return false;
        // Set before firing, so even a throw that fails waits the full 44 ticks before the next
        // offensive attempt.
        offensiveCooldownLeft = OFFENSIVE_COOLDOWN_TICKS;
        // distanceTo is a 3D distance, so height difference counts toward the 20-block jump
        // threshold.
        if (bot.onGround() && bot.distanceTo(target) >= JUMP_BOOST_MIN_DIST) {
            BotCommands.jumpOnce(server, botName);
            pendingEntity = target;
            pendingToward = true;
            pendingTicks  = JUMP_QUEUE_MAX_TICKS;
            return true;
        }
        return fireOffensive(target);
    }

    // ── Internal throw firing ────────────────────────────

    /** Fire an AWAY-from-threat pearl at the fixed escape pitch. */
    private boolean fireEscape(LivingEntity threat) {
        double dx = bot.getX() - threat.getX();
        double dz = bot.getZ() - threat.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) { dx = 1; dz = 0; } else { dx /= len; dz /= len; }             // stacked on the threat: pick a fixed direction
        // Minecraft's look vector is (-sin yaw, cos yaw), so atan2(-dx, dz) faces along (dx, dz).
        // For example, (0, 1) gives 0° and (1, 0) gives -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.setXRot(THROW_PITCH);
        bot.yHeadRot = yaw;
        if (!useHeldPearl()) return false;
        VexLog.detail(LOGGER, "[Pearl] {} threw ender pearl away from {}", botName, threat.getName().getString());
        return true;
    }

    /**
     * Fire a TOWARD-target pearl. Aim math:
     *   h = horizontal distance to the (lead-adjusted) target point
     *   yaw → atan2 toward that point
     *   pitch = -atan2(targetTopY + headLead − botEyeY, h), headLead = 0.6 + 0.05·h
     * Aiming above the head lifts the projectile so it arcs UP-then-DOWN onto the target.
     */
    private boolean fireOffensive(LivingEntity target) {
        double tx = target.getX();
        double tz = target.getZ();
        // Horizontal prediction along motion (lead so we land where they will be).
        net.minecraft.world.phys.Vec3 vel = target.getDeltaMovement();
        double horizV = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        double h0     = Math.sqrt((tx - bot.getX()) * (tx - bot.getX())
                + (tz - bot.getZ()) * (tz - bot.getZ()));
        if (horizV > LEAD_MIN_SPEED && target.onGround()) {
            // Lead time is the pearl's flight time, capped so the aim point moves at most
            // LEAD_MAX_BLOCKS. For example, h0 = 12 at speed 0.25 gives min(8, 24) = 8 ticks, a
            // 2-block lead; at speed 1.0 it gives min(8, 6) = 6 ticks, a 6-block lead.
            double leadTicks = Math.min(h0 / PEARL_SPEED_BPT, LEAD_MAX_BLOCKS / Math.max(horizV, 0.01));
            tx += vel.x * leadTicks;
            tz += vel.z * leadTicks;
        } else if (target.onGround()) {
            // Standing threat — aim slightly ahead of where they're LOOKING.
            net.minecraft.world.phys.Vec3 look = target.getLookAngle();
            double lh = Math.sqrt(look.x * look.x + look.z * look.z);
            // Looks that are nearly straight up or down have too little horizontal part to give a
            // direction, so no offset is added. Otherwise the aim moves 2 blocks along the
            // horizontal look.
            if (lh > 0.3) { tx += look.x / lh * 2.0; tz += look.z / lh * 2.0; }
        }
        double dx = tx - bot.getX();
        double dz = tz - bot.getZ();
        double h  = Math.sqrt(dx * dx + dz * dz);
        // The aim point is under the bot, so yaw is undefined; no pearl is thrown.
        if (h < 0.01) return false;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Aim above the target's head, not center — gives a steeper arc.
        double headLead = 0.6 + 0.05 * h;               // farther → aim higher
        double aimY = target.getY() + target.getBbHeight() + headLead;
        double dyAim = aimY - bot.getEyeY();
        // Negative pitch looks upward. For example, h = 10 gives headLead 1.1; with a 1.8-tall
        // target level with a 1.62 eye height, dyAim = 1.28 and pitch ≈ -7.3°.
        float pitch = (float) -Math.toDegrees(Math.atan2(dyAim, h));
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
        if (!useHeldPearl()) return false;
        // The web guard is armed ONLY when a pearl was really thrown, so a failed throw
        // can't leave web placement blocked.
        offensivePearlInFlight = true;
        flightTicks = 0;
        // Seeded at the throw so the first in-flight tick compares against the throw position.
        prevBotPos  = bot.position();
        VexLog.detail(LOGGER, "[Pearl] {} pearled TOWARD {} (h={})", botName, target.getName().getString(), String.format("%.1f", h));
        return true;
    }

    private boolean useHeldPearl() {
        // The pearl stack may sit in main inventory, not the hotbar;
        // select() only handles hotbar slots, so pull it into reach first.
        int pearlSlot = findInInventory();
        if (pearlSlot < 0) return false;
        pearlSlot = moveToHotbar(pearlSlot);
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        ItemStack stack = bot.getInventory().getItem(pearlSlot);
        // Re-checked because the slot returned by the move is only trusted once it actually holds
        // a pearl.
        if (!stack.is(Items.ENDER_PEARL)) return false;
        try {
            var result = bot.gameMode.useItem(bot, bot.level(), stack, InteractionHand.MAIN_HAND);
            // A result that does not consume the action, for example during an item cooldown,
            // counts as no throw.
            return result.consumesAction();
        } catch (Exception e) {
            LOGGER.warn("[Pearl] {} throw failed: {}", botName, e.getMessage());
            return false;
        }
    }

    /** Ender pearls currently on the player's Minecraft item cooldown. Both throw
     *  lanes check this so a pearl the bot can't actually throw isn't queued. */
    private boolean pearlOnItemCooldown() {
        return bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL));
    }

    /** Tick the cooldowns + drive pending-throw and in-flight state. */
    public void tickPearlState() {
        if (cooldownLeft > 0) {
            // chainUsed resets only on the tick the counter reaches 0, not while it is already 0.
            if (--cooldownLeft == 0) chainUsed = false;   // cooldown over → one new chain
        }
        if (offensiveCooldownLeft > 0) offensiveCooldownLeft--;
        if (pendingEntity != null) {
            // Decremented before the check, so with JUMP_QUEUE_MAX_TICKS = 4 the throw fires on
            // the fourth tick at the latest.
            pendingTicks--;
            // Fire as soon as the queued jump is rising, or when the safety window runs out.
            boolean rising = !bot.onGround() && bot.getDeltaMovement().y > 0.05;
            if (rising || pendingTicks <= 0) {
                LivingEntity e = pendingEntity;
                boolean toward = pendingToward;
                // Cleared before firing, so a failed or skipped throw is never retried; the
                // cooldown set when it was queued still runs. A dead entity drops the throw
                // silently.
                pendingEntity  = null;
                if (e != null && e.isAlive()) {
                    if (toward) fireOffensive(e);
                    else        fireEscape(e);
                }
            }
        }
        if (postLandWebBlock > 0) postLandWebBlock--;
        if (!offensivePearlInFlight) return;
        flightTicks++;
        net.minecraft.world.phys.Vec3 now = bot.position();
        // A jump of more than 3 blocks in one tick means the pearl landed.
        boolean teleported = prevBotPos != null && now.distanceTo(prevBotPos) > 3.0;
        if (teleported || flightTicks >= PEARL_FLIGHT_MAX_TICKS) {
            offensivePearlInFlight = false;
            // Webs stay blocked for 20 more ticks after either a detected landing or the 60-tick
            // cap.
            postLandWebBlock = POST_LAND_WEB_BLOCK_TICKS;   // 1s settle window after landing
        }
        prevBotPos = now;
    }

    /** True while a fight-mode pearl-toward is in flight or just landed — no web
     *  should be placed then. */
    public boolean suppressesWebs() { return offensivePearlInFlight || postLandWebBlock > 0; }

    /** Hotbar-first (0-8), then main inventory (9-35). Returns -1 if no pearl stack. */
    private int findInInventory() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Hotbar first, so a pearl already within reach needs no move.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        for (int i = 9; i < 36; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        return -1;
    }

    /** Move the pearl stack into the hotbar and return its hotbar slot. Delegates to
     *  {@link InventoryUtils}. */
    private int moveToHotbar(int slot) {
        return InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }
}
