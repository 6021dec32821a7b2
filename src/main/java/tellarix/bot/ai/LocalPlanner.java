/*
 * Finds a short walking route around obstacles. `tick` runs once per tick with the current goal:
 * it first returns null if the goal is within reach or the straight line is open, then trims
 * reached cells off the front of the stored route, replans when needed, and picks a steer point
 * among the next few cells. `plan` runs a bounded A* over cells accepted by `standable`, with
 * `neighbour` defining the allowed steps. `route`, `plannedGoal` and `age` persist between ticks,
 * and `invalidate` and `reset` clear them.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Short-range route finder for {@link PathFollower}: an A* search over standable cells within a
 * box around the bot, replanned every so often, that hands back a steer point a few cells along
 * the route. Gives null while the straight line to the goal is open, when no route is known, or
 * when the goal is right here; the follower then steers straight at the goal.
 */
public final class LocalPlanner {
    /**
     * The search never leaves this box, and a far goal is pulled in to RADIUS - 2 blocks from the
     * start.
     */
    private static final int RADIUS = 16;           // search box half-width around the bot
    private static final int MAX_NODES = 2000;       // expansions per plan
    private static final int MAX_DROP = 3;           // deepest step down the route may take
    /**
     * Ticks between forced replans: 8 while fighting, 20 while travelling.
     */
    private static final int REPLAN_TRAVEL = 20, REPLAN_COMBAT = 8; // ticks; a foe moves more
    private static final double GOAL_MOVED = 2.0;    // goal shift that forces a replan
    private static final double DIRECT_CHECK = 8.0;  // length of the straight-line check
    private static final int LOOKAHEAD = 3;          // cells ahead for the steer point
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final ServerPlayer bot;
    /**
     * The planned cells, from the first step after the start to the last cell reached; cells are
     * removed from the front as the bot reaches them.
     */
    private List<BlockPos> route = new ArrayList<>();
    private Vec3 plannedGoal = null;
    private int age = 0;

    public LocalPlanner(ServerPlayer bot) { this.bot = bot; }

    public Vec3 tick(Vec3 goal, boolean combat) {
        Level level = bot.level();
        Vec3 pos = bot.position();
        // Ticks since the last plan; it drives the timed replan below.
        age++;
        // Within 1.5 blocks horizontally, or with an open straight line over the next 8 blocks, no
        // route is needed, and any stored one is dropped.
        if (Math.hypot(goal.x - pos.x, goal.z - pos.z) < 1.5 || walkable(level, pos, goal, DIRECT_CHECK)) {
            route.clear();
            return null;
        }
        // Drop the cells up to the furthest one reached among the next few (corners get cut).
        int done = -1;
        // Only the first LOOKAHEAD + 2 = 5 cells are checked; if cells 0 and 2 are reached, done
        // is 2 and three cells are removed.
        for (int i = 0; i < Math.min(route.size(), LOOKAHEAD + 2); i++) if (reached(pos, route.get(i))) done = i;
        if (done >= 0) route.subList(0, done + 1).clear();
        // Off route means the next cell's centre is more than 2.5 blocks away in 3D, so a height
        // difference counts too.
        boolean offRoute = !route.isEmpty() && centre(route.get(0)).distanceTo(pos) > 2.5;
        // A replan happens with no earlier plan, when off route, when age reaches the mode's
        // interval, or when the goal has moved more than 2 blocks since it was planned for.
        if (plannedGoal == null || offRoute || age >= (combat ? REPLAN_COMBAT : REPLAN_TRAVEL)
                || plannedGoal.distanceTo(goal) > GOAL_MOVED) {
            route = plan(level, goal);
            plannedGoal = goal;
            age = 0;
        }
        if (route.isEmpty()) return null;
        // The furthest of the next few cells that can be walked to in a straight line.
        for (int i = Math.min(LOOKAHEAD, route.size()) - 1; i > 0; i--) {
            Vec3 c = centre(route.get(i));
            if (walkable(level, pos, c, pos.distanceTo(c))) return c;
        }
        return centre(route.get(0));
    }

    /** Drops the current route so the next tick plans afresh. */
    public void invalidate() {
        route.clear();
        plannedGoal = null;
    }

    public void reset() {
        invalidate();
        age = 0;
    }

