/*
 * Runs a bot through a spear-and-mace gap close, with one tick call per server tick. IDLE checks
 * range, switches, gear and footing, then launch fires a wind charge and enters RISE. RISE waits
 * for the top of the jump and hands over to DASH, which throws Lunge jabs until the bot's
 * remaining drift would carry it over the target. DESCEND holds the mace and falls onto the
 * target, relaunching while launches remain if the bot lands short. Every exit goes through
 * finish, which stops movement, restores the hotbar slot saved at the start and starts the
 * cooldown; enter zeroes phaseTick on each phase change.
 */
package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Spear + mace gap closer for a target 10-30 blocks away:
 *
 *  RISE     A wind charge at the bot's feet throws it up while it runs at the target.
 *  DASH     At the top, a Lunge spear jab dashes it sideways at the target (spear-dash);
 *           with dash-chain more jabs follow while it is still airborne and far.
 *  DESCEND  The mace comes out and smashes on the way down; landing short relaunches.
 *
 * The spear-macing technique is the master switch; spear-dash must be on for the dash.
 */
public final class SpearMaceController {

    /**
     * The trigger band is exclusive at 10 and inclusive at 30: a target exactly 10 blocks away
     * does not qualify.
     */
    private static final double GAP_MIN = 10.0;
    private static final double GAP_MAX = 30.0;
    /** Over the target (horizontally) the dashing stops and the smash takes over. */
    private static final double CLOSE_HORIZ = 3.0;
    /** Landing farther than this from the target relaunches. */
    private static final double RELAUNCH_DIST = 5.0;
    /**
     * While airborne, a vertical speed at or below this counts as the top of the rise, so the dash
     * starts at or just before the apex.
     */
    private static final double APEX_VY = 0.1;
    /** Horizontal speed kept per tick in the air. */
    private static final double AIR_DRAG = 0.91;
    /**
     * DASH_GAP_TICKS is the minimum number of DASH ticks between chained jabs, MAX_DASHES caps
     * jabs per launch, and MAX_LAUNCHES caps wind-charge launches per attempt.
     */
    private static final int DASH_GAP_TICKS = 8;
    private static final int MAX_DASHES = 3;
    private static final int MAX_LAUNCHES = 4;
    /**
     * RISE and DESCEND each give up after 80 ticks. During the first 3 RISE ticks a grounded
     * reading is ignored, because the bot can still read as grounded right after the jump.
     */
    private static final int AIR_MAX_TICKS = 80;
    private static final int LIFT_OFF_TICKS = 3;
    /**
     * At 20 ticks per second this is 3 seconds.
     */
    private static final int COOLDOWN_TICKS = 60;

    private enum Phase { IDLE, RISE, DASH, DESCEND }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    /**
     * launches counts wind charges fired in this attempt, while dashes counts jabs since the
     * latest launch and is zeroed by launch.
     */
    private int launches = 0;
    private int dashes = 0;
    private int lastDashTick = 0;
    /**
     * The hotbar slot held before the attempt, which finish restores.
     */
    private int prevSelected = 0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public SpearMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** True when this combo can cover {@code dist} now: in range, switched on, off cooldown and geared. */
    public boolean canCloseGap(double dist) {
        if (dist <= GAP_MIN || dist > GAP_MAX) return false;
        // The cooldown only blocks a new start. While a phase is running this still reports true,
        // so callers keep handing control here.
        if (phase == Phase.IDLE && cooldown > 0) return false;
        return switchedOnAndGeared();
    }

    private boolean switchedOnAndGeared() {
        EffectiveSettings es = EffectiveSettings.of(botName);
        // Requires both setting switches, a Lunge spear, a mace and at least one wind charge, each
        // found through MaceController.
        return es.techniques().spearMacing && es.useSpearDash()
                && MaceController.findSlot(bot, SpearMaceController::isLungeSpear) >= 0
                && MaceController.findMace(bot) >= 0
                && MaceController.count(bot, Items.WIND_CHARGE) > 0;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        // The guard matters because finish starts a cooldown, which resetting an idle controller
        // should not do.
        if (phase != Phase.IDLE) finish();
    }

