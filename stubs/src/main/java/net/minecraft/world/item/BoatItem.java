// Stand-in for the Paper/Minecraft host (not the real server): a boat item.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
