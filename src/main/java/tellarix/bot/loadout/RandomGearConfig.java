package tellarix.bot.loadout;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Random gear for bots (global in {@code BotSettings.randomGearConfig}, chest loot in
 * {@code randomChestLootConfig}, per team in {@code BotTeam.randomGearConfig}): whether gear is
 * rolled, and the range of armour and weapon tiers a roll picks from.
 */
public final class RandomGearConfig {

    /** Material tiers, weakest first. */
    public enum Tier { LEATHER, CHAINMAIL, IRON, DIAMOND, NETHERITE }

    /** Roll random gear (the team {@code gear on|off}). Off by default. */
    public boolean enabled = false;
    /** Lowest and highest tier a roll may pick (the team {@code gearconfig}). */
    public Tier minTier = Tier.IRON;
    public Tier maxTier = Tier.DIAMOND;

    public RandomGearConfig copy() {
        RandomGearConfig c = new RandomGearConfig();
        c.enabled = enabled;
        c.minTier = minTier;
        c.maxTier = maxTier;
        return c;
    }

    public void writeTo(JsonObject json) {
        json.addProperty("enabled", enabled);
        json.addProperty("minTier", minTier.name());
        json.addProperty("maxTier", maxTier.name());
    }

    /** Missing keys and unknown tier names keep the current value. */
    public void readFrom(JsonObject json) {
        if (json == null) return;
        if (json.has("enabled")) enabled = json.get("enabled").getAsBoolean();
        minTier = tier(json, "minTier", minTier);
        maxTier = tier(json, "maxTier", maxTier);
    }

    private static Tier tier(JsonObject json, String key, Tier cur) {
        if (!json.has(key)) return cur;
        try {
            return Tier.valueOf(json.get(key).getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return cur;
        }
    }
}