    public boolean tick(LivingEntity target, double dist) {
        // The countdown runs on every call, even mid-phase, but finish sets it back to the full 60
        // on exit.
        if (cooldown > 0) cooldown--;
        // A dead or missing target aborts any phase through reset, which restores the saved slot.
        if (target == null || !target.isAlive()) { reset(); return false; }
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case RISE -> tickRise(target);
            case DASH -> tickDash(target);
            case DESCEND -> tickDescend(target, dist);
        };
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        // Starts only from the ground, so the wind charge at the feet has something to push off.
        if (!bot.onGround() || !canCloseGap(dist)) return false;
        // Saved before launch switches to the wind-charge slot.
        prevSelected = InventoryUtils.selected(bot.getInventory());
        launches = 0;
        // finish also starts the cooldown, so a failed first launch is not retried for 60 ticks.
        if (!launch(target)) { finish(); return false; }
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spear-maces toward {} ({} blocks)",
                botName, target.getName().getString(), String.format("%.1f", dist));
        return true;
    }

    /** Fires a wind charge at the bot's feet and runs at the target. */
    private boolean launch(LivingEntity target) {
        // A negative result means no usable hotbar slot holds a wind charge.
        int wc = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, s -> s.is(Items.WIND_CHARGE)));
        if (wc < 0) return false;
        // The bot is turned with turnBackTo while the jump and the wind charge fire on the same
        // tick. It is then faced at the target again before it starts running.
        MaceController.turnBackTo(bot, target);
        boolean fired = SwapEngine.sameTickJumpAndWc(server, bot, wc);
        faceYaw(target);
        if (!fired) return false;
        // Full forward input plus sprint carries the bot toward the target during the rise.
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        BotCommands.setSprinting(server, botName, true);
        launches++;
        dashes = 0;
        enter(Phase.RISE);
        return true;
    }

    private boolean tickRise(LivingEntity target) {
        phaseTick++;
        // If the bot lands after lift-off or stays up too long, the dash is skipped and DESCEND's
        // landing check decides between a relaunch and finish.
        if ((phaseTick > LIFT_OFF_TICKS && bot.onGround()) || phaseTick > AIR_MAX_TICKS) {
            enter(Phase.DESCEND);
            return true;
        }
        faceYaw(target);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        // Until the apex the bot keeps running and facing the target. The dash starts on the first
        // airborne tick whose vertical speed is at or below 0.1.
        if (!bot.onGround() && bot.getDeltaMovement().y <= APEX_VY) enter(Phase.DASH);
        return true;
    }

    private boolean tickDash(LivingEntity target) {
        phaseTick++;
        boolean chain = EffectiveSettings.of(botName).techniques().dashChain;
        // The first jab is always allowed. Further jabs need dash-chain and fewer than 3 jabs so
        // far.
        boolean more = dashes == 0 || (chain && dashes < MAX_DASHES);
        double horiz = MaceController.horizontalDist(bot, target);
        // Speed toward the target, and how far it still carries the bot (speed / (1 - drag)).
        Vec3 v = bot.getDeltaMovement();
        // closing projects the velocity onto the horizontal direction to the target, in blocks per
        // tick. With 0.91 of it kept each tick, the remaining drift is closing / 0.09. For
        // example, 0.9 per tick carries 10 blocks, so at a horizontal distance of 12 (9 left to
        // cover) no further jab is needed.
        double closing = horiz > 1.0E-3
                ? (v.x * (target.getX() - bot.getX()) + v.z * (target.getZ() - bot.getZ())) / horiz : 0.0;
        // Any of these hands over to the smash: the bot has landed, it has no jabs left, it is
        // within 3 blocks horizontally, or its drift already covers the remaining gap.
        if (bot.onGround() || !more || horiz <= CLOSE_HORIZ || closing / (1 - AIR_DRAG) >= horiz - CLOSE_HORIZ) {
            enter(Phase.DESCEND);
            return true;
        }
        // dashes == 0 fires on the first DASH tick. Later jabs wait at least 8 ticks after the
        // previous one.
        if (dashes == 0 || phaseTick - lastDashTick >= DASH_GAP_TICKS) {
            // With no Lunge spear or no piercing component, the bot goes straight to the mace.
            if (!lunge(bot, target)) { enter(Phase.DESCEND); return true; }
            dashes++;
            lastDashTick = phaseTick;
        }
        return true;
    }

    private boolean tickDescend(LivingEntity target, double dist) {
        phaseTick++;
        // phaseTick > 1 skips the grounded reading on DESCEND's first tick, which is what RISE or
        // DASH hand over with when they end on landing.
        if (bot.onGround() && phaseTick > 1) {
            // Landed short: another launch while the gap is still open.
            if (dist > RELAUNCH_DIST && launches < MAX_LAUNCHES && switchedOnAndGeared() && launch(target)) return true;
            finish();
            return false;
        }
        if (phaseTick > AIR_MAX_TICKS) { finish(); return false; }
        // If holdMace fails, the attempt ends.
        if (!MaceController.holdMace(bot)) { finish(); return false; }
        // When fallOnto reports true the attempt ends, but this tick still returns true.
        if (MaceController.fallOnto(bot, server, target, true)) finish();
        return true;
    }

    private void finish() {
        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        enter(Phase.IDLE);
    }

    private void enter(Phase p) {
        phase = p;
        phaseTick = 0;
    }

    private void faceYaw(LivingEntity target) {
        // Takes the yaw only, from horizontal positions (both heights passed as 0), as element 0
        // of getAngles.
        float yaw = BotMath.getAngles(bot.getX(), 0, bot.getZ(), target.getX(), 0, target.getZ())[0];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
    }

    /**
     * One level spear jab at the target: the Lunge enchantment turns the jab into a sideways
     * dash. False without a Lunge spear. Also the pearl catch's descent dash.
     */
    static boolean lunge(ServerPlayer bot, LivingEntity target) {
        // The spear slot is selected and equipment synced before the jab, so the PIERCING_WEAPON
        // component acts from the main hand; a pitch of 0 keeps the jab level.
        int slot = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, SpearMaceController::isLungeSpear));
        if (slot < 0) return false;
        float yaw = BotMath.getAngles(bot.getX(), 0, bot.getZ(), target.getX(), 0, target.getZ())[0];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0f);
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
        ItemStack spear = bot.getInventory().getItem(slot);
        PiercingWeapon jab = spear.get(DataComponents.PIERCING_WEAPON);
        // The spear is already selected when this returns false; restoring the slot is left to the
        // caller.
        if (jab == null) return false;
        jab.attack(bot, EquipmentSlot.MAINHAND);
        bot.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    private static boolean isLungeSpear(ItemStack s) {
        // Matches any item in the SPEARS tag with Lunge at level 1 or higher.
        return s.is(ItemTags.SPEARS) && EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 1);
    }
}
