package tellarix.path;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;

/** Drives looping / one-shot / ping-pong walking for a bot assigned a path. Each server tick,
    {@link #tick} moves the bot toward its current waypoint via a caller-supplied chase
    callback, and advances to the next waypoint on arrival. */
public final class PathWalker {
    private PathWalker() {}

    private static final double ARRIVE = 1.6;        // horizontal waypoint-reached distance
    private static final double VERTICAL_ARRIVE = 2.0;
    private static final int STUCK_TICKS = 200;      // ~10s on one waypoint -> skip it

    /**
     * Immutable, so every change stores a new instance in ASSIGNED. dir is +1 or -1 and only
     * PINGPONG reads it.
     */
    private record Assignment(String pathName, int index, int dir, int ticksOnPoint, boolean done) {}

    private static final Map<String, Assignment> ASSIGNED = new HashMap<>();
    private static String key(String botName) { return botName.toLowerCase(Locale.ROOT); }

    public static void assign(String botName, String pathName, int startIndex) {
        // startIndex is not range-checked here; tick() clamps it. Walking always starts forward.
        ASSIGNED.put(key(botName), new Assignment(pathName, startIndex, 1, 0, false));
    }

    public static void clear(String botName) { ASSIGNED.remove(key(botName)); }

    public static boolean isWalking(String botName) { return ASSIGNED.containsKey(key(botName)); }

    public static String pathOf(String botName) {
        Assignment a = ASSIGNED.get(key(botName));
        return a == null ? null : a.pathName;
    }

    /** Advance the bot one tick along its assigned path. Returns true while walking (claiming the
        tick); false otherwise. {@code chase} moves the bot toward a target point. */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        String botName = bot.getScoreboardName();
        Assignment a = ASSIGNED.get(key(botName));
        // A finished ONCE assignment stays in the map, so isWalking remains true, but the tick is
        // no longer claimed.
        if (a == null || a.done) return false;
        BotPath path = PathManager.get(a.pathName);
        // If the path was deleted or emptied, the assignment is dropped for good.
        if (path == null || path.size() == 0) { ASSIGNED.remove(key(botName)); return false; }
        // In another dimension the assignment is kept but paused, and the stuck counter does not
        // advance.
        if (!bot.level().dimension().identifier().toString().equals(path.dimension)) return false;

        // Handles a path that shrank or an out-of-range start. For example, index 7 on a 5-point
        // path becomes 4, and the stuck counter resets.
        int clamped = Math.max(0, Math.min(a.index, path.size() - 1));
        if (clamped != a.index) { a = new Assignment(a.pathName, clamped, a.dir, 0, false); ASSIGNED.put(key(botName), a); }

        Vec3 goal = path.pointAt(a.index);
        if (goal == null) { ASSIGNED.remove(key(botName)); return false; }
        Vec3 at = bot.position();

        // On arrival the bot is sent toward the next waypoint in the same tick, so it does not
        // stall for a tick.
        if (arrived(at, goal)) {
            Assignment na = advance(path, a);
            ASSIGNED.put(key(botName), na);
            // The tick is still claimed on the tick the path finishes.
            if (na.done) { BotCommands.stopMoving(server, botName); return true; }
            goal = path.pointAt(na.index);
            if (goal == null) return true;
        } else if (a.ticksOnPoint > STUCK_TICKS) {
            Assignment na = advance(path, a);
            ASSIGNED.put(key(botName), na);
            return true;
        } else {
            ASSIGNED.put(key(botName), new Assignment(a.pathName, a.index, a.dir, a.ticksOnPoint + 1, false));
        }

        chase.accept(goal);
        applyWalkStyle(bot, server, botName, path.walk);
        return true;
    }

    /**
     * Squared horizontal distance avoids a sqrt. For example, dx=1 and dz=1 give 2 ≤ 2.56, which
     * counts as arrived.
     */
    private static boolean arrived(Vec3 at, Vec3 goal) {
        double dx = goal.x - at.x, dz = goal.z - at.z;
        return dx * dx + dz * dz <= ARRIVE * ARRIVE
            && Math.abs(goal.y - at.y) <= VERTICAL_ARRIVE;
    }

    /** Advance to the next waypoint per the path's mode. ONCE marks the assignment done. */
    private static Assignment advance(BotPath path, Assignment a) {
        int n = path.size();
        int last = n - 1;
        // Only PINGPONG keeps a direction; LOOP and ONCE always step forward.
        int dir = path.mode == BotPath.Mode.PINGPONG ? a.dir : 1;
        int i = a.index + dir;
        switch (path.mode) {
            case LOOP -> { if (i > last) i = 0; if (i < 0) i = last; }
            case PINGPONG -> {
                // Bounces back from the ends. With 4 points, index 3 going forward becomes index 2
                // going back. With 1 point, both ends give index 0.
                if (i > last) { dir = -1; i = Math.max(0, last - 1); }
                else if (i < 0) { dir = 1; i = Math.min(last, 1); }
            }
            // The index stays on the last point reached, and the assignment is marked done.
            case ONCE -> { if (i > last || i < 0) return new Assignment(a.pathName, a.index, dir, 0, true); }
        }
        return new Assignment(a.pathName, i, dir, 0, false);
    }

    /** Applies the path's walk style: sprint on or off, plus a jump on each grounded tick for
        BUNNYHOP. */
    private static void applyWalkStyle(ServerPlayer bot, MinecraftServer server, String botName, BotPath.Walk walk) {
        switch (walk) {
            case WALK -> bot.setSprinting(false);
            case SPRINT -> bot.setSprinting(true);
            case BUNNYHOP -> {
                bot.setSprinting(true);
                // The jump only fires while grounded, so the bot jumps once per landing rather
                // than every tick.
                if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            }
        }
    }
}
