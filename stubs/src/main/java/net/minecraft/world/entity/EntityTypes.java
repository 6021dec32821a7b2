// Stand-in for the Paper/Minecraft host (not the real server): the entity kinds.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrownItem;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;

public final class EntityTypes {
    public static final EntityType<ServerPlayer> PLAYER = register("player", null, 0.6f, 1.8f, 1.62f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f, 0.2125f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0f, 0.0f, 0.0f);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", EndCrystal::new, 2.0f, 2.0f, 1.7f);
    /**
     * Arrows are built as ThrownItem here, while the game has its own arrow class; the game
     * registers no thrown_item type.
     */
    public static final EntityType<ThrownItem> ARROW = register("arrow", ThrownItem::new, 0.5f, 0.5f, 0.13f);
    public static final EntityType<ThrownItem> THROWN_ITEM = register("thrown_item", ThrownItem::new, 0.25f, 0.25f, 0.0f);
    public static final EntityType<MinecartTNT> TNT_MINECART = register("tnt_minecart", MinecartTNT::new, 0.98f, 0.7f, 0.6f);
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Boat::new, 1.375f, 0.5625f, 0.5625f);

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String id, EntityType.EntityFactory<T> factory, float w, float h, float eye) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>(factory, w, h, eye));
    }
}
