package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;

public class SwordPvpController {

    // Base sword reach; some checks add a 0.5 margin on top of it.
    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final HealingController healingController;
    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();
    private LivingEntity target;
    private boolean jumpedForCrit = false;
    private int critSwingHold = 0;
    // mace-dodge state
    private int dodgeTicksLeft = 0;
    private float dodgeYaw = 0f;
    // fall-attack shield state
    private boolean fallShieldUsesOffhand = false;
    // main-hand shield fallback state
    private int mainHandShieldSlot = -1;
    private int mainHandShieldSrc = -1;
    private boolean comboThisCycle = false;
    private int reactionCountdown = -1;
    private boolean targetHighPing = false;
    private int sprintHitHold = 0;
    private int jumpResetCooldown = 0;
    private boolean inCombo = false;
    private int swingHold = 0;
    private int critChainWindow = 0;
    private int knockbackTicks = 0;
    private final String botName;
    private EffectiveSettings effectiveSettings;

    private void doFallback(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        // This is cleared on every call, even when no swing follows.
        jumpedForCrit = false;
        // A target in cobweb is only attacked once the bot is in cobweb too.
        if (targetInWeb && !botIsInWeb()) return;
        if (charge < 0.95f) return;
        // Holds the swing for up to 6 consecutive ticks while the target falls. swingHold resets
        // only when a swing fires.
        if (targetDescending() && swingHold < 6) { swingHold++; return; }
        if (!readyToFire(charge, 0.95f)) return;
        swingHold = 0;
        bot.setSprinting(true);
        orientAndSwing(esForAim);
    }

