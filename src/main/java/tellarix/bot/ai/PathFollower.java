package tellarix.bot.ai;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.fakeplayer.bot.pathing.MovementHelper;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;

/**
 * Moves the bot player around the world: walking, jumping, climbing, swimming and opening doors.
 */
public final class PathFollower {

    /** Yaw slew rate, deg/tick. */
    private static final float MAX_TURN_PER_TICK = 50.0f;

    /** Distance ahead along the steer direction at which a door is probed. */
    private static final double DOOR_PROBE = 1.1;

    /** Reactive-stuck escalation. */
    private static final int REACT_STUCK_TICKS = 6;
    /**
     * Ticks an avoid sidestep lasts unless ended early by a clear way ahead.
     */
    private static final int REACT_ESCAPE_TICKS = 30;
    private static final int SIDE_PROBE_LEN = 10;   // cells probed per side when choosing an avoid direction
    private static final double AVOID_PROGRESS = 3.0; // goal must shrink 3 blocks before the avoid side is re-probed
    private static final int AVOID_COMMIT_MAX = 300; // max ticks one side-commit lasts before it may flip
    private static final double PROGRESS_EPS = 0.35; // goal must shrink this much to count as progress
    private static final double GOAL_RESET_DIST = 3.0; // goal moved this far → new target, drop stale progress baseline

    /**
     * Forward reach in blocks when scanning for cobwebs and lava.
     */
    private static final double WEB_PROBE = 3.5, LAVA_PROBE = 4.5;
    /** Horizontal speed (blocks/tick) above which the bot is treated as being knocked back and coasts. */
    private static final double REACT_KNOCKBACK_VEL = 0.6;
    /**
     * Air supply, in ticks, below which a submerged bot heads for the surface.
     */
    private static final int SWIM_LOW_AIR = 80;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final LocalPlanner planner;

    private Vec3 lastPos = null;
    private int reactiveStuckTicks = 0;
    private int reactiveAvoidDir = 0;
    private int reactiveAvoidTicks = 0;
    private double avoidStartGoalDist = Double.MAX_VALUE;
    private int avoidCommitTicks = 0;
    private boolean avoidHazard = false; // current avoid was triggered by web/lava ahead (no forward push)
    private double bestGoalDist = Double.MAX_VALUE; // progress baseline
    private Vec3 bestGoalRef = null;   // goal the baseline is measured to; new goal → reset
    private int reactiveJumpCd = 0;
    private int windChargeCd = 0; // ticks before we can wind-charge-vault again
    private int reactiveKnockTicks = 0; // consecutive ticks spent riding out knockback
    private boolean chasing = false;
    private boolean wasSwimming = false;
    private int buttonPressCd = 0; // ticks before we will press another button

    public PathFollower(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.planner = new LocalPlanner(bot);
    }

    public void chase(Entity target) {
        reactiveChase(target.position(), null);
    }

    public void chase(Vec3 goalPos) {
        reactiveChase(goalPos, null);
    }

    /** Chase an entity while facing {@code facePos} (see {@link #chase(Vec3, Vec3)}). */
    public void chase(Entity target, Vec3 facePos) {
        reactiveChase(target.position(), facePos);
    }

    /**
     * Chase a position. When {@code facePos} is non-null the bot faces {@code facePos} and strafes toward the
     * steer point; otherwise it faces the direction of travel.
     */
    public void chase(Vec3 goalPos, Vec3 facePos) {
        reactiveChase(goalPos, facePos);
    }

