// Stand-in for the Paper/Minecraft host (not the real server): a player clicked the air or a block, with an item or empty-handed; the item's use can be denied.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useItemInHand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        // Bukkit starts this at DEFAULT even with an empty hand; this stub starts it at DENY then.
        this.useItemInHand = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseItemInHand(Result use) { this.useItemInHand = use; }
}
