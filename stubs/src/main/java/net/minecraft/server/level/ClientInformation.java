// Stand-in for the Paper/Minecraft host (not the real server): client settings of a player (language, view distance...); nothing here reads them, so none are kept.
package net.minecraft.server.level;

public record ClientInformation() {
    public static ClientInformation createDefault() {
        return new ClientInformation();
    }
}
