package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.LedgeGuard;

/**
 * Idle / arrival wandering for the bot.
 *
 * <p>State machine:
 * <ul>
 *   <li><b>Paused</b> — standing still with light looking-around motion</li>
 *   <li><b>Wandering</b> — walking to {@link #wanderTarget}; checks ledge,
 *       obstacle, and lava each tick before committing to forward movement</li>
 * </ul>
 *
 * <p>Spawn position is re-anchored whenever the bot drifts more than
 * {@link #RECENTRE_DIST} blocks from home or changes level, so wandering
 * always happens around the bot's current area.
 * Only active when {@code wanderWhenIdle} is enabled.
 */
public final class WanderController {

    /**
     * Targets are picked uniformly in a 20×20 square centred on spawnPos, not a circle, so corner
     * picks can be up to about 14 blocks away.
     */
    private static final int    WANDER_RADIUS   = 10;
    private static final double ARRIVE_DIST     = 1.5;
    private static final int    SAFE_DROP       = 4;
    /**
     * Compared squared (1296) against distanceToSqr, so no square root is taken each tick.
     */
    private static final double RECENTRE_DIST   = 36.0;   // re-anchor spawn after 36 blocks
    private static final Random RNG             = new Random();

    private final ServerPlayer       bot;
    private final MinecraftServer    server;
    private final String             botName;

    /** Home position used as the centre of the wander radius. */
    private Vec3  spawnPos;
    private Level spawnLevel;

    // ── state ─────────────────────────────────────────────────────────────
    private Vec3   wanderTarget     = null;
    private int    pauseTicksLeft   = 0;

    // Smooth idle look-around (natural-looking drift while standing still)
    private float idleYawTarget  = 0f;
    private float lookPitch      = 0f;
    private float lookPitchTarget= 0f;
    /**
     * Shared by idle drift and walking pitch drift, so switching between them keeps the current
     * reroll countdown.
     */
    private int   driftReroll    = 0;   // ticks until next aim pick

    // Jump-forward rate-limit (step-up hops)
    private int jumpCd = 0;

    public WanderController(ServerPlayer bot, MinecraftServer server) {
        this.bot      = bot;
        this.server   = server;
        this.botName  = bot.getScoreboardName();
        this.spawnPos   = bot.position();
        this.spawnLevel = bot.level();
    }

    /**
     * Advance one server tick. Returns {@code true} if this controller owns
     * movement this tick (caller must not issue competing movement commands).
     */
    public boolean tick() {
        // Turning the setting off clears target and pause, so re-enabling always starts with a
        // fresh pick; returning false hands movement back to the caller.
        if (!EffectiveSettings.of(botName).wanderWhenIdle()) {
            wanderTarget   = null;
            pauseTicksLeft = 0;
            return false;
        }

        // Tick down the jump rate-limit
        if (jumpCd > 0) jumpCd--;

        // Re-anchor spawn if the bot has drifted too far from home.
        // WANDER_RADIUS picks relative to spawnPos, so moving home keeps
        // targets near the bot.
        if (bot.level() != spawnLevel || bot.position().distanceToSqr(spawnPos) > RECENTRE_DIST * RECENTRE_DIST) {
            spawnPos      = bot.position();
            spawnLevel    = bot.level();
            wanderTarget  = null; // drop any target that was computed around the old anchor
        }

        // ── pause countdown ───────────────────────────────────────────────
        if (pauseTicksLeft > 0) {
            pauseTicksLeft--;
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            idleLookDrift();
            return true;
        }

        // ── active walk ────────────────────────────────────────────────────
        if (wanderTarget != null) {
            // Horizontal distance only: a target a layer above or below counts as reached once
            // within 1.5 blocks in X/Z.
            double dx   = wanderTarget.x - bot.getX();
            double dz   = wanderTarget.z - bot.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);

            if (dist < ARRIVE_DIST) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget   = null;
                pauseTicksLeft = 40 + RNG.nextInt(61); // 2–5 s
                return true;
            }

