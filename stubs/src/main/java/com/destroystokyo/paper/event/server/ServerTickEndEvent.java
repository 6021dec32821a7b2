// Stand-in for the Paper/Minecraft host (not the real server): fired at the end of every server tick.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

/**
 * This stub is empty, unlike Paper's event, which reports the tick number and its duration.
 */
public class ServerTickEndEvent extends Event {
}
