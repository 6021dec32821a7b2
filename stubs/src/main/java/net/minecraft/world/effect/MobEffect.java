// Stand-in for the Paper/Minecraft host (not the real server): a status effect kind (what it does is applied by LivingEntity).
package net.minecraft.world.effect;

public class MobEffect {
    private final boolean instant;

    MobEffect(boolean instant) {
        this.instant = instant;
    }

    /** True for effects that act once when applied (instant health and damage, saturation). */
    public boolean isInstantenous() { return instant; }
}
