package tellarix.bot.ai;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.util.BotMath;

/**
 * Idle "aliveness" behaviour: keeps a smooth random look goal and eases the head
 * toward it every tick, dragging the body along once the head leads it too far.
 *
 * Goals prefer the nearest player in range (real players are favoured over bots),
 * with occasional quick glances away; with no one nearby the gaze wanders randomly.
 */
final class IdleHumanizer {
    /**
     * Attention radius in blocks, measured eye-independent via distanceTo; anyone farther is
     * ignored.
     */
    private static final double ATTEND_RANGE = 16.0;

    /**
     * Per-tick head turn limits in degrees, so large turns take several ticks.
     */
    private static final float MAX_YAW_STEP   = 14.0F;
    private static final float MAX_PITCH_STEP = 9.0F;
    /**
     * Fraction of the remaining error covered each tick, e.g. 20 degrees off moves 7; 40 moves 14,
     * which is also the yaw cap.
     */
    private static final float EASE           = 0.35F;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private float goalYaw, goalPitch;
    private boolean hasGoal = false;
    private int holdTicks = 0;

    // Player-attention state — sticky so the glance is sustained, not flickering.
    private boolean glancing = false;
    private UUID attending = null;

    IdleHumanizer(ServerPlayer bot, MinecraftServer server, String botName) {
        this.bot = bot;
        this.server = server;
        this.botName = botName;
    }

    /** Per-tick auto-look. */
    void tick(int tickCount) {
        // Returning here also pauses the holdTicks countdown until hurtTime runs out.
        if (bot.hurtTime > 0) return; // head snaps to face the attacker

        ServerPlayer near = nearestPerson();
        pickGaze(near);
        easeHead();
    }

    /**
     * The closest player worth looking at, or null. Skips the bot itself, dead or
     * spectating players, players in another world and anyone out of range. Real players
     * take priority over bots: a human wins over a bot up to 4 blocks closer.
     */
    private ServerPlayer nearestPerson() {
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p == bot || !p.isAlive() || p.isSpectator() || p.level() != bot.level()) continue;
            if (p.getScoreboardName().equals(botName)) continue; // never look at itself
            double d = bot.distanceTo(p);
            if (d > ATTEND_RANGE) continue;
            // Example: a human 10 blocks away scores 10 and beats a bot at 7, which scores 11.
            double score = (p instanceof BotPlayer) ? d + 4.0 : d; // a player beats a somewhat-closer bot
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /** Pick the next idle/attention gaze. With {@code near} non-null it attends that player:
     *  a sustained look toward them with occasional quick glances away. With no one nearby
     *  it falls back to the scattered random idle gaze. */
    private void pickGaze(ServerPlayer near) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // One countdown is shared by idle wander, attention and glances; a new goal is chosen only
        // once it reaches zero.
        if (holdTicks > 0) holdTicks--;

        if (near == null) {
            attending = null;
            glancing = false;
            if (holdTicks <= 0 || !hasGoal) {
                // The offset is relative to the current head yaw, so each wander stays within 70
                // degrees of where it already looks.
                goalYaw = bot.getYHeadRot() + (float) r.nextDouble(-70.0, 70.0);
                // Positive pitch looks down in Minecraft, so the range leans toward the ground.
                goalPitch = (float) r.nextDouble(-8.0, 22.0);
                hasGoal = true;
                // Holds each wander goal for 40 to 139 ticks.
                holdTicks = 40 + r.nextInt(100);
            }
            return;
        }

        // Switching to a new person cancels any glance and looks at them for 60 to 179 ticks
        // first.
        if (!near.getUUID().equals(attending)) {
            attending = near.getUUID();
            glancing = false;
            holdTicks = 60 + r.nextInt(120);
        }

        if (holdTicks <= 0) {
            if (glancing) {
                glancing = false;
                holdTicks = 60 + r.nextInt(140); // settled back on them — a longer, steadier look
            } else {
                glancing = true;
                holdTicks = 15 + r.nextInt(30);
                goalYaw = bot.getYHeadRot() + (r.nextBoolean() ? 1 : -1) * (float) r.nextDouble(25.0, 80.0);
                goalPitch = (float) r.nextDouble(-5.0, 25.0);
                hasGoal = true;
            }
        }
        // The goal is recomputed every tick so the gaze follows a moving player.
        if (!glancing) setGoalAt(new Vec3(near.getX(), near.getEyeY(), near.getZ()));
    }

    /** Point the eased head goal at a world position (deg, Minecraft convention). */
    private void setGoalAt(Vec3 p) {
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, p.x, p.y, p.z);
        goalYaw = a[0];
        goalPitch = a[1];
        hasGoal = true;
    }

    /** Ease yaw + pitch toward the goal with per-axis velocity clamps and small jitter. */
    private void easeHead() {
        if (!hasGoal) return;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        float yaw = bot.getYHeadRot();
        float pitch = bot.getXRot();

        // Wrapping makes the head take the short way round: goal 170 with head at -170 gives -20,
        // not 340.
        float dy = BotMath.wrapDegrees(goalYaw - yaw);
        float dp = goalPitch - pitch;

        // Below the dead zone no step is taken; this stops oscillation around the goal. The
        // minimum step keeps small errors from creeping forever.
        float stepY = Math.abs(dy) < 0.4F ? 0.0F
                : Math.min(MAX_YAW_STEP, Math.max(0.4F, Math.abs(dy) * EASE));
        float stepP = Math.abs(dp) < 0.3F ? 0.0F
                : Math.min(MAX_PITCH_STEP, Math.max(0.3F, Math.abs(dp) * EASE));
        yaw += Math.signum(dy) * stepY;
        pitch += Math.signum(dp) * stepP;

        // Jitter is added on roughly one tick in seven.
        if (r.nextInt(7) == 0) {
            yaw += (float) r.nextDouble(-0.25, 0.25);
            pitch += (float) r.nextDouble(-0.15, 0.15);
        }

        yaw = BotMath.wrapDegrees(yaw);
        pitch = Math.max(-90.0F, Math.min(90.0F, pitch));
        bot.setYRot(yaw);
        // Keep the body under the head, letting the head lead by at most 50 degrees.
        bot.setYHeadRot(yaw);
        // Example: head at 80 and body at 20 gives an offset of 60, so the body is pulled to 30.
        float off = BotMath.wrapDegrees(yaw - bot.yBodyRot);
        if (off > 50.0F) bot.setYBodyRot(yaw - 50.0F);
        if (off < -50.0F) bot.setYBodyRot(yaw + 50.0F);
        bot.setXRot(pitch);
    }
}
