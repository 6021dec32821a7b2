/*
 * Finds cobwebs and shears in the first 36 inventory slots, moves them into the hotbar, and places
 * webs by simulating a right-click on a solid face beside an air cell. equipWeb only stages the
 * stack, so a caller must select the returned hotbar slot before placeAt, which refuses unless the
 * main hand holds cobweb. lookAt aims body and head at a block centre. equipWebCutter prefers
 * shears, then the highest-scoring sword, and pushes the equipment change out at once.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.ai.ItemEvaluator;

/** Cobweb placing and web-cutting helpers for bots. */
public final class WebPlacer {
    private WebPlacer() {}

    /** Faces tried as the support to click: the floor first, then walls, then the ceiling. */
    private static final Direction[] SUPPORTS = {
        Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP
    };

    public static boolean hasWeb(ServerPlayer bot) {
        return find(bot.getInventory(), Items.COBWEB) >= 0;
    }

    public static boolean hasShears(ServerPlayer bot) {
        return find(bot.getInventory(), Items.SHEARS) >= 0;
    }

    /**
     * Brings a cobweb stack into the hotbar and returns its hotbar index, or -1 when the bot has
     * none. The selected slot is left as it was; callers select the returned index themselves.
     */
    public static int equipWeb(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int slot = find(inv, Items.COBWEB);
        // Whatever index moveToHotbarSafe returns is passed straight through as the hotbar index.
        return slot < 0 ? -1 : InventoryUtils.moveToHotbarSafe(inv, slot);
    }

    /** Turns the bot to face the centre of {@code pos}. */
    public static void lookAt(ServerPlayer bot, BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        Vec3 c = Vec3.atCenterOf(pos);
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.x, c.y, c.z);
        bot.setYRot(a[0]);
        bot.setXRot(a[1]);
        // The head yaw is set with the body yaw so that both face the target.
        bot.yHeadRot = a[0];
    }

    /**
     * Places the main-hand cobweb into the air cell {@code pos} by clicking the face of a solid
     * neighbour that borders it. Returns true if a cobweb now stands there.
     */
    public static boolean placeAt(ServerPlayer bot, BlockPos pos) {
        Level level = bot.level();
        ItemStack web = bot.getMainHandItem();
        // Fails without using the item when the hand holds no cobweb or the cell is occupied, and
        // an existing web counts as occupied.
        if (!web.is(Items.COBWEB) || !level.getBlockState(pos).isAir()) return false;
        for (Direction d : SUPPORTS) {
            BlockPos support = pos.relative(d, 1);
            // Neighbours with an empty collision shape, such as air, grass or another web, can't
            // be clicked against, so the next direction is tried.
            if (level.getBlockState(support).getCollisionShape(level, support).isEmpty()) continue;
            // The middle of the shared face.
            Vec3 hitVec = Vec3.atCenterOf(pos).add(Vec3.atCenterOf(support)).scale(0.5);
            // The clicked face is the side of the support that looks toward pos. Only the first
            // solid support is clicked; if that click leaves no web, the method returns false
            // without trying other faces.
            bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND,
                new BlockHitResult(hitVec, d.getOpposite(), support, false));
            bot.swing(InteractionHand.MAIN_HAND);
            return level.getBlockState(pos).is(Blocks.COBWEB);
        }
        return false;
    }

    /** Selects shears, or failing that the best sword, for cutting webs. Leaves the hand as is if neither. */
    public static void equipWebCutter(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int slot = find(inv, Items.SHEARS);
        if (slot < 0) {
            // The first sword found is taken whatever its score, because slot is still negative.
            // Later swords replace it only with a strictly higher score, so on a tie the earliest
            // slot wins.
            double best = 0;
            for (int i = 0; i < 36; i++) {
                ItemStack s = inv.getItem(i);
                if (!s.is(ItemTags.SWORDS)) continue;
                double score = ItemEvaluator.scoreWeapon(s);
                if (slot < 0 || score > best) { slot = i; best = score; }
            }
        }
        if (slot < 0) return;
        // Selects the hotbar slot the stack ended up in, then syncs so the change is sent out this
        // tick.
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        EquipmentSync.syncNow(bot);
    }

    /** First slot (hotbar, then main inventory) holding {@code item}, or -1. */
    private static int find(Inventory inv, Item item) {
        // Armour and offhand slots lie past index 35 and are never searched.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }
}