            // Pre-check next position for ledges before committing to movement
            if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget   = null;
                pauseTicksLeft = 20 + RNG.nextInt(20); // 1–2 s brief stop before re-pick
                return true;
            }

            // Probe one step ahead (~0.6 blocks along the bearing) for lava,
            // a solid block in the body, and a 2-block step for jump assists.
            double nlen = dist > 1e-6 ? dist : 1.0;
            double fx = dx / nlen, fz = dz / nlen;
            BlockPos feetAhead = BlockPos.containing(bot.getX() + fx * 0.6, bot.getY(), bot.getZ() + fz * 0.6);
            boolean blockFeet = solidAt(feetAhead);
            boolean blockHead = solidAt(feetAhead.above());
            ServerLevel lvl = bot.level();
            // Lava at the feet block or the block under it both count, so a lava floor ahead is
            // also avoided.
            boolean lavaAhead = lvl.getFluidState(feetAhead).is(FluidTags.LAVA)
                             || lvl.getFluidState(feetAhead.below()).is(FluidTags.LAVA);
            if ((blockFeet && blockHead) || lavaAhead) {
                // Wedged wall or lava — pick a fresh target.
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget   = null;
                // 10–29 ticks, a shorter stop than the ledge case before re-picking.
                pauseTicksLeft = 10 + RNG.nextInt(20);
                return true;
            }
            // A single step-up (feet blocked, head clear) — jump it instead
            // of grinding against the wall.
            if (blockFeet && !solidAt(feetAhead.above(2)) && bot.onGround() && jumpCd <= 0) {
                BotCommands.jumpOnce(server, botName);
                jumpCd = 10; // 0.5 s between hops
            }

            // Smoothly rotate toward wander target — 9°/tick = ~180°/s yaw.
            float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw     = BotMath.smoothYawToward(bot.getYRot(), bearing, 9f);
            // Add a light pitch drift so the bot isn't pinned to horizon
            // while walking. ±6° keeps feet visible without looking robotic.
            advancePitchDrift(6.0);
            // Head yaw is set to the body yaw so the two never diverge while walking.
            bot.setYRot(yaw);
            bot.yHeadRot = yaw;
            bot.setXRot(lookPitch);

            // Scale forward impulse with distance, clamped to [0.4, 1.0].
            // Above ~3 blocks away we want full cruise; under that,
            // scale down so the bot slows into the waypoint rather than
            // overshooting and hitting block corners.
            float fwd = (float) Math.max(0.4, Math.min(1.0, dist / 3.0));
            BotCommands.setMovement(server, botName, fwd, 0f);
            bot.setSprinting(false);  // casual wandering — no sprint
            return true;
        }

        // ── no target → pick one ───────────────────────────────────────────
        wanderTarget = pickWanderTarget();
        // No spot found: wait 20 ticks (1 s) before the next round of 20 attempts.
        if (wanderTarget == null) pauseTicksLeft = 20;

        // The pick tick issues no movement but still claims ownership of movement.
        return true;
    }

    /**
     * Reset all internal state so wandering starts fresh.
     */
    public void reset() {
        // spawnPos, spawnLevel and idleYawTarget are kept, so the home anchor survives a reset.
        wanderTarget   = null;
        pauseTicksLeft = 0;
        driftReroll    = 0;
        jumpCd         = 0;
        lookPitch      = 0f;
        lookPitchTarget= 0f;
    }

    // ── private helpers ───────────────────────────────────────────────────

    /** Slow, smooth random look-around while the bot is standing still. */
    private void idleLookDrift() {
        if (driftReroll <= 0) {
            driftReroll = 30 + RNG.nextInt(40); // 1.5–3.5 seconds
            // New aims lie within ±35° of the current yaw and ±8° pitch, rerolled every 30–69
            // ticks.
            idleYawTarget   = bot.getYRot() + (float)((RNG.nextDouble() * 2 - 1) * 35);
            lookPitchTarget = (float)((RNG.nextDouble() * 2 - 1) * 8);
        }
        driftReroll--;
        // Yaw turns at most 3° per tick, much slower than the 9° used while walking.
        float yaw = BotMath.smoothYawToward(bot.getYRot(), idleYawTarget, 3f);
        // Closes 5% of the remaining pitch gap per tick, e.g. 0 toward 8 moves to 0.4 on the first
        // tick.
        lookPitch += (lookPitchTarget - lookPitch) * 0.05f;
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(lookPitch);
    }

    /** During walk, just gently modulate pitch (the wander homes yaw directly). */
    private void advancePitchDrift(double band) {
        if (driftReroll <= 0) {
            driftReroll = 30 + RNG.nextInt(40);
            // Same cadence as idle drift, but pitch stays within ±band degrees.
            lookPitchTarget = (float)((RNG.nextDouble() * 2 - 1) * band);
        }
        driftReroll--;
        lookPitch += (lookPitchTarget - lookPitch) * 0.05f;
    }

    /** Is the block at {@code pos} a collidable (solid) block? */
    private boolean solidAt(BlockPos pos) {
        ServerLevel level = bot.level();
        // Uses the collision shape rather than air, so passable blocks such as grass or flowers do
        // not count as obstacles.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Try up to 20 random (x, z) picks inside {@link #WANDER_RADIUS} — at each
     * pick we scan from 4 blocks above to 8 blocks below spawnY so a
     * wanderer that knocked itself off-path to a higher/lower layer can still
     * find ground to walk to. A target is accepted only if:
     * <ul>
     *   <li>The floor block is not air.</li>
     *   <li>The two blocks above are air (so the bot's body can fit).</li>
     *   <li>Neither the floor nor the block above it is lava.</li>
     * </ul>
     */
    private Vec3 pickWanderTarget() {
        ServerLevel level = bot.level();
        for (int attempt = 0; attempt < 20; attempt++) {
            double dx = (RNG.nextDouble() * 2 - 1) * WANDER_RADIUS;
            double dz = (RNG.nextDouble() * 2 - 1) * WANDER_RADIUS;
            // Math.floor so negative coordinates map to the block containing the point.
            int bx = (int) Math.floor(spawnPos.x + dx);
            int bz = (int) Math.floor(spawnPos.z + dz);
            int sy = (int) spawnPos.y;
            // Scan the vertical window top-down — handles floors at any nearby
            // layer, not just the spawn Y.
            for (int y = sy + 4; y >= sy - 8; y--) {
                BlockPos feet = new BlockPos(bx, y, bz);
                BlockPos head = feet.above();
                // Any non-air block qualifies as floor, including non-solid ones; only lava is
                // filtered out below.
                if (level.getBlockState(feet).isAir()) continue;
                if (!level.getBlockState(head).isAir()) continue;
                if (!level.getBlockState(head.above()).isAir()) continue;
                if (level.getFluidState(feet).is(FluidTags.LAVA)) continue;
                if (level.getFluidState(head).is(FluidTags.LAVA)) continue;
                // Jitter apex inside the block so approaches aren't grid-locked
                double ox = (RNG.nextDouble() - 0.5) * 0.7;
                double oz = (RNG.nextDouble() - 0.5) * 0.7;
                // y + 1.0 is the top surface of the floor block, where the bot stands.
                return new Vec3(bx + 0.5 + ox, y + 1.0, bz + 0.5 + oz);
            }
        }
        return null;   // controller will pause and retry after 1 s
    }
}
