package tellarix.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class KitPotionTest {

    private static ItemStack tagged(Item item, String key) {
        CompoundTag tag = new CompoundTag();
        tag.putString(key, "pvp");
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void kitNameComesOnlyFromAPotionsKitTag() {
        assertEquals("pvp", KitPotion.getKitName(tagged(Items.POTION, "tellarix_kit")));
        assertEquals("pvp", KitPotion.getKitName(tagged(Items.SPLASH_POTION, "tellarix_kit")));
        assertNull(KitPotion.getKitName(new ItemStack(Items.POTION)));
        assertNull(KitPotion.getKitName(tagged(Items.POTION, "other")));
        assertNull(KitPotion.getKitName(tagged(Items.DIAMOND_SWORD, "tellarix_kit")));
    }
}
