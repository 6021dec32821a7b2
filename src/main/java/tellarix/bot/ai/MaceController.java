/*
 * Runs the ground mace attack as a small state machine driven by one `tick` call per game tick:
 * IDLE checks whether an attack can start, PREP holds the mace, faces the target and waits for the
 * launch, and AIRBORNE steers the fall until the smash. `finish` returns to IDLE from any phase,
 * releases crouch and movement, restores the hotbar slot saved on entry and starts a cooldown. The
 * static helpers below do the mace and wind-charge item handling, aiming and reach checks, and
 * hold no state of their own.
 */
package tellarix.bot.ai;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Ground mace play, the last of the melee openers (windcharge-mace technique): a wind charge
 * at the bot's own feet launches it beside the target, and the mace smashes on the way down.
 * A bot that is already falling onto the target smashes without a launch.
 *
 * <p>The launch follows the technique's sub-settings: crouchboost crouches for extra height,
 * hitpreference picks a straight-up launch or one blown forward from a charge behind the bot
 * (auto: forward under a low roof), and fullcooldown holds the launch and the swing until the
 * mace is fully charged.
 *
 * <p>Also holds the item and smash helpers the other mace controllers share.
 */
public final class MaceController {

    /** The launch starts this close; the bot drifts onto the target while it rises and falls. */
    private static final double LAUNCH_RANGE = 4.5;
    /** Reach of the smash swing, eyes to hitbox. */
    private static final double SMASH_REACH = 3.0;
    /** A mace hit is a smash only after more than this much fall, and not while gliding. */
    private static final double SMASH_MIN_FALL = 1.5;
    /**
     * Attack strength at or above this counts as a full mace charge.
     */
    private static final float FULL_CHARGE = 0.95f;
    /** Pitch of the forward launch: the charge hits the ground just behind the bot. */
    private static final float BACK_BLAST_PITCH = 55f;
    /** AUTO launches forward under a roof lower than this many blocks. */
    private static final int LOW_ROOF = 6;
    /** Pitch of the straight-up launch, as SwapEngine fires a charge down. */
    private static final float DOWN_PITCH = 80f;
    /**
     * The PREP phase gives up after this many ticks.
     */
    private static final int PREP_MAX_TICKS = 40;
    /**
     * An airborne attempt ends after this many ticks even if the bot has not landed.
     */
    private static final int AIR_MAX_TICKS = 60;
    /** The launch tick and the next may still read as grounded. */
    private static final int LIFT_OFF_TICKS = 3;
    /**
     * Ticks after `finish` before IDLE may launch again; a fall already onto the target ignores
     * it.
     */
    private static final int COOLDOWN_TICKS = 30;

    private enum Phase { IDLE, PREP, AIRBORNE }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    /**
     * Hotbar slot held before the attack began; `finish` selects it again.
     */
    private int prevSelected = 0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public MaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    public boolean tick(LivingEntity target, double dist) {
        // The cooldown counts down on every call, whatever the phase.
        if (cooldown > 0) cooldown--;
        // `reset` finishes only a running attack, so a missing target while IDLE starts no
        // cooldown.
        if (target == null || !target.isAlive()) { reset(); return false; }
        TechniqueConfig tech = EffectiveSettings.of(botName).techniques();
        return switch (phase) {
            case IDLE -> tickIdle(target, dist, tech);
            case PREP -> tickPrep(target, dist, tech);
            case AIRBORNE -> tickAirborne(target, tech);
        };
    }

    private boolean tickIdle(LivingEntity target, double dist, TechniqueConfig tech) {
        if (findMace(bot) < 0) return false;
        // Already falling onto the target: the smash needs no launch.
        boolean fallingOnTarget = canSmash(bot) && inReach(bot, target);
        // A bot already falling onto the target skips every launch requirement: setting, cooldown,
        // ground, range and having a charge.
        if (!fallingOnTarget && (!tech.windchargeMace || cooldown > 0 || !bot.onGround() || dist > LAUNCH_RANGE
                || findSlot(bot, s -> s.is(Items.WIND_CHARGE)) < 0)) return false;
        prevSelected = InventoryUtils.selected(bot.getInventory());
        enter(fallingOnTarget ? Phase.AIRBORNE : Phase.PREP);
        // The new phase's first tick runs right away, so the tick that starts the attack already
        // acts.
        return fallingOnTarget ? tickAirborne(target, tech) : tickPrep(target, dist, tech);
    }

