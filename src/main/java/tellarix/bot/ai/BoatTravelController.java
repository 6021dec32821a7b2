package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Boat transit toward a combat target across water: place a boat, board it,
 * row toward the target, get off, break the boat and pick the item back up.
 *
 * <p>Every exit stops movement; a reset while a transit is running destroys
 * the boat. Failures set a cool-down before another transit is attempted.
 */
public final class BoatTravelController {

    // --- Conditions for starting a transit. ---
    private static final double MIN_DIST = 6.0;
    private static final double MAX_DIST = 32.0;
    private static final double MAX_DY = 2.5;

    /** Samples along the line to the target (out of seven) that must show water. */
    private static final int WATER_SAMPLES = 5;

    /** Distance to the target at which the bot gets off the boat. */
    private static final double ARRIVE_DIST = 3.5;
    /** Distance to the lead point counted as reaching it. */
    private static final double LEAD_ARRIVE = 2.0;

    /** Assumed boat speed in blocks per tick, for lead timing. */
    private static final double BOAT_SPEED = 0.35;
    /** Cap on how many ticks ahead the target's position is predicted. */
    private static final int MAX_LEAD_TICKS = 40;
    /** Extra distance past the predicted point, along the target's motion. */
    private static final double LEAD_EXTRA = 1.5;

    /** Ticks without getting closer before giving up on driving. */
    private static final int DRIVE_STUCK_TICKS = 80;

    private static final int MOUNT_TIMEOUT = 20;
    private static final int PICKUP_TIMEOUT = 20;

    /** Once this close to the target, skip picking up the boat and fight. */
    private static final double FIGHT_FIRST = 4.5;

    private static final int ABORT_COOLDOWN = 200;

    private static final int DONE_COOLDOWN = 60;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private enum Phase { PLACE, MOUNT, DRIVE, BREAK, PICKUP }

    /**
     * null means idle. Any non-null phase makes tick() claim movement.
     */
    private Phase phase = null;
    private net.minecraft.world.entity.vehicle.boat.AbstractBoat boat = null;
    private int phaseTicks = 0;
    private int cooldown = 0;
    private double bestDist = Double.POSITIVE_INFINITY;
    private int noProgress = 0;
    private Vec3 breakPos = null;

    private Vec3 lastTargetPos = null;
    private Vec3 targetVel = Vec3.ZERO;

    public BoatTravelController(final ServerPlayer bot, final MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() { return phase != null; }

    /** Hard reset. Stops movement and, if a transit is running, gets off and
     *  destroys the boat that is still alive. */
    public void reset() {
        // Movement is stopped and the boat destroyed only while a transit runs. The cool-down
        // survives a reset.
        if (phase != null) {
            BotCommands.stopMoving(server, botName);
            if (bot.getVehicle() instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat b) {
                bot.stopRiding();
                scuttle(b);
            } else if (boat != null && boat.isAlive()) {
                scuttle(boat);
            }
        }
        phase = null;
        boat = null;
        phaseTicks = 0;
        bestDist = Double.POSITIVE_INFINITY;
        noProgress = 0;
        breakPos = null;
        lastTargetPos = null;
        targetVel = Vec3.ZERO;
    }

    /**
     * Run one tick. True while a transit owns movement - the caller must then do
     * NO pathing or steering of its own.
     *
     * @param target combat target, or null
     * @param dist   server-measured distance to it
     */
    public boolean tick(final LivingEntity target, final double dist) {
        // Counts down on every tick, including during a transit and before the target check.
        if (cooldown > 0) cooldown--;
        // A lost target resets at once, which destroys a boat still in use.
        if (target == null || !target.isAlive()) {
            reset();
            return false;
        }
        trackTarget(target);

        if (phase == null) {
            // --- Start conditions ---
            if (cooldown > 0) return false;
            if (dist < MIN_DIST || dist > MAX_DIST) return false;
            if (Math.abs(target.getY() - bot.getY()) > MAX_DY) return false;
            if (!bot.onGround() && !bot.isInWater()) return false; // mid-fall
            if (findBoatItemSlot() < 0) return false; // no boat in kit
            if (!openWaterToward(target)) return false;
            phase = Phase.PLACE;
            phaseTicks = 0;
        }

        // Incremented before dispatch, so the first tick of every phase sees phaseTicks == 1.
        phaseTicks++;
        switch (phase) {
            case PLACE -> tickPlace(target);
            case MOUNT -> tickMount();
            case DRIVE -> tickDrive(target);
            case BREAK -> tickBreak();
            case PICKUP -> tickPickup(target);
            default -> {
            }
        }
        return phase != null;
    }

    // ==================================================================
    // PLACE - face the target and use the boat item once; the server
    // decides whether it is placed.
    // ==================================================================

    private void tickPlace(final LivingEntity target) {
        BotCommands.stopMoving(server, botName);
        final int slot = findBoatItemSlot();
        if (slot < 0) { abort(); return; }
        faceToward(target.position(), 30.0f);

        // Stage one boat through the normal bundle-safe hotbar move.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (slot == Inventory.SLOT_OFFHAND) {
            hand = InteractionHand.OFF_HAND;
        } else {
            final Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        }
        final ItemStack stack = (hand == InteractionHand.OFF_HAND)
                ? bot.getOffhandItem() : bot.getMainHandItem();
        if (stack.getItem() instanceof BoatItem) {
            bot.swing(hand);
            bot.gameMode.useItem(bot, bot.level(), stack, hand);
        }
        // Moves to MOUNT whether or not a boat was placed. If none appears, MOUNT times out and
        // aborts.
        phase = Phase.MOUNT;
        phaseTicks = 0;
    }

