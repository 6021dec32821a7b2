/*
 * Each tick chooses between walking, bridging and pillaring toward a higher target standing on the
 * ground, then drives the bot through PathFollower or BotCommands movement. To start, bot and
 * target must both be on the ground, the target within 24 blocks and at least buildUpMinHeight
 * above the bot. Once running, the buildup ends only when the target drops more than a block below
 * the bot or leaves range. A pillar jump spans several ticks: pillar() records jumpFrom and jumps,
 * and pillarAir() places the block on a later tick, so tick() must keep being called while
 * jumpFrom is set. The static useOn and cellBeside keep no state.
 */
package tellarix.bot.ai;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.ExplosionRules;
import tellarix.util.InventoryUtils;

/**
 * Buildup: reaches a target that built or flew up and now stands on something at least
 * {@code buildupminheight} above the bot, never one in mid-air such as a wind-charge launch. The
 * bot walks to the foot of the target's column and pillar-jumps there, a block placed under it
 * on every jump, until it is level. Over an air gap or a drop it bridges in the style
 * {@code bridgemode} names: ninja crouches and walks backwards, god sprints forwards, moonwalk
 * walks sideways.
 *
 * <p>Also holds the block-placing helpers the crystal, anchor, cart and restock controllers share.
 */
public final class ScaffoldController {

    /** Reach for placing, from the eyes to the cell's centre. */
    static final double REACH = 4.5;
    /** Within this horizontal distance of the target the bot towers instead of walking on. */
    private static final double COLUMN_DIST = 1.5;
    /** Targets farther away are left to the chase. */
    private static final double MAX_RANGE = 24.0;
    /** A pillar jump places its block once the feet have risen this far. */
    private static final double PLACE_RISE = 1.0;
    /** The jump tick and the next may still read as grounded. */
    private static final int LIFT_OFF_TICKS = 3;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final PathFollower path;

    private boolean active = false;
    /** The cell the bot jumped out of; the block goes there once the bot has risen clear. */
    private BlockPos jumpFrom = null;
    /**
     * Counts grounded ticks after a pillar jump was sent, so a jump that never left the ground is
     * dropped after LIFT_OFF_TICKS.
     */
    private int jumpTicks = 0;

