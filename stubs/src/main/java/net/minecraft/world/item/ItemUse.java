// Stand-in for the Paper/Minecraft host (not the real server): what right-clicking with an item does: eat, drink, block, place, crystals, buckets, throw.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ItemUse {
    private ItemUse() {}

    /** Right-click in the air. */
    public static InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Item item = stack.getItem();
        switch (item.useKind()) {
            case EAT -> {
                FoodProperties food = stack.get(DataComponents.FOOD);
                if (food == null || !player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
                player.startUsingItem(hand);
                return InteractionResult.CONSUME;
            }
            case DRINK, BLOCK, SPYGLASS, SPEAR, TRIDENT -> {
                player.startUsingItem(hand);
                return InteractionResult.CONSUME;
            }
            case HORN -> {
                player.startUsingItem(hand);
                player.getCooldowns().addCooldown(stack, stack.getUseDuration(player));
                return InteractionResult.CONSUME;
            }
            case BOW -> {
                // Infinity is ignored here and when the bow is released: in the game, an arrow
                // shot from a bow with Infinity is not taken from the inventory.
                if (!player.getAbilities().instabuild && findAmmo(player).isEmpty()) return InteractionResult.FAIL;
                player.startUsingItem(hand);
                return InteractionResult.CONSUME;
            }
            case CROSSBOW -> {
                if (CrossbowItem.isCharged(stack)) {
                    ChargedProjectiles loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
                    stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
                    boolean flame = stack.getEnchantments().getLevel(net.minecraft.world.item.enchantment.Enchantments.FLAME) > 0;
                    for (ItemStack ammo : loaded.items()) {
                        var bolt = Projectiles.shootArrow(level, player, ammo, 3.15f, true);
                        if (flame) bolt.igniteForSeconds(100.0f);
                    }
                    stack.hurtAndBreak(1, player, slot(hand));
                    return InteractionResult.CONSUME;
                }
                if (!player.getAbilities().instabuild && findAmmo(player).isEmpty()) return InteractionResult.FAIL;
                player.startUsingItem(hand);
                return InteractionResult.CONSUME;
            }
            case THROW -> {
                Projectiles.throwItem(level, player, stack);
                if (stack.is(Items.ENDER_PEARL)) player.getCooldowns().addCooldown(stack, 20);
                if (stack.is(Items.WIND_CHARGE)) player.getCooldowns().addCooldown(stack, 10);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                return InteractionResult.SUCCESS;
            }
            default -> { }
        }
        if (stack.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
            Vec3 look = player.getLookAngle();
            Vec3 d = player.getDeltaMovement();
            // The boost is a single change to velocity; in the game, a firework entity is attached
            // to the gliding player and pushes them on every tick while it burns.
            player.setDeltaMovement(d.add(look.scale(1.5).subtract(d).scale(0.5)).add(look.scale(0.1)));
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (item instanceof BoatItem) {
            Vec3 eye = player.getEyePosition();
            BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(player.getLookAngle().scale(5.0)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.ANY, player));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return InteractionResult.PASS;
            BlockPos at = hit.getBlockPos();
            // Every boat item spawns an oak boat here; the game spawns the boat or raft type that
            // belongs to the item that was used.
            var boat = net.minecraft.world.entity.EntityTypes.OAK_BOAT.create(level);
            boat.snapTo(hit.getLocation().x, at.getY() + 1.0, hit.getLocation().z, player.getYRot(), 0.0f);
            if (!level.getBlockCollisions(boat.getBoundingBox().deflate(0.1)).isEmpty()) return InteractionResult.FAIL;
            level.addFreshEntity(boat);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        // Curse of Binding is not checked: in the game, a survival player cannot swap out a worn
        // armor piece that carries it.
        if (eq != null && eq.slot().isArmor()) {
            ItemStack worn = player.getItemBySlot(eq.slot());
            player.setItemSlot(eq.slot(), stack.copy());
            player.setItemInHand(hand, worn.isEmpty() ? ItemStack.EMPTY : worn);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET) || stack.is(Items.BUCKET) || item instanceof BlockItem) {
            BlockHitResult hit = pick(level, player, stack.is(Items.BUCKET));
            if (hit != null) return useOn(level, player, hand, hit);
        }
        return InteractionResult.PASS;
    }

    private static EquipmentSlot slot(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /** The block face the player looks at within reach, or null. */
    public static BlockHitResult pick(Level level, Player player, boolean fluids) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockPos last = BlockPos.containing(eye);
        // Reach is fixed at 5 blocks and is sampled in steps of 0.05; the game traces the ray
        // exactly out to the player's block interaction range.
        for (double d = 0; d <= 5.0; d += 0.05) {
            Vec3 p = eye.add(look.scale(d));
            BlockPos bp = BlockPos.containing(p);
            BlockState s = level.getBlockState(bp);
            boolean hit = fluids ? !s.getFluidState().isEmpty() && s.getFluidState().isSource() : !s.getCollisionShape(level, bp).isEmpty() || !s.isAir() && !s.canBeReplaced();
            if (hit) {
                net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
                int dx = last.getX() - bp.getX(), dy = last.getY() - bp.getY(), dz = last.getZ() - bp.getZ();
                for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
                    if (dir.getStepX() == dx && dir.getStepY() == dy && dir.getStepZ() == dz) face = dir;
                }
                return new BlockHitResult(p, face, bp, false);
            }
            last = bp;
        }
        return null;
    }

    /** Right-click on a block face: place a block, empty or fill a bucket, else as in the air. */
    public static InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockPos clicked = hit.getBlockPos();
        BlockPos target = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hit.getDirection());
        boolean creative = player.getAbilities().instabuild;
        if (stack.getItem() instanceof BlockItem bi) {
            if (!player.getAbilities().mayBuild || !level.getBlockState(target).canBeReplaced()) return InteractionResult.FAIL;
            // The block is always placed in its default state, so facing, slab halves and other
            // placement-dependent properties are not set as the game's BlockItem placement would
            // set them.
            BlockState place = bi.getBlock().defaultBlockState();
            if (!place.getCollisionShape(level, target).isEmpty()
                    && !level.getEntitiesOfClass(LivingEntity.class, new AABB(target), e -> e.isAlive() && !e.isSpectator()).isEmpty()) {
                return InteractionResult.FAIL;
            }
            if (place.getBlock() instanceof DoorBlock && !level.getBlockState(target.above()).canBeReplaced()) return InteractionResult.FAIL;
            level.setBlock(target, place, 3);
            if (place.getBlock() instanceof DoorBlock) level.setBlock(target.above(), place.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            org.bukkit.craftbukkit.event.CraftEventFactory.callBlockPlace(level, target, player);
            ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
            if (contents != null && level.getBlockEntity(target) instanceof net.minecraft.world.Container c) {
                java.util.List<ItemStack> items = contents.items();
                for (int i = 0; i < items.size() && i < c.getContainerSize(); i++) c.setItem(i, items.get(i));
            }
            if (!creative) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.END_CRYSTAL)) {
            BlockState base = level.getBlockState(clicked);
            BlockPos above = clicked.above();
            if (!base.is(Blocks.OBSIDIAN) && !base.is(Blocks.BEDROCK) || !level.getBlockState(above).isAir()
                    || !level.getEntities(null, new AABB(above).expandTowards(0, 1, 0)).isEmpty()) return InteractionResult.FAIL;
            var crystal = net.minecraft.world.entity.EntityTypes.END_CRYSTAL.create(level);
            crystal.snapTo(above.getX() + 0.5, above.getY(), above.getZ() + 0.5, 0.0f, 0.0f);
            level.addFreshEntity(crystal);
            if (!creative) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.TNT_MINECART)) {
            if (!level.getBlockState(clicked).is(net.minecraft.tags.BlockTags.RAILS)) return InteractionResult.FAIL;
            var cart = net.minecraft.world.entity.EntityTypes.TNT_MINECART.create(level);
            cart.snapTo(clicked.getX() + 0.5, clicked.getY() + 0.0625, clicked.getZ() + 0.5, player.getYRot(), 0.0f);
            level.addFreshEntity(cart);
            if (!creative) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET)) {
            if (!level.getBlockState(target).canBeReplaced()) return InteractionResult.FAIL;
            boolean water = stack.is(Items.WATER_BUCKET);
            boolean evaporates = water && level instanceof ServerLevel sl && sl.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, target);
            // Water is never put into waterloggable blocks here; in the game, a water bucket used
            // on such a block waterlogs it.
            if (!evaporates) level.setBlock(target, (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState(), 3);
            if (!creative) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.BUCKET)) {
            BlockPos src = level.getFluidState(clicked).isSource() ? clicked : target;
            FluidState f = level.getFluidState(src);
            if (f.isEmpty() || !f.isSource()) return InteractionResult.FAIL;
            ItemStack filled = new ItemStack(f.is(net.minecraft.tags.FluidTags.WATER) ? Items.WATER_BUCKET : Items.LAVA_BUCKET);
            level.setBlock(src, Blocks.AIR.defaultBlockState(), 3);
            if (!creative) {
                if (stack.getCount() == 1) player.setItemInHand(hand, filled);
                else {
                    stack.shrink(1);
                    if (!player.getInventory().add(filled)) player.drop(filled, false);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return use(level, player, hand);
    }

    /** A finished eat or drink; returns what is left in the hand. */
    public static ItemStack finish(ItemStack stack, Level level, LivingEntity user) {
        Item item = stack.getItem();
        boolean creative = user instanceof Player p && p.getAbilities().instabuild;
        if (item.useKind() == Item.UseKind.EAT) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null && user instanceof Player p) p.getFoodData().eat(food);
            // Only these items have extra effects; the game also applies the consume effects of an
            // item's consumable component, such as a pufferfish's poison or a suspicious stew's
            // effect.
            if (stack.is(Items.GOLDEN_APPLE)) {
                user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0));
            } else if (stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
                user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1));
                user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 3));
                user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 6000, 0));
                user.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0));
            } else if (stack.is(Items.HONEY_BOTTLE)) {
                user.removeEffect(MobEffects.POISON);
            } else if (stack.is(Items.CHORUS_FRUIT)) {
                chorusTeleport(level, user);
                if (user instanceof Player p) p.getCooldowns().addCooldown(stack, 20);
            }
        } else if (item.useKind() == Item.UseKind.DRINK) {
            if (stack.is(Items.MILK_BUCKET)) user.removeAllEffects();
            PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
            if (pc != null) for (MobEffectInstance e : pc.getAllEffects()) user.addEffect(e, user);
        } else {
            return stack;
        }
        if (creative) return stack;
        Item rest = item.getCraftingRemainder() != null ? item.getCraftingRemainder() : stack.is(Items.MILK_BUCKET) ? Items.BUCKET : null;
        stack.shrink(1);
        if (rest == null) return stack;
        if (stack.isEmpty()) return new ItemStack(rest);
        if (user instanceof Player p && !p.getInventory().add(new ItemStack(rest))) p.drop(new ItemStack(rest), false);
        return stack;
    }

    /** Up to 16 tries to land on open ground within 8 blocks. */
    private static void chorusTeleport(Level level, LivingEntity user) {
        for (int i = 0; i < 16; i++) {
            double x = user.getX() + (user.getRandom().nextDouble() - 0.5) * 16.0;
            double z = user.getZ() + (user.getRandom().nextDouble() - 0.5) * 16.0;
            int y = (int) Math.floor(user.getY()) + user.getRandom().nextInt(16) - 8;
            for (int yy = y; yy > level.getMinY(); yy--) {
                BlockPos feet = BlockPos.containing(x, yy, z);
                if (!level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                        && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
                    user.stopRiding();
                    user.teleportTo(x, yy, z);
                    return;
                }
            }
        }
    }

    /** A held use let go: bows shoot, crossbows load, tridents are thrown or launch their holder. */
    public static void release(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        int used = stack.getUseDuration(user) - timeLeft;
        Player player = user instanceof Player p ? p : null;
        switch (stack.getItem().useKind()) {
            case BOW -> {
                float f = used / 20.0f;
                f = Math.min(1.0f, (f * f + f * 2.0f) / 3.0f);
                if (f < 0.1f || player == null) return;
                ItemStack ammo = findAmmo(player);
                if (ammo.isEmpty() && !player.getAbilities().instabuild) return;
                ItemStack shot = ammo.isEmpty() ? new ItemStack(Items.ARROW) : ammo.copyWithCount(1);
                var arrow = Projectiles.shootArrow(level, player, shot, f * 3.0f, f >= 1.0f);
                if (stack.getEnchantments().getLevel(net.minecraft.world.item.enchantment.Enchantments.FLAME) > 0) arrow.igniteForSeconds(100.0f);
                if (!player.getAbilities().instabuild && !ammo.isEmpty()) ammo.shrink(1);
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
            case CROSSBOW -> {
                int quick = stack.getEnchantments().getLevel(net.minecraft.world.item.enchantment.Enchantments.QUICK_CHARGE);
                if (used < 25 - 5 * quick || player == null || CrossbowItem.isCharged(stack)) return;
                ItemStack ammo = findAmmo(player);
                if (ammo.isEmpty() && !player.getAbilities().instabuild) return;
                ItemStack shot = ammo.isEmpty() ? new ItemStack(Items.ARROW) : ammo.copyWithCount(1);
                if (!player.getAbilities().instabuild && !ammo.isEmpty()) ammo.shrink(1);
                // Multishot is ignored and one projectile is always loaded; in the game, a
                // crossbow with Multishot loads three.
                stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(shot));
            }
            case TRIDENT -> {
                if (used < 10 || player == null) return;
                int riptide = stack.getEnchantments().getLevel(net.minecraft.world.item.enchantment.Enchantments.RIPTIDE);
                if (riptide > 0) {
                    if (!player.isInWaterOrRain()) return;
                    float speed = 3.0f * (1.0f + riptide) / 4.0f;
                    player.push(player.getLookAngle().x * speed, player.getLookAngle().y * speed, player.getLookAngle().z * speed);
                    player.startAutoSpinAttack(20);
                    if (player.onGround()) player.move(new Vec3(0, 1.1999999, 0));
                    stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                    return;
                }
                Projectiles.throwItem(level, player, stack.copyWithCount(1));
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                if (!player.getAbilities().instabuild) stack.shrink(1);
            }
            default -> { }
        }
    }

    /** Arrows in the offhand first, then the inventory. */
    public static ItemStack findAmmo(Player player) {
        // Only items in the arrows tag count; for a crossbow, the game also takes firework rockets
        // held in either hand.
        if (player.getOffhandItem().is(net.minecraft.tags.ItemTags.ARROWS)) return player.getOffhandItem();
        if (player.getMainHandItem().is(net.minecraft.tags.ItemTags.ARROWS)) return player.getMainHandItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(net.minecraft.tags.ItemTags.ARROWS)) return s;
        }
        return ItemStack.EMPTY;
    }
}