    // ==================================================================
    // MOUNT - board the nearest freshly placed empty boat, or give up
    // after MOUNT_TIMEOUT ticks.
    // ==================================================================

    private void tickMount() {
        // Only boats no older than phaseTicks + 5 ticks, within 4 blocks, are accepted. For
        // example, on the third mount tick, boats with tickCount <= 8 qualify.
        final net.minecraft.world.entity.vehicle.boat.AbstractBoat b = nearestEmptyBoat(4.0, phaseTicks + 5);
        if (b != null && bot.startRiding(b, true, true)) {
            boat = b;
            phase = Phase.DRIVE;
            phaseTicks = 0;
            bestDist = Double.POSITIVE_INFINITY;
            noProgress = 0;
            return;
        }
        // The timeout is strict, so boarding is tried for up to 21 ticks.
        if (phaseTicks > MOUNT_TIMEOUT) abort();
    }

    // ==================================================================
    // DRIVE - row forward, steering toward the lead point.
    // ==================================================================

    private void tickDrive(final LivingEntity target) {
        if (!(bot.getVehicle() instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat b)) {
            // No longer riding: break the boat if it still exists, otherwise abort.
            phase = (boat != null && boat.isAlive()) ? Phase.BREAK : null;
            if (phase == null) cooldown = ABORT_COOLDOWN;
            phaseTicks = 0;
            return;
        }
        boat = b;

        final double dist = bot.distanceTo(target);

        // Progress must beat the best distance so far by more than 0.25. Ticks that don't count
        // toward the 80-tick stuck limit.
        if (dist < bestDist - 0.25) {
            bestDist = dist;
            noProgress = 0;
        } else if (++noProgress > DRIVE_STUCK_TICKS) {
            disembark();
            return;
        }

        final Vec3 lead = leadPoint(target, dist);
        final double toLead = Math.hypot(lead.x - b.getX(), lead.z - b.getZ());
        // Close to the target, at the lead point while near, or land
        // ahead - row no further.
        if (dist <= ARRIVE_DIST
                || (toLead <= LEAD_ARRIVE && dist <= 8.0)
                || shoreAhead(b, lead)) {
            disembark();
            return;
        }

        // Always row forward; turn the boat toward the lead point with
        // strafe input once it is more than 5 degrees off.
        final double dx = lead.x - b.getX();
        final double dz = lead.z - b.getZ();
        // Yaw 0 faces +Z and 90 faces -X. For example, dx = -1, dz = 0 gives atan2(1, 0) = 90
        // degrees.
        final float desiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        final float diff = Mth.wrapDegrees(desiredYaw - b.getYRot());
        // A 5-degree dead zone on either side avoids jittering between left and right input.
        final float strafe = diff < -5.0f ? 1.0f : (diff > 5.0f ? -1.0f : 0.0f);

        BotCommands.setMovement(server, botName, 1.0f, strafe);
        faceToward(target.position(), 10.0f);
    }

    // ==================================================================
    // BREAK - hit the boat every fourth tick until it breaks, giving up
    // after 40 ticks.
    // ==================================================================


