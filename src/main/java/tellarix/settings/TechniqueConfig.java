/*
 * Holds one scope's technique switches as public fields, and its setters keep the ground and
 * elytra backstabs exclusive of the stun slams. The field list is gathered once by reflection, and
 * copy, writeTo and readFrom all run over it, so duplicating a scope, saving it to JSON and
 * loading overrides stay in step with the declared fields. Reading sets fields directly, so the
 * exclusion rule applies only to changes made through the setters.
 */
package tellarix.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * The technique toggles and variants of one scope (global in {@code BotSettings.techniques}, or a
 * team's copy). {@link TechniquesCli} is the registry that names them for the commands.
 *
 * <p>Stun slam and backstab are alternatives: switch them through the setters, which keep the
 * rule (a stun slam on turns backstab off, a backstab on turns stun slam off).
 */
public final class TechniqueConfig {

    public enum HitPreference { VERTICAL, HORIZONTAL, AUTO }
    public enum StunSlamVariant { OPTIMAL, EASY, LEGACY_1TICK }
    public enum RocketMaceVariant { V1_CLIMB_DROP, V2_BOOST_TURN_HIT, V3_UNEQUIP_TURN_REEQUIP, V4_WINDBURST_LOOP }
    public enum PearlCatchVariant { SMART, STANDARD, HIGHER, INSTANT, ANGLE }

    // ---- core swaps ----
    public boolean maceSwap = true;
    public boolean spearMaceSwap = true;
    public boolean swordWbSwap = true;
    public boolean breachSwap = true;
    public boolean spearReachSwap = true;
    // ---- fundamentals ----
    public boolean windchargeMace = true;
    public boolean wcCrouchBoost = true;
    public boolean wcFullCooldownDiscipline = true;
    public HitPreference wcHitPreference = HitPreference.AUTO;
    public boolean hotbarShieldTracking = true;
    public boolean elytraWcBoost = true;
    // ---- movement ----
    public boolean spearDash = true;
    public boolean dashChain = true;
    public boolean spearMacing = true;
    public boolean wcReset = true;
    public boolean wcSelfReset = true;
    // ---- pearl ----
    public boolean pearlCatch = true;
    public PearlCatchVariant pearlCatchVariant = PearlCatchVariant.SMART;
    public boolean pearlCatchGlide = true;
    public boolean pearlGrapple = true;
    // ---- elytra ----
    public boolean diveBomb = true;
    public boolean elytraStunSlam = true;
    public boolean elytraPreserve = true;
    // ---- anti-shield: stun slam and backstab exclude each other, stun slam is the default ----
    public boolean groundBackstab = false;
    public boolean elytraBackstab = false;
    public boolean stunSlam = true;
    public StunSlamVariant stunSlamVariant = StunSlamVariant.OPTIMAL;
    public boolean spearStunSlam = false;
    /** Off by default: it never stops chipping a raised shield. */
    public boolean shieldDrain = false;
    // ---- finishers ----
    public boolean detapSpearMace = true;
    public boolean detapBreach = true;
    public boolean spearDoublePop = true;
    /** Experimental, so off by default. */
    public boolean spearDoublePopOffhand = false;
    public boolean wcCancel = true;
    // ---- rocket-mace ----
    public boolean rocketMace = true;
    public RocketMaceVariant rocketMaceVariant = RocketMaceVariant.V1_CLIMB_DROP;

    /** A ground stun slam (mace or spear finish) is on. */
    public boolean stunSlamEnabled() {
        // Counts the spear finish as well, but not elytraStunSlam, which the ground backstab
        // setter leaves alone.
        return stunSlam || spearStunSlam;
    }

    /** The combined {@code backstab} setting: either backstab is on. */
    public boolean backstabEnabled() {
        return groundBackstab || elytraBackstab;
    }

    public void setStunSlam(boolean on) {
        stunSlam = on;
        // The chained assignment turns both backstabs off. Turning the stun slam off changes
        // nothing else.
        if (on) groundBackstab = elytraBackstab = false;
    }

    public void setSpearStunSlam(boolean on) {
        spearStunSlam = on;
        if (on) groundBackstab = elytraBackstab = false;
    }

    /** Independent of the ground stun slam; only the elytra backstab is its alternative. */
    public void setElytraStunSlam(boolean on) {
        elytraStunSlam = on;
        if (on) elytraBackstab = false;
    }

    public void setGroundBackstab(boolean on) {
        groundBackstab = on;
        // Leaves elytraStunSlam on, since only the elytra backstab conflicts with it.
        if (on) stunSlam = spearStunSlam = false;
    }

    public void setElytraBackstab(boolean on) {
        elytraBackstab = on;
        if (on) stunSlam = spearStunSlam = elytraStunSlam = false;
    }

    /** The combined {@code backstab} setting: both backstabs on (stun slams off) or both off. */
    public void setBackstab(boolean on) {
        // With true, the ground setter clears stunSlam and spearStunSlam, and the elytra setter
        // then clears those and elytraStunSlam. With false, both backstabs go off and no stun slam
        // is turned back on.
        setGroundBackstab(on);
        setElytraBackstab(on);
    }

    // Every public instance field is a boolean or one of the enums above; copy, writeTo and
    // readFrom walk them all, so a new field is saved without being listed anywhere.
    private static final Field[] FIELDS = java.util.Arrays.stream(TechniqueConfig.class.getFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);

    public TechniqueConfig copy() {
        TechniqueConfig c = new TechniqueConfig();
        try {
            // A shallow copy is enough, because every field holds a boolean or an enum constant
            // and neither can be changed through the copy.
            for (Field f : FIELDS) f.set(c, f.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    /** Every field under its own name; enums as their constant name. */
    public void writeTo(JsonObject json) {
        try {
            for (Field f : FIELDS) {
                Object v = f.get(this);
                // Any field that is not a boolean is cast to Enum, so a field of another type
                // would throw ClassCastException here.
                if (v instanceof Boolean b) json.addProperty(f.getName(), b);
                else json.addProperty(f.getName(), ((Enum<?>) v).name());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Read overrides from {@code json}; missing keys, wrong types and unknown enum names keep the current value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void readFrom(JsonObject json) {
        if (json == null) return;
        try {
            for (Field f : FIELDS) {
                JsonElement e = json.get(f.getName());
                // Arrays, objects and JSON null are skipped, which leaves the current value in
                // place.
                if (e == null || !e.isJsonPrimitive()) continue;
                if (f.getType() == boolean.class) {
                    // A boolean field takes only a JSON boolean; the string "true" or the number 1
                    // is ignored.
                    if (e.getAsJsonPrimitive().isBoolean()) f.setBoolean(this, e.getAsBoolean());
                } else {
                    try {
                        // Names match without regard to case, so "easy" becomes EASY. A number
                        // such as 2 is read as the string "2", which names no constant and is
                        // dropped.
                        f.set(this, Enum.valueOf((Class<Enum>) f.getType(), e.getAsString().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ignored) {
                        // unknown name: keep the current value
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
