// Stand-in for the Paper/Minecraft host (not the real server): a command line from the console (no slash); listeners may rewrite it before it runs.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event cannot be cancelled.
 */
public class ServerCommandEvent extends Event {
    private final CommandSender sender;
    private String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }
    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
}
