// Stand-in for the Paper/Minecraft host (not the real server): the effects of a potion item: a base potion plus custom effects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        // Each effect is returned as a fresh copy here, whereas vanilla hands back the stored
        // effect instances themselves.
        potion.ifPresent(p -> p.value().getEffects().forEach(e -> all.add(new MobEffectInstance(e))));
        customEffects.forEach(e -> all.add(new MobEffectInstance(e)));
        return all;
    }
}
