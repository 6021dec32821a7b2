// Stand-in for the Paper/Minecraft host (not the real server): ItemStack.CODEC: {id, count, components} with the components a kit needs.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Writes item id, count and the changed components (custom name, lore, custom data, enchantments,
 * damage, potion contents, unbreakable, container, profile, instrument, charged projectiles);
 * a removed default component is written as "!name": {}.
 */
final class ItemStackCodec implements Codec<ItemStack> {
    static final ItemStackCodec INSTANCE = new ItemStackCodec();

    private ItemStackCodec() {}

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
        if (stack.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
        Map<T, T> map = new LinkedHashMap<>();
        map.put(ops.createString("id"), ops.createString(stack.getItem().id().toString()));
        map.put(ops.createString("count"), ops.createInt(stack.getCount()));
        Map<T, T> comps = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : stack.getComponentsPatch().entrySet()) {
            String name = e.getKey().toString();
            if (e.getValue() == null) {
                comps.put(ops.createString("!" + name), ops.createMap(Map.of()));
                continue;
            }
            T v = encodeComponent(ops, e.getKey(), e.getValue());
            // Only the component types handled in encodeComponent can be saved, so any other
            // changed component fails the whole stack; the game's codec can write every component
            // type.
            if (v == null) return DataResult.error(() -> "Cannot save component " + name);
            comps.put(ops.createString(name), v);
        }
        if (!comps.isEmpty()) map.put(ops.createString("components"), ops.createMap(comps));
        return DataResult.success(ops.createMap(map));
    }

    @Override
    public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
        try {
            Map<String, T> map = strings(ops, input);
            if (!map.containsKey("id")) return DataResult.error(() -> "No key id in " + input);
            Identifier id = Identifier.tryParse(str(ops, map.get("id")));
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item: " + map.get("id"));
            // Any number is taken as the count here; the game's codec accepts only 1 to 99 and
            // fails on other counts.
            int count = map.containsKey("count") ? num(ops, map.get("count")).intValue() : 1;
            ItemStack stack = new ItemStack(item, count);
            if (map.containsKey("components")) {
                for (Map.Entry<String, T> e : strings(ops, map.get("components")).entrySet()) {
                    String key = e.getKey();
                    boolean removed = key.startsWith("!");
                    Identifier cid = Identifier.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = cid == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(cid);
                    if (type == null) return DataResult.error(() -> "Unknown component: " + key);
                    if (removed) stack.remove(type);
                    else set(stack, type, decodeComponent(ops, type, e.getValue()));
                }
            }
            return DataResult.success(stack);
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Bad item stack: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> void set(ItemStack stack, DataComponentType<V> type, Object value) {
        stack.set(type, (V) value);
    }

    // ---- components to data

    private static <T> T encodeComponent(DynamicOps<T> ops, DataComponentType<?> type, Object v) {
        if (v instanceof Integer i) return ops.createInt(i);
        if (v instanceof Boolean b) return ops.createBoolean(b);
        if (v instanceof Component c) return encodeText(ops, c);
        if (v instanceof ItemLore lore) return ops.createList(lore.lines().stream().map(c -> encodeText(ops, c)));
        if (v instanceof CustomData cd) return encodeTag(ops, cd.copyTag());
        if (v instanceof ItemEnchantments ench) {
            Map<T, T> m = new LinkedHashMap<>();
            for (Map.Entry<Holder<Enchantment>, Integer> e : ench.entrySet()) {
                m.put(ops.createString(key(e.getKey())), ops.createInt(e.getValue()));
            }
            return ops.createMap(m);
        }
        if (v instanceof PotionContents pc) {
            Map<T, T> m = new LinkedHashMap<>();
            pc.potion().ifPresent(p -> m.put(ops.createString("potion"), ops.createString(key(p))));
            if (!pc.customEffects().isEmpty()) {
                m.put(ops.createString("custom_effects"), ops.createList(pc.customEffects().stream().map(e -> {
                    Map<T, T> em = new LinkedHashMap<>();
                    em.put(ops.createString("id"), ops.createString(key(e.getEffect())));
                    em.put(ops.createString("amplifier"), ops.createInt(e.getAmplifier()));
                    em.put(ops.createString("duration"), ops.createInt(e.getDuration()));
                    return ops.createMap(em);
                })));
            }
            return ops.createMap(m);
        }
        // A container is written as a plain list with {} for an empty slot; the game's codec
        // writes a list of entries that each hold a slot index and an item.
        if (v instanceof ItemContainerContents box) return ops.createList(box.items().stream().map(s -> encodeSlot(ops, s)));
        if (v instanceof ChargedProjectiles cp) return ops.createList(cp.items().stream().map(s -> encodeSlot(ops, s)));
        if (v instanceof ResolvableProfile rp) {
            Map<T, T> m = new LinkedHashMap<>();
            GameProfile g = rp.partialProfile();
            if (g.name() != null) m.put(ops.createString("name"), ops.createString(g.name()));
            if (g.id() != null) m.put(ops.createString("id"), ops.createString(g.id().toString()));
            return ops.createMap(m);
        }
        if (v instanceof InstrumentComponent ic) return ops.createString(key(ic.instrument()));
        return null;
    }

    private static <T> T encodeSlot(DynamicOps<T> ops, ItemStack s) {
        return s.isEmpty() ? ops.createMap(Map.of()) : INSTANCE.encodeStart(ops, s).result().orElse(ops.createMap(Map.of()));
    }

    /** Text is kept as its plain string; italic false is kept as a flag (menus turn italics off). */
    private static <T> T encodeText(DynamicOps<T> ops, Component c) {
        // Colour, bold, click events and every style field but italic are dropped, and siblings
        // are flattened into one plain string; the game's text codec keeps the full style and the
        // "extra" list.
        if (!Boolean.FALSE.equals(c.getStyle().italic()) && c.getSiblings().isEmpty()) return ops.createString(c.getString());
        Map<T, T> m = new LinkedHashMap<>();
        m.put(ops.createString("text"), ops.createString(c.getString()));
        if (Boolean.FALSE.equals(c.getStyle().italic())) m.put(ops.createString("italic"), ops.createBoolean(false));
        return ops.createMap(m);
    }

    private static <T> T encodeTag(DynamicOps<T> ops, CompoundTag tag) {
        Map<T, T> m = new LinkedHashMap<>();
        for (String k : tag.keySet()) {
            Object v = tag.get(k);
            T val;
            if (v instanceof CompoundTag c) val = encodeTag(ops, c);
            else if (v instanceof String s) val = ops.createString(s);
            else if (v instanceof Boolean b) val = ops.createBoolean(b);
            else val = ops.createNumeric((Number) v);
            m.put(ops.createString(k), val);
        }
        return ops.createMap(m);
    }

    private static <V> String key(Holder<V> h) {
        return h.unwrapKey().map(k -> k.identifier().toString()).orElseThrow(() -> new IllegalStateException("Unregistered value"));
    }

    // ---- data to components

    private static <T> Object decodeComponent(DynamicOps<T> ops, DataComponentType<?> type, T v) {
        if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME) return decodeText(ops, v);
        if (type == DataComponents.LORE) return new ItemLore(list(ops, v).stream().map(t -> decodeText(ops, t)).toList());
        if (type == DataComponents.CUSTOM_DATA) return CustomData.of(decodeTag(ops, v));
        if (type == DataComponents.ENCHANTMENTS || type == DataComponents.STORED_ENCHANTMENTS) {
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (Map.Entry<String, T> e : strings(ops, v).entrySet()) {
                m.set(holder(BuiltInRegistries.ENCHANTMENT, e.getKey()), num(ops, e.getValue()).intValue());
            }
            return m.toImmutable();
        }
        if (type == DataComponents.POTION_CONTENTS) {
            Map<String, T> m = ops.getStringValue(v).result().isPresent() ? Map.of("potion", v) : strings(ops, v);
            Optional<Holder<Potion>> potion = m.containsKey("potion")
                    ? Optional.of(holder(BuiltInRegistries.POTION, str(ops, m.get("potion")))) : Optional.empty();
            List<MobEffectInstance> effects = new ArrayList<>();
            if (m.containsKey("custom_effects")) {
                for (T e : list(ops, m.get("custom_effects"))) {
                    Map<String, T> em = strings(ops, e);
                    Holder<MobEffect> eff = holder(BuiltInRegistries.MOB_EFFECT, str(ops, em.get("id")));
                    int amp = em.containsKey("amplifier") ? num(ops, em.get("amplifier")).intValue() : 0;
                    int dur = em.containsKey("duration") ? num(ops, em.get("duration")).intValue() : 1;
                    effects.add(new MobEffectInstance(eff, dur, amp));
                }
            }
            return new PotionContents(potion, effects);
        }
        if (type == DataComponents.CONTAINER) return ItemContainerContents.fromItems(slots(ops, v));
        if (type == DataComponents.CHARGED_PROJECTILES) return new ChargedProjectiles(slots(ops, v));
        if (type == DataComponents.PROFILE) {
            Map<String, T> m = strings(ops, v);
            String name = m.containsKey("name") ? str(ops, m.get("name")) : null;
            // A profile with only a name becomes a resolved profile with a UUID made from that
            // name; the game keeps such a profile unresolved and looks the player up later.
            UUID id = m.containsKey("id") ? UUID.fromString(str(ops, m.get("id"))) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
            return ResolvableProfile.createResolved(new GameProfile(id, name));
        }
        if (type == DataComponents.INSTRUMENT) return new InstrumentComponent(holder(BuiltInRegistries.INSTRUMENT, str(ops, v)));
        if (type == DataComponents.UNBREAKABLE) return ops.getBooleanValue(v).result().orElse(true);
        if (type == DataComponents.DAMAGE || type == DataComponents.MAX_DAMAGE || type == DataComponents.MAX_STACK_SIZE) return num(ops, v).intValue();
        // Components outside this list throw here, and parse turns the throw into an error result
        // for the whole stack; the game's codec can load every registered component type.
        throw new IllegalArgumentException("Component " + type + " cannot be loaded");
    }

    private static <T> List<ItemStack> slots(DynamicOps<T> ops, T v) {
        List<ItemStack> out = new ArrayList<>();
        for (T t : list(ops, v)) out.add(strings(ops, t).isEmpty() ? ItemStack.EMPTY : INSTANCE.parse(ops, t).result().orElse(ItemStack.EMPTY));
        return out;
    }

    private static <T> Component decodeText(DynamicOps<T> ops, T v) {
        Optional<String> s = ops.getStringValue(v).result();
        if (s.isPresent()) return Component.literal(s.get());
        Map<String, T> m = strings(ops, v);
        var c = Component.literal(m.containsKey("text") ? str(ops, m.get("text")) : "");
        if (m.containsKey("italic")) c.setStyle(Style.EMPTY.withItalic(ops.getBooleanValue(m.get("italic")).result().orElse(null)));
        return c;
    }

    private static <T> CompoundTag decodeTag(DynamicOps<T> ops, T v) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, T> e : strings(ops, v).entrySet()) {
            T val = e.getValue();
            Optional<Boolean> b = ops.getBooleanValue(val).result();
            Optional<Number> n = ops.getNumberValue(val).result();
            Optional<String> s = ops.getStringValue(val).result();
            // Only booleans, int, double, string and nested compounds are kept, so byte, short,
            // long and float values change type, and a list value falls through to the compound
            // branch and fails as not a map; the game's tag conversion keeps lists.
            if (b.isPresent() && n.isEmpty()) tag.putBoolean(e.getKey(), b.get());
            else if (n.isPresent()) {
                double d = n.get().doubleValue();
                if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE && !n.get().toString().contains(".")) tag.putInt(e.getKey(), (int) d);
                else tag.putDouble(e.getKey(), d);
            } else if (s.isPresent()) tag.putString(e.getKey(), s.get());
            else tag.put(e.getKey(), decodeTag(ops, val));
        }
        return tag;
    }

    private static <V> Holder<V> holder(Registry<V> registry, String id) {
        Identifier key = Identifier.tryParse(id);
        return registry.get(key == null ? Identifier.withDefaultNamespace("missing") : key)
                .<Holder<V>>map(h -> h).orElseThrow(() -> new IllegalArgumentException("Unknown id " + id));
    }

    private static <T> Map<String, T> strings(DynamicOps<T> ops, T v) {
        Map<T, T> raw = ops.getMapValues(v).result().orElseThrow(() -> new IllegalArgumentException("Not a map: " + v));
        Map<String, T> out = new LinkedHashMap<>();
        raw.forEach((k, val) -> out.put(str(ops, k), val));
        return out;
    }

    private static <T> List<T> list(DynamicOps<T> ops, T v) {
        return ops.getStream(v).result().orElseThrow(() -> new IllegalArgumentException("Not a list: " + v)).toList();
    }

    private static <T> String str(DynamicOps<T> ops, T v) {
        return ops.getStringValue(v).result().orElseThrow(() -> new IllegalArgumentException("Not a string: " + v));
    }

    private static <T> Number num(DynamicOps<T> ops, T v) {
        return ops.getNumberValue(v).result().orElseThrow(() -> new IllegalArgumentException("Not a number: " + v));
    }
}
