// Stand-in for the Paper/Minecraft host (not the real server): a brewed potion kind: the effects it gives.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public final class Potion {
    private final List<MobEffectInstance> effects;

    Potion(MobEffectInstance... effects) {
        this.effects = List.of(effects);
    }

    public List<MobEffectInstance> getEffects() { return effects; }
}