    private void craftWindChargesFromBreezeRods() {
        Inventory inv = bot.getInventory();
        for (int crafted = 0; crafted < 4; crafted++) {
            int wc = 0;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(Items.WIND_CHARGE)) wc += s.getCount();
            }
            if (bot.getOffhandItem().is(Items.WIND_CHARGE)) wc += bot.getOffhandItem().getCount();
            // The count includes the off-hand stack. Each call crafts at most 4 rods (16 charges)
            // and stops once the reserve reaches 32.
            if (wc >= 32) return; //  cap: stop crafting when reserve is huge
            int rodSlot = -1;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).is(Items.BREEZE_ROD)) { rodSlot = i; break; }
            if (rodSlot < 0) return;
            // There is room if the rod slot empties, or an empty slot or a charge stack
            // with space for 4 more exists.
            boolean room = inv.getItem(rodSlot).getCount() == 1;
            if (!room) for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                // At most 60 leaves room for 4 more in a 64-item stack.
                if (s.isEmpty() || (s.is(Items.WIND_CHARGE) && s.getCount() <= 60)) { room = true; break; }
            }
            if (!room) return;
            // The rod is consumed only after room was confirmed, so a full inventory keeps its
            // rods.
            inv.getItem(rodSlot).shrink(1);
            ItemStack charges = new ItemStack(Items.WIND_CHARGE, 4);
            if (inv.getItem(rodSlot).isEmpty()) {
                inv.setItem(rodSlot, charges);
            } else {
                // Rod slot still occupied: stack onto an existing charge stack, else use
                // an empty slot, else drop the charges.
                boolean placed = false;
                for (int i = 0; i < Inventory.INVENTORY_SIZE && !placed; i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.is(Items.WIND_CHARGE) && s.getCount() <= 60) { s.grow(4); placed = true; }
                }
                for (int i = 0; i < Inventory.INVENTORY_SIZE && !placed; i++) {
                    if (inv.getItem(i).isEmpty()) { inv.setItem(i, charges); placed = true; }
                }
                if (!placed) { bot.drop(charges, false); return; }
            }
        }
    }

    private void craftPlanksFromLogs() {
        Inventory inv = bot.getInventory();
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        for (int crafted = 0; crafted < 4; crafted++) {
            int logSlot = -1;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).is(ItemTags.LOGS)) { logSlot = i; break; }
            if (logSlot < 0) return;
            ItemStack log = inv.getItem(logSlot);
            Item planks = planksFor(items, log);
            // Only the first log slot is tried. If it has no planks match, crafting stops even
            // when other logs could be converted.
            if (planks == null) return;
            // Output stack is always 4 planks.  Verify inventory room before consuming
            // the log (same check as craftWindChargesFromBreezeRods).
            boolean room = log.getCount() == 1;
            if (!room) for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || (s.is(planks) && s.getCount() <= 60)) { room = true; break; }
            }
            if (!room) return;
            log.shrink(1);
            ItemStack out = new ItemStack(planks, 4);
            if (inv.getItem(logSlot).isEmpty()) inv.setItem(logSlot, out);
            else if (!inv.add(out) && !out.isEmpty()) { bot.drop(out, false); return; }
        }
    }

    private static Item planksFor(Registry<Item> items, ItemStack log) {
        // Derives the planks id from the log's path. Examples: "oak_log" becomes "oak_planks",
        // "dark_oak_log" becomes "dark_oak_planks" and "stripped_spruce_wood" becomes
        // "spruce_planks". Only the default namespace is looked up.
        String path = items.getKey(log.getItem()).getPath();
        String base = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        int cut = base.lastIndexOf('_');
        // A path with no underscore, or only a leading one, has no wood prefix, so no planks
        // match.
        if (cut <= 0) return null;
        Item planks = items.getValue(Identifier.withDefaultNamespace(base.substring(0, cut) + "_planks"));
        // An unknown id can come back as null or as air; both mean there is no planks item.
        return (planks == null || planks == Items.AIR) ? null : planks;
    }

    private void afterAttackBlockhit() {
        if (!offhandManager.hasShieldInOffhand()) return;
        int i;
        switch (effectiveSettings.playStyle()) {
            case SAFE:
            case DEFENSIVE:
                i = 40;
                break;
            case AGGRESSIVE:
                i = 12;
                break;
            default:
                i = 30;
                break;
        }
        // The blockhit window in ticks is 40 for SAFE or DEFENSIVE, 12 for AGGRESSIVE and 30
        // otherwise, plus 8 against a high-ping target. Example: AGGRESSIVE against high ping
        // gives 20.
        int window = i;
        if (targetHighPing) window += 8;
        shieldController.requestBlockhit(window);
    }

    private boolean targetDescending() {
        return target != null && !target.onGround() && target.getDeltaMovement().y < -0.08;
    }

    private boolean opponentAggressive() {
        if (!(target instanceof Player)) return false;
        Vec3 tv = target.getDeltaMovement();
        double hs = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        if (hs < 0.03) return false; // standing still is not forward-committed
        Vec3 toBot = bot.position().subtract(target.position());
        double len = Math.sqrt(toBot.x * toBot.x + toBot.z * toBot.z);
        if (len < 0.001) return false;
        // This projects the target's horizontal velocity onto the unit direction toward the bot.
        double dot = (tv.x * toBot.x + tv.z * toBot.z) / len;
        return dot > 0.05; // >0 = moving toward the bot
    }

    private boolean shouldStartCombo() {
        if (target == null) return false;
        if (!comboThisCycle) return false;
        if (jumpedForCrit) return false;
        if (critChainWindow > 0) return false;
        // The chain is live if at least one combo hit landed within the last 20 ticks.
        boolean chainLive = fightState.comboHits() >= 1 && fightState.ticksSinceOurHit() <= 20;
        // With no live hit chain, a possible crit takes priority over starting a combo.
        if (!chainLive && canAttemptCrit()) return false;
        // Target beyond reach plus margin can't be hit.
        if (bot.distanceTo(target) > attackRange + 0.5) return false;
        // A bot at 3 health or less does not start a combo.
        if (bot.getHealth() <= 3.0f) return false;
        if (target.isBlocking()) return false;
        Vec3 vel = bot.getDeltaMovement();
        if (Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 0.4) return false;
        return true;
    }

    private int countNearbyEnemies() {
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // Uses the plain reach without the 0.5 margin.
            if (bot.distanceTo(p) > attackRange) continue;
            // This check runs before the target check, so a target carrying the "tellarix" tag is
            // not counted either.
            if (McCompat.tags(p).contains("tellarix")) continue;
            // The target counts even when it is creative, followed or allied, which the filters
            // below would otherwise skip.
            if (p == target) { n++; continue; } // current target always counts
            String pName = p.getName().getString();
            // Check filters but respect current target
            if (effectiveSettings.ignoreCreative() && p.isCreative()) continue;
            if (pName.equalsIgnoreCase(BotManager.getFollowTarget(botName))) continue;
            if (TeamManager.isAlliedWithBot(botName, pName)) continue;
            n++;
        }
        return n;
    }

    private boolean canAttemptCrit() {
        if (bot.isInWater()) return false;
        if (bot.onClimbable()) return false;
        if (botIsInWeb()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Above 0.65 horizontal speed, no crit is attempted.
        return horizVel <= 0.65;
    }

    private boolean targetCornered() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // Probes the block one step past the target, along the bot-to-target line. The target
        // counts as cornered only if both the feet and head blocks there have collision.
        BlockPos feet = BlockPos.containing(
                target.getX() + dx / len, target.getY(), target.getZ() + dz / len);
        return !lvl.getBlockState(feet).getCollisionShape(lvl, feet).isEmpty()
                && !lvl.getBlockState(feet.above()).getCollisionShape(lvl, feet.above()).isEmpty();
    }

    private boolean targetAtLedge() {
        if (target == null || !target.onGround()) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // Probe ~1.5 blocks past the target, along our approach vector, down to a 4-block
        // fall. Solid at the probe spot or any block below it = no drop there.
        BlockPos spot = BlockPos.containing(
                target.getX() + dx / len * 1.5, target.getY(), target.getZ() + dz / len * 1.5);
        if (!lvl.getBlockState(spot).getCollisionShape(lvl, spot).isEmpty()) return false;
        for (int down = 1; down <= 4; down++) {
            BlockPos below = spot.below(down);
            if (!lvl.getBlockState(below).getCollisionShape(lvl, below).isEmpty()) return false;
        }
        return true;
    }

    private void tryJumpReset() {
        // The cooldown only counts down on calls to this method. The call that decrements it never
        // jumps.
        if (jumpResetCooldown > 0) { jumpResetCooldown--; return; }
        if (target == null || !bot.onGround()) return;
        if (bot.isUsingItem()) return;
        if (bot.distanceTo(target) > 3.5) return;
        boolean shouldJump = false;
        if (target instanceof ServerPlayer tp) {
            boolean botCharged = bot.getAttackStrengthScale(0f) >= 0.70f;
            boolean targetWindingUp = tp.getAttackStrengthScale(0f) >= 0.85f;
            // With its own swing nearly charged, the bot attacks instead of jump-resetting.
            if (botCharged) return;
            if (!targetWindingUp) return;
            Vec3 look = tp.getLookAngle();
            Vec3 toBot = bot.position().subtract(tp.position()).normalize();
            // The look vector includes pitch, so a target looking steeply up or down falls under
            // 0.7 even when facing the bot.
            double dot = look.x * toBot.x + look.z * toBot.z;
            if (dot < 0.7) return;
            shouldJump = true;
            // A failed roll still arms the cooldown, so the roll is not retaken every tick while
            // the threat lasts.
            if (shouldJump && !EffectiveSettings.of(botName).rollJumpReset()) {
                jumpResetCooldown = 15;
                return;
            }
            if (shouldJump) {
                BotCommands.jumpOnce(server, botName);
                jumpResetCooldown = 15;
            }
        }
    }

    private boolean isKnockedBack() {
        if (target == null) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Slower movement is not treated as knockback, whatever its direction.
        if (horizSpeed <= 0.15) return false;
        Vec3 toTarget = target.position().subtract(bot.position()).normalize();
        double dot = vel.x * toTarget.x + vel.z * toTarget.z;
        return dot < 0; // moving away from the target = knocked back
    }

    private int hitReact = 0;           // 0 none, 1 strong counter, 2 W-tap
    private int hitReactTicks = 0;
    private int hitReactDelay = 0;
    private boolean earlyCritThisCycle = false;
    /** Minimum ticks between anchor detonations in CPvP mode. */
    private static final int CPVP_ANCHOR_MIN_GAP_TICKS = 25;

    private void chooseHitReaction(boolean cpvpMode, boolean specialExecuting) {
        hitReact = 0;
        if (target == null || !target.isAlive()) return;
        if (bot.getLastHurtByMob() != target) return; // not hit by the target
        if (cpvpMode || specialExecuting || healingController.isHealing() || bot.isUsingItem()) return;
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) return;
        EffectiveSettings es = EffectiveSettings.of(botName);
        // While the bot is mid-crit, only a W-tap is allowed, and only if the swing charges within
        // 8 ticks.
        if (jumpedForCrit || critSwingHold > 0) {
            if (ticksUntilCharge(0.92f) <= 8 && es.roll()) {
                hitReact = 2; hitReactTicks = 14; hitReactDelay = 0;
            }
            return;
        }
        int delay = rollReactionDelay();
        // The counter is chosen only if a strong hit is ready by the time the rolled reaction
        // delay has passed, plus 2 ticks.
        if (ticksUntilStrong() <= 2 + delay && es.roll()) {
            hitReact = 1; hitReactTicks = 4 + delay; hitReactDelay = delay;
        } else if (!isHardIncomingHit() && ticksUntilCharge(0.92f) <= 8 && es.roll()) {
            hitReact = 2; hitReactTicks = 14; hitReactDelay = 0;
        }
    }

    private boolean runHitReaction() {
        if (hitReactTicks <= 0 || target == null || !target.isAlive()) { hitReact = 0; return false; }
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) { hitReact = 0; return false; }
        EffectiveSettings es = EffectiveSettings.of(botName);
        if (hitReact == 1) {
            // While the delay runs, this returns false, so the caller's normal logic keeps
            // running.
            if (hitReactDelay > 0) { hitReactDelay--; return false; }
            // Above 10, the target is still in the immunity window from its last hit.
            if (!strongReady() || !canSwingAt(target) || target.invulnerableTime > 10) return false;
            knockbackTicks++;
            inCombo = false;
            aimAtTarget();
            BotCommands.setMovement(server, botName, 1f, 0f);
            bot.setSprinting(true);
            BotCommands.setSprinting(server, botName, true);
            orientAndSwing(es);
            sprintHitHold = 2;
            reactionCountdown = -1;
            hitReact = 0; hitReactTicks = 0;
            return true;
        }
        // W-tap: push toward the target sprinting; while falling, drop sprint and crit instead.
        knockbackTicks++;
        inCombo = false;
        aimAtTarget();
        BotCommands.setMovement(server, botName, 1f, 0f);
        boolean falling = !bot.onGround() && bot.fallDistance > 0.0 && bot.getDeltaMovement().y < 0.0;
        if (!falling) {
            // On the ground, end the tap only once the window is nearly used up.
            if (bot.onGround() && hitReactTicks < 12) {
                hitReact = 0; hitReactTicks = 0;
                return false;
            }
            bot.setSprinting(true);
            BotCommands.setSprinting(server, botName, true);
            return true;
        }
        // A crit needs the bot to be falling and not sprinting, so sprint is dropped before the
        // swing.
        sprintOffForCrit();
        if (bot.getAttackStrengthScale(0f) >= 0.92f && canSwingAt(target) && target.invulnerableTime <= 10) {
            critSwingHold = 2;
            critSwingNow(es, target);
            jumpedForCrit = false;
            hitReact = 0; hitReactTicks = 0;
        }
        return true;
    }

    private boolean canSwingAt(LivingEntity t) { return isFacingTarget() && bot.hasLineOfSight(t) && bot.distanceTo(t) <= swingReach.get(attackRange); }

    private boolean strongReady() { return bot.getAttackStrengthScale(0.5f) > 0.9f; }

    private int ticksUntilStrong() {
        float delay = bot.getCurrentItemAttackStrengthDelay();
        int ticker = Math.round(bot.getAttackStrengthScale(0f) * delay);
        // This is the first ticker value that passes strongReady(), which reads the scale half a
        // tick ahead as (ticker + 0.5) / delay > 0.9. With a 12.5-tick delay: floor(11.25 - 0.5) +
        // 1 = 11.
        int firstStrong = (int) Math.floor(0.9f * delay - 0.5f) + 1;
        return Math.max(0, firstStrong - ticker);
    }

    // Ticks until the attack strength reaches the given charge.
    private int ticksUntilCharge(float charge) {
        float now = bot.getAttackStrengthScale(0f);
        // Rounds up so the caller never waits too little. Example: now 0.5, charge 0.92, delay
        // 12.5 gives ceil(0.42 * 12.5) = ceil(5.25) = 6 ticks.
        return now >= charge ? 0 : (int) Math.ceil((charge - now) * bot.getCurrentItemAttackStrengthDelay());
    }

    private boolean isHardIncomingHit() {
        if (!isKnockedBack()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        return horizSpeed > 0.38; // strong knockback
    }

    private boolean incomingCritDive() {
        if (!(target instanceof Player p)) return false;
        if (p.onGround()) return false;            // not mid-dive
        if (p.getDeltaMovement().y > -0.05) return false; // not descending
        if (p.getY() < bot.getY() - 0.1) return false;    // below us
        return p.getAttackStrengthScale(0f) >= 0.85f;     // charged = crit reads
    }

    // ── Fall-attack shield timing ─────────────────────────────────────────────

    private boolean isIncomingFallAttack(LivingEntity target) {
        if (target == null) return false;
        // Opponent must be at least 3 blocks above, close horizontally, falling fast
        // and carrying a mace or spear.
        if (target.getY() - bot.getY() < 3.0) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        // 12.25 is 3.5 squared, so the range is 3.5 blocks horizontally.
        if (dx * dx + dz * dz > 12.25) return false;
        if (fallVelY(target) >= -0.3) return false;
        return carriesSmashWeapon(target);
    }

    private double fallVelY(LivingEntity e) {
        return e == target ? targetVelocity().y : e.getDeltaMovement().y;
    }

    private boolean carriesSmashWeapon(LivingEntity target) {
        if (target instanceof Player p) return StunSlamDummy.carriesMaceOrSpear(p);
        return StunSlamDummy.isMaceOrSpear(target.getMainHandItem())
                || StunSlamDummy.isMaceOrSpear(target.getOffhandItem());
    }

    // Looser than isIncomingFallAttack(): no height or fall-speed gate, a wider planar
    // range, and only requires the mace/spear carrier to be airborne above the bot's level.
    private boolean shouldHoldFallShield(LivingEntity target) {
        if (target == null) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        // 20.25 is 4.5 squared, so the range is 4.5 blocks horizontally.
        if (dx * dx + dz * dz > 20.25) return false;
        if (!carriesSmashWeapon(target)) return false;
        // Only guard against an opponent that is off the ground and above the bot.
        boolean atGround = target.onGround() || target.getY() - bot.getY() <= 0.5;
        return !atGround;
    }

    private void faceEntity(LivingEntity e) {
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(
            eye.x, eye.y, eye.z,
            e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        bot.setYRot(a[0]); bot.setYHeadRot(a[0]); bot.setXRot(a[1]);
    }

    // Starts a 10-tick dodge directly away from the target.
    private void startMaceDodge(LivingEntity target) {
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the bot stands on the target, it dodges toward +X instead of dividing by zero.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= len;
            dz /= len;
        }
        // Uses Minecraft's yaw convention, where forward is (-sin yaw, cos yaw), so this yaw
        // points straight away from the target.
        dodgeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        dodgeTicksLeft = 10;
    }

    /** Movement step of a mace dodge: keeps facing the target while moving along dodgeYaw,
     *  converted into forward/strafe input relative to the bot's current yaw. */
    private void tickMaceDodgeMovement() {
        if (target != null) lookAtTarget();
        double rad = Math.toRadians(bot.getYRot());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = Math.cos(rad);
        double rz = Math.sin(rad);
        double aRad = Math.toRadians(dodgeYaw);
        double ax = -Math.sin(aRad);
        double az = Math.cos(aRad);
        // Projects the dodge direction onto the bot's forward and side axes. Example: a dodge yaw
        // 180 degrees from the facing gives forward -1 and strafe 0.
        float forward = (float) (ax * fx + az * fz);
        float strafe = (float) (ax * rx + az * rz);
        meleeMove(botName, forward, strafe);
        bot.setSprinting(false);
    }

    // ── Fall-attack shield ────────────────────────────────────────────────────

    // Block with the off-hand shield if there is one, else with a shield in the main hand.
    private void startFallAttackShield() {
        if (offhandManager.hasShieldInOffhand()) {
            // The off-hand shield is preferred, and any main-hand fallback is released first.
            stopMainHandShield();
            fallShieldUsesOffhand = true;
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
        } else {
            fallShieldUsesOffhand = false;
            if (mainHandShieldSlot < 0) {
                startMainHandShield();
            } else {
                InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
                if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
            }
        }
    }

    // Keeps the shield raised each tick; switches to a main-hand shield if the off-hand one is gone.
    private void tickFallAttackShield() {
        if (fallShieldUsesOffhand) {
            if (!offhandManager.hasShieldInOffhand()) {
                fallShieldUsesOffhand = false;
                startMainHandShield();
            } else if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.OFF_HAND) {
                bot.startUsingItem(InteractionHand.OFF_HAND);
            }
        } else if (mainHandShieldSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        } else {
            startFallAttackShield();
        }
    }

    // Releases the main-hand shield fallback and, if blocking with the off-hand shield, lowers it.
    private void stopFallAttackShield() {
        stopMainHandShield();
        // Only an off-hand shield in use is lowered, so other off-hand item use is not cut off.
        if (fallShieldUsesOffhand && bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        fallShieldUsesOffhand = false;
    }

    // Main-hand shield fallback: uses a hotbar shield directly, or moves one from the
    // inventory into the hotbar via moveToHotbarSafe, then selects it and starts blocking.
    private void startMainHandShield() {
        Inventory inv = bot.getInventory();
        int srcSlot = -1;
        // Slots 0-35 cover the hotbar (0-8) and the main inventory.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.SHIELD)) { srcSlot = i; break; }
        if (srcSlot < 0) return;
        int hotbarSlot;
        // A value of -1 in mainHandShieldSrc means nothing was moved. Otherwise it holds the slot
        // the shield came from.
        if (srcSlot < 9) { hotbarSlot = srcSlot; mainHandShieldSrc = -1; }   // already in hotbar
        else {
            hotbarSlot = InventoryUtils.moveToHotbarSafe(inv, srcSlot);
            mainHandShieldSrc = srcSlot;
        }
        mainHandShieldSlot = hotbarSlot;
        InventoryUtils.select(inv, hotbarSlot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

}
