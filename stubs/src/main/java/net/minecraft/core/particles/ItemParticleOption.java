// Stand-in for the Paper/Minecraft host (not the real server): an item-crumb particle.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final Item item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this.type = type;
        this.item = item;
    }

    public Item getItem() { return item; }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
