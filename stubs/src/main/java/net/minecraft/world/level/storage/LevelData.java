// Stand-in for the Paper/Minecraft host (not the real server): a level's stored settings; here the respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    /** Where players respawn. */
    record RespawnData(BlockPos pos) {
    }
}
