// Stand-in for the Paper/Minecraft host (not the real server): client settings of a player.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation, boolean allowsListing) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, 0x7F, true);
    }
}
