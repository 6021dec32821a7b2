// Stand-in for the Paper/Minecraft host (not the real server): converts Adventure text to the server's own text.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;

public final class PaperAdventure {
    private PaperAdventure() {}

    /** The plain text of the component and its children (a translatable part gives its fallback or key). */
    public static net.minecraft.network.chat.Component asVanilla(Component component) {
        if (component == null) return null;
        StringBuilder text = new StringBuilder();
        append(component, text);
        // All styling, click and hover events and translation arguments are dropped here, unlike
        // Paper, which converts the whole component tree.
        return net.minecraft.network.chat.Component.literal(text.toString());
    }

    private static void append(Component component, StringBuilder text) {
        if (component instanceof TextComponent t) {
            text.append(t.content());
        } else if (component instanceof TranslatableComponent t) {
            text.append(t.fallback() != null ? t.fallback() : t.key());
        }
        for (Component child : component.children()) append(child, text);
    }
}
