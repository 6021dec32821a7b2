// Stand-in for the Paper/Minecraft host (not the real server): a player clicked the air or a block, with an item or empty-handed; the block's use and the item's use can each be denied.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.DEFAULT;
        this.useItemInHand = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseItemInHand(Result use) { this.useItemInHand = use; }

    /** Cancelled means the block's use is denied. */
    @Override
    public boolean isCancelled() {
        return useClickedBlock == Result.DENY;
    }

    /** Cancelling denies both uses; un-cancelling leaves both to the server. */
    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Result.DENY : Result.DEFAULT;
        useItemInHand = cancel ? Result.DENY : Result.DEFAULT;
    }
}
