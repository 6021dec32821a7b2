// Stand-in for the Paper/Minecraft host (not the real server): makes an item block attacks while it is being used.
package net.minecraft.world.item.component;

/** blockDelaySeconds: use time before blocking starts; disableCooldownScale: how long an axe hit disables it. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    /** Puts the blocking item on cooldown for the given seconds (scaled) and stops the block. */
    public void disable(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity blocker, float seconds,
            net.minecraft.world.item.ItemStack blockingItem, net.minecraft.world.entity.LivingEntity attacker) {
        int ticks = Math.round(seconds * 20.0f * disableCooldownScale);
        if (ticks <= 0) return;
        if (blocker instanceof net.minecraft.world.entity.player.Player p) p.getCooldowns().addCooldown(blockingItem, ticks);
        // Unlike vanilla, no disable sound is played when the block is broken off.
        blocker.stopUsingItem();
    }
}
