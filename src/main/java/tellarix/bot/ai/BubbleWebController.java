package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Defensive "cobweb bubble" + self-heal + ender-pearl combo:
 *
 * <pre>
 *   1. PLACE FEET — a cobweb at the bot's own foot block.
 *   2. PLACE HEAD — a cobweb at the head block.
 *   3. HEAL — drive the healing controller until {@link #HEAL_TARGET_HP},
 *      while both webs stay in place and the target is alive.
 *   4. PEARL — try to throw an ender pearl at the target, and end the
 *      sequence.
 * </pre>
 *
 * <p>Trigger conditions: not on cooldown, on the ground, at least 2
 * cobwebs and at least 1 ender pearl in the inventory.
 *
 * <p>The web placement goes through the player's game mode
 * ({@code useItemOn}), like a player right-click.
 */
public final class BubbleWebController {

    /**
     * IDLE means inactive. tick() runs the other phases strictly in the declared order, and only
     * finish() returns to IDLE.
     */
    private enum Phase { IDLE, FEET, HEAD, HEAL, PEARL }

    /** Ticks spent aiming before each placement attempt. */
    private static final int PLACE_WINDUP = 2;
    /** HP at which healing stops and the pearl phase starts. */
    private static final float HEAL_TARGET_HP = 16.0f;
    /** Hard cap on heal ticks so the heal phase can't loop forever. */
    private static final int HEAL_MAX_TICKS = 20 * 6;
    /** Hard cap on the pearl phase. After this the sequence ends whether or
     *  not the pearl actually fired. */
    private static final int PEARL_MAX_TICKS = 40;
    /** Cooldown between consecutive uses. ~10 s. */
    private static final int COOLDOWN = 200;
    // Abort the sequence after this many failed placements instead of
    // retrying forever.
    private static final int PLACE_FAIL_CAP = 20;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int placeFails = 0;
    private int cooldown = 0;
    /**
     * Hotbar slot that was selected when the sequence started, or -1 when none is recorded.
     * finish() reselects it only if it lies in 0..8.
     */
    private int prevSlot = -1;

    public BubbleWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() { return phase != Phase.IDLE; }

    /** Pre-flight: not on cooldown, idle, on the ground, with enough cobwebs and a pearl. */
    public boolean canStart() {
        if (cooldown != 0) return false;
        if (phase != Phase.IDLE) return false;
        if (!bot.onGround()) return false;
        if (countItem(Items.COBWEB) < 2) return false;
        if (countItem(Items.ENDER_PEARL) < 1) return false;
        return true;
    }

    /**
     * Drive the phase machine. {@code target} is the bot's current target,
     * used by the heal and pearl phases. Returns {@code true} while the
     * controller still owns the tick.
     */
    public boolean tick(LivingEntity target,
                                HealingController healingController,
                                EnderPearlController enderPearlController) {
        // Counts down before the idle check, so the cooldown also runs out while idle. canStart()
        // needs it at exactly 0.
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (!canStart()) return false;
            prevSlot = InventoryUtils.selected(bot.getInventory());
            phase = Phase.FEET;
            phaseTick = 0;
        }
        // Stop horizontal movement during the bubble — the goal is to STAY put.
        BotCommands.stopMoving(server, botName);
        switch (phase) {
            case FEET -> {
                // The head web is only tried once the foot block reads COBWEB.
                return tickPlace(bot.blockPosition(), Phase.HEAD);
            }
            case HEAD -> {
                return tickPlace(bot.blockPosition().above(), Phase.HEAL);
            }
            case HEAL -> {
                // Target gone or a web broke: skip straight to the pearl phase.
                if (target == null || !target.isAlive() || !boxIntact()) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                    return true;
                }
                // Keep healing until HP recovers, healing stops working after
                // the first few ticks, or the hard cap fires.
                boolean healed = healingController.tick(true, target, false);
                boolean full = bot.getHealth() >= HEAL_TARGET_HP;
                // A heal tick with no progress only ends the phase once phaseTick passes 8, which
                // is the tenth tick. The cap ends it after 120 ticks (6 s at 20 ticks/s).
                if (full || (!healed && phaseTick > 8) || phaseTick >= HEAL_MAX_TICKS) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                } else {
                    phaseTick++;
                }
                return true;
            }
            case PEARL -> {
                // tryThrow is retried every tick until it succeeds, the target is gone, or
                // PEARL_MAX_TICKS is reached. The target is null-checked first, so it is never
                // passed null.
                if (target != null && target.isAlive()
                        && enderPearlController.tryThrow(target)) {
                    // Pearl fired — sequence complete, get out of the way.
                    finish();
                    return false;
                }
                if (target == null || !target.isAlive()) {
                    finish();
                    return false;
                }
                phaseTick++;
                if (phaseTick >= PEARL_MAX_TICKS) {
                    finish();
                    return false;
                }
                return true;
            }
        }
        // Not reached in practice. phase is never IDLE after the block above, and every other
        // phase returns inside the switch.
        return false;
    }

    /** Shared placement step: equip a cobweb, aim, place it on the target
     *  block, and advance to {@code next} once the block reads COBWEB. */
    private boolean tickPlace(BlockPos pos, Phase next) {
        Level level = bot.level();
        // A web already in place is accepted without spending one. The sequence can therefore use
        // fewer than the two webs canStart() asks for.
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            advance(next);
            return true;
        }
        int slot = equipCobweb();
        // With no cobweb left, the sequence ends with the full cooldown and the previous slot
        // restored.
        if (slot < 0) { finish(); return false; }
        InventoryUtils.select(bot.getInventory(), slot);
        lookAt(pos);
        // phaseTick only advances during the windup. Placement is attempted on the third tick and
        // on every tick after that, until it lands or PLACE_FAIL_CAP is hit.
        if (phaseTick < PLACE_WINDUP) { phaseTick++; return true; }
        placeWebAt(pos, slot);
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            advance(next);
        } else if (++placeFails >= PLACE_FAIL_CAP) {
            finish();
        }
        // False once finish() has run, so the caller gets the tick back on the same tick the
        // sequence gives up.
        return phase != Phase.IDLE;
    }

    /** Right-click-equivalent placement: build a synthetic BlockHitResult
     *  on the top face of the block under {@code pos}, then drive the gameMode. */
    private void placeWebAt(BlockPos pos, int slot) {
        Level level = bot.level();
        ItemStack web = bot.getInventory().getItem(slot);
        if (!web.is(Items.COBWEB)) return;
        // A non-air block at pos means no attempt, and tickPlace counts that as a failed
        // placement.
        if (!level.getBlockState(pos).isAir()) return;
        BlockPos clicked = pos.below();
        // The hit point is the centre of the clicked block's top face, which is the bottom of pos.
        // With Direction.UP the web goes into pos.
        Vec3 hitVec = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, clicked, false);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, hit);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /** True if both cobwebs around the bot are still in place. Once either
     *  is gone the bot is out of the bubble and should move on to pearling. */
    private boolean boxIntact() {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        // Checks the bot's current position. Stepping out of the bubble counts as broken even if
        // both webs still stand.
        return level.getBlockState(feet).is(Blocks.COBWEB)
                && level.getBlockState(feet.above()).is(Blocks.COBWEB);
    }

    /** Locate a cobweb stack and slot it into the hotbar; returns hotbar slot. */
    private int equipCobweb() {
        Inventory inv = bot.getInventory();
        // Slots 0..35 are the hotbar and main inventory; offhand and armour are not searched.
        // countItem uses the same range.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.COBWEB)) {
                return InventoryUtils.moveToHotbarSafe(inv, i);
            }
        }
        return -1;
    }

    private int countItem(Item item) {
        int n = 0; Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    private void lookAt(BlockPos pos) {
        // Aims at the block centre. Yaw 0 faces +Z, and atan2(-dx, dz) gives 90 for -X. Negative
        // pitch looks up, so a block straight below the eye (dx = dz = 0, dy < 0) gives pitch 90.
        double dx = pos.getX() + 0.5 - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5 - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5 - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    private void advance(Phase next) {
        // Each phase starts with a fresh tick count and fail counter, so failures never carry from
        // FEET to HEAD.
        phase = next; phaseTick = 0; placeFails = 0;
    }

    private void finish() {
        if (prevSlot >= 0 && prevSlot < 9) InventoryUtils.select(bot.getInventory(), prevSlot);
        phase = Phase.IDLE;
        phaseTick = 0; placeFails = 0;
        prevSlot = -1;
        // 200 ticks is about 10 s before canStart() can pass again. It is set on every ending,
        // aborts included.
        cooldown = COOLDOWN;
    }

    /** Reset all state. */
    public void reset() {
        // Stop any held item use in case the HEAL phase was mid-eat.
        if (bot.isUsingItem()) bot.stopUsingItem();
        // Unlike finish(), this leaves the cooldown and the selected slot as they are.
        phase = Phase.IDLE;
        phaseTick = 0; placeFails = 0; prevSlot = -1;
    }
}
