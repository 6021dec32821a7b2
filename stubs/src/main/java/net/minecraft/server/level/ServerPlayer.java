// Stand-in for the Paper/Minecraft host (not the real server): a player on the server: connection, game mode, chat, menus.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;
    /** Paper: whether this player counts for mob spawning. */
    public boolean affectsSpawning = true;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        snapTo(level.getSharedSpawnPos().getX() + 0.5, level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ() + 0.5, 0.0f, 0.0f);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    @Override
    public org.bukkit.craftbukkit.entity.CraftPlayer getBukkitEntity() {
        return super.getBukkitEntity();
    }

    // ---- game mode

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public boolean isAttackable() { return !isSpectator(); }

    // ---- chat

    /** Prints "[name] text" (formatting codes removed) through the server's output. */
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * overlay is ignored and nothing reaches a client, unlike Minecraft, which sends the message
     * to the player's client as chat or as the action bar.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        server.print("[" + getGameProfile().name() + "] " + ChatFormatting.stripFormatting(message.getString()));
    }

    /** This player as a command source (permission 4 when opped, else 0). */
    public CommandSourceStack createCommandSourceStack() {
        // An op always gets level 4 here, while Minecraft uses the op entry's own level, which may
        // be anything from 1 to 4.
        int perm = server.getPlayerList().isOp(getUUID()) ? 4 : 0;
        return new CommandSourceStack(this, position(), level(), perm, server, this);
    }

    // ---- menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        menu.setTitle(provider.getDisplayName());
        containerMenu = menu;
        return OptionalInt.of(id);
    }

    // ---- moving between places

    /** Teleport in a level, through the connection when there is one; the given parts are relative to the current values. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean resetCamera) {
        if (level != level()) {
            level().removePlayerImmediately(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        stopRiding();
        var change = new net.minecraft.world.entity.PositionMoveRotation(new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.world.phys.Vec3.ZERO, yRot, xRot);
        if (connection != null) {
            connection.teleport(change, relative);
            return true;
        }
        var to = net.minecraft.world.entity.PositionMoveRotation.calculateAbsolute(net.minecraft.world.entity.PositionMoveRotation.of(this), change, relative);
        snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
        setDeltaMovement(to.deltaMovement());
        setYHeadRot(to.yRot());
        fallDistance = 0;
        return true;
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = isDead();
        super.die(source);
        if (!wasDead) server.getPlayerList().broadcastDeath(this, source);
    }

    /** Shows crit particles on a target (nobody sees them here). */
    public void crit(net.minecraft.world.entity.Entity target) {}

    /** Throws the selected item: the whole stack or one; false when the hand is empty. */
    public boolean drop(boolean fullStack) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        ItemStack out = getInventory().removeItem(getInventory().getSelectedSlot(), fullStack ? held.getCount() : 1);
        drop(out, false, true);
        return true;
    }

    @Override public String toString() { return "ServerPlayer['" + getGameProfile().name() + "']"; }
}
