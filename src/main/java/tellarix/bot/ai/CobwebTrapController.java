/*
 * Places cobwebs against a combat target along two paths that share one cooldown. In the normal
 * trap path, tick predicts where the target will stand a few ticks ahead and selects a hotbar
 * cobweb. It then aims over a short windup, places the web and restores the previously selected
 * slot. When the hit-web setting is on, tick instead sprint-attacks the target, waits briefly,
 * simulates its knocked-back fall and webs the predicted landing block, walking closer if that
 * block is out of reach. tryEmergencyWeb does a one-call placement with the same target checks.
 * Every placement attempt sets the cooldown, and a success also opens the short window reported by
 * placedWebRecently.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

public final class CobwebTrapController {

    /**
     * Number of ticks of the target's known movement that predictPosition extrapolates
     * horizontally.
     */
    private static final int PREDICT_TICKS   = 4;
    /**
     * Reach in blocks, checked against the target distance and again against the distance from the
     * bot to the trap block's centre.
     */
    private static final double TRAP_RANGE    = 4.5D;
    /**
     * Bounds in ticks for the normal cooldown; rollWebCooldown picks uniformly from 600 to 900
     * inclusive before scaling.
     */
    private static final int COOLDOWN_MIN     = 600;
    private static final int COOLDOWN_MAX     = 900;
    /**
     * Health at or below which shouldTrap allows a trap even when no crit is wanted.
     */
    private static final float LOW_HP         = 12.0f;
    /**
     * Ticks a normal-mode trap must wait after reset; it counts down only on ticks that reach that
     * step with a target.
     */
    private static final int COMBAT_START_DELAY = 300;
    /**
     * After a successful placement, placedWebRecently reports true for this many ticks.
     */
    private static final int WEB_BLOCKS_PEARL_TICKS = 20;
    private static final Random RNG = new Random();
    /**
     * HIT_WAIT_TICKS is the delay after the attack before predicting the landing, and
     * HIT_PLACE_TIMEOUT caps the PLACE ticks spent walking toward an out-of-reach landing.
     */
    private static final int HIT_WAIT_TICKS   = 2;
    private static final int HIT_PLACE_TIMEOUT = 26;
    /**
     * Cooldown range after a successful hit-web placement, 140 to 220 ticks inclusive.
     */
    private static final int HIT_WEB_CD_MIN   = 140;
    private static final int HIT_WEB_CD_MAX   = 220;

    /**
     * Reads the attack range from the bot's settings on every call, so a setting change applies on
     * the next tick.
     */
    private double hitWebRange() {
        return new EffectiveSettings(bot.getScoreboardName()).attackRange();
    }

    /**
     * NONE means idle, WAIT covers the ticks right after the attack, and PLACE covers walking
     * toward and webbing the landing block.
     */
    private enum HitWebPhase { NONE, WAIT, PLACE }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * The hit-web fields are meaningful only while hitPhase is not NONE; endHitWeb and reset clear
     * them all.
     */
    private HitWebPhase hitPhase = HitWebPhase.NONE;
    private int hitTicks = 0;
    private LivingEntity hitTarget = null;
    private net.minecraft.core.BlockPos hitLanding = null;
    /**
     * placeCobwebAt reads its slot from this field, so tryEmergencyWeb sets it for the duration of
     * its own placement.
     */
    private int hitWebSlot = -1;
    private int hitPrevSlot = -1;

    /**
     * Shared by both paths; it is decremented once per tick, either in tick or in tickHitWeb.
     */
    private int cooldown = 0;
    /**
     * While non-null, the normal and emergency paths place no further web; expirePlacedWeb clears
     * it once the block stops being a cobweb or 80 game ticks have passed.
     */
    private BlockPos placedPos = null;
    private long placedAtTick = 0L;
    private static final int PLACED_WEB_TRACK_TICKS = 80;
    private int combatDelay = COMBAT_START_DELAY;
    private int webBlockPearl = 0;

    private static final int PLACE_WINDUP_TICKS = 3;
    private static final int FAIL_RETRY_COOLDOWN = 60;

    /**
     * Pending normal-trap placement: the windup count, the target block, the cobweb hotbar slot
     * and the slot to restore afterwards.
     */
    private int placeWindup = 0;
    private net.minecraft.core.BlockPos pendingTrapPos = null;
    private int pendingSlot = -1;
    private int prevSlot = -1;

    /**
     * True during a windup or any hit-web phase, the periods when this controller is steering the
     * bot's aim and selected slot.
     */
    public boolean isPlacing() {
        return placeWindup > 0 || hitPhase != HitWebPhase.NONE;
    }

    public CobwebTrapController(ServerPlayer bot, MinecraftServer server) {
        this.bot    = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * Returns true when this controller used the tick. An ongoing hit-web sequence is advanced
     * before the useCobwebs check, so it still finishes if that setting is switched off midway.
     */
    public boolean tick(LivingEntity target, boolean wantCrit, boolean pearlSuppressesWeb) {
        if (hitPhase != HitWebPhase.NONE) return tickHitWeb();
        if (!EffectiveSettings.of(botName).useCobwebs()) return false;
        Level level = bot.level();
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;

        // The windup re-checks every tick that the slot still holds a cobweb and the block is
        // still air; any change aborts it with the retry cooldown. With a windup of 3, the web is
        // placed on the third tick.
        if (placeWindup > 0) {
            if (pendingSlot >= 0 && pendingSlot < 9
                    && bot.getInventory().getItem(pendingSlot).is(Items.COBWEB)
                    && pendingTrapPos != null
                    && level.getBlockState(pendingTrapPos).isAir()) {
                InventoryUtils.select(bot.getInventory(), pendingSlot);
                lookAt(pendingTrapPos);
                placeWindup--;
                if (placeWindup == 0) placeCobwebNow(level);
                return true;
            }
            abortPending();
            return false;
        }
        // Checked after the windup branch, so a pearl suppression does not interrupt a placement
        // already started.
        if (pearlSuppressesWeb) return false;
        expirePlacedWeb(level);
        if (target == null) return false;
        // Hit-web mode fully replaces the normal trap: when its conditions fail it returns false
        // instead of falling through.
        if (EffectiveSettings.of(botName).hitWeb()) {
            if (cooldown == 0 && bot.distanceTo(target) <= hitWebRange()
                    && bot.hasLineOfSight(target)) {
                int webSlot = findCobweb();
                // moveCobwebToHotbar returns the hotbar slot the web ends up in, which is the slot
                // beginHitWeb later uses.
                if (webSlot >= 0) return beginHitWeb(target, moveCobwebToHotbar(webSlot));
            }
            return false;
        }

        if (combatDelay > 0) { combatDelay--; return false; }
        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        if (!shouldTrap(wantCrit)) return false;
        if (cooldown > 0 || placedPos != null) return false;
        int slot = findCobweb();
        if (slot < 0) return false;
        BlockPos trapPos = predictPosition(target);
        if (trapPos == null) return false;
        if (!level.getBlockState(trapPos).isAir()) return false;
        // The predicted block can lie farther than the target itself, so reach is checked again
        // from the bot to the block's centre.
        if (bot.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        slot = moveCobwebToHotbar(slot);
        // The current slot is saved before switching so that placeCobwebNow or abortPending can
        // restore it.
        prevSlot = InventoryUtils.selected(bot.getInventory());
        pendingSlot    = slot;
        pendingTrapPos = trapPos;

        InventoryUtils.select(bot.getInventory(), slot);
        lookAt(trapPos);
        placeWindup = PLACE_WINDUP_TICKS;
        return true;
    }

    /**
     * Simulates a right-click with the stored cobweb stack, then judges success by reading the
     * block state afterwards.
     */
    private void placeCobwebNow(Level level) {
        Inventory inv = bot.getInventory();
        boolean placed = false;

        if (pendingTrapPos != null && pendingSlot >= 0) {
            ItemStack cobwebStack = inv.getItem(pendingSlot);
            if (cobwebStack.is(Items.COBWEB) && level.getBlockState(pendingTrapPos).isAir()) {
                lookAt(pendingTrapPos);
                net.minecraft.world.phys.Vec3 hitVec = new net.minecraft.world.phys.Vec3(
                        pendingTrapPos.getX() + 0.5,
                        pendingTrapPos.getY(),
                        pendingTrapPos.getZ() + 0.5);
                // Clicking the UP face of the block below places the web into the air block
                // pendingTrapPos.
                BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP,
                        pendingTrapPos.below(), false);
                bot.gameMode.useItemOn(bot, level, cobwebStack, InteractionHand.MAIN_HAND, hit);
                bot.swing(InteractionHand.MAIN_HAND);
                placed = level.getBlockState(pendingTrapPos).is(Blocks.COBWEB);
            }
        }
        if (placed) {
            placedPos = pendingTrapPos;
            placedAtTick = level.getGameTime();
            cooldown = rollWebCooldown();
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
        } else {
            // A failed attempt retries after 60 ticks instead of the full random cooldown.
            cooldown = FAIL_RETRY_COOLDOWN;
        }

        if (prevSlot >= 0) InventoryUtils.select(inv, prevSlot);
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }

    /**
     * Multiplier on the rolled cooldown; AGGRESSIVE lengthens it, while the other listed styles
     * shorten it.
     */
    private float webCooldownScale() {
        return switch (EffectiveSettings.of(botName).playStyle()) {
            case AGGRESSIVE -> 1.6f;
            case BALANCED -> 0.85f;
            case SAFE -> 0.7f;
            case DEFENSIVE -> 0.55f;
            default -> 1.0f;
        };
    }

    /**
     * Example: a base roll of 750 with BALANCED gives 750 × 0.85 = 637.5, which rounds to 638
     * ticks; the result is never below 40.
     */
    private int rollWebCooldown() {
        int base = COOLDOWN_MIN + RNG.nextInt(COOLDOWN_MAX - COOLDOWN_MIN + 1);
        return Math.max(40, Math.round(base * webCooldownScale()));
    }

    private void expirePlacedWeb(Level level) {
        if (placedPos == null) return;
        if (!level.getBlockState(placedPos).is(Blocks.COBWEB)
                || level.getGameTime() - placedAtTick >= PLACED_WEB_TRACK_TICKS) {
            placedPos = null;
        }
    }

    /**
     * Sets the retry cooldown, restores the saved slot and clears the pending placement, so the
     * next tick starts fresh.
     */
    private void abortPending() {
        cooldown = FAIL_RETRY_COOLDOWN;
        if (prevSlot >= 0) InventoryUtils.select(bot.getInventory(), prevSlot);
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }

    /**
     * Aims the eyes at the block centre; yaw is atan2(-dx, dz) in degrees, so facing +Z gives 0,
     * and pitch is negative when the target is above the eyes.
     */
    private void lookAt(net.minecraft.core.BlockPos pos) {
        if (pos == null) return;
        double dx = pos.getX() + 0.5D - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5D - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5D - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float)(Math.toDegrees(Math.atan2(-dx, dz))));
        bot.setXRot((float)(-Math.toDegrees(Math.atan2(dy, horiz))));
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * Does the same target and trap-block checks as the normal path but skips the combat delay,
     * shouldTrap and the windup, placing in this call. It refuses while a hit-web phase runs
     * because it temporarily borrows hitWebSlot.
     */
    public boolean tryEmergencyWeb(LivingEntity target) {
        if (target == null) return false;
        if (!EffectiveSettings.of(botName).useCobwebs()) return false;
        Level level = bot.level();
        expirePlacedWeb(level);
        if (cooldown > 0 || placedPos != null || hitPhase != HitWebPhase.NONE) return false;
        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        int slot = findCobweb();
        if (slot < 0) return false;
        BlockPos trapPos = predictPosition(target);
        if (trapPos == null || !level.getBlockState(trapPos).isAir()) return false;
        if (bot.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        slot = moveCobwebToHotbar(slot);
        int prev = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), slot);

        hitWebSlot = slot;
        boolean placed = placeCobwebAt(level, trapPos);
        hitWebSlot = -1;

        // Restores the slot that was selected before the switch, whether or not placement
        // succeeded.
        InventoryUtils.select(bot.getInventory(), prev);
        if (placed) {
            placedPos = trapPos;
            placedAtTick = level.getGameTime();
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            cooldown = rollWebCooldown();
        } else {
            cooldown = FAIL_RETRY_COOLDOWN;
        }
        return placed;
    }

    public boolean placedWebRecently() {
        return webBlockPearl > 0;
    }

    /**
     * Clears the cooldown, windup and hit-web state and restarts the combat delay; placedPos,
     * placedAtTick and webBlockPearl keep their values.
     */
    public void reset() {
        cooldown = 0;
        combatDelay = COMBAT_START_DELAY;
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
    }

    /**
     * Starts a sprint hit on the target, and the resulting knockback is the motion predictLanding
     * later simulates. It always returns true so tick reports the tick as used.
     */
    private boolean beginHitWeb(LivingEntity target, int webSlot) {
        hitTarget = target;
        hitWebSlot = webSlot;
        hitPrevSlot = InventoryUtils.selected(bot.getInventory());
        lookAtEntity(target);
        bot.setSprinting(true);
        BotCommands.setSprinting(server, botName, true);
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
        hitPhase = HitWebPhase.WAIT;
        hitTicks = 0;
        return true;
    }

    /**
     * tick returns before its own countdowns while a phase runs, so the shared counters are
     * decremented here; hitTicks counts ticks within the current phase.
     */
    private boolean tickHitWeb() {
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;
        hitTicks++;

        if (hitTarget == null || !hitTarget.isAlive()) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }

        switch (hitPhase) {
            // Stops moving and sprinting while the knockback plays out; after two ticks the
            // landing is predicted from the target's current motion.
            case WAIT -> {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                if (hitTicks >= HIT_WAIT_TICKS) {
                    net.minecraft.core.BlockPos landing = predictLanding(hitTarget);
                    if (landing == null) {
                        endHitWeb(FAIL_RETRY_COOLDOWN);
                        return false;
                    }
                    hitLanding = landing;
                    hitPhase = HitWebPhase.PLACE;
                    hitTicks = 0;
                }
                return true;
            }
            case PLACE -> {
                return tickHitWebPlace();
            }
            default -> {
                endHitWeb(FAIL_RETRY_COOLDOWN);
                return false;
            }
        }
    }

    /**
     * If the remembered slot no longer holds a cobweb, a new one is found and moved to the hotbar.
     * If the landing is out of reach, the bot walks toward it until the PLACE timeout, counted
     * from the phase start.
     */
    private boolean tickHitWebPlace() {
        Level level = bot.level();
        if (hitLanding == null || !level.getBlockState(hitLanding).isAir()) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }
        Inventory inv = bot.getInventory();
        if (hitWebSlot < 0 || hitWebSlot >= 9 || !inv.getItem(hitWebSlot).is(Items.COBWEB)) {
            int s = findCobweb();
            if (s < 0) { endHitWeb(FAIL_RETRY_COOLDOWN); return false; }
            hitWebSlot = moveCobwebToHotbar(s);
        }
        InventoryUtils.select(inv, hitWebSlot);
        lookAt(hitLanding);
        double reach = bot.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(hitLanding));
        if (reach > TRAP_RANGE) {
            moveTowardLanding();
            if (hitTicks >= HIT_PLACE_TIMEOUT) { endHitWeb(FAIL_RETRY_COOLDOWN); return false; }
            return true;
        }
        BotCommands.stopMoving(server, botName);
        // The attempt ends the sequence either way; only a success gets the longer random cooldown
        // and the web-recent window.
        if (placeCobwebAt(level, hitLanding)) {
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            endHitWeb(HIT_WEB_CD_MIN + RNG.nextInt(HIT_WEB_CD_MAX - HIT_WEB_CD_MIN + 1));
        } else {
            endHitWeb(FAIL_RETRY_COOLDOWN);
        }
        return true;
    }

    /**
     * Turns the body toward the landing block's centre in the horizontal plane only and moves
     * forward at a sprint.
     */
    private void moveTowardLanding() {
        double dx = hitLanding.getX() + 0.5D - bot.getX();
        double dz = hitLanding.getZ() + 0.5D - bot.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        BotCommands.setSprinting(server, botName, true);
        BotCommands.moveForward(server, botName);
    }

    // Steps the target's motion with gravity and drag until it is falling onto solid ground.
    private net.minecraft.core.BlockPos predictLanding(LivingEntity target) {
        Level level = bot.level();
        double px = target.getX();
        double py = target.getY();
        double pz = target.getZ();
        net.minecraft.world.phys.Vec3 v = target.getDeltaMovement();
        double vx = v.x, vy = v.y, vz = v.z;
        // Each step applies gravity then drag to vy, moves, then applies horizontal drag. Example:
        // vy 0.4 becomes (0.4 − 0.08) × 0.98 = 0.3136, still rising, so nothing is checked. The
        // first descending step over a solid block, with air at the feet and no overlap with the
        // bot, is returned; after 40 steps the result is null.
        for (int t = 0; t < 40; t++) {
            vy = (vy - 0.08D) * 0.98D;
            px += vx; py += vy; pz += vz;
            vx *= 0.91D; vz *= 0.91D;
            if (vy >= 0) continue;
            net.minecraft.core.BlockPos foot = net.minecraft.core.BlockPos.containing(px, py, pz);
            net.minecraft.core.BlockPos below = foot.below();
            boolean groundBelow = !level.getBlockState(below)
                    .getCollisionShape(level, below).isEmpty();
            if (groundBelow
                    && level.getBlockState(foot).isAir()
                    && !overlapsBot(foot)) return foot;
        }
        return null;
    }

    /**
     * Uses the hotbar slot in hitWebSlot and fails at once if it is outside 0 to 8, holds no
     * cobweb, or the block is not air.
     */
    private boolean placeCobwebAt(Level level, net.minecraft.core.BlockPos pos) {
        Inventory inv = bot.getInventory();
        if (hitWebSlot < 0 || hitWebSlot >= 9) return false;
        ItemStack web = inv.getItem(hitWebSlot);
        if (!web.is(Items.COBWEB) || !level.getBlockState(pos).isAir()) return false;
        lookAt(pos);
        net.minecraft.world.phys.Vec3 hitVec = new net.minecraft.world.phys.Vec3(
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, pos.below(), false);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, hit);
        bot.swing(InteractionHand.MAIN_HAND);
        return level.getBlockState(pos).is(Blocks.COBWEB);
    }

    /**
     * Aims at the target's eye height so the attack looks toward the target.
     */
    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getY() + target.getEyeHeight() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * Restores the saved slot, clears all hit-web state and raises the cooldown to at least
     * cooldownTicks without shortening a longer remaining one.
     */
    private void endHitWeb(int cooldownTicks) {
        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);
        bot.setSprinting(false);
        if (hitPrevSlot >= 0 && hitPrevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), hitPrevSlot);
        }
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
        cooldown = Math.max(cooldown, cooldownTicks);
    }

    private int moveCobwebToHotbar(int slot) {
        return InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    private boolean shouldTrap(boolean wantCrit) {
        return bot.getHealth() <= LOW_HP || wantCrit;
    }

    /**
     * Extrapolates the target's horizontal position by four ticks, keeps its Y and scans down up
     * to five blocks for the first block resting on a collidable block. Candidates higher than one
     * block above the bot's feet are skipped: a target at y 70 with the bot at y 64 gives maxY 65,
     * so all five are skipped and the result is null.
     */
    private BlockPos predictPosition(LivingEntity target) {
        net.minecraft.world.phys.Vec3 vel = target.getKnownMovement();
        double fx = target.getX() + vel.x * PREDICT_TICKS;
        double fz = target.getZ() + vel.z * PREDICT_TICKS;
        Level level = bot.level();
        BlockPos start = BlockPos.containing(fx, target.getY(), fz);
        int maxY = bot.getBlockY() + 1;
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos candidate = start.below(dy);
            if (candidate.getY() > maxY) continue;
            BlockPos below = candidate.below();
            boolean groundBelow = !level.getBlockState(below)
                    .getCollisionShape(level, below).isEmpty();
            // A landing block that overlaps the bot yields null rather than a lower candidate.
            if (groundBelow) return overlapsBot(candidate) ? null : candidate;
        }
        return null;
    }

    /**
     * Uses the bot's box widened by 0.3 blocks on every side, so blocks right beside the bot count
     * as overlapping.
     */
    private boolean overlapsBot(BlockPos pos) {
        AABB pa = new AABB(pos);
        return pa.intersects(bot.getBoundingBox().inflate(0.3D));
    }

    /**
     * Searches the hotbar first and then the main inventory slots 9 to 35, returning -1 when no
     * cobweb is found there.
     */
    private int findCobweb() {
        for (int i = 0; i < 9; i++)
            if (bot.getInventory().getItem(i).is(Items.COBWEB)) return i;
        for (int i = 9; i < 36; i++)
            if (bot.getInventory().getItem(i).is(Items.COBWEB)) return i;
        return -1;
    }
}
