package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Jump-and-place: while the target is farther than {@link #START_DIST} (until it comes
 * within {@link #STOP_DIST}), the bot sprint-jumps and, on the way down, places a block
 * onto the ground it is about to land on.
 *
 * <p>The landing point is predicted by stepping the bot's current velocity forward a few
 * ticks with gravity and drag; the block is then placed server-side via
 * {@code ServerPlayerGameMode.useItemOn}.</p>
 */
public final class JumpPlaceController {
    /**
     * Hysteresis: activates beyond 20 blocks and stays active until within 7; in between the
     * previous state holds.
     */
    static final double START_DIST = 20.0;
    static final double STOP_DIST = 7.0;
    private static final int GROUND_SCAN = 6;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private boolean active = false;
    private boolean placedThisJump = false;

    public JumpPlaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public void reset() {
        active = false;
        placedThisJump = false;
    }

    public void tick(LivingEntity target, double dist) {
        if (dist > START_DIST) active = true;
        else if (dist <= STOP_DIST) active = false;
        if (!active || bot.isInWater() || bot.isInLava() || bot.isFallFlying() || bot.isPassenger()) return;
        int slot = findBlock();
        // Without a usable block the bot does not jump either.
        if (slot < 0) return;

        if (bot.onGround()) {
            // Cleared on every landing so at most one block is placed per jump.
            placedThisJump = false;
            bot.setSprinting(true);
            BotCommands.jumpOnce(server, botName);
            return;
        }
        if (placedThisJump) return;
        Vec3 v = bot.getDeltaMovement();
        // Placement is only attempted while falling.
        if (v.y >= 0) return; // still ascending

        ServerLevel l = bot.level();
        double x = bot.getX(), y = bot.getY(), z = bot.getZ();
        double vx = v.x, vy = v.y, vz = v.z;
        // Predicts up to 4 ticks ahead: move, then apply 0.91 horizontal drag, 0.08 gravity and
        // 0.98 vertical drag. Example: vy -0.1 becomes (-0.18) * 0.98 = -0.1764.
        for (int step = 0; step < 4; step++) {
            double nx = x + vx, ny = y + vy, nz = z + vz;
            // Scans under the predicted x and z but from the current height, not the predicted
            // one.
            BlockPos ground = groundBelow(l, nx, y, nz);
            if (ground == null) return;            // no floor within reach
            BlockPos place = ground.above();
            double top = place.getY() + 1.0;       // top surface of the block to place
            // Example: ground at y 63 gives a placed block with top 65; a fall from 65.3 to 64.9
            // triggers placement now.
            if (ny < top) { // would sink below the placed block's top this step
                // Already below that top, so the block would go into the bot's own space.
                if (y < top) return;               // already too low to place under us
                // Places only into a replaceable cell with no fluid.
                if (l.getBlockState(place).canBeReplaced() && l.getFluidState(place).isEmpty())
                    placeOn(l, ground, slot);
                return;
            }
            x = nx; y = ny; z = nz;
            vx *= 0.91; vz *= 0.91; vy = (vy - 0.08) * 0.98;
        }
    }

    /** First solid block straight down from the given position, scanning a few blocks. */
    private BlockPos groundBelow(ServerLevel l, double x, double fromY, double z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
            Mth.floor(x), Mth.floor(fromY), Mth.floor(z));
        // The start cell itself is skipped; the move comes first, so cells 1 to 7 below are
        // checked.
        for (int i = 0; i <= GROUND_SCAN; i++) {
            p.move(0, -1, 0);
            if (!l.getBlockState(p).getCollisionShape(l, p).isEmpty()) return p.immutable();
        }
        return null;
    }

    private void placeOn(ServerLevel l, BlockPos ground, int slot) {
        Inventory inv = bot.getInventory();
        // Slot 40 is the offhand as returned by findBlock.
        InteractionHand hand = slot == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        int prev = InventoryUtils.selected(inv);
        if (hand == InteractionHand.MAIN_HAND) {
            // The slot returned by moveToHotbarSafe is the one selected.
            slot = InventoryUtils.moveToHotbarSafe(inv, slot);
            InventoryUtils.select(inv, slot);
        }
        ItemStack stack = hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
        Vec3 hit = Vec3.atCenterOf(ground).add(0, 0.5, 0);
        // Pitch toward the top face of the ground block before placing on it.
        double dx = hit.x - bot.getX();
        double dy = hit.y - bot.getEyeY();
        double dz = hit.z - bot.getZ();
        // Negated because Minecraft pitch is positive downward; a target below the eyes gives a
        // positive pitch.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.gameMode.useItemOn(bot, l, stack, hand,
            new BlockHitResult(hit, Direction.UP, ground, false));
        bot.swing(hand);
        placedThisJump = true;
        // Restores the previous selection only when it was a valid hotbar index.
        if (hand == InteractionHand.MAIN_HAND && prev >= 0 && prev < 9)
            InventoryUtils.select(inv, prev);
    }

    private int findBlock() {
        Inventory inv = bot.getInventory();
        // First match wins, hotbar first, then main inventory, offhand last.
        for (int i = 0; i < 36; i++)
            if (usable(inv.getItem(i))) return i;
        return usable(bot.getOffhandItem()) ? 40 : -1;
    }

    private static boolean usable(ItemStack st) {
        if (!ScaffoldController.isPillarBlock(st)) return false;
        return !st.is(Items.OBSIDIAN) && !st.is(Items.CRYING_OBSIDIAN)
            && !st.is(Items.RESPAWN_ANCHOR) && !st.is(Items.GLOWSTONE);
    }
}
