// Stand-in for the Paper/Minecraft host (not the real server): an entity as plugins see it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    /** The last damage event that went ahead for this entity, or null. */
    EntityDamageEvent getLastDamageCause();
}
