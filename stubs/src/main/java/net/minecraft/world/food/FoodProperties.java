// Stand-in for the Paper/Minecraft host (not the real server): how much an item feeds.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
