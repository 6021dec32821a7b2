// Stand-in for the Paper/Minecraft host (not the real server): a crossbow: loaded when it carries charged projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles p = stack.get(DataComponents.CHARGED_PROJECTILES);
        return p != null && !p.isEmpty();
    }
}
