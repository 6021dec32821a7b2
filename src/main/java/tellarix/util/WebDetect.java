/*
 * Scans every block cell that a player's bounding box overlaps for a cobweb, lowest layer first.
 * touchingWeb is only a null check on the position that firstWeb returns.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Finds cobwebs touching a bot's hitbox. */
public final class WebDetect {
    private WebDetect() {}

    public static boolean touchingWeb(ServerPlayer bot) {
        return firstWeb(bot) != null;
    }

    /** A cobweb block the bot's bounding box overlaps, feet first, or null. */
    public static BlockPos firstWeb(ServerPlayer bot) {
        Level level = bot.level();
        AABB box = bot.getBoundingBox();
        // Shrunk a hair so a box resting exactly on a block face doesn't count the cell beyond it.
        double e = 1.0E-5;
        // Example: with minY 64.0 and maxY 65.8, y runs from floor(64.00001)=64 to
        // floor(65.79999)=65. With maxY exactly 66.0 the top stays at 65, not 66. Because y is the
        // outer loop, a web at the feet is returned before one at head height.
        for (int y = Mth.floor(box.minY + e); y <= Mth.floor(box.maxY - e); y++) {
            for (int x = Mth.floor(box.minX + e); x <= Mth.floor(box.maxX - e); x++) {
                for (int z = Mth.floor(box.minZ + e); z <= Mth.floor(box.maxZ - e); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).is(Blocks.COBWEB)) return p;
                }
            }
        }
        return null;
    }
}
