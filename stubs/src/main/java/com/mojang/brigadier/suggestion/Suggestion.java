// Stand-in for Mojang's Brigadier library (not the real one): one completion for a span of the line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text, Message tooltip) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** The same completion widened to {@code wider}, padded with the command text around it. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        String text = command.substring(wider.getStart(), range.getStart()) + this.text
                + command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, text, tooltip);
    }
}
