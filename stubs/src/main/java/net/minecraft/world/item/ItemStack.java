// Stand-in for the Paper/Minecraft host (not the real server): an item, a count and data components (item defaults plus this stack's changes).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    /** Marks a default component that this stack has removed. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = ItemStackCodec.INSTANCE;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new IdentityHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int n) { if (this != EMPTY) count = n; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { setCount(count - n); }

    /** Takes n items off into a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag); }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        if (patch.containsKey(type)) {
            Object v = patch.get(type);
            return v == REMOVED ? null : (T) v;
        }
        return (T) item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (value == null) remove(type);
        else if (Objects.equals(value, item.defaultComponent(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.hasDefault(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    /** The components this stack changed from its item's defaults (a removed one maps to null). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        Map<DataComponentType<?>, Object> out = new IdentityHashMap<>();
        patch.forEach((k, v) -> out.put(k, v == REMOVED ? null : v));
        return out;
    }

    // ---- names, stacking, damage, enchantments

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component named = get(DataComponents.ITEM_NAME);
        return named != null ? named : Component.literal(getItem().getName());
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }

    /** Wears the item by n points (fewer with Unbreaking); breaks it at full damage. */
    public void hurtAndBreak(int n, LivingEntity owner, EquipmentSlot slot) {
        if (!isDamageableItem() || n <= 0) return;
        if (owner instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().instabuild) return;
        int unbreaking = getEnchantments().getLevel(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING);
        int applied = 0;
        // Every damageable item gets the 1-in-(level+1) chance to skip a point here; in the game,
        // Unbreaking protects armor less than tools.
        for (int i = 0; i < n; i++) if (unbreaking <= 0 || owner.getRandom().nextInt(unbreaking + 1) == 0) applied++;
        // This stub fires no item-damage event before adding wear, only the break event below;
        // Paper lets plugins change or cancel the wear through such an event first.
        int d = getDamageValue() + applied;
        if (d >= getMaxDamage()) {
            Item broken = getItem();
            ItemStack brokenCopy = copyWithCount(1);
            shrink(1);
            if (owner instanceof net.minecraft.world.entity.player.Player p) org.bukkit.craftbukkit.event.CraftEventFactory.callItemBreak(p, brokenCopy);
            setDamageValue(0);
            if (owner != null) owner.onEquippedItemBroken(broken, slot);
        } else {
            setDamageValue(d);
        }
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }

    /** How fast this item breaks a block (1 when it is not the block's tool). */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return Item.toolSpeed(this, state.getBlock());
    }

    /** Right-click with this stack in the air. */
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // The cooldown check sits in this method in the stub; in the game, ItemStack.use does not
        // check cooldowns and the server's item-use handling checks them before calling it.
        if (player.getCooldowns().isOnCooldown(this)) return net.minecraft.world.InteractionResult.PASS;
        return ItemUse.use(level, player, hand);
    }

    /** Eats or drinks this stack at once; returns what is left. */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity user) {
        return ItemUse.finish(this, level, user);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        if (a.item != b.item || a.patch.size() != b.patch.size()) return false;
        for (Map.Entry<DataComponentType<?>, Object> e : a.patch.entrySet()) {
            if (!b.patch.containsKey(e.getKey()) || !Objects.equals(e.getValue(), b.patch.get(e.getKey()))) return false;
        }
        return true;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
