/*
 * Tries to break an incoming combo while the bot is taking a fresh chain of hits. At four or more
 * hits it may throw an ender pearl, and at two or more while on the ground it may jump. Each
 * action has its own cooldown and a random roll against the difficulty accuracy. Each chain length
 * is rolled at most once per action, so repeated ticks at the same count do not reroll.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

final class ComboBreakController {

    private static final int JUMP_AT = 2;
    private static final int PEARL_AT = 4;
    private static final int JUMP_COOLDOWN = 12;
    private static final int PEARL_COOLDOWN = 60;
    private static final int CHAIN_FRESH_TICKS = 12;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final Random rng = new Random();

    private int jumpCooldown = 0;
    private int pearlCooldown = 0;
    /**
     * The last chain length rolled for each action, or -1; both reset once the bot is no longer
     * being comboed.
     */
    private int jumpRolledChain = -1;
    private int pearlRolledChain = -1;

    ComboBreakController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    void reset() {
        jumpCooldown = 0;
        pearlCooldown = 0;
        jumpRolledChain = -1;
        pearlRolledChain = -1;
    }

    /**
     * Returns true only when a pearl was thrown. The cooldowns tick down before any early return,
     * and the pearl cooldown is set before the throw, so a failed throw still waits 60 ticks.
     * Example: with accuracy 0.7, a four-hit chain and a roll of 0.5, a pearl throw is attempted.
     */
    boolean tick(LivingEntity target, FightState fightState, EffectiveSettings settings,
                 EnderPearlController pearls) {
        if (jumpCooldown > 0) jumpCooldown--;
        if (pearlCooldown > 0) pearlCooldown--;

        if (!fightState.beingCombod()) {
            pearlRolledChain = -1;
            jumpRolledChain = -1;
        }

        if (target == null || !target.isAlive()) return false;
        if (!fightState.beingCombod()) return false;
        // A chain counts only if the last hit landed within the past 12 ticks.
        if (fightState.ticksSinceHitTaken() > CHAIN_FRESH_TICKS) return false;

        int chain = fightState.incomingComboHits();
        double accuracy = settings.difficultyParams().accuracy;

        if (chain >= PEARL_AT && pearlCooldown == 0 && settings.useEnderPearl()
                && chain != pearlRolledChain) {
            pearlRolledChain = chain;
            if (rng.nextDouble() < accuracy) {
                pearlCooldown = PEARL_COOLDOWN;
                if (pearls.tryThrow(target)) {
                    return true;
                }
            }
        }

        // The jump is still considered on the same tick if the pearl was skipped or its throw
        // failed.
        if (chain >= JUMP_AT && jumpCooldown == 0 && bot.onGround()
                && chain != jumpRolledChain) {
            jumpRolledChain = chain;
            if (rng.nextDouble() < accuracy) {
                jumpCooldown = JUMP_COOLDOWN;
                BotCommands.jumpOnce(server, botName);
            }
        }

        return false;
    }
}
