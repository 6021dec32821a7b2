/*
 * Checks TechniqueConfig's rule that stun slam and backstab exclude each other, form by form. Then
 * every public instance field is round-tripped through writeTo, readFrom and copy, and the same is
 * done for RandomGearConfig. Fields are moved off their defaults by reflection, so a newly added
 * boolean or enum field is covered without editing this test.
 */
package tellarix.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import tellarix.bot.loadout.RandomGearConfig;

class TechniqueConfigTest {

    @Test
    void stunSlamAndBackstabAreAlternatives() {
        TechniqueConfig c = new TechniqueConfig();
        // By default stun slam is on and backstab off.
        assertTrue(c.stunSlamEnabled());
        assertFalse(c.backstabEnabled());

        // Turning backstab on sets both backstab forms and clears all three stun slam forms.
        c.setBackstab(true);
        assertTrue(c.groundBackstab && c.elytraBackstab);
        assertFalse(c.stunSlam || c.spearStunSlam || c.elytraStunSlam);

        c.setStunSlam(true);
        assertFalse(c.backstabEnabled());

        // One ground backstab is enough to make stunSlamEnabled false, and the spear stun slam
        // then clears that backstab.
        c.setGroundBackstab(true);
        assertFalse(c.stunSlamEnabled());
        c.setSpearStunSlam(true);
        assertFalse(c.groundBackstab);

        // the elytra stun slam only displaces the elytra backstab
        c.setGroundBackstab(true);
        c.setElytraBackstab(true);
        c.setElytraStunSlam(true);
        assertFalse(c.elytraBackstab);
        assertTrue(c.groundBackstab);

        // turning one off never turns the other on
        c.setBackstab(false);
        assertFalse(c.backstabEnabled() || c.stunSlamEnabled());
    }

    @Test
    void everyFieldSurvivesJsonAndCopy() throws Exception {
        TechniqueConfig c = new TechniqueConfig();
        for (Field f : fields(TechniqueConfig.class)) flip(f, c);
        JsonObject json = new JsonObject();
        c.writeTo(json);
        TechniqueConfig back = new TechniqueConfig();
        back.readFrom(json);
        for (Field f : fields(TechniqueConfig.class)) {
            // Each value read back must differ from a fresh default, so a field that writeTo skips
            // or readFrom ignores fails here, named in the message.
            assertNotEquals(f.get(new TechniqueConfig()), f.get(back), f.getName());
            assertEquals(f.get(c), f.get(back), f.getName());
            assertEquals(f.get(c), f.get(c.copy()), f.getName());
        }

        // missing keys and unknown names keep what is there
        JsonObject partial = new JsonObject();
        // An unknown enum name and the value yes leave those fields as they were, and spearDash,
        // absent from the object, keeps its value too.
        partial.addProperty("stunSlamVariant", "nonsense");
        partial.addProperty("shieldDrain", "yes");
        back.readFrom(partial);
        assertEquals(c.stunSlamVariant, back.stunSlamVariant);
        assertEquals(c.shieldDrain, back.shieldDrain);
        assertEquals(c.spearDash, back.spearDash);

        RandomGearConfig g = new RandomGearConfig();
        for (Field f : fields(RandomGearConfig.class)) flip(f, g);
        JsonObject gj = new JsonObject();
        g.writeTo(gj);
        RandomGearConfig gb = new RandomGearConfig();
        gb.readFrom(gj);
        for (Field f : fields(RandomGearConfig.class)) {
            assertNotEquals(f.get(new RandomGearConfig()), f.get(gb), f.getName());
            assertEquals(f.get(g), f.get(gb), f.getName());
            assertEquals(f.get(g), f.get(g.copy()), f.getName());
        }
    }

    private static Field[] fields(Class<?> c) {
        // Only public non-static fields are compared, so private state is outside these checks.
        return java.util.Arrays.stream(c.getFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);
    }

    /** Moves a boolean or enum field off its default. */
    private static void flip(Field f, Object o) throws Exception {
        Object v = f.get(o);
        if (v instanceof Boolean b) { f.set(o, !b); return; }
        Object[] all = f.getType().getEnumConstants();
        // An enum moves to the next constant and wraps around: ordinal 2 of 3 becomes 0. A field
        // of any other type fails with an exception at the cast.
        f.set(o, all[(((Enum<?>) v).ordinal() + 1) % all.length]);
    }
}
