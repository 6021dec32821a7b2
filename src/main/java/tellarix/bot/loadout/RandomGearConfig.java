/*
 * Holds the lowest and highest armour and sword tier that a random roll may pick, and dresses a
 * bot by rolling each of five equipment slots on its own within that range. Tier rows list their
 * items in the order of SLOTS, so the same index gives both the slot and its item. readFrom and
 * writeTo store the two tiers as JSON by enum name.
 */
package tellarix.bot.loadout;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Random gear for bots (global in {@code BotSettings.randomGearConfig}, chest loot in
 * {@code randomChestLootConfig}, per team in {@code BotTeam.randomGearConfig}): the range of
 * armour and weapon tiers a roll picks from.
 */
public final class RandomGearConfig {

    /** Material tiers, weakest first: helmet, chestplate, leggings, boots and the sword of each. */
    public enum Tier {
        LEATHER(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS, Items.WOODEN_SWORD),
        CHAINMAIL(Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS, Items.STONE_SWORD),
        IRON(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS, Items.IRON_SWORD),
        DIAMOND(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS, Items.DIAMOND_SWORD),
        NETHERITE(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS, Items.NETHERITE_SWORD);

        /** In the order of {@link #SLOTS}. */
        private final Item[] items;

        /**
         * The varargs order has to match SLOTS: helmet, chestplate, leggings, boots, sword.
         */
        Tier(Item... items) { this.items = items; }
    }

    /**
     * Index i here goes with index i of every Tier's items; equip depends on that pairing.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND};

    /** Lowest and highest tier a roll may pick (the team {@code gearconfig}). */
    public Tier minTier = Tier.IRON;
    public Tier maxTier = Tier.DIAMOND;

    /**
     * Tier is an enum, so copying the two fields gives an independent config.
     */
    public RandomGearConfig copy() {
        RandomGearConfig c = new RandomGearConfig();
        c.minTier = minTier;
        c.maxTier = maxTier;
        return c;
    }

    /** Dresses the bot: each armour piece and the sword in hand rolls its own tier in the range. */
    public void equip(ServerPlayer bot) {
        for (int i = 0; i < SLOTS.length; i++) {
            // nextInt's upper bound is exclusive, hence the +1: IRON to DIAMOND gives ordinals 2
            // to 3 inclusive. Each slot rolls on its own, so one bot can wear mixed tiers.
            Tier t = Tier.values()[ThreadLocalRandom.current().nextInt(minTier.ordinal(), maxTier.ordinal() + 1)];
            bot.setItemSlot(SLOTS[i], new ItemStack(t.items[i]));
        }
    }

    public void writeTo(JsonObject json) {
        // Enum names are stored in upper case, as readFrom reads them back.
        json.addProperty("minTier", minTier.name());
        json.addProperty("maxTier", maxTier.name());
    }

    /** Missing keys and unknown tier names keep the current value. */
    public void readFrom(JsonObject json) {
        if (json == null) return;
        minTier = tier(json, "minTier", minTier);
        maxTier = tier(json, "maxTier", maxTier);
    }

    private static Tier tier(JsonObject json, String key, Tier cur) {
        if (!json.has(key)) return cur;
        try {
            // Case-insensitive: "diamond" and "DIAMOND" both map to DIAMOND.
            return Tier.valueOf(json.get(key).getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return cur;
        }
    }
}
