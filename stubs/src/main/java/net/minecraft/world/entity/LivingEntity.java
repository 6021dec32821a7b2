// Stand-in for the Paper/Minecraft host (not the real server): an entity with health, effects, attributes, equipment, item use and walking physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import org.bukkit.event.entity.EntityDamageEvent;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final Identifier SPRINT_ID = Identifier.withDefaultNamespace("sprinting");

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new IdentityHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean dead;
    public int hurtTime;
    public int deathTime;
    public float lastHurt;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private int noJumpDelay;
    public float yBodyRot;
    public float yHeadRot;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    protected int autoSpinAttackTicks;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // ---- attributes

    /** Base values other than the attribute defaults (players have 1 attack damage and 0.1 speed). */
    protected double baseAttribute(Holder<Attribute> a) { return a.value().getDefaultValue(); }

    /**
     * Any attribute is made on first ask, so this never returns null; the game returns null for
     * attributes the entity's type lacks.
     */
    public AttributeInstance getAttribute(Holder<Attribute> a) {
        return attributes.computeIfAbsent(a, k -> {
            AttributeInstance i = new AttributeInstance(k);
            i.setBaseValue(baseAttribute(k));
            return i;
        });
    }

    public double getAttributeValue(Holder<Attribute> a) { return getAttribute(a).getValue(); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    // ---- health

    public float getHealth() { return health; }

    /** Health back above zero also ends a death (a respawn in place). */
    public void setHealth(float h) {
        this.health = Mth.clamp(h, 0.0f, getMaxHealth());
        if (health > 0) dead = false;
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        // No regain-health event fires here, unlike Paper, where plugins can cancel or change a
        // heal.
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() { return absorption; }

    /**
     * This only floors the amount at zero; the game also caps absorption at the max-absorption
     * attribute.
     */
    public void setAbsorptionAmount(float a) { this.absorption = Math.max(0, a); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }

    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }
    @Override public boolean isPickable() { return !isRemoved(); }

    public boolean isDead() { return dead; }

    // ---- effects

    public boolean addEffect(MobEffectInstance e) { return addEffect(e, null); }

    /**
     * There is no immunity check and no potion-effect event here; the game asks canBeAffected
     * first, and plugins can cancel the change.
     */
    public boolean addEffect(MobEffectInstance e, Entity source) {
        MobEffectInstance mine = new MobEffectInstance(e);
        if (mine.getEffect().value().isInstantenous()) {
            applyInstantEffect(mine, source);
            return true;
        }
        MobEffectInstance old = effects.get(mine.getEffect());
        if (old == null) {
            effects.put(mine.getEffect(), mine);
            onEffectAdded(mine);
            return true;
        }
        int oldAmp = old.getAmplifier();
        if (old.update(mine)) {
            if (old.getAmplifier() != oldAmp) {
                onEffectRemoved(new MobEffectInstance(old.getEffect(), 0, oldAmp));
                onEffectAdded(old);
            }
            return true;
        }
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance old = effects.remove(e);
        if (old != null) onEffectRemoved(old);
        return old != null;
    }

    public boolean removeAllEffects() {
        if (effects.isEmpty()) return false;
        for (MobEffectInstance e : List.copyOf(effects.values())) removeEffect(e.getEffect());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> e) { return effects.containsKey(e); }

    public MobEffectInstance getEffect(Holder<MobEffect> e) { return effects.get(e); }


    private static Identifier effectId(Holder<MobEffect> e) {
        return Identifier.withDefaultNamespace("effect." + e.unwrapKey().map(k -> k.identifier().getPath()).orElse("x"));
    }

    /** Attribute changes and one-off results of an effect starting. */
    protected void onEffectAdded(MobEffectInstance e) {
        // Only these effects have a start result here; others, such as luck, which in the game
        // raises the luck attribute, change nothing.
        int lvl = e.getAmplifier() + 1;
        Identifier id = effectId(e.getEffect());
        Holder<MobEffect> k = e.getEffect();
        if (k.equals(MobEffects.SPEED)) modify(Attributes.MOVEMENT_SPEED, id, 0.2 * lvl, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        else if (k.equals(MobEffects.SLOWNESS)) modify(Attributes.MOVEMENT_SPEED, id, -0.15 * lvl, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        else if (k.equals(MobEffects.STRENGTH)) modify(Attributes.ATTACK_DAMAGE, id, 3.0 * lvl, AttributeModifier.Operation.ADD_VALUE);
        else if (k.equals(MobEffects.WEAKNESS)) modify(Attributes.ATTACK_DAMAGE, id, -4.0 * lvl, AttributeModifier.Operation.ADD_VALUE);
        else if (k.equals(MobEffects.HEALTH_BOOST)) modify(Attributes.MAX_HEALTH, id, 4.0 * lvl, AttributeModifier.Operation.ADD_VALUE);
        else if (k.equals(MobEffects.JUMP_BOOST)) modify(Attributes.JUMP_STRENGTH, id, 0.1 * lvl, AttributeModifier.Operation.ADD_VALUE);
        else if (k.equals(MobEffects.ABSORPTION)) setAbsorptionAmount(Math.max(getAbsorptionAmount(), 4.0f * lvl));
    }

    protected void onEffectRemoved(MobEffectInstance e) {
        Identifier id = effectId(e.getEffect());
        for (AttributeInstance a : attributes.values()) a.removeModifier(id);
        if (e.getEffect().equals(MobEffects.ABSORPTION)) setAbsorptionAmount(0);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    private void modify(Holder<Attribute> a, Identifier id, double amount, AttributeModifier.Operation op) {
        getAttribute(a).addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    private void applyInstantEffect(MobEffectInstance e, Entity source) {
        int lvl = e.getAmplifier() + 1;
        // Undead get no inversion here: in the game, instant health hurts them and instant damage
        // heals them.
        if (e.getEffect().equals(MobEffects.INSTANT_HEALTH)) heal(Math.max(4 << e.getAmplifier(), 0));
        else if (e.getEffect().equals(MobEffects.INSTANT_DAMAGE) && level() instanceof ServerLevel sl) {
            hurtServer(sl, source == null ? sl.damageSources().magic() : sl.damageSources().indirectMagic(source, source), 6 << e.getAmplifier());
        } else if (e.getEffect().equals(MobEffects.SATURATION) && this instanceof net.minecraft.world.entity.player.Player p) {
            p.getFoodData().eat(lvl, 1.0f);
        }
    }

    /** Counts effects down and applies their per-tick results. */
    protected void tickEffects() {
        Iterator<MobEffectInstance> it = new ArrayList<>(effects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            int d = e.getDuration();
            int amp = e.getAmplifier();
            Holder<MobEffect> k = e.getEffect();
            if (k.equals(MobEffects.REGENERATION) && every(d, 50 >> amp)) heal(1.0f);
            else if (k.equals(MobEffects.POISON) && every(d, 25 >> amp) && getHealth() > 1.0f && level() instanceof ServerLevel sl) {
                hurtServer(sl, sl.damageSources().magic(), 1.0f);
            } else if (k.equals(MobEffects.WITHER) && every(d, 40 >> amp) && level() instanceof ServerLevel sl) {
                hurtServer(sl, sl.damageSources().wither(), 1.0f);
            }
            if (!e.tick()) removeEffect(k);
        }
    }

    private static boolean every(int duration, int interval) {
        return interval <= 0 || duration % interval == 0;
    }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Swaps item attribute modifiers when what is worn or held has changed since last time. */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) continue;
            ItemAttributeModifiers old = before.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            old.forEach(slot, (a, m) -> getAttribute(a).removeModifier(slotModifierId(m.id(), slot)));
            // Only the item's own modifiers are swapped; the attribute effects of its
            // enchantments, which the game applies for the slot, are not.
            ItemAttributeModifiers add = now.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            add.forEach(slot, (a, m) -> getAttribute(a).addOrUpdateTransientModifier(
                    new AttributeModifier(slotModifierId(m.id(), slot), m.amount(), m.operation())));
            lastEquipment.put(slot, now.copy());
        }
    }

    private static Identifier slotModifierId(Identifier id, EquipmentSlot slot) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/" + slot.getName());
    }

    /** Called when a worn or held item breaks (its sound and particles: nobody sees them here). */
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {}

    // ---- using items

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Lets go of a held use (bow, trident, crossbow charge), then stops using. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack stack = useItem;
            int left = useItemRemaining;
            stopUsingItem();
            net.minecraft.world.item.ItemUse.release(stack, level(), this, left);
        }
    }

    /** One tick of a held use: stops when the hand no longer holds it, finishes when time is up. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack inHand = getItemInHand(usedHand);
        if (inHand != useItem && !ItemStack.isSameItemSameComponents(inHand, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = inHand;
        // The item's per-tick use hook never runs here, unlike the game, which calls it on every
        // tick of the use.
        if (--useItemRemaining <= 0 && useItem.getUseDuration(this) < 72000) {
            ItemStack stack = useItem;
            InteractionHand hand = usedHand;
            stopUsingItem();
            ItemStack result = net.minecraft.world.item.ItemUse.finish(stack, level(), this);
            setItemInHand(hand, result);
        }
    }

    /** The used item while it blocks attacks (after its block delay), else null. */
    public ItemStack getItemBlockingWith() {
        if (!isUsingItem()) return null;
        BlocksAttacks b = useItem.get(DataComponents.BLOCKS_ATTACKS);
        if (b == null) return null;
        return getTicksUsingItem() >= Math.round(b.blockDelaySeconds() * 20.0f) ? useItem : null;
    }

    public boolean isBlocking() { return getItemBlockingWith() != null; }

    /** A hit was stopped by the blocking item: wear it, push the attacker back, and an axe disables it for a while. */
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage) {
        ItemStack shield = getItemBlockingWith();
        if (shield == null) return;
        if (damage >= 3.0f) shield.hurtAndBreak(1 + Mth.floor(damage), this, usedHand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        if (attacker == null) return;
        attacker.knockback(0.5, getX() - attacker.getX(), getZ() - attacker.getZ(), source, 0.0f, false, this, EntityKnockbackEvent.Cause.SHIELD_BLOCK);
        BlocksAttacks b = shield.get(DataComponents.BLOCKS_ATTACKS);
        float seconds = attacker.getSecondsToDisableBlocking();
        if (b != null && seconds > 0) b.disable(level, this, seconds, shield, attacker);
    }

    /** How long a blocked hit from this entity's weapon disables the blocker (axes: 5 s). */
    public float getSecondsToDisableBlocking() {
        return getMainHandItem().is(net.minecraft.tags.ItemTags.AXES) ? 5.0f : 0.0f;
    }

    /** A second hurt sound for some damage kinds (nobody hears it here; the plugin calls it by reflection). */
    protected void playSecondaryHurtSound(DamageSource source) {}

    // ---- swinging, jumping, flying

    /** The arm swing is only an animation, and there is no client to show it. */
    public void swing(InteractionHand hand) {}

    public void setJumping(boolean j) { this.jumping = j; }

    /**
     * The block jump factor is ignored, so honey does not shorten jumps as it does in the game.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

    public void jumpFromGround() {
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, Math.max(getJumpPower(), d.y), d.z);
        if (isSprinting()) {
            float r = getYRot() * ((float) Math.PI / 180.0f);
            addDeltaMovement(new Vec3(-Mth.sin(r) * 0.2, 0, Mth.cos(r) * 0.2));
        }
    }

    public boolean isFallFlying() { return fallFlying; }

    /**
     * No worn glider is needed and nothing is worn down here; the game checks for a glider each
     * tick and damages it while gliding.
     */
    public void startFallFlying() { fallFlying = true; }

    public void stopFallFlying() { fallFlying = false; }

    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }

    public void startAutoSpinAttack(int ticks) { autoSpinAttackTicks = ticks; }

    public boolean onClimbable() {
        // Only the climbable tag counts; the game also treats an open trapdoor above a ladder as
        // climbable.
        return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    @Override public float getYHeadRot() { return yHeadRot; }

    @Override public void setYHeadRot(float r) { this.yHeadRot = r; }

    @Override public void setYBodyRot(float r) { this.yBodyRot = r; }

    @Override public void setSprinting(boolean b) {
        super.setSprinting(b);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPRINT_ID);
        if (b) speed.addTransientModifier(new AttributeModifier(SPRINT_ID, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // ---- fights

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity e) {
        // No timestamp is kept here; the game also notes when the hit happened and forgets the mob
        // after 100 ticks.
        lastHurtByMob = e;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity e) {
        if (e instanceof LivingEntity l) {
            lastHurtMob = l;
            lastHurtMobTimestamp = tickCount;
        }
    }

    public DamageSource getLastDamageSource() {
        return level() != null && level().getGameTime() - lastDamageStamp > 40L ? null : lastDamageSource;
    }

    public void setLastDamageSource(DamageSource s, long time) {
        lastDamageSource = s;
        lastDamageStamp = time;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        // There is no distance limit here; the game gives no line of sight beyond 128 blocks.
        return level().isClearPath(getEyePosition(), other.getEyePosition());
    }

    /** Pushes this entity away from (x, z) relative to it: the 3-value form used for plain hits. */
    public void knockback(double strength, double x, double z) {
        knockback(strength, x, z, null, 0.0f, false, null, EntityKnockbackEvent.Cause.UNKNOWN);
    }

    /** Knockback with what caused it; x and z point from this entity towards the source. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean fromEffect,
            Entity attacker, EntityKnockbackEvent.Cause cause) {
        // The extra arguments are ignored and no knockback event fires, unlike Paper, where
        // plugins can cancel or change the push.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        Vec3 d = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z);
        if (push.lengthSqr() < 1.0E-5) push = new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5);
        push = push.normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - push.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - push.z);
    }

    /**
     * Damage with blocking, the invulnerability window, armour, resistance, protection, absorption,
     * knockback and death (a totem in a hand saves once). Plugins see it as a damage event first.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage kinds are told apart by the ids out_of_world, generic_kill and explosion, where
        // the game checks damage type tags such as bypasses_cooldown.
        if (isRemoved() || isDeadOrDying() || isInvulnerableTo(source)) return false;
        if (source.isFire() && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        boolean blocked = amount > 0 && isDamageSourceBlocked(source);
        boolean fresh = !(invulnerableTime > 10 && !source.is("out_of_world") && !source.is("generic_kill"));
        float base = blocked ? amount : fresh ? amount : amount - lastHurt;
        if (!fresh && amount <= lastHurt) return false;
        Map<EntityDamageEvent.DamageModifier, Double> mods = damageBreakdown(source, base, blocked);
        org.bukkit.craftbukkit.event.CraftEventFactory.callDamage(this, source, mods);
        if (blocked) blockUsingItem(level, direct instanceof LivingEntity l ? l : null, source, amount);
        float taken = blocked ? 0.0f : amount;
        if (fresh) {
            lastHurt = taken;
            invulnerableTime = 20;
            if (!blocked) hurtTime = 10;
        } else {
            lastHurt = taken;
        }
        if (!blocked) applyDamage(source, base, mods);
        if (attacker instanceof LivingEntity l) setLastHurtByMob(l);
        if (fresh && !blocked && direct != null && !source.is("explosion")) {
            double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
            knockback(0.4, dx, dz, source, taken, false, attacker, EntityKnockbackEvent.Cause.DAMAGE);
        }
        setLastDamageSource(source, level.getGameTime());
        if (isDeadOrDying()) {
            if (!checkTotemDeathProtection(source)) die(source);
        }
        return !blocked && taken > 0;
    }

    /** The damage as BASE plus negative reductions (blocking, armour, resistance, protection, absorption). */
    protected Map<EntityDamageEvent.DamageModifier, Double> damageBreakdown(DamageSource source, float base, boolean blocked) {
        Map<EntityDamageEvent.DamageModifier, Double> m = new EnumMap<>(EntityDamageEvent.DamageModifier.class);
        m.put(EntityDamageEvent.DamageModifier.BASE, (double) base);
        if (blocked) {
            m.put(EntityDamageEvent.DamageModifier.BLOCKING, (double) -base);
            return m;
        }
        float left = base;
        if (!source.bypassesArmor()) {
            float armor = getArmorValue();
            float tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            // No breach or other armour-effectiveness enchantment on the attacker's weapon lowers
            // the armour here, unlike the game.
            float eff = Mth.clamp(armor - left / (2.0f + tough / 4.0f), armor * 0.2f, 20.0f);
            float after = left * (1.0f - eff / 25.0f);
            m.put(EntityDamageEvent.DamageModifier.ARMOR, (double) (after - left));
            left = after;
        }
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null && !source.is("out_of_world")) {
            float after = left * Math.max(0.0f, 1.0f - (res.getAmplifier() + 1) * 0.2f);
            m.put(EntityDamageEvent.DamageModifier.RESISTANCE, (double) (after - left));
            left = after;
        }
        int epf = protectionPoints(source);
        if (epf > 0) {
            float after = left * (1.0f - Math.min(20, epf) / 25.0f);
            m.put(EntityDamageEvent.DamageModifier.MAGIC, (double) (after - left));
            left = after;
        }
        float absorbed = Math.min(getAbsorptionAmount(), left);
        if (absorbed > 0) m.put(EntityDamageEvent.DamageModifier.ABSORPTION, (double) -absorbed);
        return m;
    }

    /** Takes the damage: armour wears, absorption goes first, then health. */
    protected void applyDamage(DamageSource source, float base, Map<EntityDamageEvent.DamageModifier, Double> mods) {
        if (base <= 0) return;
        if (!source.bypassesArmor()) {
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack piece = getItemBySlot(s);
                if (!piece.isEmpty()) piece.hurtAndBreak(Math.max(1, (int) (base / 4.0f)), this, s);
            }
        }
        double absorbed = -mods.getOrDefault(EntityDamageEvent.DamageModifier.ABSORPTION, 0.0);
        double total = 0;
        for (double v : mods.values()) total += v;
        setAbsorptionAmount((float) (getAbsorptionAmount() - absorbed));
        if (total > 0) setHealth((float) (getHealth() - total));
    }

    /**
     * Only the invulnerable flag counts here; the game also spares fire-immune entities from fire
     * and fall-immune kinds from falls.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isInvulnerable() && !source.is("out_of_world"); }

    /** A hit from the front while blocking, by a kind a shield can stop. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        if (getItemBlockingWith() == null || source.bypassesArmor() || source.is("explosion") && source.getDirectEntity() == null) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 look = getViewVector(1.0f);
        Vec3 to = from.subtract(position()).normalize();
        return new Vec3(to.x, 0, to.z).dot(new Vec3(look.x, 0, look.z)) > 0.0;
    }

    private int protectionPoints(DamageSource source) {
        int points = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack piece = getItemBySlot(s);
            if (piece.isEmpty()) continue;
            if (!source.bypassesArmor() || source.is("fall") || source.isFire()) points += level(piece, Enchantments.PROTECTION);
            if (source.isFire()) points += 2 * level(piece, Enchantments.FIRE_PROTECTION);
            if (source.is("explosion")) points += 2 * level(piece, Enchantments.BLAST_PROTECTION);
            if (source.is("arrow") || source.is("thrown") || source.is("trident")) points += 2 * level(piece, Enchantments.PROJECTILE_PROTECTION);
            if (source.is("fall")) points += 3 * level(piece, Enchantments.FEATHER_FALLING);
        }
        return points;
    }

    private static int level(ItemStack s, Holder<Enchantment> e) { return s.getEnchantments().getLevel(e); }

    /** A totem of undying in a hand is used up and keeps the entity alive. */
    public boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is("out_of_world") || source.is("generic_kill")) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = getItemInHand(hand);
            // Only the totem item saves here; the game accepts any item with the death-protection
            // component and applies that component's effects.
            if (!s.is(Items.TOTEM_OF_UNDYING)) continue;
            if (!org.bukkit.craftbukkit.event.CraftEventFactory.callResurrect(this, hand)) return false;
            s.shrink(1);
            setHealth(1.0f);
            removeAllEffects();
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            return true;
        }
        return false;
    }

    /** Health ran out. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        stopUsingItem();
        stopFallFlying();
        if (source.getEntity() instanceof LivingEntity killer) killer.setLastHurtMob(this);
        org.bukkit.craftbukkit.event.CraftEventFactory.callDeath(this, source);
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        if (hasEffect(MobEffects.SLOW_FALLING)) return false;
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        MobEffectInstance jump = getEffect(MobEffects.JUMP_BOOST);
        if (jump != null) safe += jump.getAmplifier() + 1;
        int dmg = Mth.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dmg <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, dmg);
        return true;
    }

    // ---- ticking and walking

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        detectEquipmentUpdates();
        updatingUsingItem();
        if (!isDeadOrDying()) aiStep();
        if (hurtTime > 0) hurtTime--;
        if (autoSpinAttackTicks > 0) autoSpinAttackTicks--;
        tickAir();
        tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    /** Air runs out under water (then 2 damage a second); it refills above. */
    private void tickAir() {
        // Respiration and conduit power are ignored, and only the water-breathing effect stops air
        // loss here, unlike the game.
        if (isUnderWater() && !hasEffect(MobEffects.WATER_BREATHING) && !isInvulnerable()) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                if (level() instanceof ServerLevel sl) hurtServer(sl, sl.damageSources().drown(), 2.0f);
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        }
    }

    /** Non-players fade out 20 ticks after dying. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    /** Movement from the current input (xxa strafe, zza forward, each -1..1, and jumping). */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isPassenger()) {
            positionRider(getVehicle());
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (jumping) {
            if (isInWater() || isInLava()) {
                addDeltaMovement(new Vec3(0, 0.04, 0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        // The input comes already scaled for sneaking and item use, as a client sends it.
        travel(new Vec3(xxa * 0.98f, yya, zza * 0.98f));
    }

    /** Gravity, drag, friction and the fluids; then the move itself with block collision. */
    public void travel(Vec3 input) {
        double gravity = getAttributeValue(Attributes.GRAVITY);
        if (getDeltaMovement().y <= 0 && hasEffect(MobEffects.SLOW_FALLING)) {
            gravity = Math.min(gravity, 0.01);
            fallDistance = 0;
        }
        if (isInWater()) {
            moveRelative(isSprinting() ? 0.04f : 0.02f, input);
            move(getDeltaMovement());
            Vec3 d = getDeltaMovement();
            if (horizontalCollision && onClimbable()) d = new Vec3(d.x, 0.2, d.z);
            // Drag stays 0.8 when sprinting, and depth strider and dolphin's grace are ignored;
            // the game uses 0.9 for a sprinting swimmer.
            setDeltaMovement(d.x * 0.8, d.y * 0.8 - gravity / 16.0, d.z * 0.8);
        } else if (isInLava()) {
            moveRelative(0.02f, input);
            move(getDeltaMovement());
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x * 0.5, d.y * 0.5 - gravity / 4.0, d.z * 0.5);
        } else if (isFallFlying()) {
            travelFallFlying(gravity);
        } else {
            // Every block counts as friction 0.6, so ice and slime act like stone; the game reads
            // the friction of the block underfoot.
            float friction = onGround() ? 0.6f * 0.91f : 0.91f;
            float accel = onGround() ? getSpeed() * (0.21600002f / (0.6f * 0.6f * 0.6f)) : (isSprinting() ? 0.025999999f : 0.02f);
            moveRelative(accel, input);
            if (onClimbable()) {
                Vec3 d = getDeltaMovement();
                setDeltaMovement(Mth.clamp(d.x, -0.15, 0.15), Math.max(d.y, isShiftKeyDown() ? 0.0 : -0.15), Mth.clamp(d.z, -0.15, 0.15));
                fallDistance = 0;
            }
            move(getDeltaMovement());
            Vec3 d = getDeltaMovement();
            double dy = d.y;
            if (horizontalCollision && onClimbable()) dy = 0.2;
            setDeltaMovement(d.x * friction, (dy - gravity) * 0.98, d.z * friction);
        }
    }

    /** Elytra gliding: diving speeds up, pulling up trades speed for height. */
    private void travelFallFlying(double gravity) {
        Vec3 look = getLookAngle();
        Vec3 d = getDeltaMovement();
        double pitch = Math.toRadians(getXRot());
        double hLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double hSpeed = d.horizontalDistance();
        double lift = Math.cos(pitch);
        lift = lift * lift;
        d = d.add(0, gravity * (-1.0 + lift * 0.75), 0);
        if (d.y < 0 && hLook > 0) {
            double conv = d.y * -0.1 * lift;
            d = d.add(look.x * conv / hLook, conv, look.z * conv / hLook);
        }
        if (pitch < 0 && hLook > 0) {
            double climb = hSpeed * -Math.sin(pitch) * 0.04;
            d = d.add(-look.x * climb / hLook, climb * 3.2, -look.z * climb / hLook);
        }
        if (hLook > 0) d = d.add((look.x / hLook * hSpeed - d.x) * 0.1, 0, (look.z / hLook * hSpeed - d.z) * 0.1);
        setDeltaMovement(d.multiply(0.99, 0.98, 0.99));
        // There is no fly_into_wall damage for hitting a wall at speed, unlike the game.
        move(getDeltaMovement());
        if (onGround() || isInWater()) stopFallFlying();
    }

    @Override
    protected void checkFall(double dy) {
        if (isFallFlying() && !onGround()) {
            fallDistance = 0;
            return;
        }
        super.checkFall(dy);
    }

}
