// Stand-in for the Paper/Minecraft host (not the real server): the console: commands, plus short verbs for what a real server gets from its players.
package standin;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;

/**
 * One line is one entry. Verbs: {@code join <name>}, {@code quit <name>}, {@code op <name>}, {@code as <name> <text>},
 * {@code use <name> [<x> <y> <z>]}, {@code hit <name> <target>}, {@code click <name> <slot> [left|right|shift]},
 * {@code give <name> <item>[<components>] [count]}, {@code wait <ticks>} (see {@link Host}),
 * {@code show <name>}, {@code anvil <name> <text>}, {@code players}, {@code stop}. Any other line is a console command.
 */
final class Console {
    private final Host host;
    private final MinecraftServer server;
    private final BukkitServer bukkit;
    private final PluginManager events;

    Console(Host host, MinecraftServer server, BukkitServer bukkit) {
        this.host = host;
        this.server = server;
        this.bukkit = bukkit;
        this.events = bukkit.getPluginManager();
    }

    void handle(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+", 3);
        try {
            switch (w[0]) {
                case "join" -> join(only(w));
                case "quit" -> quit(player(only(w)));
                case "as" -> chat(player(arg(w, 1)), arg(w, 2));
                case "use" -> use(player(arg(w, 1)), w.length > 2 ? w[2] : null);
                case "hit" -> hit(player(arg(w, 1)), entity(arg(w, 2)));
                case "click" -> click(player(arg(w, 1)), arg(w, 2));
                case "give" -> give(player(arg(w, 1)), arg(w, 2));
                case "op" -> op(player(only(w)));
                case "show" -> show(player(only(w)));
                case "anvil" -> anvil(player(arg(w, 1)), arg(w, 2));
                case "players" -> players();
                case "stop" -> host.stop();
                case "wait" -> throw new IllegalArgumentException("Usage: wait <ticks> (a whole number below a billion)");
                default -> command(line);
            }
        } catch (IllegalArgumentException e) {
            host.print(e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            host.print("Error running '" + line + "': " + Host.trace(e));
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("Missing argument: " + usage(w[0]));
        return w[i];
    }

    /** The one name a verb takes. */
    private static String only(String[] w) {
        if (w.length > 2) throw new IllegalArgumentException("Too many arguments: " + usage(w[0]));
        return arg(w, 1);
    }

    private static String usage(String verb) {
        return switch (verb) {
            case "join", "quit", "op", "show" -> verb + " <name>";
            case "use" -> "use <name> [<x> <y> <z>]";
            case "as", "anvil" -> verb + " <name> <text>";
            case "hit" -> "hit <name> <target>";
            case "click" -> "click <name> <slot> [left|right|shift]";
            default -> "give <name> <item>[<components>] [count]";
        };
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    /** A player by name, else the first live entity of the overworld whose name matches (ignoring case). */
    private Entity entity(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p != null) return p;
        for (Entity e : server.overworld().getAllEntities()) {
            if (e.isAlive() && e.getName().getString().equalsIgnoreCase(name)) return e;
        }
        throw new IllegalArgumentException("No entity named " + name);
    }

    private void command(String line) {
        ServerCommandEvent event = new ServerCommandEvent(bukkit.getConsoleSender(), line);
        events.callEvent(event);
        // The rewritten line always runs: unlike Paper's, this ServerCommandEvent cannot be
        // cancelled to stop it.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), event.getCommand());
    }

    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        // the offline-mode id, so the same name is the same player after a restart
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        // fires PlayerJoinEvent
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(profile, false));
        host.print(name + " joined the game");
    }

    private void quit(ServerPlayer player) {
        server.getPlayerList().remove(player);  // fires PlayerQuitEvent
        host.print(player.getName().getString() + " left the game");
    }