    /** Mace out; with fullcooldown it stays out until fully charged, then the launch. */
    private boolean tickPrep(LivingEntity target, double dist, TechniqueConfig tech) {
        phaseTick++;
        // Leaving the ground before launch, moving out of range or losing the mace aborts PREP.
        if (phaseTick > PREP_MAX_TICKS || dist > LAUNCH_RANGE || !bot.onGround() || !holdMace(bot)) {
            finish();
            return false;
        }
        face(bot, target);
        BotCommands.stopMoving(server, botName);
        // Returning true while waiting for charge keeps the turn with this controller.
        if (tech.wcFullCooldownDiscipline && bot.getAttackStrengthScale(0.0f) < FULL_CHARGE) return true;
        if (!launch(target, tech)) { finish(); return false; }
        enter(Phase.AIRBORNE);
        return true;
    }

    private boolean tickAirborne(LivingEntity target, TechniqueConfig tech) {
        phaseTick++;
        // Landing is ignored for the first LIFT_OFF_TICKS ticks, so the launch tick does not end
        // the attack.
        if ((phaseTick > LIFT_OFF_TICKS && bot.onGround()) || phaseTick > AIR_MAX_TICKS || !holdMace(bot)) {
            finish();
            return false;
        }
        // The crouch only boosts the launch itself.
        if (phaseTick > 1) bot.setShiftKeyDown(false);
        boolean charged = !tech.wcFullCooldownDiscipline || bot.getAttackStrengthScale(0.0f) >= FULL_CHARGE;
        // Any swing ends the attack, even one whose hit did not land.
        if (fallOnto(bot, server, target, charged)) finish();
        return true;
    }

    /**
     * Fires the launch charge from the offhand, so the mace in the main hand keeps its charge,
     * with the bot's back to the target (a long push toward it with the forward launch, a small
     * one straight up).
     */
    private boolean launch(LivingEntity target, TechniqueConfig tech) {
        boolean forward = switch (tech.wcHitPreference) {
            case VERTICAL -> false;
            case HORIZONTAL -> true;
            case AUTO -> lowRoof();
        };
        turnBackTo(bot, target);
        if (tech.wcCrouchBoost) bot.setShiftKeyDown(true);
        else BotCommands.jumpOnce(server, botName);
        if (fireChargeFromOffhand(bot, forward ? BACK_BLAST_PITCH : DOWN_PITCH)) return true;
        // If the charge did not fire, the crouch is released again before `finish`.
        bot.setShiftKeyDown(false);
        return false;
    }

    /** A block with a collision shape within {@link #LOW_ROOF} blocks above the bot's head. */
    private boolean lowRoof() {
        // above(2) is the cell just over a standing bot's head, so cells 2 to 7 above the feet are
        // checked.
        BlockPos head = bot.blockPosition().above(2);
        for (int i = 0; i < LOW_ROOF; i++) {
            BlockPos p = head.above(i);
            if (!bot.level().getBlockState(p).getCollisionShape(bot.level(), p).isEmpty()) return true;
        }
        return false;
    }

    /** Selects the best mace (synced when it changes). False without one. */
    static boolean holdMace(ServerPlayer bot) {
        // findMace may return a slot outside the hotbar; `hotbarSlot` turns it into one the bot
        // can select.
        int mace = hotbarSlot(bot, findMace(bot));
        if (mace < 0) return false;
        if (InventoryUtils.selected(bot.getInventory()) != mace) {
            InventoryUtils.select(bot.getInventory(), mace);
            // The sync is sent only when the selection actually changes.
            EquipmentSync.syncNow(bot);
        }
        return true;
    }

    private void enter(Phase p) {
        phase = p;
        phaseTick = 0;
    }

    private void finish() {
        bot.setShiftKeyDown(false);
        BotCommands.stopMoving(server, botName);
        // Restores the slot saved in tickIdle, even if the mace was selected somewhere else since.
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        enter(Phase.IDLE);
    }

    // ── shared with the other mace controllers ─────────────────────────────

    /**
     * One tick of a fall onto the target with the mace out: faces it and presses toward it, and
     * smashes once the fall counts, it is in reach and {@code ready}. True when the smash swung.
     */
    static boolean fallOnto(ServerPlayer bot, MinecraftServer server, LivingEntity target, boolean ready) {
        face(bot, target);
        // Full forward input every tick, so the bot keeps pressing toward the target while it
        // falls.
        BotCommands.setMovement(server, bot.getScoreboardName(), 1.0f, 0.0f);
        // When not ready, the bot only steers; the smash waits for charge, fall distance and
        // reach.
        if (!ready || !canSmash(bot) || !inReach(bot, target)) return false;
        smash(bot, target);
        return true;
    }

    /** True when a mace swing now is a smash: falling more than 1.5 blocks and not gliding. */
    static boolean canSmash(ServerPlayer bot) {
        // fallDistance must be over 1.5; a glide never counts, even after a long fall.
        return !bot.onGround() && !bot.isFallFlying() && bot.fallDistance > SMASH_MIN_FALL;
    }

