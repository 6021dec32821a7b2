// Stand-in for the Paper/Minecraft host (not the real server): an item-crumb particle (nothing is drawn here, so its kind and item are not kept).
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public class ItemParticleOption implements ParticleOptions {
    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
    }
}
