// Stand-in for the Paper/Minecraft host (not the real server): per-item use cooldowns of a player.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private record Cooldown(int start, int end) {}

    private final Map<Identifier, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    /** Items share a cooldown by item id. */
    public Identifier getCooldownGroup(ItemStack stack) { return stack.getItem().id(); }

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0f) > 0.0f; }

    public float getCooldownPercent(ItemStack stack, float partial) {
        Cooldown c = cooldowns.get(getCooldownGroup(stack));
        if (c == null) return 0.0f;
        float total = c.end - c.start;
        float left = c.end - (tickCount + partial);
        return total <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, left / total));
    }

    /**
     * The group is always the item id here; the game takes the group from a use_cooldown component
     * when the stack has one.
     */
    public void addCooldown(ItemStack stack, int ticks) { addCooldown(getCooldownGroup(stack), ticks); }

    public void addCooldown(Identifier group, int ticks) { cooldowns.put(group, new Cooldown(tickCount, tickCount + ticks)); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.end <= tickCount);
    }
}
