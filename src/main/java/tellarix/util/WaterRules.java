package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

/**
 * Water rules read from the level's environment attributes instead of hard-coded dimensions.
 */
public final class WaterRules {
    private WaterRules() {}

    /**
     * True when water evaporates at the given position.
     */
    public static boolean evaporates(Level level, BlockPos pos) {
        // Boolean.TRUE.equals makes a null attribute value count as false.
        return Boolean.TRUE.equals(level.environmentAttributes()
                .getValue(EnvironmentAttributes.WATER_EVAPORATES, pos));
    }
}
