package tellarix.compat;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import tellarix.fakeplayer.bot.BotPlayerActionPack;

/**
 * The ServerPlayer base every bot extends.
 *
 * - knockback is routed through vexKnockback; superKnockback replays the
 *   parameters the original call was made with
 * - getItemBlockingWith treats an item in use that blocks attacks as the
 *   blocking item unless it is on cooldown
 */
public abstract class CompatServerPlayer extends ServerPlayer {
    private final BotPlayerActionPack actionPack = new BotPlayerActionPack(this);

    /**
     * Bots have no client connection, so server, level, profile and client info must all be
     * supplied here.
     */
    protected CompatServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInfo) {
        super(server, level, profile, clientInfo);
    }

    public BotPlayerActionPack botActionPack() {
        return this.actionPack;
    }

    @Override
    public void tick() {
        // The action pack updates before the stock player tick on every tick, so its actions are
        // applied within that same tick.
        this.actionPack.onUpdate();
        super.tick();
    }

    public boolean isClientAuthoritative() {
        return false;
    }

    private DamageSource knockbackSource;
    private float knockbackDamage;
    private boolean knockbackFromEffect;
    private net.minecraft.world.entity.Entity knockbackAttacker;
    private io.papermc.paper.event.entity.EntityKnockbackEvent.Cause knockbackCause;

    @Override
    public final void knockback(double strength, double x, double z, DamageSource source, float damage, boolean fromEffect, net.minecraft.world.entity.Entity attacker, io.papermc.paper.event.entity.EntityKnockbackEvent.Cause cause) {
        // These fields hold the extra parameters only while vexKnockback runs. A superKnockback
        // call made outside that window gets null, zero and false.
        this.knockbackSource = source;
        this.knockbackDamage = damage;
        this.knockbackFromEffect = fromEffect;
        this.knockbackAttacker = attacker;
        this.knockbackCause = cause;
        try {
            this.vexKnockback(strength, x, z);
        } finally {
            // The finally block clears the fields even when vexKnockback throws, so a later
            // superKnockback cannot replay a stale source or attacker.
            this.knockbackSource = null;
            this.knockbackDamage = 0.0f;
            this.knockbackFromEffect = false;
            this.knockbackAttacker = null;
            this.knockbackCause = null;
        }
    }

    protected final void superKnockback(double strength, double x, double z) {
        // A null cause becomes UNKNOWN. This covers both a call made outside knockback and a null
        // passed in.
        super.knockback(strength, x, z, this.knockbackSource, this.knockbackDamage, this.knockbackFromEffect, this.knockbackAttacker, this.knockbackCause != null ? this.knockbackCause : io.papermc.paper.event.entity.EntityKnockbackEvent.Cause.UNKNOWN);
    }

    protected abstract void vexKnockback(double strength, double x, double z);

    protected final void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage) {
        // Source and damage are dropped here; subclasses only receive the level and the attacker.
        this.vexBlockUsingItem(level, attacker);
    }

    protected abstract void vexBlockUsingItem(ServerLevel level, LivingEntity attacker);

    /**
     * Plain call into stock hurtServer.
     *
     * @param serverLevel level the damage happens in
     * @param damageSource damage source
     * @param finalDamage damage amount
     * @return stock hurtServer result
     */
    protected boolean vexHurtServer(ServerLevel serverLevel, DamageSource damageSource, float finalDamage) {
        return super.hurtServer(serverLevel, damageSource, finalDamage);
    }

    // an item in use that blocks attacks is the blocking item, unless it is on cooldown
    @Override
    public ItemStack getItemBlockingWith() {
        if (this.isUsingItem()) {
            ItemStack useItem = this.getUseItem();
            if (useItem.has(DataComponents.BLOCKS_ATTACKS)) {
                // An item on cooldown returns null directly and does not fall back to super, so
                // that item never blocks.
                return this.getCooldowns().isOnCooldown(useItem) ? null : useItem;
            }
        }
        return super.getItemBlockingWith();
    }

    // a bot holding or using a trident counts as wet when its riptideAnywhere setting is on
    @Override
    public boolean isInWaterOrRain() {
        if (super.isInWaterOrRain()) {
            return true;
        }
        // The used item wins. Otherwise the main hand is checked if it holds a trident, else the
        // off hand. Example: sword in main hand and trident in off hand means the off hand counts.
        ItemStack riptide = this.isUsingItem() ? this.getUseItem()
            : (this.getMainHandItem().is(net.minecraft.world.item.Items.TRIDENT) ? this.getMainHandItem() : this.getOffhandItem());
        // Settings are looked up by profile name on every call.
        return riptide.is(net.minecraft.world.item.Items.TRIDENT) && tellarix.EffectiveSettings.of(this.getGameProfile().name()).riptideAnywhere();
    }
}
