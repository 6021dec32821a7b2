// Stand-in for the Paper/Minecraft host (not the real server): maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

    /** An angle in degrees mapped into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** The signed shortest turn from a to b, in degrees. */
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    /**
     * Exact Math.sin and Math.cos here, unlike the game's Mth, which reads a precomputed table and
     * so gives slightly coarser values.
     */
    public static float sin(float r) { return (float) Math.sin(r); }

    public static float cos(float r) { return (float) Math.cos(r); }
}
