package tellarix.fakeplayer;

import net.minecraft.world.entity.Entity;

/**
 * Fixed behaviour settings for bot players and the related world rules.
 */
public final class FakePlayerSettings {

    /**
     * Holds only constants and one static check, so it is never instantiated.
     */
    private FakePlayerSettings() {}

    /** Flying creative bots pass through blocks. */
    public static final boolean creativeNoClip = false;
    /** Creative flying speed (vanilla scale). */
    public static final double creativeFlySpeed = 1.0;
    /** Drag applied to creative flying. */
    public static final double creativeFlyDrag = 0.09;

    /** Allows spawning bots under the names of offline players. */
    public static final boolean allowSpawningOfflinePlayers = true;

    /** Lists bot players like real players. */
    public static final boolean allowListingBotPlayers = true;

    /** Bot ping, converted to ticks. */
    public static final int botPingToTicks = 25;

    /** Applies simulated lag to bot attacks. */
    public static final boolean botLagAttacks = false;

    /** Applies simulated lag to bot item and block use. */
    public static final boolean botLagUses = false;

    /** A hit landing while the bot blocks stuns its shield. */
    public static final boolean shieldStunning = false;
    /** Shield stun window in ticks. */
    public static final int shieldStunningWindow = 3;
    /** Ticks to wait after raising the shield. */
    public static final int shieldDelayTicks = 5;

    /** Whether the entity is a creative bot flying without collision; always false with the current settings. */
    public static boolean isCreativeNoClipFlying(Entity entity) {
        // The entity is never inspected, so changing creativeNoClip alone does not change this
        // result.
        return false;
    }

    // --- World-rule overrides ---

    /** Modes for suppressing explosion block damage. */
    public enum ExplosionNoDmgMode {
        /**
         * enabled() treats TRUE and MOST the same, so it cannot tell them apart.
         */
        TRUE, FALSE, MOST;
        /** Whether block damage suppression is active (any mode but {@code FALSE}). */
        public boolean enabled() { return this != FALSE; }
    }
    /** Explosion block damage mode. */
    public static final ExplosionNoDmgMode explosionNoBlockDamage = ExplosionNoDmgMode.FALSE;
    /** Explosions start no fire. */
    public static final boolean explosionNoFire = false;
    /** Wind charges never go off. */
    public static final boolean windChargeNoTrigger = false;
    /** Player NBT may be edited. */
    public static final boolean editablePlayerNbt = false;
    /** Clients ignore a slowed tick rate. */
    public static final boolean clientsIgnoreSlowTickRate = false;
    /** Experience orbs are picked up without cooldown. */
    public static final boolean xpNoCooldown = false;
    /** Projectiles fly without random spread. */
    public static final boolean noProjectileRandom = false;
    /** Entities are deleted together with their chunk. */
    public static final boolean deleteChunkEntities = false;
    /** Rain falls through moving pistons. */
    public static final boolean rainThroughMovingPiston = false;
    /** Broken shulker boxes always drop. */
    public static final boolean shulkerBoxAlwaysDrops = false;
    /** Skips the experimental features screen. */
    public static final boolean disableExperimentalScreen = false;
}
