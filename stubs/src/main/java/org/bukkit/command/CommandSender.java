// Stand-in for the Paper/Minecraft host (not the real server): whoever can run commands and receive messages.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
