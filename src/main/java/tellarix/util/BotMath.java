/*
 * Turns a pair of positions into look angles, normalises angles into a single turn and limits how
 * fast yaw changes, for bot aiming.
 */
package tellarix.util;

/**
 * Yaw/pitch maths in the game's convention: yaw 0 faces +Z (south) and 90 faces -X (west);
 * positive pitch looks down.
 */
public final class BotMath {
    private BotMath() {}

    /** {yaw, pitch} that look from (ex, ey, ez) at (tx, ty, tz). */
    public static float[] getAngles(double ex, double ey, double ez, double tx, double ty, double tz) {
        double dx = tx - ex, dy = ty - ey, dz = tz - ez;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Looking toward +Z gives atan2(0, 1) = 0, and looking toward -X gives atan2(1, 0) = 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horiz));
        return new float[] { wrapDegrees(yaw), pitch };
    }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float deg) {
        // Java's % keeps the sign, so d starts in (-360, 360). For example, 270 becomes -90 and
        // -190 becomes 170.
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** Turns {@code current} toward {@code target} along the shorter arc by at most {@code maxStep} degrees. */
    public static float smoothYawToward(float current, float target, float maxStep) {
        // Turning from 170 toward -170, the wrapped difference is 20, so with maxStep 5 the result
        // is 175 rather than a turn the long way round.
        float diff = wrapDegrees(target - current);
        return current + Math.max(-maxStep, Math.min(maxStep, diff));
    }
}
