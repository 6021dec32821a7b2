// Stand-in for the Paper/Minecraft host (not the real server): the server finished starting with its plugins enabled.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
}
