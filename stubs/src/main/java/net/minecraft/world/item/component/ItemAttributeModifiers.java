// Stand-in for the Paper/Minecraft host (not the real server): attribute modifiers an item gives in some slots.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public ItemAttributeModifiers {
        modifiers = List.copyOf(modifiers);
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    public static Builder builder() { return new Builder(); }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
    }

    /** The attribute's value for a holder with the given base, counting this item's modifiers in that slot. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double v = base;
        for (Entry e : modifiers) {
            if (!e.slot().test(slot) || !e.attribute().equals(attribute)) continue;
            switch (e.modifier().operation()) {
                case ADD_VALUE -> v += e.modifier().amount();
                case ADD_MULTIPLIED_BASE -> v += base * e.modifier().amount();
                case ADD_MULTIPLIED_TOTAL -> { }
            }
        }
        for (Entry e : modifiers) {
            if (e.slot().test(slot) && e.attribute().equals(attribute) && e.modifier().operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                v *= 1.0 + e.modifier().amount();
            }
        }
        return v;
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> a, AttributeModifier m, EquipmentSlotGroup slot) {
            entries.add(new Entry(a, m, slot));
            return this;
        }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(entries); }
    }
}