    /** A chat line; one starting with '/' is a command, which listeners may rewrite first. */
    private void chat(ServerPlayer player, String text) {
        if (!text.startsWith("/")) {
            // A plain line fires no chat event, unlike Paper, where listeners get AsyncChatEvent
            // first and may change or cancel it.
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text), false);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player.getBukkitEntity(), text);
        events.callEvent(event);
        // There is no cancelling here; on Paper a cancelled PlayerCommandPreprocessEvent keeps the
        // command from running.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), event.getMessage());
    }

    /**
     * Right-click with the held item, in the air or on the top face of the block at {@code x y z}
     * (a chest opens, a block item is placed on it); unless a listener denies the item's use.
     */
    private void use(ServerPlayer player, String at) {
        ItemStack held = player.getMainHandItem();
        BlockPos pos = at == null ? null : blockPos(at);
        PlayerInteractEvent event = new PlayerInteractEvent(player.getBukkitEntity(), pos == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                held.isEmpty() ? null : CraftItemStack.asBukkitCopy(held), pos == null ? null : new CraftBlock(player.level(), pos), EquipmentSlot.HAND);
        events.callEvent(event);
        // The emptiness test is needed because this stub's event starts at DENY for an empty hand;
        // only the item result is read, whereas Paper also honours a denied useInteractedBlock.
        if (event.useItemInHand() == Event.Result.DENY && !held.isEmpty()) {
            host.print("The use of " + itemName(held) + " was denied");
            return;
        }
        if (pos != null) player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        else if (!held.isEmpty()) player.gameMode.useItem(player, player.level(), held, InteractionHand.MAIN_HAND);
    }

    private static BlockPos blockPos(String xyz) {
        String[] a = xyz.trim().split("\\s+");
        if (a.length != 3) throw new IllegalArgumentException("Usage: " + usage("use"));
        try {
            return new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a block position: " + xyz);
        }
    }

    private void hit(ServerPlayer player, Entity target) {
        boolean willAttack = target != player && target.isAlive();
        PrePlayerAttackEntityEvent event = new PrePlayerAttackEntityEvent(player.getBukkitEntity(), target.getBukkitEntity(), willAttack);
        events.callEvent(event);
        if (event.isCancelled()) {
            host.print("The attack on " + target.getName().getString() + " was cancelled");
            return;
        }
        player.attack(target);
    }

    private void click(ServerPlayer player, String args) {
        String[] a = args.split("\\s+");
        AbstractContainerMenu menu = player.containerMenu;
        int slot;
        try {
            slot = Integer.parseInt(a[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a slot number: " + a[0]);
        }
        if (slot < 0 || slot >= menu.slots.size()) throw new IllegalArgumentException("No slot " + slot + " in the open menu");
        if (a.length > 2) throw new IllegalArgumentException("Too many arguments: " + usage("click"));
        String kind = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "left";
        switch (kind) {
            case "left" -> menu.clicked(slot, 0, ContainerInput.PICKUP, player);
            case "right" -> menu.clicked(slot, 1, ContainerInput.PICKUP, player);
            case "shift" -> menu.clicked(slot, 0, ContainerInput.QUICK_MOVE, player);
            default -> throw new IllegalArgumentException("Click left, right or shift, not " + kind);
        }
    }

    private void give(ServerPlayer player, String args) {
        int end = Snbt.itemEnd(args);
        String rest = args.substring(end).trim();
        int count;
        try {
            count = rest.isEmpty() ? 1 : Integer.parseInt(rest);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a count: " + rest);
        }
        if (count < 1) throw new IllegalArgumentException("The count must be 1 or more, not " + count);
        ItemStack stack = Snbt.item(args.substring(0, end), count);
        String given = "Gave " + count + " " + itemName(stack) + " to " + player.getName().getString();
        // What does not fit is not dropped at the player, unlike the vanilla give command, which
        // drops the rest.
        player.getInventory().add(stack);
        host.print(given);
    }

    /** What the player sees: the open menu's title and each slot that holds something, with its name and lore. */
    private void show(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) throw new IllegalArgumentException(player.getName().getString() + " has no menu open");
        host.print(ChatFormatting.stripFormatting(menu.getTitle().getString()));
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty()) continue;
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            host.print(i + ": " + stack.getCount() + " " + itemName(stack) + (name == null ? "" : " \"" + ChatFormatting.stripFormatting(name.getString()) + "\""));
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) for (Component l : lore.lines()) host.print("    " + ChatFormatting.stripFormatting(l.getString()));
        }
    }

    /** Types the text into the name field of the anvil the player has open. */
    private void anvil(ServerPlayer player, String text) {
        if (!(player.containerMenu instanceof AnvilMenu anvil)) throw new IllegalArgumentException(player.getName().getString() + " has no anvil open");
        anvil.setItemName(text);
    }

    /** Makes an online player an operator, as the server's op command does. */
    private void op(ServerPlayer player) {
        server.getPlayerList().op(player.getUUID());
        host.print("Made " + player.getName().getString() + " a server operator");
    }

    private void players() {
        var list = server.getPlayerList().getPlayers();
        host.print("There are " + list.size() + " players online");
        for (ServerPlayer p : list) {
            ItemStack held = p.getMainHandItem();
            PlayerTeam team = server.getScoreboard().getPlayersTeam(p.getScoreboardName());
            String prefix = team == null ? "" : ChatFormatting.stripFormatting(team.getPlayerPrefix().getString()).trim();
            host.print(String.format(Locale.ROOT, "%s at %.1f %.1f %.1f, health %.1f, holding %s", p.getName().getString(),
                    p.getX(), p.getY(), p.getZ(), p.getHealth(), held.isEmpty() ? "nothing" : held.getCount() + " " + itemName(held))
                    + (team == null ? "" : ", team " + team.getName()
                        + team.getColor().map(c -> ", colour " + c.name().toLowerCase(Locale.ROOT)).orElse("")
                        + (prefix.isEmpty() ? "" : ", prefix " + prefix)));
        }
    }

    private static String itemName(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
