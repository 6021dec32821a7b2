// Stand-in for the Paper/Minecraft host (not the real server): a player's advancement progress; here only whether its triggers listen.
package net.minecraft.server;

public class PlayerAdvancements {
    private boolean listening = true;

    public void clearTriggers() { listening = false; }

    public void reload(ServerAdvancementManager manager) { listening = true; }

    public boolean isListening() { return listening; }
}
