// Stand-in for the Paper/Minecraft host (not the real server): loads the registries in a fixed order before the first lookup.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    public static void bootStrap() {
        if (done) return;
        // Only loads these classes in this order, while Minecraft's bootstrap also fills the
        // built-in registries and freezes them.
        synchronized (Bootstrap.class) {
            if (done) return;
            done = true;
            touch(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE);
            touch(net.minecraft.world.level.material.Fluids.EMPTY);
            touch(net.minecraft.world.level.block.Blocks.AIR);
            touch(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            touch(net.minecraft.world.effect.MobEffects.SPEED);
            touch(net.minecraft.world.item.enchantment.Enchantments.SHARPNESS);
            touch(net.minecraft.world.item.alchemy.Potions.WATER);
            touch(net.minecraft.world.item.Instruments.PONDER_GOAT_HORN);
            touch(net.minecraft.world.item.Items.AIR);
            touch(net.minecraft.world.entity.EntityTypes.PLAYER);
        }
    }

    private static void touch(Object o) {
        // reading the field is what loads the class
    }
}