    /**
     * Swings the best mace at the target (selected and synced in the same tick). Returns true
     * when the hit landed: the target took a fresh hurt or lost health.
     */
    static boolean smash(ServerPlayer bot, LivingEntity target) {
        int slot = hotbarSlot(bot, findMace(bot));
        if (slot < 0) return false;
        // A hit is detected by comparing hurt time and health before and after the attack.
        int hurtBefore = target.hurtTime;
        float hpBefore = target.getHealth();
        SwapEngine.syncedAttack(bot, slot, target);
        return target.hurtTime > hurtBefore || target.getHealth() < hpBefore;
    }

    /**
     * Fires a wind charge from the offhand at {@code pitch}: a charge stack is swapped into the
     * offhand, used, and the offhand item swapped back in the same tick, so the main hand keeps
     * its item and its charge. False on cooldown or without a charge.
     */
    static boolean fireChargeFromOffhand(ServerPlayer bot, float pitch) {
        // The cooldown is checked for the wind charge item type, not for any particular stack.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        int slot = findSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (slot < 0) return false;
        Inventory inv = bot.getInventory();
        // Swap in: the charge stack goes to the offhand and the old offhand item goes into the
        // charge's slot.
        ItemStack offhand = bot.getOffhandItem().copy();
        bot.setItemSlot(EquipmentSlot.OFFHAND, inv.getItem(slot).copy());
        inv.setItem(slot, offhand);
        // Pitch is set just before use, because the charge leaves along the bot's look direction.
        bot.setXRot(pitch);
        boolean fired = bot.gameMode.useItem(bot, bot.level(), bot.getOffhandItem(), InteractionHand.OFF_HAND)
                .consumesAction();
        // Swap back: the old offhand item returns to the offhand and the leftover charges go back
        // to their slot, which ends up empty if the last one was used.
        ItemStack rest = bot.getOffhandItem().copy();
        bot.setItemSlot(EquipmentSlot.OFFHAND, inv.getItem(slot).copy());
        inv.setItem(slot, rest);
        return fired;
    }

    /** The target's hitbox is within the smash swing's reach of the bot's eyes. */
    static boolean inReach(ServerPlayer bot, LivingEntity target) {
        AABB box = target.getBoundingBox();
        Vec3 eye = bot.getEyePosition();
        // Per axis, the gap from the eye to the box is zero inside it; an eye 1 block beside the
        // box and 2 above gives 1 + 4 = 5, which is within 3 squared, 9.
        double dx = Math.max(0, Math.max(box.minX - eye.x, eye.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - eye.y, eye.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - eye.z, eye.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz <= SMASH_REACH * SMASH_REACH;
    }

    /**
     * Turns the bot's back to the target: a wind charge fired down then lands just behind it,
     * and the blast carries the bot toward the target.
     */
    static void turnBackTo(ServerPlayer bot, LivingEntity target) {
        // Angles are taken from the target toward the bot at equal height, so the yaw faces away
        // from the target.
        float yaw = BotMath.getAngles(target.getX(), 0, target.getZ(), bot.getX(), 0, bot.getZ())[0];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
    }

    /** Looks at the middle of the target. */
    static void face(ServerPlayer bot, LivingEntity target) {
        float[] a = BotMath.getAngles(bot.getX(), bot.getEyeY(), bot.getZ(),
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
    }

    /**
     * Horizontal distance only, ignoring height.
     */
    static double horizontalDist(ServerPlayer bot, LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Slot 0-35 of the highest-scoring mace, or -1. */
    static int findMace(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at 0 means a stack scoring 0 or less is never picked.
        double bestScore = 0;
        for (int i = 0; i < 36; i++) {
            double score = ItemEvaluator.scoreMace(inv.getItem(i));
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    /** First slot 0-35 (hotbar first) whose stack matches, or -1. */
    static int findSlot(ServerPlayer bot, Predicate<ItemStack> wanted) {
        Inventory inv = bot.getInventory();
        // Returns the first match in slot order, so hotbar slots 0-8 win over the rest of the
        // inventory.
        for (int i = 0; i < 36; i++) if (wanted.test(inv.getItem(i))) return i;
        return -1;
    }

    /** Hotbar slot for inventory slot {@code slot}, moving the stack up when needed; -1 stays -1. */
    static int hotbarSlot(ServerPlayer bot, int slot) {
        return slot < 0 ? -1 : InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    /** Items of this kind in slots 0-35. */
    static int count(ServerPlayer bot, Item item) {
        Inventory inv = bot.getInventory();
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            // Counts across every matching stack, not just the first.
            if (s.is(item)) total += s.getCount();
        }
        return total;
    }
}
