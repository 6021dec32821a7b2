// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a player.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;

public class CraftPlayer extends CraftLivingEntity implements org.bukkit.entity.Player {
    public CraftPlayer(ServerPlayer player) {
        super(player);
    }

    @Override public ServerPlayer getHandle() { return (ServerPlayer) entity; }

    @Override public String getName() { return getHandle().getGameProfile().name(); }

    @Override public boolean isSneaking() { return getHandle().isShiftKeyDown(); }
}
