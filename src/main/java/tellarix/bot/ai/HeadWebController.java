package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * "Web the head" combo. When a bot is in hitting range of a target that has
 * a tall solid wall behind it (seen from the bot), the bot:
 * <ol>
 *   <li>Looks at the target and sprint-hits it.</li>
 *   <li>Stops and waits a couple of ticks for the target to settle.</li>
 *   <li>Predicts the free cell at the target's head against the wall,
 *       switches to a cobweb and, after a short windup, places it there.</li>
 * </ol>
 */
public final class HeadWebController {

    private static final double WALL_MAX_DIST = 2.5;
    private static final int    WALL_MIN_HEIGHT = 2;
    private static final double HIT_RANGE = 3.0;
    private static final int    SETTLE_TICKS = 2;
    private static final int    HEAD_RISE = 1;                  // preferred cell is one block above eye level
    private static final int    WINDUP_TICKS = 2;
    private static final double PLACE_REACH = 4.5;
    private static final int    COOLDOWN_OK = 100;
    private static final int    COOLDOWN_FAIL = 40;
    // Maximum ticks a single phase may last before the attempt is aborted.
    private static final int    MAX_PHASE_TICKS = 20;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private enum Phase { NONE, WAIT, PLACE }

    private Phase phase = Phase.NONE;
    private int phaseTick = 0;
    private int cooldown = 0;
    private int windup = 0;
    private LivingEntity victim = null;
    private BlockPos headSpot = null;
    private int prevSlot = -1;

    public HeadWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isExecuting() { return phase != Phase.NONE; }

