// Stand-in for the Paper/Minecraft host (not the real server): fires the plugin events for things that happen in the world.
package org.bukkit.craftbukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.damage.CraftDamageSource;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class CraftEventFactory {
    private CraftEventFactory() {}

    /** Fires an event when a plugin host is running; returns it. */
    private static <E extends Event> E call(E event) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    public static void callJoin(ServerPlayer player) { call(new PlayerJoinEvent(player.getBukkitEntity())); }

    public static void callQuit(ServerPlayer player) { call(new PlayerQuitEvent(player.getBukkitEntity())); }

    public static void callDeath(LivingEntity entity, DamageSource source) {
        call(new EntityDeathEvent((org.bukkit.entity.LivingEntity) entity.getBukkitEntity(), new CraftDamageSource(source)));
    }

    /** A totem is about to save the entity; false if a plugin cancelled it. */
    public static boolean callResurrect(LivingEntity entity, InteractionHand hand) {
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND;
        return !call(new EntityResurrectEvent((org.bukkit.entity.LivingEntity) entity.getBukkitEntity(), slot)).isCancelled();
    }

    /**
     * The damage about to be dealt, as BASE plus negative reductions.
     * The event is kept as the victim's last damage cause.
     */
    public static void callDamage(LivingEntity victim, DamageSource source, Map<EntityDamageEvent.DamageModifier, Double> modifiers) {
        CraftDamageSource src = new CraftDamageSource(source);
        CraftEntity v = victim.getBukkitEntity();
        EntityDamageEvent e = source.getEntity() != null
                ? new EntityDamageByEntityEvent(source.getEntity().getBukkitEntity(), v, src, modifiers)
                : new EntityDamageEvent(v, src, modifiers);
        // Returns nothing, so a listener's cancellation or changed damage never reaches the
        // caller, unlike the game's handler.
        call(e);
        v.setLastDamageCause(e);
    }

    /**
     * An explosion at {@code centre} (an entity's, or a block's when {@code source} is null) is about to
     * destroy {@code blocks}; returns the ones listeners left.
     */
    public static List<BlockPos> callExplode(ServerLevel level, Entity source, BlockPos centre, List<BlockPos> blocks) {
        List<Block> list = new ArrayList<>();
        for (BlockPos pos : blocks) list.add(new CraftBlock(level, pos));
        if (source != null) {
            call(new EntityExplodeEvent(source.getBukkitEntity(), new Location(new CraftWorld(level),
                    source.getX(), source.getY(), source.getZ()), list));
        } else {
            call(new BlockExplodeEvent(new CraftBlock(level, centre), list));
        }
        // Only the block list is read back; a cancelled event still returns its blocks, where the
        // game then breaks none.
        List<BlockPos> out = new ArrayList<>();
        for (Block b : list) out.add(((CraftBlock) b).getPosition());
        return out;
    }

    public static void callItemBreak(Player player, ItemStack broken) {
        call(new PlayerItemBreakEvent(player.getBukkitEntity(), CraftItemStack.asBukkitCopy(broken)));
    }

    /** A player is breaking a block. */
    public static void callBlockBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Returns nothing, so a cancelled BlockBreakEvent cannot stop the break as it does in the
        // game.
        call(new BlockBreakEvent(new CraftBlock(level, pos), player.getBukkitEntity()));
    }

    /** A player placed a block (already in the world). */
    public static void callBlockPlace(Level level, BlockPos pos, Player player) {
        // Fired after placement with no way to report cancellation, where the game undoes a
        // cancelled place; non-server levels fire nothing.
        if (level instanceof ServerLevel sl) call(new BlockPlaceEvent(new CraftBlock(sl, pos), player.getBukkitEntity()));
    }
}
