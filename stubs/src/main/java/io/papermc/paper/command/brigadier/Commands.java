// Stand-in for the Paper/Minecraft host (not the real server): the command registrar: puts a plugin's Brigadier nodes into the server's dispatcher.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final String namespace;

    /** {@code namespace}: the registering plugin's name, lower-cased into the "namespace:label" forms. */
    public Commands(CommandDispatcher<CommandSourceStack> dispatcher, String namespace) {
        this.dispatcher = dispatcher;
        this.namespace = namespace.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Adds the node under its own name and each alias, each also as "namespace:label"; the extra
     * labels are copies sharing the node's children and action. Returns the labels added.
     * {@code description} is only help text.
     */
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        // The description is discarded here, while Paper uses it as the command's help text.
        List<String> names = new ArrayList<>();
        names.add(node.getLiteral());
        names.addAll(aliases);
        Set<String> labels = new LinkedHashSet<>();
        for (String name : names) {
            for (String label : List.of(name, namespace + ":" + name)) {
                dispatcher.getRoot().addChild(label.equals(node.getLiteral()) ? node : relabel(node, label));
                labels.add(label);
            }
        }
        return labels;
    }

    private static LiteralCommandNode<CommandSourceStack> relabel(LiteralCommandNode<CommandSourceStack> node, String label) {
        LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(label, node.getCommand(), node.getRequirement());
        for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.addChild(child);
        return copy;
    }
}
