/*
 * Drives end-crystal attacks on a player, taking at most one action per call to tick: hit a
 * crystal near the target, else set a crystal on an obsidian or bedrock base near it, else place
 * obsidian beside it for a later crystal. Each action stamps lastAction through acted, which
 * spaces actions by ACTION_GAP and keeps isExecuting true for IDLE_LIMIT ticks. tickDetap runs on
 * its own every tick and opens a countdown in detapTicks that lets tick skip the spacing.
 * targetInHole is a separate check on the blocks around the target.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.WebPlacer;

/**
 * End-crystal PvP against a player in reach. Each action is one of: hit a crystal standing by
 * the target, set a crystal on an obsidian or bedrock base by the target, or, with no base at
 * hand, put obsidian down beside the target. Actions come {@link #ACTION_GAP} ticks apart; in
 * between the caller's crystal-mode melee runs.
 *
 * <p>De-tap: {@link #tickDetap} watches the target every tick for a totem pop. For a few ticks
 * after one, before a player could have a new totem in hand, the crystals come back to back.
 */
public final class CrystalPvpController {

    /** Reach for placing and for hitting a crystal, from the eyes. */
    private static final double REACH = 4.0;
    /** A crystal counts as the target's when it stands this close to the target's feet. */
    private static final double BLAST_NEAR = 3.0;
    /** The bot never sets a crystal into the space it stands in. */
    private static final double SELF_MIN = 1.5;
    /**
     * tick refuses a new action until this many ticks have passed since lastAction, unless the
     * de-tap window is open.
     */
    private static final int ACTION_GAP = 3;
    /**
     * tickDetap counts this down by one per call, so with one call per tick the window lasts eight
     * ticks.
     */
    private static final int DETAP_WINDOW = 8;
    /**
     * Beyond this distance tick drops the engagement and resets.
     */
    private static final double LOSE_DIST = 12.0;
    /** Ticks without an action before the engagement ends. */
    private static final int IDLE_LIMIT = 40;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /** Tick of the last crystal action; the engagement runs while it is recent. */
    private int lastAction = -10_000;

    /**
     * Target and totem state seen on the previous tickDetap call; a pop is recognised only when
     * the same entity is seen on two calls in a row.
     */
    private LivingEntity watched = null;
    private boolean watchedHeldTotem = false;
    /**
     * Remaining de-tap ticks; while nonzero, tick ignores ACTION_GAP.
     */
    private int detapTicks = 0;

    public CrystalPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * After reset the difference is far above IDLE_LIMIT, so this is false; an action at tick 100
     * keeps it true through tick 140.
     */
    public boolean isExecuting() { return bot.tickCount - lastAction <= IDLE_LIMIT; }

    public void reset() {
        // Only lastAction is cleared, so the next tick may act at once; the de-tap state is kept.
        lastAction = -10_000;
    }

