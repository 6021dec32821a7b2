package tellarix.team;

import tellarix.bot.ai.FollowFormation;

/**
 * Per-team tactical configuration for a {@link tellarix.team.TeamManager.BotTeam}.
 * The defaults form an "unset" instance; {@link #active()} tells whether any
 * tactic is configured.
 */
public final class TeamTactics {

    /** Whether front-liners may raise shields / form a shield wall. */
    public enum ShieldBehaviour { FREE, SHIELDS_UP, SHIELD_WALL }

    /** Where shooters are allowed to stand relative to the melee line. */
    public enum RangedPositioning { ANYWHERE, BEHIND_FRONTLINE, INSIDE }

    /** How a bot picks its combat target. */
    public enum TargetPriority { INDEPENDENT, BOSS_TARGET, WEAKEST, BOSS_ATTACKER }

    /** Team-wide expressive action. */
    public enum GroupAction { NONE, JUMP, SWING, CROUCH, WAVE }

    /** Active team formation shape; NONE leaves bots free. */
    public volatile FollowFormation.Type formation = FollowFormation.Type.NONE;
    /** Formation size. */
    public volatile int formationSize = 10;
    /** Gap between formation members (blocks). */
    public volatile double spacing = 2.0;
    /** Movement-speed multiplier. 1.0 = default. */
    public volatile double movementSpeed = 1.0;
    /** The boss &mdash; a player or bot name. Empty = no boss. */
    public volatile String boss = "";

    // --- Boss settings -------------------------------------------------------
    public volatile boolean protectBoss = true;
    public volatile boolean focusBossTarget = true;
    public volatile boolean followBoss = true;
    public volatile boolean maintainFormation = true;
    public volatile boolean retreatWhenLow = false;

    // --- Combat behaviour ----------------------------------------------------
    public volatile ShieldBehaviour shieldBehaviour = ShieldBehaviour.FREE;
    /**
     * Fields are read without locking. volatile makes each single write visible to other threads,
     * but several fields set one after another can be seen half-updated.
     */
    public volatile RangedPositioning rangedPositioning = RangedPositioning.ANYWHERE;
    /**
     * INDEPENDENT is the "unset" value that active() checks against.
     */
    public volatile TargetPriority targetPriority = TargetPriority.INDEPENDENT;
    /** Regroup radius (blocks). */
    public volatile double regroupDistance = 15.0;
    /** Max distance from the boss (blocks). */
    public volatile double maxDistanceFromBoss = 20.0;

    // --- Horns (goat-horn summoning) ----------------------------------------
    /** The horn-bearer: the only player whose blows count. Empty =
     *  anyone may blow. */
    public volatile String hornPlayer = "";
    /** Horn variant (ponder/sing/seek/feel/admire/call/yearn/dream/any); empty
     *  = no goat-horn summoning. Checked by {@link #hornArmed()}. */
    public volatile String hornType = "";
    /** Formation the team takes when summoned by a horn. */
    public volatile FollowFormation.Type hornFormation = FollowFormation.Type.LINE;

    /** True when a boss is designated (name non-blank). */
    public boolean hasBoss() { return boss != null && !boss.isBlank(); }

    /** True when goat-horn summoning is armed for this team (a horn variant is
     *  set). */
    public boolean hornArmed() { return hornType != null && !hornType.isBlank(); }

    /** True when the team has a formation, boss, armed horn or target
     *  priority configured. */
    public boolean active() {
        // Only these four settings make the tactics active. A horn-bearer without a horn type does
        // not, and neither do spacing, speed, boss flags, shield or ranged settings. A boss or
        // horn type that is only whitespace counts as unset.
        return formation != FollowFormation.Type.NONE
                || hasBoss()
                || hornArmed()
                || targetPriority != TargetPriority.INDEPENDENT;
    }
}
