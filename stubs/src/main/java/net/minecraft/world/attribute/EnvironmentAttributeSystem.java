// Stand-in for the Paper/Minecraft host (not the real server): the environment attribute values of one level.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public <T> void set(EnvironmentAttribute<T> attribute, T value) { values.put(attribute, value); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        // pos is ignored in this stub, so one value per attribute holds for the whole level.
        Object v = values.get(attribute);
        return v == null ? attribute.defaultValue() : (T) v;
    }
}
