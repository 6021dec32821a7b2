// Stand-in for the Paper/Minecraft host (not the real server): a map of named values (custom item data).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Values are String, Integer, Long, Double, Float, Boolean (stored as a byte-like flag) or CompoundTag. */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> keySet() { return values.keySet(); }
    public boolean contains(String key) { return values.containsKey(key); }

    /** The raw value (String, Number, Boolean or CompoundTag), or null. */
    public Object get(String key) { return values.get(key); }

    public void putString(String key, String v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    /**
     * Keeps a Java Boolean, where the game's tag stores a byte of 1 or 0.
     */
    public void putBoolean(String key, boolean v) { values.put(key, v); }
    public void put(String key, CompoundTag v) { values.put(key, v); }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public String getStringOr(String key, String def) { return getString(key).orElse(def); }

    public CompoundTag copy() {
        CompoundTag t = new CompoundTag();
        values.forEach((k, v) -> t.values.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return t;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            // Numbers print bare, a long 5 as 5 where SNBT writes 5L, and quotes inside strings
            // are not escaped.
            sb.append(k).append(':').append(v instanceof String s ? '"' + s + '"' : String.valueOf(v));
        });
        return sb.append('}').toString();
    }
}