    private List<BlockPos> plan(Level level, Vec3 goal) {
        BlockPos start = bot.blockPosition();
        // A bot in mid-air starts from the first standable cell below it.
        for (int i = 0; i < 3 && !standable(level, start); i++) start = start.below();
        if (!standable(level, start)) return new ArrayList<>();
        // A far goal is replaced by the point on the box edge toward it.
        double gx = goal.x - start.getX(), gz = goal.z - start.getZ();
        // lim is 14: a goal 30 blocks due east becomes the cell 14 blocks east of the start, at
        // the goal's height.
        double len = Math.hypot(gx, gz), lim = RADIUS - 2;
        BlockPos target = len <= lim ? BlockPos.containing(goal)
                : BlockPos.containing(start.getX() + gx / len * lim, goal.y, start.getZ() + gz / len * lim);

        Map<BlockPos, BlockPos> parent = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        // Polled in order of lowest f, which is the cost so far plus the Manhattan estimate.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));
        cost.put(start, 0.0);
        open.add(new Node(start, h(start, target)));
        // The expanded cell closest to the target by h, so an unreachable target or a used-up node
        // budget still yields a partial route toward it.
        BlockPos best = start;
        int expanded = 0;
        // Every poll counts against MAX_NODES, including entries for cells later re-queued at a
        // lower cost.
        while (!open.isEmpty() && expanded++ < MAX_NODES) {
            BlockPos cur = open.poll().pos();
            if (h(cur, target) < h(best, target)) best = cur;
            // A cell at or next to the target ends the search.
            if (h(cur, target) <= 1.0) { best = cur; break; }
            for (int[] s : STEPS) {
                BlockPos next = neighbour(level, cur, s[0], s[1]);
                if (next == null || Math.abs(next.getX() - start.getX()) > RADIUS
                        || Math.abs(next.getZ() - start.getZ()) > RADIUS) continue;
                // Each step costs 1, plus 1 per block climbed and 0.5 per block dropped: a
                // one-block step up costs 2, and a three-block drop costs 2.5.
                double c = cost.get(cur) + 1.0 + Math.max(0, next.getY() - cur.getY())
                        + 0.5 * Math.max(0, cur.getY() - next.getY());
                Double old = cost.get(next);
                // A cell is re-queued only when the new cost is strictly cheaper.
                if (old != null && old <= c) continue;
                cost.put(next, c);
                parent.put(next, cur);
                open.add(new Node(next, c + h(next, target)));
            }
        }
        List<BlockPos> path = new ArrayList<>();
        // Follows parent links back to the start, which is excluded; if best is still the start,
        // the route is empty.
        for (BlockPos p = best; !p.equals(start); p = parent.get(p)) path.add(p);
        Collections.reverse(path);
        return path;
    }

    /** The cell reached by one horizontal step: level, one up (with headroom), or a short drop. */
    private static BlockPos neighbour(Level level, BlockPos from, int dx, int dz) {
        BlockPos side = from.offset(dx, 0, dz);
        // A level step is preferred, then a step up, then a drop.
        if (standable(level, side)) return side;
        // The step up needs the cell above the bot's head to be free, because the jump raises the
        // head into it.
        if (passable(level, from.above(2)) && standable(level, side.above())) return side.above();
        // A drop needs both the side cell and the cell above it free, so the body can move out
        // over the edge.
        if (!passable(level, side) || !passable(level, side.above())) return null;
        for (int d = 1; d <= MAX_DROP; d++) {
            BlockPos down = side.below(d);
            if (standable(level, down)) return down;
            // The drop scan stops at the first blocked cell, so a drop never passes through a
            // solid or hazard cell.
            if (!passable(level, down)) return null;
        }
        return null;
    }

    /** Feet and head free, solid ground beneath. */
    private static boolean standable(Level level, BlockPos feet) {
        // Because hazards are not passable, a web or lava cell can never be the feet or head cell
        // of a route.
        return passable(level, feet) && passable(level, feet.above()) && solid(level, feet.below());
    }

    private static boolean passable(Level level, BlockPos p) {
        return !solid(level, p) && !hazard(level, p);
    }

    private static boolean hazard(Level level, BlockPos p) {
        return level.getBlockState(p).is(Blocks.COBWEB) || level.getFluidState(p).is(FluidTags.LAVA);
    }

    private static boolean solid(Level level, BlockPos p) {
        // Any collision shape counts as solid, including partial blocks.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /**
     * True when the straight line from {@code from} toward {@code to}, up to {@code reach}
     * blocks, meets no wall (body and head blocked) and no web or lava; one-block steps and gaps
     * are left to the follower's jumps.
     */
    private static boolean walkable(Level level, Vec3 from, Vec3 to, double reach) {
        double dx = to.x - from.x, dz = to.z - from.z, len = Math.hypot(dx, dz);
        // A target straight above or below the start counts as open.
        if (len < 1.0e-3) return true;
        double end = Math.min(len, reach);
        // Samples every half block at the start's height; only a two-high obstruction counts as a
        // wall, so a single block in the way still passes.
        for (double d = 0.5; d <= end; d += 0.5) {
            BlockPos feet = BlockPos.containing(from.x + dx / len * d, from.y, from.z + dz / len * d);
            boolean wall = solid(level, feet) && solid(level, feet.above());
            if (wall || hazard(level, feet) || hazard(level, feet.above())) return false;
        }
        return true;
    }

    private static boolean reached(Vec3 pos, BlockPos cell) {
        // Reached means within 0.8 horizontally of the cell centre and within 1.5 vertically of
        // the cell's floor.
        return Math.hypot(cell.getX() + 0.5 - pos.x, cell.getZ() + 0.5 - pos.z) < 0.8
                && Math.abs(cell.getY() - pos.y) < 1.5;
    }

    private static double h(BlockPos a, BlockPos b) {
        // Manhattan distance across all three axes.
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) + Math.abs(a.getZ() - b.getZ());
    }

    private static Vec3 centre(BlockPos p) {
        // The y stays at the cell's floor, which is the feet level used for steering.
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /**
     * f is fixed when the node is queued; a cheaper later entry for the same cell becomes a
     * separate node.
     */
    private record Node(BlockPos pos, double f) {}
}