    /** True on ticks a crystal action was taken. */
    public boolean tick(LivingEntity target, double dist) {
        // Anything other than a live player within 12 blocks ends the engagement.
        if (!(target instanceof Player) || !target.isAlive() || dist > LOSE_DIST) {
            reset();
            return false;
        }
        // With an action at tick 100, ticks 101 and 102 return false and tick 103 may act.
        if (bot.tickCount - lastAction < ACTION_GAP && detapTicks == 0) return false;

        // Hitting a crystal comes before any placing and depends only on the crystal being within
        // REACH of the eyes, not on dist.
        EndCrystal crystal = crystalBy(target);
        if (crystal != null) {
            Vec3 eye = bot.getEyePosition();
            Vec3 c = crystal.getBoundingBox().getCenter();
            float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.x, c.y, c.z);
            bot.setYRot(a[0]);
            bot.yHeadRot = a[0];
            bot.setXRot(a[1]);
            bot.attack(crystal);
            bot.swing(InteractionHand.MAIN_HAND);
            return acted();
        }
        // Placing needs the target within REACH + 1 = 5 blocks; farther away the tick passes
        // without ending the engagement.
        if (dist > REACH + 1.0) return false;
        int crystalSlot = MaceController.findSlot(bot, s -> s.is(Items.END_CRYSTAL));
        // Running out of crystals ends the engagement.
        if (crystalSlot < 0) { reset(); return false; }
        BlockPos base = baseBy(target);
        if (base != null) {
            WebPlacer.lookAt(bot, base);
            return ScaffoldController.useOn(bot, crystalSlot, base, Direction.UP) && acted();
        }
        int obsidian = MaceController.findSlot(bot, s -> s.is(Items.OBSIDIAN));
        Level level = bot.level();
        // Without obsidian no cell is sought; the predicate accepts a cell only with air above it,
        // the space a crystal set on the new block would take.
        BlockPos cell = obsidian < 0 ? null
                : ScaffoldController.cellBeside(bot, target, true, c -> level.getBlockState(c.above()).isAir());
        if (cell == null) return false;
        WebPlacer.lookAt(bot, cell.below());
        // Using the block below the cell on its top face puts the obsidian into the cell; acted
        // runs only if the use succeeded.
        return ScaffoldController.useOn(bot, obsidian, cell.below(), Direction.UP) && acted();
    }

    /** Stamps an action and holds the bot still for it; always true. */
    private boolean acted() {
        // This stamp feeds both the ACTION_GAP check and isExecuting.
        lastAction = bot.tickCount;
        BotCommands.stopMoving(server, botName);
        return true;
    }

    /** A crystal near the target that the bot can hit, the nearest to the bot; null if none. */
    private EndCrystal crystalBy(LivingEntity target) {
        EndCrystal best = null;
        // Starting at REACH rejects crystals farther than 4 blocks from the eyes; with <=, a later
        // crystal at equal distance replaces an earlier one.
        double bestD = REACH;
        for (EndCrystal c : bot.level().getEntitiesOfClass(EndCrystal.class,
                target.getBoundingBox().inflate(BLAST_NEAR))) {
            double d = bot.getEyePosition().distanceTo(c.getBoundingBox().getCenter());
            // Dead crystals are skipped.
            if (c.isAlive() && d <= bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /**
     * An obsidian or bedrock block at or below the target's feet level, within two blocks of it,
     * with an empty cell on top where a crystal would blast the target: the one nearest the
     * target. Null if none is in reach.
     */
    private BlockPos baseBy(LivingEntity target) {
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        Vec3 eye = bot.getEyePosition();
        BlockPos best = null;
        // Only top spots within 3 blocks of the target count, and only a strictly nearer one
        // replaces the best.
        double bestD = BLAST_NEAR;
        // Scans 5x5 columns on the target's feet level and the level below, 50 blocks in all.
        for (int dy = -1; dy <= 0; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos b = feet.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(b);
                    if (!s.is(Blocks.OBSIDIAN) && !s.is(Blocks.BEDROCK)) continue;
                    BlockPos top = b.above();
                    Vec3 spot = Vec3.atCenterOf(top);
                    // With the target centred on its block, a base at feet.offset(1, -1, 0) gives
                    // a spot 1 block off sideways and 0.5 up, about 1.12 away.
                    double d = spot.distanceTo(target.position());
                    // The spot must be in reach of the eyes and at least 1.5 from the bot's feet,
                    // and the top cell must be air. The box expanded one block up also requires
                    // that no entity stands in the top cell or the cell above it.
                    if (d >= bestD || eye.distanceTo(spot) > REACH || bot.position().distanceTo(spot) < SELF_MIN
                            || !level.getBlockState(top).isAir()
                            || !level.getEntitiesOfClass(Entity.class, new AABB(top).expandTowards(0, 1, 0)).isEmpty()) continue;
                    bestD = d;
                    best = b;
                }
            }
        }
        return best;
    }

    /**
     * Called every awake tick, target or not: a totem gone from the target's hands on a tick it
     * was hurt is a pop and opens the de-tap window.
     */
    public void tickDetap(LivingEntity target) {
        // The countdown runs first, even on calls with no target.
        if (detapTicks > 0) detapTicks--;
        boolean holds = target != null && (target.getMainHandItem().is(Items.TOTEM_OF_UNDYING)
                || target.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        // A pop: same entity as last call, a totem in hand last call, none now, and hurt on this
        // tick.
        if (target != null && target == watched && watchedHeldTotem && !holds && target.hurtTime > 0) {
            detapTicks = DETAP_WINDOW;
        }
        // A null target clears watched, so the next pop can only be seen after two calls with the
        // same target.
        watched = target;
        watchedHeldTotem = holds;
    }

    /** True when the target stands in a hole: blast-proof blocks under it and on all four sides. */
    public boolean targetInHole(LivingEntity target) {
        // Only the block below and the four side blocks at feet level are checked; the block above
        // and the diagonals are not.
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        if (!blastProof(level.getBlockState(feet.below()))) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!blastProof(level.getBlockState(feet.relative(d)))) return false;
        }
        return true;
    }

    /**
     * Obsidian, bedrock, crying obsidian, respawn anchor and ender chest count as blast-proof.
     */
    private static boolean blastProof(BlockState s) {
        return s.is(Blocks.OBSIDIAN) || s.is(Blocks.BEDROCK) || s.is(Blocks.CRYING_OBSIDIAN)
                || s.is(Blocks.RESPAWN_ANCHOR) || s.is(Blocks.ENDER_CHEST);
    }
}
