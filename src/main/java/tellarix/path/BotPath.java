/*
 * Holds a bot route: an ordered, mutable list of waypoints in one dimension, with its traversal
 * mode and movement style. The caller walks the route by index.
 */
package tellarix.path;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** A named list of waypoints in one dimension (an id such as {@code minecraft:overworld}). */
public final class BotPath {
    /** LOOP wraps to the first point, PINGPONG turns back at each end, ONCE stops at the last. */
    public enum Mode { LOOP, PINGPONG, ONCE }
    public enum Walk { WALK, SPRINT, BUNNYHOP }

    public final String name;
    public final String dimension;
    public Mode mode = Mode.LOOP;
    public Walk walk = Walk.WALK;
    public final List<Vec3> points = new ArrayList<>();

    public BotPath(String name, String dimension) {
        this.name = name;
        this.dimension = dimension;
    }

    public int size() { return points.size(); }

    /** The waypoint at {@code i}, or null when out of range. */
    public Vec3 pointAt(int i) {
        // Both ends are guarded, so a caller can step an index off either end and test for null
        // instead of catching an exception. An empty path gives null for every index.
        return i >= 0 && i < points.size() ? points.get(i) : null;
    }
}