    private void reactiveChase(Vec3 goalPos, Vec3 facePos) {
        if (BotSettings.movementFrozen) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        chasing = true;
        Level level = bot.level();

        Vec3 botPos = bot.position();
        boolean combat = facePos != null; // engaging a foe → strafe/face; else travel

        double moved = lastPos != null ? botPos.distanceTo(lastPos) : 0;
        if (reactiveJumpCd > 0) reactiveJumpCd--;
        if (windChargeCd > 0) windChargeCd--;
        if (reactiveAvoidTicks > 0) reactiveAvoidTicks--;

        // Being knocked back: coast for a few ticks instead of steering against the push.
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Coasting lasts at most 5 consecutive ticks. The counter is cleared on the next tick that
        // falls through, so sustained high speed alternates 5 coasting ticks with one steering
        // tick. Cooldowns above still tick down while coasting.
        if (horizVel > REACT_KNOCKBACK_VEL && reactiveKnockTicks < 5) {
            reactiveKnockTicks++;
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            lastPos = botPos;
            return;
        }
        reactiveKnockTicks = 0;

        // Swim only while floating or fully submerged. Standing on the bottom of shallow water
        // with the head out keeps ordinary land movement.
        if (bot.isInWater() && (!bot.onGround() || bot.isUnderWater())) {
            swimChase(goalPos, facePos);
            wasSwimming = true;
            lastPos = botPos;
            return;
        }
        // Water ahead on the way to the goal: switch to swimming before reaching it.
        if (!bot.isInWater() && waterAhead(level, botPos, goalPos, combat ? 3.0 : 1.2)) {
            swimChase(goalPos, facePos);
            wasSwimming = true;
            lastPos = botPos;
            return;
        }
        // The swim path sets sprint and jump latches that land movement never clears, so they are
        // dropped once here.
        if (wasSwimming) { // just got out of water → drop sprint/jump, resume dry movement
            bot.setSprinting(false);
            bot.setJumping(false);
            wasSwimming = false;
        }

        // A null steer point falls back to the straight line to the goal.
        Vec3 steerPt = planner.tick(goalPos, combat);
        double dx, dz;
        if (steerPt != null) {
            dx = steerPt.x - botPos.x;
            dz = steerPt.z - botPos.z;
        } else {
            dx = goalPos.x - botPos.x;
            dz = goalPos.z - botPos.z;
        }
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Within 0.1 blocks the vector is left unnormalised. It stays short, which lets
        // steerStrafe see a near-zero offset and hold position.
        if (horizDist > 0.1) {
            dx /= horizDist;
            dz /= horizDist;
        }

        // Goal direction comes from the real goal, not the planner's steer point, so stuck
        // detection and avoid sides are judged against the goal itself.
        double ggx = goalPos.x - botPos.x, ggz = goalPos.z - botPos.z;
        double goalLen = Math.sqrt(ggx * ggx + ggz * ggz);
        if (goalLen > 0.1) { ggx /= goalLen; ggz /= goalLen; }
        double gx = ggx, gz = ggz;

        // A target that drifts less than 3 blocks, such as a walking entity, keeps its baseline. A
        // larger jump counts as a new goal, and the stuck count restarts.
        if (bestGoalRef == null || bestGoalRef.distanceTo(goalPos) > GOAL_RESET_DIST) {
            bestGoalRef = goalPos;
            bestGoalDist = goalLen;
            reactiveStuckTicks = 0;
        }
        // Progress only counts when the best distance improves by more than 0.35, so jitter around
        // one distance still accumulates stuck ticks.
        if (goalLen < bestGoalDist - PROGRESS_EPS) {
            bestGoalDist = goalLen;
            reactiveStuckTicks = 0;
        } else if (bot.onGround()) {
            reactiveStuckTicks++; // airborne (jump/fall arc) isn't a stall
        }

        // Stuck: not closing on the goal for several grounded ticks. Pick an avoid side by openness
        // and sidestep for a while.
        boolean pressing = reactiveStuckTicks > 0;
        // Escalate only after more than 6 grounded ticks without progress, and only when no avoid
        // is already running. An avoid in progress is never re-decided mid-way.
        if (lastPos != null && pressing && reactiveStuckTicks > REACT_STUCK_TICKS && reactiveAvoidTicks <= 0) {
            planner.invalidate(); // discard the stale route so the planner replans
            // Re-decide the avoid side when first stuck (fresh), after progress since the last decision,
            // or once the current commit has run too long; otherwise keep the previous side.
            boolean fresh = reactiveAvoidDir == 0;
            boolean progress = goalLen < avoidStartGoalDist - AVOID_PROGRESS;
            boolean expired = avoidCommitTicks > AVOID_COMMIT_MAX;
            if (fresh || progress || expired) {
                int openL = sideOpenness(level, botPos, gx, gz, 1);
                int openR = sideOpenness(level, botPos, gx, gz, -1);
                // On a tie, a re-decision caused only by progress keeps the previous side. An
                // expired commit flips, and a first decision defaults to side +1.
                if (openL != openR) reactiveAvoidDir = openL > openR ? 1 : -1;
                else if (expired) reactiveAvoidDir = -reactiveAvoidDir; // equal openness + commit expired: flip
                else if (fresh) reactiveAvoidDir = 1;
                avoidStartGoalDist = goalLen;
                avoidCommitTicks = 0;
            }
            avoidHazard = false; // normal stuck, not a hazard avoid
            reactiveAvoidTicks = REACT_ESCAPE_TICKS;
            if (reactiveJumpCd <= 0) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 10; } // hop to get free of low obstacles
            // The escape is scored from zero, so another escalation needs 7 more stalled grounded
            // ticks after the avoid ends.
            reactiveStuckTicks = 0; // score this escape fresh
        }