    public ScaffoldController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.path = new PathFollower(bot, server);
    }

    /**
     * Path and sneak are released only when this controller was active, so an idle reset leaves
     * movement set elsewhere untouched.
     */
    public void reset() {
        if (active) {
            path.reset();
            bot.setShiftKeyDown(false);
        }
        active = false;
        jumpFrom = null;
    }

    /** True on ticks the buildup drives the bot. */
    public boolean tick(LivingEntity target) {
        // The slot is looked up every tick. With no pillar block left, the buildup stops at once,
        // even mid-jump, because reset clears jumpFrom.
        int slot = MaceController.findSlot(bot, ScaffoldController::isPillarBlock);
        if (target == null || !target.isAlive() || slot < 0) { reset(); return false; }
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // rise compares feet to feet: a target standing on a 3-block tower beside the bot gives
        // 3.0.
        double rise = target.getY() - bot.getY();
        if (!active) {
            // Only the start needs both on the ground and the minimum height. Later ticks go on
            // while either one is airborne, such as during the bot's own pillar jumps.
            if (!target.onGround() || !bot.onGround() || horiz > MAX_RANGE
                    || rise < EffectiveSettings.of(botName).buildUpMinHeight()) return false;
            active = true;
        }
        // The target came down or got away.
        if (horiz > MAX_RANGE || rise < -1.0) { reset(); return false; }
        // While a pillar jump is in flight, nothing else is decided until the block is placed or
        // the jump is abandoned.
        if (jumpFrom != null) return pillarAir(slot);
        // Airborne outside a pillar jump, for example from a step or a knock, the bot waits to
        // land but still claims the tick.
        if (!bot.onGround()) return true;

        Level level = bot.level();
        if (horiz > COLUMN_DIST) {
            // The larger axis picks the direction: dx 5, dz -3 gives EAST, and dx 2, dz -6 gives
            // NORTH.
            Direction dir = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            // A wall of two or more blocks under a higher target: tower up it.
            BlockPos ahead = bot.blockPosition().relative(dir);
            if (rise > 0.5 && solid(level, ahead) && solid(level, ahead.above())) return pillar(level);
            BlockPos floor = bot.blockPosition().below();
            // Standing on an edge, the centre is already over the next cell.
            if (!solid(level, floor)) floor = floor.relative(dir.getOpposite());
            BlockPos next = floor.relative(dir);
            // A gap has nothing solid at floor level and nothing one below, so a one-block step
            // down still counts as walkable.
            boolean gap = !solid(level, next) && !solid(level, next.below());
            // Bridging is also chosen when the floor block has nothing under it, as when standing
            // on a bridge over air, so the bot keeps its bridge posture across the whole span.
            if (gap || !solid(level, floor.below())) return bridge(dir, floor, next, gap, slot);
            bot.setShiftKeyDown(false);
            // Chasing at the bot's own Y keeps the path goal on the current level rather than up
            // on the target's tower.
            path.chase(new Vec3(target.getX(), bot.getY(), target.getZ()));
            return true;
        }
        // Inside COLUMN_DIST the bot only towers. A rise of 0.5 or less counts as level and ends
        // the buildup.
        if (rise > 0.5) return pillar(level);
        reset();
        return false;
    }

    /**
     * One bridging step toward {@code dir}: the bridge posture of the mode, a block into the gap
     * against the side of the floor block, then a step once the way is solid.
     */
    private boolean bridge(Direction dir, BlockPos floor, BlockPos next, boolean gap, int slot) {
        BotSettings.BridgeMode mode = EffectiveSettings.of(botName).bridgeMode();
        // atan2(-x, z) turns the step into yaw, where 0 faces south and 90 west: EAST (1, 0) gives
        // -90, and NORTH (0, -1) gives 180.
        float toward = (float) Math.toDegrees(Math.atan2(-dir.getStepX(), dir.getStepZ()));
        float yaw = switch (mode) {
            case NINJA -> toward + 180f;
            case GOD -> toward;
            case MOONWALK -> toward + 90f;
        };
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        // The block and face passed to useOn below do not depend on this look direction.
        bot.setXRot(mode == BotSettings.BridgeMode.GOD ? 75f : 80f);
        bot.setShiftKeyDown(mode == BotSettings.BridgeMode.NINJA);
        if (gap) {
            // The block is clicked onto the dir face of the floor block, which puts it into next.
            useOn(bot, slot, floor, dir);
            // If the placement failed, the bot stands still instead of walking into the gap, and
            // the next tick tries again.
            if (!solid(bot.level(), next)) {
                BotCommands.stopMoving(server, botName);
                return true;
            }
        }
        BotCommands.setSprinting(server, botName, mode == BotSettings.BridgeMode.GOD);
        // Facing 90 degrees right of the way, a left strafe walks along it.
        switch (mode) {
            // NINJA faces away from the way, so walking backwards moves along it.
            case NINJA -> BotCommands.setMovement(server, botName, -1f, 0f);
            case GOD -> BotCommands.setMovement(server, botName, 1f, 0f);
            case MOONWALK -> BotCommands.setMovement(server, botName, 0f, 1f);
        }
        return true;
    }

    /** Jumps straight up out of the feet cell, looking down, when there is headroom. */
    private boolean pillar(Level level) {
        BlockPos feet = bot.blockPosition();
        // The cell two above the feet must be clear, because the jump lifts the head into it. With
        // no headroom the buildup ends.
        if (solid(level, feet.above(2))) { reset(); return false; }
        path.reset();
        bot.setShiftKeyDown(false);
        bot.setXRot(90f);
        jumpFrom = feet;
        jumpTicks = 0;
        BotCommands.jumpOnce(server, botName);
        return true;
    }

    private boolean pillarAir(int slot) {
        // The block goes in once the feet are a full block above the jump cell: jumping from Y 64,
        // placement happens at Y 65.0 or higher, when the cell at 64 lies empty under the bot.
        if (bot.getY() >= jumpFrom.getY() + PLACE_RISE) {
            // Clicking the top of the block under jumpFrom fills jumpFrom itself. The
            // canBeReplaced check skips the click when something already fills that cell.
            if (bot.level().getBlockState(jumpFrom).canBeReplaced()) useOn(bot, slot, jumpFrom.below(), Direction.UP);
            jumpFrom = null;
        } else if (bot.onGround() && ++jumpTicks > LIFT_OFF_TICKS) {
            jumpFrom = null;                     // the jump never came; try again
        }
        return true;
    }

    private static boolean solid(Level level, BlockPos pos) {
        // Any collision shape counts, so slabs, fences and glass are solid, while grass and water
        // are not.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A full, plain block a bot may tower or bridge with: no block entity (chests, shulker
     * boxes), nothing that falls, no TNT. Obsidian, crying obsidian, respawn anchors and
     * glowstone count; {@link JumpPlaceController} leaves those out itself.
     */
    public static boolean isPillarBlock(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem bi)) return false;
        Block b = bi.getBlock();
        // The full-block collision check on an empty getter rules out slabs, stairs, fences and
        // other partial shapes.
        return !(b instanceof EntityBlock) && !(b instanceof FallingBlock) && b != Blocks.TNT
                && b.defaultBlockState().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    // ── shared with the crystal, anchor, cart and restock controllers ──────

    /**
     * Holds the stack of inventory slot {@code slot} and right-clicks {@code face} of the block
     * at {@code pos} with it, as a player's use key does. True when the click was used.
     */
    static boolean useOn(ServerPlayer bot, int slot, BlockPos pos, Direction face) {
        Inventory inv = bot.getInventory();
        // The stack is first moved into the hotbar and selected, because the click is made with
        // the main hand.
        int hotbar = InventoryUtils.moveToHotbarSafe(inv, slot);
        InventoryUtils.select(inv, hotbar);
        // The hit point is the centre of the clicked face; for face UP, that is the middle of the
        // block's top.
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        ExplosionRules.note(bot, Vec3.atCenterOf(pos));
        boolean used = bot.gameMode.useItemOn(bot, bot.level(), inv.getItem(hotbar), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false)).consumesAction();
        // The swing is sent whether or not the click was used.
        bot.swing(InteractionHand.MAIN_HAND);
        return used;
    }

    /**
     * The cell at the target's feet level, its own or one of the eight around it, nearest the
     * target that is free, dry, has a sturdy floor, is in the bot's reach and passes {@code also}.
     * A {@code solid} block may not go where a living entity stands.
     */
    static BlockPos cellBeside(ServerPlayer bot, LivingEntity target, boolean solid, Predicate<BlockPos> also) {
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        Vec3 eye = bot.getEyePosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos c = feet.offset(dx, 0, dz);
                // A cell filled with any fluid is skipped even if it is replaceable.
                if (!level.getBlockState(c).canBeReplaced() || !level.getFluidState(c).isEmpty()) continue;
                if (!level.getBlockState(c.below()).isFaceSturdy(level, c.below(), Direction.UP)) continue;
                if (eye.distanceTo(Vec3.atCenterOf(c)) > REACH || !also.test(c)) continue;
                // This check applies only to solid placements: a cell with any living entity in
                // it, whether the target or the bot, is skipped.
                if (solid && !level.getEntitiesOfClass(LivingEntity.class, new AABB(c)).isEmpty()) continue;
                // Among the cells that pass, the one nearest the target's exact position wins.
                // Ties keep the first found, scanning dx and then dz from -1. The result is null
                // when no cell passes.
                double d = Vec3.atCenterOf(c).distanceToSqr(target.position());
                if (d < bestD) { bestD = d; best = c; }
            }
        }
        return best;
    }
}
