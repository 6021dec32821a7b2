// Stand-in for the Paper/Minecraft host (not the real server): whoever can run commands.
package org.bukkit.command;

public interface CommandSender {
    String getName();
}