        // Record position every tick so `moved` is tick-to-tick displacement.
        lastPos = botPos;

        if (reactiveAvoidTicks > 0) {
            // avoidCommitTicks grows only on avoid ticks and is zeroed by each re-decision or
            // hazard avoid. A commit therefore expires after about 300 sidestepping ticks without
            // 3 blocks of progress.
            avoidCommitTicks++; // count commit ticks for the flip (reset in reset())
            // End the avoid once nothing blocks us and the way toward the goal is clear; otherwise
            // move sideways with a forward component.
            boolean frontOpen = !isSolidAt(level, BlockPos.containing(botPos.x + gx * 0.6, botPos.y, botPos.z + gz * 0.6))
                    && !isSolidAt(level, BlockPos.containing(botPos.x + gx * 0.6, botPos.y + 1, botPos.z + gz * 0.6))
                    && !scanAhead(level, botPos, gx, gz, WEB_PROBE, PathFollower::isWebAt)
                    && !scanAhead(level, botPos, gx, gz, LAVA_PROBE, PathFollower::isLavaAt);
            // The avoid can end on its first tick if nothing is hit and the way toward the goal is
            // clear. The straight-line direction toward the true goal is tested, not the steer
            // point.
            if (!bot.horizontalCollision && frontOpen) reactiveAvoidTicks = 0;
            else {
                // Side +1 is the goal direction rotated to (-gz, gx), for example (0,1) → (-1,0).
                // This must match the rotation in sideOpenness so the bot moves toward the side
                // that was actually measured.
                double px = reactiveAvoidDir > 0 ? -gz : gz, pz = reactiveAvoidDir > 0 ? gx : -gx;
                // When avoiding a hazard there is no forward push, so we don't drive back into it.
                double fwd = avoidHazard ? 0 : 0.5;
                // Blend half a unit forward with a full unit sideways, then normalise. For goal
                // (0,1) on side +1 this gives (-1, 0.5), which normalises to about (-0.894,
                // 0.447), roughly 63° off the goal line.
                dx = gx * fwd + px; dz = gz * fwd + pz;
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 1e-6) { dx /= len; dz /= len; }
            }
        }

        BlockPos feetAhead = BlockPos.containing(botPos.x + dx * 0.5, botPos.y, botPos.z + dz * 0.5);
        BlockPos headAhead = feetAhead.above();
        BlockPos aboveHead = feetAhead.above(2);
        boolean blockFeet = isSolidAt(level, feetAhead);
        boolean blockHead = isSolidAt(level, headAhead);

        // 1-tall step → ordinary jump; 2-tall wall → wind-charge vault or sidestep.
        boolean canJumpUp = blockFeet && !blockHead && !isSolidAt(level, aboveHead);
        boolean isWall = blockFeet && blockHead;
        // Ladder / vine / scaffolding → climb.
        BlockPos here = bot.blockPosition();
        boolean onLadder = isClimbableAt(level, here) || isClimbableAt(level, here.above());

        // Hole: no ground for two blocks down just ahead → jump over it.
        BlockPos groundFront = BlockPos.containing(botPos.x + dx * 1.2, botPos.y - 1, botPos.z + dz * 1.2);
        boolean holeAhead = !isSolidAt(level, groundFront) && !isSolidAt(level, groundFront.below());

        // Hazards ahead: webs (only when the goal isn't right next to us) and lava.
        double goalHoriz = Math.hypot(goalPos.x - botPos.x, goalPos.z - botPos.z);
        // Webs are ignored when the goal is within 1.6 blocks horizontally, so a target standing
        // in or beside a web can still be reached.
        boolean webAhead = goalHoriz > 1.6 && scanAhead(level, botPos, dx, dz, WEB_PROBE, PathFollower::isWebAt);
        boolean lavaAhead = scanAhead(level, botPos, dx, dz, LAVA_PROBE, PathFollower::isLavaAt);
        maybeOpenDoorAhead(botPos, new Vec3(botPos.x + dx, botPos.y, botPos.z + dz));
        // Web or lava in the way: sidestep toward the more open side.
        if ((webAhead || lavaAhead) && reactiveAvoidTicks <= 0) {
            int openL = sideOpenness(level, botPos, gx, gz, 1), openR = sideOpenness(level, botPos, gx, gz, -1);
            if (openL != openR) reactiveAvoidDir = openL > openR ? 1 : -1;
            else if (reactiveAvoidDir == 0) reactiveAvoidDir = 1;
            avoidHazard = true; reactiveAvoidTicks = REACT_ESCAPE_TICKS;
            avoidStartGoalDist = goalLen;
            avoidCommitTicks = 0;
        }
        // Jump causes are tried in a fixed priority: step, climbable, gap, wall. Jumping is
        // skipped entirely with web or lava ahead so the bot never leaps into them.
        if (bot.onGround() && reactiveJumpCd <= 0 && !webAhead && !lavaAhead) {
            if (canJumpUp) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 8; }
            else if (onLadder) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 5; }
            else if (holeAhead) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 12; } // leap the gap
            else if (isWall && reactiveAvoidTicks <= 0) {
                // Goal well above us behind a wall: try a wind-charge vault first.
                if (tryWindChargeOverWall(feetAhead, goalPos.y - botPos.y)) {
                    reactiveJumpCd = 12;
                } else {
                    // Plain wall: sidestep toward the more open side.
                    int openL = sideOpenness(level, botPos, gx, gz, 1);
                    int openR = sideOpenness(level, botPos, gx, gz, -1);
                    // Ties go to side +1 here.
                    reactiveAvoidDir = openL >= openR ? 1 : -1;
                    reactiveAvoidTicks = REACT_ESCAPE_TICKS;
                    BotCommands.jumpOnce(server, botName);
                    reactiveJumpCd = 10;
                }
            }
        }

        if (onLadder) {
            // Climb: face the climbable and hold forward without sprinting.
            faceMovement(dx, dz, facePos);
            BotCommands.setMovement(server, botName, 1, 0);
            bot.setSprinting(false);
        } else if (combat) {
            // Strafe-combat: face the target while moving toward the steer point.
            Vec3 steer = new Vec3(botPos.x + dx, botPos.y, botPos.z + dz);
            steerStrafe(botPos, steer, facePos);
        } else {
            // Pure travel: face the intent direction and drive forward.
            faceMovement(dx, dz, null);
            BotCommands.moveForward(server, botName);
        }
    }

    /**
     * Turn smoothly toward {@code facePos} while projecting the move toward {@code steer} onto the bot's
     * yaw-relative forward/strafe axes. Stops when already at the steer point.
     */
    private void steerStrafe(Vec3 botPos, Vec3 steer, Vec3 facePos) {
        double fdx = facePos.x - botPos.x, fdz = facePos.z - botPos.z;
        if (fdx * fdx + fdz * fdz > 1e-6) {
            // Minecraft yaw is 0 facing +Z and grows clockwise seen from above, so atan2(-dx, dz)
            // gives it directly. For example, a target due +X (dx=1, dz=0) gives -90°.
            float wantYaw = (float) Math.toDegrees(Math.atan2(-fdx, fdz));
            bot.setYRot(BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK));
        }
        bot.setYBodyRot(bot.getYRot()); // body faces the foe

        double tdx = steer.x - botPos.x, tdz = steer.z - botPos.z;
        double tlen = Math.sqrt(tdx * tdx + tdz * tdz);
        // This only triggers when the steer offset was left short (under 0.1 blocks to the steer
        // point). A normalised steer point is always about 1 block away.
        if (tlen < 0.05) { BotCommands.stopMoving(server, botName); return; } // at the strafe point — hold position
        tdx /= tlen; tdz /= tlen;

        double yawRad = Math.toRadians(bot.getYRot());
        double sin = Math.sin(yawRad), cos = Math.cos(yawRad);
        // Forward is the unit vector (-sin, cos) of the current yaw and positive strafe is (cos,
        // sin), the bot's left. With yaw 0 and the steer point due +X this yields forward 0 and
        // strafe 1, a pure sidestep. The projection uses the already-smoothed yaw, so movement
        // stays correct while the body is still turning.
        float forward = (float) (-sin * tdx + cos * tdz);
        float strafe = (float) (cos * tdx + sin * tdz);
        BotCommands.setMovement(server, botName, forward, strafe);
    }

    /**
     * Is there water just ahead toward {@code goal}? Samples a few points up to 2 blocks ahead and scans each
     * column down 3 blocks: water → true; lava, or solid ground at feet level → false. Returns false when the
     * goal is closer than {@code minDist}.
     */
    private static boolean waterAhead(Level level, Vec3 from, Vec3 goal, double minDist) {
        double dx = goal.x - from.x, dz = goal.z - from.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < minDist) return false;
        dx /= d; dz /= d;
        int fy = Mth.floor(from.y);
        for (double step = 0.8; step <= 2.0; step += 0.6) {
            int x = Mth.floor(from.x + dx * step), z = Mth.floor(from.z + dz * step);
            // Solid block at feet level ahead = land.
            BlockPos feet = new BlockPos(x, fy, z);
            // Land at feet level on any sample ends the whole check with false. A nearer shore
            // therefore wins over water further ahead.
            if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) return false;
            // Scan at most four cells, from feet level down to three below, stopping at the first
            // solid block under the feet.
            for (int y = fy; y >= fy - 3; y--) { // water may sit below the feet block
                BlockPos p = new BlockPos(x, y, z);
                if (level.getFluidState(p).is(FluidTags.LAVA)) return false;
                if (MovementHelper.isWater(level, x, y, z)) return true;
                if (y < fy && !level.getBlockState(p).getCollisionShape(level, p).isEmpty()) break;
            }
        }
        return false;
    }

    /**
     * Swim toward the goal. Faces the target (combat) or the goal, climbs out onto a bank when the goal is on
     * land, surfaces when low on air, and otherwise pitches toward the goal while traveling.
     */
    private void swimChase(Vec3 goalPos, Vec3 facePos) {
        Level level = bot.level();
        Vec3 botPos = bot.position();
        boolean combat = facePos != null;
        boolean inWater = bot.isInWater() && (!bot.onGround() || bot.isUnderWater());
        // Low on air while submerged → swim up to breathe.
        boolean lowAir = bot.isUnderWater() && bot.getAirSupply() < SWIM_LOW_AIR;
        // Steering aim: the foe in combat, the goal otherwise.
        Vec3 aim = combat ? facePos : goalPos;

        double dx = aim.x - botPos.x, dz = aim.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz > 1e-4) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(yaw);
            bot.setYBodyRot(yaw);
            bot.setYHeadRot(yaw);
        }

        double surface = waterSurfaceY(level, botPos); // NaN when no water near the bot
        // The goal counts as on land when it is at most 0.6 below the water surface.
        boolean goalOnLand = !Double.isNaN(surface) && goalPos.y >= surface - 0.6;
        if (inWater && goalOnLand
                && bankAhead(level, botPos, bot.getYRot(), surface)) {
            // Bank ahead and the goal is on land: hold forward and jump to climb out.
            bot.setSprinting(false);
            BotCommands.setMovement(server, botName, 1, 0);
            bot.setJumping(true);
            return;
        }

        bot.setSprinting(true);
        BotCommands.setMovement(server, botName, 1, 0);

        if (!inWater) { bot.setJumping(false); return; } // not swimming yet — ground movement

        if (lowAir) {
            // Look up and rise to the surface.
            bot.setXRot(-70.0f);
            // Jump only until swimming starts. Once swimming, the -70° pitch with sprint carries
            // the bot upward.
            bot.setJumping(!bot.isSwimming());
            return;
        }

        bot.setJumping(false);
        // Floating at the surface without swimming: pull down gently.
        if (!bot.isSwimming() && !bot.isUnderWater()) {
            net.minecraft.world.phys.Vec3 v = bot.getDeltaMovement();
            // Add 0.04 of downward speed per tick only while vertical speed is above -0.12, so
            // this nudge never drives a faster sink.
            if (v.y > -0.12) bot.setDeltaMovement(v.x, v.y - 0.04, v.z);
        }

        if (!combat) {
            // Pitch toward the goal (or just below the surface when heading for land); look up when blocked.
            double aimY = goalOnLand ? surface - 0.5 : goalPos.y;
            double dyEye = aimY - bot.getEyeY();
            // Pitch is positive looking down, hence the negation. Clamping horizontal distance to
            // at least 1 keeps the dive shallower when nearly above or below the aim. For example,
            // dy=-2 at 0.3 blocks gives about 63° instead of about 81°.
            float wantPitch = (float) -Math.toDegrees(Math.atan2(dyEye, Math.max(horiz, 1.0)));
            if (bot.horizontalCollision) wantPitch = -45f;
            bot.setXRot(Math.max(-85f, Math.min(85f, wantPitch)));
        }
    }

    /**
     * Surface Y of the water column at {@code pos}: finds water from one below to two above the bot's block,
     * climbs to the top water block and adds its fluid height. {@code NaN} when no water is found.
     */
    private static double waterSurfaceY(Level level, Vec3 pos) {
        int x = Mth.floor(pos.x), z = Mth.floor(pos.z);
        int y = Mth.floor(pos.y);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y - 1, z);
        int found = Integer.MIN_VALUE;
        for (int yy = y - 1; yy <= y + 2; yy++) {
            p.setY(yy);
            if (level.getFluidState(p).is(FluidTags.WATER)) { found = yy; break; }
        }
        if (found == Integer.MIN_VALUE) return Double.NaN;
        int top = found;
        // Column height is capped at 24 blocks above the first water found.
        for (int i = 0; i < 24; i++) { // climb to the top of the column
            p.setY(top + 1);
            if (!level.getFluidState(p).is(FluidTags.WATER)) break;
            top++;
        }
        p.setY(top);
        return top + level.getFluidState(p).getHeight(level, p);
    }

    /**
     * Is there a bank about 1 block ahead of {@code pos} along {@code yaw} at the water surface {@code wy}:
     * a solid non-water block at the surface level or one above it, with two clear blocks above it.
     */
    private static boolean bankAhead(Level level, Vec3 pos, float yaw, double wy) {
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        // The 0.01 offset maps a surface lying exactly on a block boundary to the block below it.
        int sy = Mth.floor(wy - 0.01);
        // The 1.31 bound leaves room for floating-point drift, so the second sample at about 1.3
        // is still taken.
        for (double step = 0.7; step <= 1.31; step += 0.6) {
            int x = Mth.floor(pos.x + fx * step), z = Mth.floor(pos.z + fz * step);
            for (int lip = sy; lip <= sy + 1; lip++) { // the surface block and the one above it
                BlockPos b = new BlockPos(x, lip, z);
                if (level.getFluidState(b).is(FluidTags.WATER)) continue; // more water, not shore
                if (!level.getBlockState(b).getCollisionShape(level, b).isEmpty()) {
                    // Solid at the lip: need two clear blocks above it to stand.
                    BlockPos over = b.above();
                    if (!level.getBlockState(over).getCollisionShape(level, over).isEmpty()) continue;
                    if (!level.getBlockState(over.above()).getCollisionShape(level, over.above()).isEmpty()) continue;
                    return true;
                }
            }
        }
        return false;
    }

    private void faceMovement(double dx, double dz, Vec3 facePos) {
        if (dx * dx + dz * dz > 1e-6) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float smoothed = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(smoothed);
            // With a facePos the head is left alone; with no target the head follows the path.
            if (facePos == null) bot.setYHeadRot(smoothed);
        }
        // The body follows the head. With a facePos the head keeps whatever rotation it already
        // had.
        bot.setYBodyRot(bot.getYHeadRot());
    }

    /** Counts clear, walkable cells along a forward-diagonal toward one side ({@code sign} 1 or -1). */
    private int sideOpenness(Level level, Vec3 botPos, double gx, double gz, int sign) {
        double px = sign > 0 ? -gz : gz, pz = sign > 0 ? gx : -gx;
        // Probe along the same half-forward, full-sideways diagonal that a non-hazard avoid will
        // steer, so openness reflects the path the bot will really take.
        double hx = gx * 0.5 + px, hz = gz * 0.5 + pz;
        double len = Math.sqrt(hx * hx + hz * hz);
        if (len > 1e-6) { hx /= len; hz /= len; }
        int open = 0;
        for (int d = 1; d <= SIDE_PROBE_LEN; d++) {
            BlockPos f = BlockPos.containing(botPos.x + hx * d, botPos.y, botPos.z + hz * d);
            // solid, web, lava, or no ground for two blocks down ends the open run
            if (isSolidAt(level, f) || isSolidAt(level, f.above()) || isWebAt(level, f) || isWebAt(level, f.above())
                    || isLavaAt(level, f) || isLavaAt(level, f.below())
                    || (!isSolidAt(level, f.below()) && !isSolidAt(level, f.below().below()))) break;
            open++;
        }
        return open;
    }

    /** Steps along ({@code dx}, {@code dz}) up to {@code reach}, testing the feet and head cell at each step. */
    private static boolean scanAhead(Level level, Vec3 botPos, double dx, double dz, double reach, java.util.function.BiPredicate<Level, BlockPos> test) {
        // Samples sit at 0.5, 1.5, 2.5, … up to reach. The epsilon keeps the last sample when
        // reach ends exactly on a half, e.g. 3.5 gives four samples.
        for (double d = 0.5; d <= reach + 1e-9; d += 1.0) {
            BlockPos f = BlockPos.containing(botPos.x + dx * d, botPos.y, botPos.z + dz * d);
            if (test.test(level, f) || test.test(level, f.above())) return true;
        }
        return false;
    }

    private static boolean isWebAt(Level level, BlockPos pos) { return level.getBlockState(pos).is(Blocks.COBWEB); }
    private static boolean isLavaAt(Level level, BlockPos pos) { return level.getFluidState(pos).is(FluidTags.LAVA); }

    private static boolean isSolidAt(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Vault a wall with a wind charge. When the goal is at least 2 blocks above us, the bot is on the ground
     * and a wind charge is in the hotbar: select it, look down, jump and throw it, then restore the slot.
     */
    private boolean tryWindChargeOverWall(BlockPos wallFeet, double goalDy) {
        // Vault only when the goal is at least 2 blocks higher and the previous vault's cooldown
        // has passed.
        if (windChargeCd > 0 || goalDy < 2.0) return false;
        if (!bot.onGround()) return false; // aim+jump+use must start from the ground
        int wcSlot = findWindChargeHotbarSlot();
        if (wcSlot < 0) return false;
        int prev = bot.getInventory().getSelectedSlot();
        InventoryUtils.select(bot.getInventory(), wcSlot);
        // Positive pitch looks down. 80° aims the charge at the ground under the bot.
        bot.setXRot(80f); // throw down so the burst launches us up
        BotCommands.jumpOnce(server, botName);
        ItemStack wc = bot.getMainHandItem();
        if (wc.is(Items.WIND_CHARGE) && bot.level() instanceof ServerLevel sl) wc.use(sl, bot, InteractionHand.MAIN_HAND);
        // The previous slot is restored in the same tick, after the throw.
        InventoryUtils.select(bot.getInventory(), prev);
        // 40 ticks is 2 seconds at 20 ticks per second.
        windChargeCd = 40; // 2 s lockout
        return true;
    }

    /** First hotbar slot holding a wind charge, or -1. */
    private int findWindChargeHotbarSlot() {
        Inventory inv = bot.getInventory();
        // Only slots 0–8, the hotbar, are searched.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        return -1;
    }

    /** Ladder / vine / scaffolding cell. */
    private static boolean isClimbableAt(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    /**
     * True from the first unfrozen chase call until reset.
     */
    public boolean hasPath() {
        return chasing;
    }

    /** True when the last chase step was a swim move. */
    public boolean isSwimNav() { return wasSwimming; }

    public void requestRecalc() { planner.invalidate(); }

    public void reset() {
        chasing = false;
        lastPos = null;
        reactiveStuckTicks = 0;
        reactiveAvoidTicks = 0;
        reactiveAvoidDir = 0;
        avoidStartGoalDist = Double.MAX_VALUE;
        avoidCommitTicks = 0;
        avoidHazard = false;
        bestGoalDist = Double.MAX_VALUE;
        bestGoalRef = null;
        reactiveJumpCd = 0;
        windChargeCd = 0;
        reactiveKnockTicks = 0;
        // Only clear the jump latch if swimming set it, leaving any other jump state alone.
        if (wasSwimming) bot.setJumping(false); // drop the swim jump latch so we don't keep jumping on land
        wasSwimming = false;
        planner.reset();
        BotCommands.stopMoving(server, botName);
    }
    /**
     * When door opening is enabled, open a closed door in the bot's own cell or in the cell
     * {@link #DOOR_PROBE} blocks ahead along the steer direction.
     */
    private void maybeOpenDoorAhead(Vec3 botPos, Vec3 steer) {
        if (!BotSettings.openDoors) return;
        // The button cooldown only counts down here. It freezes while door opening is disabled and
        // advances once per chase tick.
        if (buttonPressCd > 0) buttonPressCd--;
        Level level = bot.level();
        // The 0.1 lift keeps a bot slightly below a block top in the door's foot cell.
        int fy = (int) Math.floor(botPos.y + 0.1); // the door's foot cell (bot is on the floor)
        openDoorAt(level, BlockPos.containing(botPos.x, fy, botPos.z)); // door we're standing in
        // then the cell we're steering into
        double dx = steer.x - botPos.x, dz = steer.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz > 0.01) {
            double ax = botPos.x + (dx / horiz) * DOOR_PROBE, az = botPos.z + (dz / horiz) * DOOR_PROBE;
            openDoorAt(level, BlockPos.containing(ax, fy, az));
        }
    }

    /**
     * Open the closed door at {@code pos} by setting the open property on both halves. Doors that can't be
     * opened by hand are opened by pressing a nearby button instead.
     */
    private void openDoorAt(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof DoorBlock door)) return;
        if (!st.hasProperty(DoorBlock.OPEN) || st.getValue(DoorBlock.OPEN)) return; // closed door only

        // Both halves are handled from the lower one, whichever half was probed.
        BlockPos lower = st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        BlockState lowerSt = level.getBlockState(lower);
        if (!(lowerSt.getBlock() instanceof DoorBlock) || !lowerSt.hasProperty(DoorBlock.OPEN) || lowerSt.getValue(DoorBlock.OPEN)) return;
        if (!door.type().canOpenByHand()) {
            pressButtonNear(level, lower); // e.g. iron doors: press a nearby button instead
            return;
        }
        level.setBlock(lower, lowerSt.setValue(DoorBlock.OPEN, true), 10); // UPDATE_CLIENTS | UPDATE_IMMEDIATE
        BlockState upperSt = level.getBlockState(lower.above());
        if (upperSt.getBlock() instanceof DoorBlock && upperSt.hasProperty(DoorBlock.OPEN)) {
            level.setBlock(lower.above(), upperSt.setValue(DoorBlock.OPEN, true), 10);
        }
        level.playSound(null, lower, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 1f); // null player: heard by all nearby players
        level.gameEvent(bot, GameEvent.BLOCK_OPEN, lower);
    }

    /**
     * Press the button nearest the bot's eyes (within 5 blocks) in a small box around the closed door at
     * {@code doorLower}. Does nothing while on cooldown or if any button there is already powered.
     */
    private void pressButtonNear(Level level, BlockPos doorLower) {
        if (buttonPressCd > 0) return;
        BlockPos best = null;
        // Only buttons within 5 blocks of the eyes, compared squared, are candidates.
        double bestSqr = 5.0 * 5.0;
        Vec3 eye = bot.getEyePosition();
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos cand = doorLower.offset(dx, dy, dz);
                    BlockState cs = level.getBlockState(cand);
                    if (!cs.is(BlockTags.BUTTONS)) continue;
                    // already powered — don't press another
                    if (cs.hasProperty(BlockStateProperties.POWERED) && cs.getValue(BlockStateProperties.POWERED)) return;
                    double d2 = eye.distanceToSqr(Vec3.atCenterOf(cand));
                    if (d2 < bestSqr) { bestSqr = d2; best = cand; }
                }
        if (best == null) return; // no button near this closed door
        BlockState btn = level.getBlockState(best);
        // Use the button's own block interaction so it powers and resets as if pressed by a
        // player.
        btn.useWithoutItem(level, bot, new BlockHitResult(Vec3.atCenterOf(best), Direction.UP, best, false));
        bot.swing(InteractionHand.MAIN_HAND);
        buttonPressCd = 20;
    }
}
