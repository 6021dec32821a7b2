/*
 * Pins down BotMath's angle conventions: getAngles gives yaw and pitch from one point to another,
 * wrapDegrees folds angles into [-180, 180), and smoothYawToward turns the short way, capped per
 * call.
 */
package tellarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BotMathTest {

    @Test
    void anglesFollowTheGameConvention() {
        // yaw 0 = +Z (south), 90 = -X (west), -90 = +X (east); positive pitch looks down
        assertEquals(0f, BotMath.getAngles(0, 0, 0, 0, 0, 5)[0], 1e-4);
        assertEquals(90f, BotMath.getAngles(0, 0, 0, -5, 0, 0)[0], 1e-4);
        assertEquals(-90f, BotMath.getAngles(0, 0, 0, 5, 0, 0)[0], 1e-4);
        assertEquals(-180f, BotMath.getAngles(0, 0, 0, 0, 0, -5)[0], 1e-4);
        // A target one block below and one block ahead gives +45, so positive pitch looks down.
        assertEquals(45f, BotMath.getAngles(0, 1, 0, 0, 0, 1)[1], 1e-4);
        assertEquals(-45f, BotMath.getAngles(0, 0, 0, 1, 1, 0)[1], 1e-4);
    }

    @Test
    void wrapsIntoHalfOpenRange() {
        assertEquals(-170f, BotMath.wrapDegrees(190f), 1e-4);
        assertEquals(170f, BotMath.wrapDegrees(-190f), 1e-4);
        assertEquals(-180f, BotMath.wrapDegrees(180f), 1e-4);
        assertEquals(-180f, BotMath.wrapDegrees(-180f), 1e-4);
        assertEquals(10f, BotMath.wrapDegrees(730f), 1e-4);
    }

    @Test
    void turnsTheShortWayAtMostMaxStep() {
        // 170 -> -170 is +20 across the seam, capped at 13
        assertEquals(183f, BotMath.smoothYawToward(170f, -170f, 13f), 1e-4);
        assertEquals(-10f, BotMath.smoothYawToward(0f, -10f, 13f), 1e-4);
        // 200 wraps to -160, which is the shorter turn from 0, and the cap cuts it to -50.
        assertEquals(-50f, BotMath.smoothYawToward(0f, 200f, 50f), 1e-4);
    }
}
