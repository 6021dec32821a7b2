// Stand-in for the Paper/Minecraft host (not the real server): an item kind: its default components and how it is used.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;

public class Item {
    /** What holding right-click with the item does. */
    public enum UseKind { NONE, EAT, DRINK, BLOCK, BOW, CROSSBOW, SPEAR, TRIDENT, SPYGLASS, HORN, THROW }

    final Map<DataComponentType<?>, Object> components;
    private final UseKind useKind;
    private final int useDuration;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.components = properties.components;
        this.useKind = properties.useKind;
        this.useDuration = properties.useDuration;
        this.craftingRemainder = properties.remainder;
    }

    @SuppressWarnings("unchecked")
    public <T> T defaultComponent(DataComponentType<T> type) { return (T) components.get(type); }

    public boolean hasDefault(DataComponentType<?> type) { return components.containsKey(type); }

    public UseKind useKind() { return useKind; }

    /** Ticks a full use takes (72000 for items held until released). */
    public int getUseDuration(ItemStack stack, LivingEntity user) { return useDuration; }

    /** What is left in the hand after the item is eaten or drunk (bottle, bowl), or null. */
    public Item getCraftingRemainder() { return craftingRemainder; }

    /** Break speed of a tool on a block: tier speed for the right tool, 15 for swords and shears on cobwebs, else 1. */
    public static float toolSpeed(ItemStack tool, Block block) {
        if (tool.isEmpty()) return 1.0f;
        Block.Tool kind = block.preferredTool();
        if (kind == Block.Tool.SWORD) return tool.is(net.minecraft.tags.ItemTags.SWORDS) || tool.is(Items.SHEARS) ? 15.0f : 1.0f;
        boolean match = kind == Block.Tool.PICKAXE && tool.is(net.minecraft.tags.ItemTags.PICKAXES) || kind == Block.Tool.AXE && tool.is(net.minecraft.tags.ItemTags.AXES)
                || kind == Block.Tool.SHOVEL && tool.is(net.minecraft.tags.ItemTags.SHOVELS);
        if (!match) return 1.0f;
        String path = tool.getItem().id().getPath();
        if (path.startsWith("wooden")) return 2.0f;
        if (path.startsWith("stone")) return 4.0f;
        if (path.startsWith("iron")) return 6.0f;
        if (path.startsWith("diamond")) return 8.0f;
        if (path.startsWith("netherite")) return 9.0f;
        if (path.startsWith("golden")) return 12.0f;
        return 1.0f;
    }

    public Identifier id() { return BuiltInRegistries.ITEM.getKey(this); }

    /** English name made from the id, e.g. diamond_sword becomes Diamond Sword. */
    public String getName() {
        Identifier id = id();
        if (id == null) return "?";
        StringBuilder sb = new StringBuilder();
        for (String part : id.getPath().split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    @Override public String toString() {
        Identifier id = id();
        return id == null ? "item?" : id.toString();
    }

    /** Builder for an item's default components and use. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();
        UseKind useKind = UseKind.NONE;
        int useDuration;
        Item remainder;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }

        public Properties durability(int d) {
            component(DataComponents.MAX_DAMAGE, d);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties use(UseKind kind, int ticks) {
            this.useKind = kind;
            this.useDuration = ticks;
            return this;
        }

        public Properties remainder(Item item) {
            this.remainder = item;
            return this;
        }
    }
}
