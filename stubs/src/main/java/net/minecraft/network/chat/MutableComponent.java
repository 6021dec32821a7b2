// Stand-in for the Paper/Minecraft host (not the real server): a chat text that can be styled and extended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override public String getContents() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    /** Returns the plain Component type, as the callers use it (assigned to Component lists). */
    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... fs) {
        this.style = style.applyFormats(fs);
        return this;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    /**
     * The style is left out of the hash, unlike Minecraft, whose hash covers the style as well;
     * texts that differ only in style get the same hash here.
     */
    @Override public int hashCode() { return text.hashCode() * 31 + siblings.hashCode(); }

    @Override public String toString() { return getString(); }
}
