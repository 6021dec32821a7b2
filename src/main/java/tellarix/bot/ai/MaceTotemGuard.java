/*
 * Reads the dive that MaceDiveForecast kept for this tick, so that forecast should be updated
 * first. tick() raises the guard when a mace dive is both close and lethal and the offhand holds
 * no totem. It records the hotbar slot in use, selects a totem and holds it until eight ticks pass
 * with no lethal dive or eighty ticks pass in all. release() then selects the recorded slot again.
 * reassert() lets the caller put the totem back after another behaviour has changed the held item
 * while the guard is up.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Mace totem (setting {@code macetotem}): when a forecast mace dive would kill the bot and its
 * offhand holds no totem, a totem goes into the main hand until the diver has landed. The
 * previous hotbar selection comes back afterwards.
 */
public final class MaceTotemGuard {

    /** The totem goes up this many ticks before the forecast impact. */
    private static final int LEAD_TICKS = 12;
    /** Held this long after the dive was last forecast (the hit lands just after the fall). */
    private static final int AFTER_TICKS = 8;
    /** Never held longer than this. */
    private static final int MAX_HOLD_TICKS = 80;
    /** Mace smash damage: 6 base, x1.5 for the falling crit, plus the fall bonus. */
    private static final double MACE_BASE = 6.0 * 1.5;

    private final ServerPlayer bot;
    private final String botName;
    private final MaceDiveForecast forecast;

    /**
     * While true, tick() keeps returning true and reassert() acts.
     */
    private boolean up = false;
    /**
     * upSince and lastThreatTick are in the caller's tick-count units, the same ones passed to
     * tick().
     */
    private int upSince;
    private int lastThreatTick;
    /**
     * -1 means no slot is recorded; release() restores only a real slot.
     */
    private int prevSlot = -1;

    public MaceTotemGuard(ServerPlayer bot, String botName, MaceDiveForecast forecast) {
        this.bot = bot;
        this.botName = botName;
        this.forecast = forecast;
    }

    /** Raise, keep or drop the guard for this tick; true while the totem is up. */
    public boolean tick(int tickCount) {
        // A totem already in the offhand needs nothing.
        if (!EffectiveSettings.of(botName).maceTotem() || bot.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            // Drops a held guard when the setting is turned off or a totem reaches the offhand
            // mid-hold.
            if (up) release();
            return false;
        }
        MaceDiveForecast.Dive dive = forecast.soonest();
        // Only dives within 12 ticks count, so the totem is not pulled up early for a far-off
        // forecast.
        boolean threat = dive != null && dive.ticks() <= LEAD_TICKS && isLethal(dive);
        if (threat) lastThreatTick = tickCount;
        if (up) {
            // Example: last lethal forecast at tick 100 means the guard drops at tick 109, or
            // sooner if it has been up more than 80 ticks.
            if (tickCount - lastThreatTick > AFTER_TICKS || tickCount - upSince > MAX_HOLD_TICKS) {
                release();
                return false;
            }
            return true;
        }
        if (!threat) return false;
        // Recorded before the totem is selected, since the selection changes the current slot.
        prevSlot = InventoryUtils.selected(bot.getInventory());
        if (!selectTotem()) return false;
        up = true;
        upSince = tickCount;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' totem up against {}'s mace dive ({} ticks out)",
                botName, dive.diver().getScoreboardName(), dive.ticks());
        return true;
    }

    /** Keep the totem in the main hand while the guard is up (another phase may have switched it out). */
    public void reassert() {
        if (up && !bot.getMainHandItem().is(Items.TOTEM_OF_UNDYING)) selectTotem();
    }

    /** Raw mace hit after the bot's armour, against its health with absorption. */
    private boolean isLethal(MaceDiveForecast.Dive dive) {
        // Only a mace on the diver's hotbar counts; a spear-only dive is never lethal here.
        if (!carriesMace(dive.diver().getInventory())) return false;
        double h = dive.drop();
        // Vanilla fall bonus: 4 per block for the first 3, 2 per block to 8, then 1 per block.
        double bonus = h <= 3 ? 4 * h : h <= 8 ? 12 + 2 * (h - 3) : 22 + (h - 8);
        double dmg = MACE_BASE + bonus;
        double armor = bot.getArmorValue();
        double toughness = bot.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // Effective armour: armour minus damage over (2 + toughness/4), capped at 20 and never
        // below a fifth of the armour. Example: armour 20, toughness 8, 25 damage gives 20 - 6.25
        // = 13.75.
        double eff = Math.max(armor * 0.2, Math.min(20.0, armor - dmg / (2.0 + toughness / 4.0)));
        // Each point of effective armour takes off 4%; with 13.75 that leaves 45%, so 25 damage
        // becomes 11.25.
        dmg *= 1.0 - eff / 25.0;
        // Lethal when the reduced hit reaches health plus absorption.
        return dmg >= bot.getHealth() + bot.getAbsorptionAmount();
    }

    /** A mace in hand or one swap away on the hotbar (spear dives are left to the shield). */
    private static boolean carriesMace(Inventory inv) {
        // Slots 0 to 8 are the hotbar.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.MACE)) return true;
        return false;
    }

    /** Select a totem, pulling one into the hotbar if needed. False when the bot has none. */
    private boolean selectTotem() {
        Inventory inv = bot.getInventory();
        // Searches the 36 main inventory slots; the first totem found is moved to a hotbar slot
        // and that slot is selected.
        for (int i = 0; i < 36; i++) {
            if (!inv.getItem(i).is(Items.TOTEM_OF_UNDYING)) continue;
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, i));
            // Pushes the held item out at once, so the hand change is not left for a later sync.
            EquipmentSync.syncNow(bot);
            return true;
        }
        return false;
    }

    private void release() {
        up = false;
        // Switches back only if the totem is still in hand, so a weapon another phase has since
        // selected is not swapped away.
        if (prevSlot >= 0 && bot.getMainHandItem().is(Items.TOTEM_OF_UNDYING)) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
            EquipmentSync.syncNow(bot);
        }
        prevSlot = -1;
    }
}
