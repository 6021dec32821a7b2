// Stand-in for the Paper/Minecraft host (not the real server): a dropped item: it falls, and a player touching it picks it up once the delay is over.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        // Every positive delay counts down here, unlike Minecraft, where 32767 means pickup never
        // opens.
        if (pickupDelay > 0) pickupDelay--;
        age++;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, isInWater() ? d.y * 0.9 + 0.01 : d.y - 0.04, d.z);
        move(getDeltaMovement());
        float friction = onGround() ? 0.6f * 0.98f : 0.98f;
        d = getDeltaMovement();
        setDeltaMovement(d.x * friction, d.y * 0.98, d.z * friction);
        if (item.isEmpty() || age >= 6000) {
            discard();
            return;
        }
        // Pickup runs from the item's own tick here; Minecraft drives it from the player's tick.
        if (pickupDelay == 0) {
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), p -> p.isAlive() && !p.isSpectator())) {
                playerTouch(p);
                if (item.isEmpty()) {
                    discard();
                    break;
                }
            }
        }
    }

    public void playerTouch(Player p) {
        if (pickupDelay > 0 || item.isEmpty()) return;
        p.getInventory().add(item);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Other damage is ignored here, unlike Minecraft, where any damage wears down the item's
        // health.
        if (source.isFire() || source.is("explosion") || source.is("out_of_world")) {
            discard();
            return true;
        }
        return false;
    }

    @Override public net.minecraft.network.chat.Component getName() { return item.getHoverName(); }
}
