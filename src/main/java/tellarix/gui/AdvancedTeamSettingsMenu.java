package tellarix.gui;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Small helper that opens a team's Battle Orders page.
 */
public final class AdvancedTeamSettingsMenu {

    /**
     * Static entry point only; this class is not instantiated.
     */
    private AdvancedTeamSettingsMenu() {}

    /** Opens the team's Battle Orders page directly. */
    public static void open(ServerPlayer viewer, MinecraftServer server, String teamName) {
        TeamSettingsMenu.openBattleOrders(viewer, teamName);
    }
}