    /** Abort cleanly — restore the previous slot and apply at least the fail cooldown. */
    public void reset() {
        if (phase != Phase.NONE && prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        phase = Phase.NONE;
        phaseTick = 0;
        windup = 0;
        victim = null;
        headSpot = null;
        prevSlot = -1;
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
    }

    public boolean tick(LivingEntity target) {
        // The cooldown ticks down on every call, including while an attempt is running.
        if (cooldown > 0) cooldown--;
        // While an attempt runs, the target argument is ignored and the stored victim is driven
        // instead.
        if (phase != Phase.NONE) return drive();

        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        if (!bot.onGround()) return false;
        if (bot.distanceTo(target) > HIT_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;

        EffectiveSettings eff = EffectiveSettings.of(botName);
        if (!eff.useCobwebs()) return false;
        if (!WebPlacer.hasWeb(bot)) return false;

        // Only useful when the target has a wall behind it.
        if (wallBehind(target) == null) return false;

        // Need a nearly full attack charge.
        if (bot.getAttackStrengthScale(0.0F) < 0.9f) return false;

        // Sprint hit: look at target, sprint, swing.
        lookAtEntity(target);
        // Sprint is set on both the entity and the bot's command state before attack(), so the
        // swing lands as a sprinting hit.
        bot.setSprinting(true);
        BotCommands.setSprinting(server, botName, true);
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);

        victim = target;
        phase = Phase.WAIT;
        // phaseTick starts at 0, so WAIT holds for one tick and acts on the second (SETTLE_TICKS =
        // 2).
        phaseTick = 0;
        return true;
    }

    private boolean drive() {
        // phaseTick resets at each phase change, so MAX_PHASE_TICKS limits each phase separately.
        phaseTick++;
        if (victim == null || !victim.isAlive()) { fail(); return false; }
        if (phaseTick > MAX_PHASE_TICKS) { fail(); return false; }

        switch (phase) {
            case WAIT -> {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                if (phaseTick < SETTLE_TICKS) return true;

                // The cell is re-predicted after settling, because the victim has moved since the
                // hit.
                headSpot = predictHeadAgainstWall(victim);
                if (headSpot == null) { fail(); return false; }
                // Reach is measured from the bot's feet to the centre of the cell.
                if (bot.position().distanceTo(Vec3.atCenterOf(headSpot)) > PLACE_REACH) {
                    fail(); return false;
                }

                int slot = WebPlacer.equipWeb(bot);
                if (slot < 0) { fail(); return false; }
                prevSlot = InventoryUtils.selected(bot.getInventory());
                InventoryUtils.select(bot.getInventory(), slot);
                windup = WINDUP_TICKS;
                phase = Phase.PLACE;
                phaseTick = 0;
                return true;
            }
            case PLACE -> {
                BotCommands.stopMoving(server, botName);
                int webSlot = WebPlacer.equipWeb(bot);
                // The web slot is re-selected every tick in case the selection changed during
                // windup.
                if (webSlot >= 0) InventoryUtils.select(bot.getInventory(), webSlot);
                WebPlacer.lookAt(bot, headSpot);
                // With WINDUP_TICKS = 2, the bot aims for two ticks and places on the third PLACE
                // tick.
                if (windup > 0) { windup--; return true; }
                boolean placed = WebPlacer.placeAt(bot, headSpot);
                // The previous slot comes back whether or not placement worked.
                if (prevSlot >= 0 && prevSlot < 9) {
                    InventoryUtils.select(bot.getInventory(), prevSlot);
                }
                cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
                phase = Phase.NONE;
                victim = null;
                headSpot = null;
                prevSlot = -1;
                return placed;
            }
            default -> { fail(); return false; }
        }
    }

    private void fail() {
        if (prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        phase = Phase.NONE;
        windup = 0;
        victim = null;
        headSpot = null;
        prevSlot = -1;
        // This overwrites any longer cooldown; reset() keeps the larger one.
        cooldown = COOLDOWN_FAIL;
    }

    // ── Wall detection ────────────────────────────────────────────────────

    /**
     * If there's a solid wall close behind the target (the side away from
     * the bot, by up to {@link #WALL_MAX_DIST}), returns the wall's block
     * position (level with the target's eyes). Null otherwise — we only
     * commit to a head-web attempt when the wall is real and tall enough.
     */
    private BlockPos wallBehind(LivingEntity target) {
        Level level = bot.level();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        // A target straight above or below the bot has no horizontal direction to scan along.
        if (len < 0.001) return null;
        dx /= len; dz /= len;

        // Step out from the target in the bot→target direction looking for
        // a solid wall at eye height.
        for (double d = 0.6; d <= WALL_MAX_DIST; d += 0.5) {
            BlockPos at = BlockPos.containing(
                    target.getX() + dx * d, target.getEyeY(), target.getZ() + dz * d);
            if (!isWall(level, at)) continue;
            // Confirm tall enough — head-level + (WALL_MIN_HEIGHT - 1)
            boolean tall = true;
            // h = 0 re-tests the block just found, so only the block above adds a condition.
            for (int h = 0; h < WALL_MIN_HEIGHT; h++) {
                if (!isWall(level, at.above(h))) { tall = false; break; }
            }
            if (tall) return at;
        }
        return null;
    }

    private boolean isWall(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Only blocks with a sturdy top face count, so slabs on their lower half or fences with
        // thin tops are not walls.
        return s.isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * Predicts the cell for the web: in front of the wall on the bot's side,
     * HEAD_RISE blocks above the target's eye level if that is air, otherwise
     * at eye level if that is air.
     */
    private BlockPos predictHeadAgainstWall(LivingEntity target) {
        Level level = bot.level();
        BlockPos wall = wallBehind(target);
        if (wall == null) return null;

        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.001) return null;
        dx /= len; dz /= len;

        // Cell immediately at the target's head, on the bot side of the wall.
        BlockPos against = BlockPos.containing(
                wall.getX() + 0.5 - dx, target.getEyeY(), wall.getZ() + 0.5 - dz);

        BlockPos high = against.above(HEAD_RISE);
        // Only true air qualifies; replaceable blocks such as grass are rejected.
        if (level.getBlockState(high).isAir()) return high;
        if (level.getBlockState(against).isAir()) return against;
        return null;
    }

    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getEyeY() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // In Minecraft, yaw 0 faces +Z. A target on +X gives atan2(-1, 0) = -90 degrees. Pitch is
        // negated, so looking up is negative.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = yaw;
    }
}
