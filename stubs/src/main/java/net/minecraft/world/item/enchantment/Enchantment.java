// Stand-in for the Paper/Minecraft host (not the real server): an enchantment kind (its effects are applied where the host computes damage and protection).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
    Enchantment() {}

}
