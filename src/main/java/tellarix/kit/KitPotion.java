/*
 * Reads a kit name from a potion or splash potion's custom data under the key tellarix_kit. It
 * returns null for any other item, a missing tag or a blank name.
 */
package tellarix.kit;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * A kit potion is a potion (or splash potion) whose custom data names a kit, e.g.
 * {@code /give @p potion[custom_data={tellarix_kit:"pvp"}]}; using it gives that kit.
 */
public final class KitPotion {
    /** The custom-data key that carries the kit name. */
    private static final String TAG = "tellarix_kit";

    private KitPotion() {}

    /** The kit this potion gives, or null for any other stack. */
    public static String getKitName(ItemStack stack) {
        // Null and every other item type, lingering potions included, give null.
        if (stack == null || !(stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION))) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        // A missing key gives the empty default, and any blank name counts as no kit.
        String name = cd.copyTag().getStringOr(TAG, "");
        return name.isBlank() ? null : name;
    }
}
