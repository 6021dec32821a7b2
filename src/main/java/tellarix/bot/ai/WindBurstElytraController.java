/*
 * Wraps a follow-up ElytraMaceController dive behind an arming window. armAfterSmash opens the
 * window for 30 ticks. tick forwards to the dive only while armed or while the dive is already
 * running, and spends the arming once the dive begins.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Follow-up dive after a landed smash or a swap-launch: once armed, the bot rides the launch it
 * got (a Wind Burst mace throws it up) or relaunches with a wind charge, opens the elytra and
 * dives into another mace smash ({@link ElytraMaceController}'s dive). Unarmed it does nothing.
 */
public final class WindBurstElytraController {

    /** Ticks an arming stays good for when the follow-up can't start at once. */
    private static final int ARM_TICKS = 30;

    private final ElytraMaceController dive;
    private int armedTicks = 0;

    public WindBurstElytraController(ServerPlayer bot, MinecraftServer server) {
        this.dive = new ElytraMaceController(bot, server, ElytraMaceController.Launch.FOLLOW_UP);
    }

    /** Arms the follow-up; also the smash-landed callback of the elytra mace dives. */
    public void armAfterSmash() { armedTicks = ARM_TICKS; }

    public boolean tick(LivingEntity target, double dist) {
        if (!dive.isExecuting()) {
            // Unarmed and idle: nothing happens. Each armed tick before the dive starts uses up
            // one of the 30, so an arming lapses if the dive never begins.
            if (armedTicks == 0) return false;
            armedTicks--;
        }
        // The dive gets the tick even on the one where the arming runs out.
        boolean took = dive.tick(target, dist);
        // The arming is spent once the dive has started.
        if (dive.isExecuting()) armedTicks = 0;
        return took;
    }

    public boolean isExecuting() { return dive.isExecuting(); }

    /**
     * Clears both the arming and any dive in progress.
     */
    public void reset() {
        armedTicks = 0;
        dive.reset();
    }
}
