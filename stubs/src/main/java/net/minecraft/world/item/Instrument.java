// Stand-in for the Paper/Minecraft host (not the real server): a goat horn sound with its use time and range.
package net.minecraft.world.item;

public record Instrument(float useDurationSeconds, float range) {
}
