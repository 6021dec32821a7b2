/*
 * Passes control requests for a named tracked bot to its action pack. Each public method looks the
 * bot up through getActionPack and does nothing when no tracked player is found. Starting to move,
 * jumping and turning sprint on are skipped while BotSettings.movementFrozen is set. Stopping,
 * speed scaling, attacking, mining and item use are never blocked by that flag, so a frozen bot
 * can still be halted or fight.
 */
package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;

/**
 * Action-pack helpers (move, jump, attack, sprint, use) for tracked bots. Movement
 * commands are ignored while movement is frozen.
 */
public final class BotCommands {
    private BotCommands() {}

    /**
     * Returns null when the name does not resolve to a tracked bot player, and every caller checks
     * for null and skips the action.
     */
    private static BotPlayerActionPack getActionPack(MinecraftServer server, String fakeName) {
        ServerPlayer player = BotManager.resolveTrackedBotPlayer(server, fakeName);
        return player != null ? Internals.get().actionPack(player) : null;
    }

    public static void moveForward(MinecraftServer server, String fakeName) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setForward(1.0f);
    }

    public static void moveBackward(MinecraftServer server, String fakeName) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setForward(-1.0f);
    }

    /**
     * Strafing uses the sign for direction: 1.0 moves left and -1.0 (moveRight) moves right.
     */
    public static void moveLeft(MinecraftServer server, String fakeName) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setStrafing(1.0f);
    }

    public static void moveRight(MinecraftServer server, String fakeName) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setStrafing(-1.0f);
    }

    /**
     * This is not checked against movementFrozen, so the scale can be changed while movement is
     * frozen.
     */
    public static void setSpeedScale(MinecraftServer server, String fakeName, float scale) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setSpeedScale(scale);
    }

    /**
     * Forward and strafe are passed on as given, with no clamping. Setting both in one call gives
     * a diagonal, e.g. forward 1.0 with strafe -1.0 moves forward-right.
     */
    public static void setMovement(MinecraftServer server, String fakeName, float forward, float strafe) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) { ap.setForward(forward); ap.setStrafing(strafe); }
    }

    /**
     * This is not blocked by the freeze, so a bot frozen mid-move can still be stopped.
     */
    public static void stopMoving(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.stopMovement();
    }

    public static void stopLookInterpolation(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.stopInterpolation();
    }

    public static void setSprinting(MinecraftServer server, String fakeName, boolean sprinting) {
        // Only turning sprint on is blocked while frozen, so setSprinting(false) still goes
        // through and a sprint can always be cleared.
        if (BotSettings.movementFrozen && sprinting) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.setSprinting(sprinting);
    }

    /**
     * Action.once() starts one jump, unlike the continuous actions used for mining and item use.
     */
    public static void jumpOnce(MinecraftServer server, String fakeName) {
        if (BotSettings.movementFrozen) return;
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.start(BotPlayerActionPack.ActionType.JUMP, BotPlayerActionPack.Action.once());
    }

    public static void attackOnce(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.once());
    }

    /**
     * The continuous ATTACK action keeps going until stopMining stops that action type.
     */
    public static void mineContinuous(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.continuous());
    }

    public static void stopMining(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.stop(BotPlayerActionPack.ActionType.ATTACK);
    }

    /**
     * The continuous USE action keeps going until stopUsingItem stops that action type.
     */
    public static void startUsingItem(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.start(BotPlayerActionPack.ActionType.USE, BotPlayerActionPack.Action.continuous());
    }

    public static void stopUsingItem(MinecraftServer server, String fakeName) {
        BotPlayerActionPack ap = getActionPack(server, fakeName);
        if (ap != null) ap.stop(BotPlayerActionPack.ActionType.USE);
    }
}
