/*
 * Wraps one ElytraMaceController built with the WIND_CHARGE launch and forwards every call to it,
 * so the smash callback, per-tick driving, the executing state and reset all act on that single
 * dive. This class keeps no state of its own.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Elytra mace dive without rockets: a wind charge at the bot's own feet gives the height, the
 * elytra opens at the top of the jump, and the glide dives onto the target for a mace smash.
 * The dive itself is {@link ElytraMaceController}'s; the caller tries this one only when the
 * bot has no fireworks for the rocket dive.
 */
public final class RocketlessElytraController {

    private final ElytraMaceController dive;

    public RocketlessElytraController(ServerPlayer bot, MinecraftServer server) {
        // The launch kind is fixed here at construction, and nothing later changes it.
        this.dive = new ElytraMaceController(bot, server, ElytraMaceController.Launch.WIND_CHARGE);
    }

    /** Runs when a smash of this dive lands. */
    public void setOnSmashLanded(Runnable onSmashLanded) { dive.setOnSmashLanded(onSmashLanded); }

    public boolean tick(LivingEntity target, double dist) { return dive.tick(target, dist); }

    public boolean isExecuting() { return dive.isExecuting(); }

    public void reset() { dive.reset(); }
}
