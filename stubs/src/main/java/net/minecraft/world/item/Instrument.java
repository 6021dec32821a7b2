// Stand-in for the Paper/Minecraft host (not the real server): a goat horn sound (only its registry id matters here; the horn's use time is the item's).
package net.minecraft.world.item;

public record Instrument() {
}