    private void tickBreak() {
        BotCommands.stopMoving(server, botName);
        if (boat == null || !boat.isAlive()) {
            // Already dead - pick up whatever it dropped.
            phase = Phase.PICKUP;
            phaseTicks = 0;
            return;
        }
        faceToward(boat.position(), 25.0f);
        // Updated on every tick the boat lives, so the drop search centers on where it last
        // floated.
        breakPos = boat.position(); // remember where the wreckage lands
        // Damage per hit: axe 45, sword 25, otherwise 15.
        float dmg = 15.0f;
        final int tool = findBoatBreakTool();
        if (tool >= 0) {
            final Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, tool));
            // Damage is based on the item actually selected after the hotbar move, not the slot
            // that was found.
            dmg = WeaponSelector.getType(inv.getItem(InventoryUtils.selected(inv))) == WeaponSelector.WeaponType.AXE ? 45.0f : 25.0f;
        }

        // Hits land on ticks 1, 5, 9, and so on up to 41, giving 11 hits before the tick-40 limit
        // ends the phase.
        if (phaseTicks % 4 == 1) {
            bot.swing(InteractionHand.MAIN_HAND);
            boat.hurtServer(bot.level(), bot.level().damageSources().playerAttack(bot), dmg);
        }
        if (phaseTicks > 40) {
            // Invulnerable or simply stubborn - spend no more on a boat.
            boat = null;
            finish();
        }
    }

    /** Inventory slot of an axe, else of a sword; -1 if neither. */
    private int findBoatBreakTool() {
        final Inventory inv = bot.getInventory();
        int sword = -1;
        for (int i = 0; i < 36; i++) {
            final WeaponSelector.WeaponType t = WeaponSelector.getType(inv.getItem(i));
            if (t == WeaponSelector.WeaponType.AXE) return i;
            if (t == WeaponSelector.WeaponType.SWORD && sword < 0) sword = i;
        }
        return sword;
    }

    // ==================================================================
    // PICKUP - walk onto the dropped boat item.
    // ==================================================================

    private void tickPickup(final LivingEntity target) {
        final ItemEntity drop = ourBoatDrop();
        // Also ends once the target is within FIGHT_FIRST, leaving the boat item behind.
        if (drop == null || phaseTicks > PICKUP_TIMEOUT || bot.distanceTo(target) <= FIGHT_FIRST) {
            finish(); // gone, timed out, or target close - let combat resume
            return;
        }
        final Vec3 dpos = drop.position();
        // Within 1.1 blocks, stop and let the item be collected by standing on it.
        if (bot.position().distanceTo(dpos) > 1.1) {
            faceToward(dpos, 20.0f);
            BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        } else {
            BotCommands.stopMoving(server, botName);
        }
    }

    // ==================================================================
    // Phase exits - all movement stopped.
    // ==================================================================

    private void disembark() {
        // Prefer the boat actually being ridden and fall back to the stored one, so BREAK targets
        // the right entity.
        final net.minecraft.world.entity.vehicle.boat.AbstractBoat b = (bot.getVehicle()
                instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat vb) ? vb : boat;
        BotCommands.stopMoving(server, botName);
        bot.stopRiding();
        boat = b;
        phase = Phase.BREAK;
        phaseTicks = 0;
    }

    private void finish() {
        phase = null;
        boat = null;
        breakPos = null;
        cooldown = DONE_COOLDOWN;
        BotCommands.stopMoving(server, botName);
    }

    private void abort() {
        phase = null;
        boat = null;
        cooldown = ABORT_COOLDOWN;
        BotCommands.stopMoving(server, botName);
    }

    /** Destroys a boat left behind on reset. */
    private void scuttle(final net.minecraft.world.entity.vehicle.boat.AbstractBoat b) {
        // Any failure while damaging the boat is swallowed, and the reference is cleared either
        // way.
        try {
            b.hurtServer(bot.level(), bot.level().damageSources().playerAttack(bot), 100.0f);
        } catch (Throwable ignored) {
        }
        boat = null;
    }

    // ==================================================================
    // Water checks.
    // ==================================================================

    private boolean openWaterToward(final LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        final double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above or below gives no direction, so no transit.
        if (len < 0.001) return false;
        dx /= len;
        dz /= len;
        int water = 0;
        // Seven samples at 2 to 8 blocks along the line. Each counts if water is at foot level or
        // one or two blocks below. Five must pass.
        for (int i = 2; i <= 8; i++) {
            final BlockPos p = BlockPos.containing(
                    bot.getX() + dx * i, bot.getY(), bot.getZ() + dz * i);
            if (isWaterAt(p) || isWaterAt(p.below()) || isWaterAt(p.below(2))) water++;
        }
        return water >= WATER_SAMPLES;
    }

    private boolean shoreAhead(final net.minecraft.world.entity.vehicle.boat.AbstractBoat b, final Vec3 toward) {
        double dx = toward.x - b.getX();
        double dz = toward.z - b.getZ();
        final double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return false;
        dx /= len;
        dz /= len;
        final BlockPos ahead = BlockPos.containing(b.getX() + dx * 2.0, b.getY(), b.getZ() + dz * 2.0);
        // Land means no water in the block 2 ahead or the one under it, and a solid block under
        // it. A horizontal collision also counts.
        final boolean landAhead = !isWaterAt(ahead) && !isWaterAt(ahead.below())
                && !bot.level().getBlockState(ahead.below()).getCollisionShape(bot.level(), ahead.below()).isEmpty();
        return landAhead || b.horizontalCollision;
    }

    private boolean isWaterAt(final BlockPos p) {
        return bot.level().getFluidState(p).is(FluidTags.WATER);
    }

    /** Inventory slot holding a boat (the offhand slot if only held there); -1 if none. */
    private int findBoatItemSlot() {
        final Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).getItem() instanceof BoatItem) return i;
        }
        // Main inventory slots are checked before the offhand.
        if (bot.getOffhandItem().getItem() instanceof BoatItem) return Inventory.SLOT_OFFHAND;
        return -1;
    }

    /** The nearest empty boat within r young enough to be OUR placement (a player's
     *  boat or an older spawn is not ours to board). */
    private net.minecraft.world.entity.vehicle.boat.AbstractBoat nearestEmptyBoat(final double r, final int maxAge) {
        final java.util.List<net.minecraft.world.entity.vehicle.boat.AbstractBoat> boats = bot.level().getEntitiesOfClass(
                net.minecraft.world.entity.vehicle.boat.AbstractBoat.class,
                bot.getBoundingBox().inflate(r),
                b -> b.isAlive() && b.getPassengers().isEmpty() && b.tickCount <= maxAge);
        net.minecraft.world.entity.vehicle.boat.AbstractBoat best = null;
        double bestD = Double.MAX_VALUE;
        for (final net.minecraft.world.entity.vehicle.boat.AbstractBoat b : boats) {
            final double d = bot.distanceToSqr(b);
            if (d < bestD) { bestD = d; best = b; }
        }
        return best;
    }

    /** Our boat's drop: a fresh boat item near where it stood. */
    private ItemEntity ourBoatDrop() {
        if (breakPos == null) return null;
        final java.util.List<ItemEntity> items = bot.level().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(breakPos, breakPos).inflate(2.0),
                it -> it.isAlive() && it.tickCount < 60
                        && it.getItem().getItem() instanceof BoatItem);
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (final ItemEntity it : items) {
            final double d = it.position().distanceToSqr(breakPos);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    private void trackTarget(final LivingEntity target) {
        final Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 step = now.subtract(lastTargetPos);
            // Over two blocks in one tick is a teleport, not movement - drop the sample.
            if (step.horizontalDistanceSqr() > 4.0) step = Vec3.ZERO;
            // Exponential smoothing with 30% weight on the new step. For example, a velocity of 0
            // and a step of 0.5 give 0.15.
            targetVel = targetVel.scale(0.7).add(step.scale(0.3));
        }
        lastTargetPos = now;
    }

    /** Aim at where the target is predicted to be when the boat arrives -
     *  capped prediction, plus LEAD_EXTRA along its motion. */
    private Vec3 leadPoint(final LivingEntity target, final double dist) {
        final Vec3 pos = target.position();
        final double vx = targetVel.x, vz = targetVel.z;
        final double speed = Math.sqrt(vx * vx + vz * vz);
        // Below 0.03 blocks per tick the target counts as still.
        if (speed < 0.03) return pos; // barely moving - go straight
        // Lead time is dist / 0.35, capped at 40 ticks. For example, at dist 7 and vx 0.2 along
        // +X, the aim point is 0.2 * 20 + 1.5 = 5.5 blocks ahead.
        final double t = Math.min(MAX_LEAD_TICKS, dist / BOAT_SPEED);
        return new Vec3(pos.x + vx * t + (vx / speed) * LEAD_EXTRA,
                pos.y,
                pos.z + vz * t + (vz / speed) * LEAD_EXTRA);
    }

    private void faceToward(final Vec3 pos, final float pitch) {
        final double dx = pos.x - bot.getX();
        final double dz = pos.z - bot.getZ();
        final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(pitch);
    }
}
