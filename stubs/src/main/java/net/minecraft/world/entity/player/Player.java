// Stand-in for the Paper/Minecraft host (not the real server): a player: inventory, food, cooldowns, open menu, attacks.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected int attackStrengthTicker;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    @Override
    protected double baseAttribute(Holder<Attribute> a) {
        if (a.equals(Attributes.ATTACK_DAMAGE)) return 1.0;
        if (a.equals(Attributes.MOVEMENT_SPEED)) return 0.1;
        return super.baseAttribute(a);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    @Override public String getScoreboardName() { return gameProfile.name(); }

    @Override
    public org.bukkit.craftbukkit.entity.CraftPlayer getBukkitEntity() {
        return (org.bukkit.craftbukkit.entity.CraftPlayer) super.getBukkitEntity();
    }

    public Inventory getInventory() { return inventory; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public Abilities getAbilities() { return abilities; }

    public abstract boolean isCreative();

    @Override public abstract boolean isSpectator();

    public void causeFoodExhaustion(float e) {
        if (!abilities.invulnerable) foodData.addExhaustion(e);
    }

    public boolean canEat(boolean always) { return always || foodData.needsFood() || abilities.invulnerable; }

    // ---- size by pose: crouching is lower, swimming and gliding are flat

    @Override
    public float getBbHeight() {
        if (isFallFlying() || isSwimming()) return 0.6f;
        return isShiftKeyDown() ? 1.5f : 1.8f;
    }

    @Override
    public float getEyeHeight() {
        if (isFallFlying() || isSwimming()) return 0.4f;
        return isShiftKeyDown() ? 1.27f : 1.62f;
    }

    /** A crouching player on the ground does not walk off an edge higher than a step. */
    @Override
    public void move(Vec3 wanted) {
        if (isShiftKeyDown() && onGround() && !getAbilities().flying && wanted.y <= 0) wanted = backOffFromEdge(wanted);
        super.move(wanted);
    }

    private Vec3 backOffFromEdge(Vec3 m) {
        double dx = m.x, dz = m.z, step = 0.05, down = -maxUpStep();
        while (dx != 0 && level().getBlockCollisions(getBoundingBox().move(dx, down, 0)).isEmpty()) dx = shrink(dx, step);
        while (dz != 0 && level().getBlockCollisions(getBoundingBox().move(0, down, dz)).isEmpty()) dz = shrink(dz, step);
        while (dx != 0 && dz != 0 && level().getBlockCollisions(getBoundingBox().move(dx, down, dz)).isEmpty()) {
            dx = shrink(dx, step);
            dz = shrink(dz, step);
        }
        return new Vec3(dx, m.y, dz);
    }

    private static double shrink(double v, double step) {
        return Math.abs(v) < step ? 0.0 : v - Math.signum(v) * step;
    }

    // ---- equipment lives in the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = inventory.slotOf(slot);
        return i < 0 ? super.getItemBySlot(slot) : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = inventory.slotOf(slot);
        if (i < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(i, stack);
    }

    // ---- attacking

    public float getCurrentItemAttackStrengthDelay() { return (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED)); }

    /** How recharged the attack is, 0..1. */
    public float getAttackStrengthScale(float partial) {
        return Mth.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0.0f, 1.0f);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /**
     * A melee hit: the held item's attack damage scaled by the recharge, crits when falling, a
     * sprint knockback bonus, a sword sweep, the mace's fall bonus, Sharpness and Fire Aspect.
     */
    public void attack(Entity target) {
        if (!target.isAttackable() || !(level() instanceof ServerLevel level) || target == this) return;
        detectEquipmentUpdates();
        ItemStack weapon = getMainHandItem();
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float bonus = 0.5f * weapon.getEnchantments().getLevel(Enchantments.SHARPNESS);
        if (bonus > 0) bonus += 0.5f;
        float scale = getAttackStrengthScale(0.5f);
        damage *= 0.2f + scale * scale * 0.8f;
        bonus *= scale;
        resetAttackStrengthTicker();
        boolean strong = scale > 0.9f;
        int knock = weapon.getEnchantments().getLevel(Enchantments.KNOCKBACK);
        boolean sprintHit = isSprinting() && strong;
        if (sprintHit) knock++;
        boolean crit = strong && fallDistance > 0.0 && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        if (crit) damage *= 1.5f;
        if (weapon.is(Items.MACE) && fallDistance > 1.5) bonus += maceBonus(weapon);
        float total = damage + bonus;
        boolean sweep = strong && !crit && !sprintHit && onGround() && weapon.is(ItemTags.SWORDS)
                && getKnownMovement().horizontalDistance() < getSpeed() * 2.5;
        float healthBefore = target instanceof LivingEntity l ? l.getHealth() : 0;
        DamageSource source = level.damageSources().playerAttack(this);
        boolean hurt = target.hurtServer(level, source, total);
        if (!hurt) return;
        float r = getYRot() * ((float) Math.PI / 180.0f);
        if (knock > 0 && target instanceof LivingEntity l) {
            l.knockback(knock * 0.5f, Mth.sin(r), -Mth.cos(r), source, total, false, this, EntityKnockbackEvent.Cause.ENTITY_ATTACK);
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            setSprinting(false);
        }
        if (sweep) {
            float sweepDamage = 1.0f + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * total;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0, 0.25, 1.0),
                    e -> e != this && e != target && e.isAlive() && distanceToSqr(e) < 9.0)) {
                e.knockback(0.4, Mth.sin(r), -Mth.cos(r), source, sweepDamage, false, this, EntityKnockbackEvent.Cause.SWEEP_ATTACK);
                e.hurtServer(level, source, sweepDamage);
            }
        }
        if (weapon.is(Items.MACE) && fallDistance > 1.5) {
            fallDistance = 0;
            setDeltaMovement(getDeltaMovement().x, 0.01, getDeltaMovement().z);
        }
        int fire = weapon.getEnchantments().getLevel(Enchantments.FIRE_ASPECT);
        if (fire > 0) target.igniteForSeconds(4 * fire);
        setLastHurtMob(target);
        if (target instanceof LivingEntity l && l.getHealth() < healthBefore) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        causeFoodExhaustion(0.1f);
    }

    /** The mace's smash bonus: 4 per block for the first 3 blocks fallen, 2 for the next 5, then 1; Density adds 0.5 per level per block. */
    private float maceBonus(ItemStack mace) {
        double f = fallDistance;
        double b = f <= 3 ? 4 * f : f <= 8 ? 12 + 2 * (f - 3) : 22 + (f - 8);
        b += 0.5 * mace.getEnchantments().getLevel(Enchantments.DENSITY) * f;
        return (float) b;
    }

    /** Right-click on an entity: the entity reacts first. */
    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) {
        if (isSpectator()) return InteractionResult.PASS;
        return target.interact(this, hand, location);
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        return interactOn(target, hand, target.position());
    }

    // ---- breaking blocks

    /** How fast the held item breaks a block (1 for the hand). */
    public float getDestroySpeed(BlockState state) {
        ItemStack tool = getMainHandItem();
        float speed = tool.getDestroySpeed(state);
        if (speed > 1.0f) {
            int eff = tool.getEnchantments().getLevel(Enchantments.EFFICIENCY);
            if (eff > 0) speed += eff * eff + 1;
        }
        MobEffectInstance haste = getEffect(MobEffects.HASTE);
        if (haste != null) speed *= 1.0f + (haste.getAmplifier() + 1) * 0.2f;
        MobEffectInstance fatigue = getEffect(MobEffects.MINING_FATIGUE);
        // Amplifier 0 gives 0.3 and amplifier 1 gives 0.09, as on the real server. Amplifier 2
        // gives 0.3^3 = 0.027 and amplifier 3 or more gives 0.3^4 = 0.0081. The real server uses
        // 0.0027 and 0.00081 for those, so strong Mining Fatigue slows mining ten times less here.
        if (fatigue != null) speed *= (float) Math.pow(0.3, Math.min(4, fatigue.getAmplifier() + 1));
        // Underwater mining is always cut to a fifth, with no Aqua Affinity exception as on the
        // real server.
        if (isUnderWater()) speed /= 5.0f;
        if (!onGround()) speed /= 5.0f;
        return speed;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        Block b = state.getBlock();
        if (!b.requiresCorrectToolForDrops()) return true;
        ItemStack tool = getMainHandItem();
        return switch (b.preferredTool()) {
            // Pickaxe tiers are checked only for blocks with a destroy time of 50 or more, which
            // need diamond or netherite. Any pickaxe, even wooden, gets drops from iron or diamond
            // ore here, unlike the real server.
            case PICKAXE -> tool.is(ItemTags.PICKAXES) && (b.getDestroyTime() < 50.0f
                    || tool.is(Items.DIAMOND_PICKAXE) || tool.is(Items.NETHERITE_PICKAXE));
            case AXE -> tool.is(ItemTags.AXES);
            case SHOVEL -> tool.is(ItemTags.SHOVELS);
            case SWORD -> tool.is(ItemTags.SWORDS) || tool.is(Items.SHEARS);
            case NONE -> true;
        };
    }

    // ---- items in the world

    public ItemEntity drop(ItemStack stack, boolean scatter) { return drop(stack, scatter, false); }

    /** Throws a stack out in front (or scatters it around when dying). */
    public ItemEntity drop(ItemStack stack, boolean scatter, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        e.setPickUpDelay(40);
        if (scatter) {
            float a = random.nextFloat() * (float) Math.PI * 2.0f;
            float f = random.nextFloat() * 0.5f;
            e.setDeltaMovement(-Mth.sin(a) * f, 0.2, Mth.cos(a) * f);
        } else {
            e.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        level().addFreshEntity(e);
        return e;
    }

    // ---- menus

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /** Closes the open menu and goes back to the own inventory. */
    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- ticking

    @Override
    public void tick() {
        attackStrengthTicker++;
        ItemStack main = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, main)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, main)) resetAttackStrengthTicker();
            lastItemInMainHand = main.copy();
        }
        cooldowns.tick();
        super.tick();
        if (isRemoved()) return;
        setSwimming(isSwimming() ? isSprinting() && isInWater() : isSprinting() && isUnderWater() && isInWater());
        if (!isDeadOrDying()) {
            if (isSprinting() && onGround()) causeFoodExhaustion(0.1f * (float) getKnownMovement().horizontalDistance());
            foodData.tick(this);
        }
        if (containerMenu != inventoryMenu) {
            if (!containerMenu.stillValid(this)) closeContainer();
            else containerMenu.broadcastChanges();
        }
        if (isSprinting() && (foodData.getFoodLevel() <= 6 || zza <= 0 || horizontalCollision && zza <= 0)) setSprinting(false);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        causeFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = isDead();
        super.die(source);
        if (!wasDead) {
            closeContainer();
            // Everything is dropped on the first death with no keepInventory game rule check,
            // which the real server makes.
            inventory.dropAll();
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is("out_of_world") && !source.is("generic_kill");
    }
}
