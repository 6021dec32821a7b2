// Stand-in for the Paper/Minecraft host (not the real server): reads an item argument as vanilla /give takes it, e.g. potion[custom_data={kit:"pvp",n:2}] or goat_horn[instrument="sing_goat_horn"].
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.InstrumentComponent;

/** Only the custom_data and instrument components; its SNBT holds strings, numbers (b/s/l/f/d suffixes), booleans, compounds and lists. */
final class Snbt {
    private final String s;
    private int i;

    private Snbt(String s, int i) {
        this.s = s;
        this.i = i;
    }

    /** Where the item argument at the start of {@code args} ends: the first space outside brackets and quotes. */
    static int itemEnd(String args) {
        int depth = 0;
        char quote = 0;
        for (int k = 0; k < args.length(); k++) {
            char c = args.charAt(k);
            if (quote != 0) {
                if (c == '\\') k++;
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (Character.isWhitespace(c) && depth == 0) return k;
        }
        return args.length();
    }

    static ItemStack item(String spec, int count) {
        int open = spec.indexOf('[');
        String id = open < 0 ? spec : spec.substring(0, open);
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        if (item == null) throw new IllegalArgumentException("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(item, count);
        if (open < 0) return stack;
        Snbt r = new Snbt(spec, open + 1);
        r.skip();
        while (!r.eat(']')) {
            String component = r.key(true);
            r.expect('=');
            if (component.equals("instrument") || component.equals("minecraft:instrument")) {
                // a goat horn's sound, e.g. instrument="minecraft:sing_goat_horn"
                Identifier horn = r.value() instanceof String name ? Identifier.tryParse(name) : null;
                stack.set(DataComponents.INSTRUMENT, new InstrumentComponent(Optional.ofNullable(horn)
                        .flatMap(BuiltInRegistries.INSTRUMENT::get).orElseThrow(() -> r.error("Unknown instrument"))));
            } else if (!component.equals("custom_data") && !component.equals("minecraft:custom_data")) {
                throw new IllegalArgumentException("Unsupported item component '" + component + "'");
            } else if (r.value() instanceof CompoundTag tag) {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            } else {
                throw r.error("custom_data takes a compound");
            }
            if (!r.eat(',') && r.peek() != ']') throw r.error("Expected ',' or ']'");
        }
        if (r.i != spec.length()) throw r.error("Unexpected text after the components");
        return stack;
    }

    private Object value() {
        skip();
        if (eat('{')) {
            CompoundTag tag = new CompoundTag();
            while (!eat('}')) {
                String key = key(false);
                expect(':');
                put(tag, key, value());
                if (!eat(',') && peek() != '}') throw error("Expected ',' or '}'");
            }
            return tag;
        }
        if (eat('[')) {
            List<Object> list = new ArrayList<>();
            while (!eat(']')) {
                list.add(value());
                if (!eat(',') && peek() != ']') throw error("Expected ',' or ']'");
            }
            return list;
        }
        if (peek() == '"' || peek() == '\'') return quoted();
        String word = word(false);
        if (word.isEmpty()) throw error("Expected a value");
        if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String num = word.substring(0, word.length() - 1);
            return switch (suffix) {
                case 'b', 's' -> Integer.valueOf(num);
                case 'l' -> Long.valueOf(num);
                case 'f' -> Float.valueOf(num);
                case 'd' -> Double.valueOf(num);
                default -> word.matches("[-+]?\\d+") ? (Object) Integer.valueOf(word) : (Object) Double.valueOf(word);
            };
        } catch (NumberFormatException e) {
            return word;
        }
    }

    private static void put(CompoundTag tag, String key, Object v) {
        switch (v) {
            case String x -> tag.putString(key, x);
            case Integer x -> tag.putInt(key, x);
            case Long x -> tag.putLong(key, x);
            case Float x -> tag.putFloat(key, x);
            case Double x -> tag.putDouble(key, x);
            case Boolean x -> tag.putBoolean(key, x);
            case CompoundTag x -> tag.put(key, x);
            default -> throw new IllegalArgumentException("Lists are not supported in custom_data here (key " + key + ")");
        }
    }

    private String key(boolean colon) {
        skip();
        String key = peek() == '"' || peek() == '\'' ? quoted() : word(colon);
        if (key.isEmpty()) throw error("Expected a key");
        return key;
    }

    /** An unquoted word; {@code colon}: ':' may be part of it, as in the id {@code minecraft:custom_data}. */
    private String word(boolean colon) {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0 || colon && s.charAt(i) == ':')) i++;
        String w = s.substring(start, i);
        skip();
        return w;
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder sb = new StringBuilder();
        while (i < s.length() && s.charAt(i) != q) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) c = s.charAt(i++);
            sb.append(c);
        }
        if (i >= s.length()) throw error("Unclosed string");
        i++;
        skip();
        return sb.toString();
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        skip();
        return i < s.length() ? s.charAt(i) : 0;
    }

    private boolean eat(char c) {
        if (peek() != c) {
            if (i >= s.length()) throw error("Unexpected end");
            return false;
        }
        i++;
        skip();
        return true;
    }

    private void expect(char c) {
        if (!eat(c)) throw error("Expected '" + c + "'");
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at position " + i + " of " + s);
    }
}
