/*
 * Adds the worn armour scores to the best single weapon-or-mace score and the best single shield
 * score found on a bot, giving one number per bot for team balancing.
 */
package tellarix.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.bot.ai.ArmorEvaluator;
import tellarix.bot.ai.ItemEvaluator;

/** A bot's combat power from its gear, used by {@link TeamTargetBalancer} to even out sides. */
public final class BotCombatScoring {
    private BotCombatScoring() {}

    private static final EquipmentSlot[] ARMOR = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Worn armour scores plus the best melee weapon and the best shield it carries (hotbar,
     * inventory and offhand). Never negative.
     */
    public static double score(ServerPlayer bot) {
        double armour = 0;
        for (EquipmentSlot s : ARMOR) armour += ArmorEvaluator.score(bot.getItemBySlot(s));
        // The offhand seeds the shield score only; a weapon held in the offhand is not counted.
        double weapon = 0, shield = ItemEvaluator.scoreShield(bot.getOffhandItem());
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are the hotbar and the main inventory, so the armour and offhand slots lie
        // outside this range. Each stack counts as whichever of its weapon or mace scores is
        // higher.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            weapon = Math.max(weapon, Math.max(ItemEvaluator.scoreWeapon(st), ItemEvaluator.scoreMace(st)));
            shield = Math.max(shield, ItemEvaluator.scoreShield(st));
        }
        return Math.max(0, armour + weapon + shield);
    }
}
