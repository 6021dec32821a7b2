/*
 * Runs TNT-minecart attacks on a player in reach. reason reads the inventory, the bot's settings
 * and CartDoctrine; when it allows, begin turns the cart mode into a list of steps and tick walks
 * that list, one step per tick until the shot, then the remaining steps in the same tick. The WAIT
 * step backs the bot away until the cart is gone; a cart still standing after BLAST_WAIT ticks
 * gets one more shot. finish ends the attack and sets the cooldown. isExecuting holds only while
 * the caller keeps ticking it, and track records the target's motion and nearby carts for the
 * doctrine.
 */
package tellarix.bot.ai;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;
import tellarix.util.VexLog;
import tellarix.util.WebPlacer;

/**
 * TNT-minecart attack on a player ("carting"): a rail goes down at or beside the target's feet,
 * a TNT minecart onto it, and a flame-bow arrow or a crossbow bolt sets it off. {@code cartmode}
 * picks the order: precart lays rail and cart, then draws and shoots; pre_rail lays the rail,
 * shoots and drops the cart in front of the arrow; instacart draws first and lays rail and cart
 * the tick the arrow leaves; xbow_cart lays both and fires a loaded crossbow; smart takes the
 * crossbow when one is loaded, instacart on a moving target and precart otherwise. The draw is
 * scaled to the distance. After the shot the bot backs away until the cart blows; a cart still
 * standing then is shot once more (miss recovery).
 *
 * <p>Whether to cart is the {@link CartDoctrine}'s call: relentless bots cart whenever the
 * cooldown is up, guide bots need a reason, their own-HP gate and an HP-graded blast distance.
 */
public final class CartController {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Cart");

    /** A relentless bot's own distance from the blast (a guide bot's grows as its health falls). */
    private static final double SELF_MIN = 3.0;
    /** {@link #wantsToChaseForCart} pulls the bot in from up to this far. */
    private static final double CHASE_RANGE = 16.0;
    private static final int DRAW_MIN = 6;
    private static final int DRAW_MAX = 20;
    /** Ticks the bot backs off waiting for the blast before the shot counts as a miss. */
    private static final int BLAST_WAIT = 30;
    private static final int COOLDOWN = 60;
    /** A cart the caller stopped ticking for longer than this is dropped. */
    private static final int STALE_TICKS = 5;
    private static final int FAIL_COOLDOWN = 20;
    /** A target that moved farther than this in one tick pearled. */
    private static final double TELEPORT_STEP = 3.0;
    /** Horizontal blocks a tick above which the target counts as moving. */
    private static final double MOVING_STEP = 0.1;
    /** Someone else's cart this close to the bot was meant for it. */
    private static final double FOREIGN_CART_RANGE = 8.0;

    private enum Step { RAIL, CART, DRAW, SHOOT, WAIT }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /** The steps of the running cart; null when none runs. */
    private List<Step> plan = null;
    /**
     * Index of the current step in plan.
     */
    private int step = 0;
    /**
     * True when SHOOT fires a crossbow instead of releasing the bow.
     */
    private boolean crossbow = false;
    /**
     * Once set, every step after SHOOT runs in the same tick.
     */
    private boolean shot = false;
    /**
     * Set when the one extra shot has been planned, so a second miss ends the attack.
     */
    private boolean recovered = false;
    /**
     * The cell the rail goes in, chosen once per attack so every later step uses the same spot.
     */
    private BlockPos cell = null;
    /**
     * The cart the bot placed; it is aimed at and waited on, and track leaves it out when looking
     * for other carts.
     */
    private MinecartTNT cart = null;
    /**
     * Ticks the bow must be held drawn, set by begin from the distance.
     */
    private int drawTicks = 0;
    /**
     * Ticks drawn so far; restarted whenever the draw has to begin again.
     */
    private int drawn = 0;
    /**
     * Ticks spent in WAIT for this shot.
     */
    private int waited = 0;
    /**
     * Tick before which no new attack may start.
     */
    private int readyAt = 0;
    /**
     * Last tick tick() ran; isExecuting compares against it.
     */
    private int lastRun = 0;

    // What the doctrine reads about the target.
    private LivingEntity tracked = null;
    /**
     * Target position and the tick it was read, compared on the next tick.
     */
    private Vec3 trackedPos = null;
    private int trackedTick = -1;
    private boolean targetMoving = false;
    /**
     * Starting far in the past gives the doctrine large "ticks since" values before any pearl or
     * miss is seen.
     */
    private int targetPearledTick = -10_000;
    private int targetMissTick = -10_000;
    /**
     * An alive cart near the bot that is not its own, checked again next tick to detect a miss.
     */
    private MinecartTNT foreignCart = null;

    public CartController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * A plan the caller has not ticked for more than STALE_TICKS ticks counts as dead.
     */
    public boolean isExecuting() { return plan != null && bot.tickCount - lastRun <= STALE_TICKS; }

    public void reset() {
        // With no plan there is nothing to stop, so the bot's movement is left alone.
        if (plan == null) return;
        // A held bow draw is released.
        if (bot.isUsingItem() && bot.getUseItem().is(Items.BOW)) bot.stopUsingItem();
        BotCommands.stopMoving(server, botName);
        plan = null;
        cell = null;
        // readyAt is left as is; only finish sets a cooldown.
        cart = null;
    }

    /** True when a cart is ready but the target is beyond reach: the caller then closes in. */
    public boolean wantsToChaseForCart(LivingEntity target, double dist) {
        // Used to pull the bot in from between reach and 16 blocks when every other condition for
        // carting already holds.
        return !isExecuting() && dist > ScaffoldController.REACH && dist <= CHASE_RANGE && reason(target, dist) != null;
    }

    /** True on ticks the cart attack drives the bot. */
    public boolean tick(LivingEntity target, double dist) {
        // A stale plan is dropped before lastRun is refreshed; otherwise the refresh would make it
        // look current again.
        if (!isExecuting()) reset();
        lastRun = bot.tickCount;
        if (plan == null) {
            CartDoctrine.Reason why = reason(target, dist);
            // A new attack needs the target on the ground and in reach.
            if (why == null || !target.onGround() || dist > ScaffoldController.REACH) return false;
            double selfMin = why == CartDoctrine.Reason.RELENTLESS ? SELF_MIN : CartDoctrine.selfMinDistance(bot, why);
            // The bot must stand at least selfMin from the target, so it is clear of its own
            // blast.
            if (dist < selfMin) return false;
            begin(dist);
            VexLog.detail(LOGGER, "[Cart] {} carts {} ({})", botName, target.getName().getString(), why);
        } else if (target == null || !target.isAlive()) {
            reset();
            return false;
        }
        while (step < plan.size()) {
            switch (plan.get(step)) {
                case RAIL -> { if (!layRail(target)) return finish(FAIL_COOLDOWN); }
                case CART -> { if (!layCart()) return finish(FAIL_COOLDOWN); }
                case DRAW -> {
                    if (!draw(target)) return finish(FAIL_COOLDOWN);
                    // DRAW returns here without advancing until drawn reaches drawTicks, so draw
                    // runs again each tick. A draw restarted mid-way sets drawn to 0, and this
                    // increment brings it to 1.
                    if (++drawn < drawTicks) return true;
                }
                case SHOOT -> {
                    if (!shoot()) return finish(FAIL_COOLDOWN);
                    shot = true;
                }
                // WAIT is always last and returns straight away, so step never moves past it.
                case WAIT -> { return waitForBlast(); }
            }
            step++;
            // Before the shot each step takes a tick; after it the arrow flies and the rest
            // goes down at once.
            if (!shot) return true;
        }
        return true;
    }

    /** The doctrine's reason to cart now, or null when the bot may not or cannot. */
    private CartDoctrine.Reason reason(LivingEntity target, double dist) {
        // The cheap checks come first: a player target, the cooldown over, carting enabled, a
        // rail, a TNT cart and an igniter in the inventory.
        if (!(target instanceof Player) || !target.isAlive() || bot.tickCount < readyAt
                || !EffectiveSettings.of(botName).useCarting()
                || MaceController.findSlot(bot, s -> s.is(ItemTags.RAILS)) < 0
                || MaceController.findSlot(bot, s -> s.is(Items.TNT_MINECART)) < 0
                || (bowSlot() < 0 && crossbowSlot() < 0)) return null;
        // Tracking comes first so the doctrine reads this tick's pearl, movement and miss data.
        track(target);
        int now = bot.tickCount;
        CartDoctrine.Reason why = CartDoctrine.shouldCart(bot, target, dist,
                now - targetPearledTick, now - targetMissTick);
        if (why == CartDoctrine.Reason.NONE) return null;
        // A relentless bot skips the own-health check.
        if (why != CartDoctrine.Reason.RELENTLESS && !CartDoctrine.selfDamageOk(bot, target, why)) return null;
        return why;
    }

    private void begin(double dist) {
        boolean bow = bowSlot() >= 0, xbow = crossbowSlot() >= 0;
        BotSettings.CartMode mode = EffectiveSettings.of(botName).cartMode();
        if (mode == BotSettings.CartMode.SMART) {
            // Smart mode prefers a loaded crossbow, then instacart on a target that moved last
            // tick, and precart otherwise.
            mode = xbow ? BotSettings.CartMode.XBOW_CART
                    : targetMoving ? BotSettings.CartMode.INSTA_CART : BotSettings.CartMode.PRE_CART;
        }
        // The mode's igniter is missing: the other one does.
        if (mode == BotSettings.CartMode.XBOW_CART && !xbow) mode = BotSettings.CartMode.PRE_CART;
        else if (mode != BotSettings.CartMode.XBOW_CART && !bow) mode = BotSettings.CartMode.XBOW_CART;
        crossbow = mode == BotSettings.CartMode.XBOW_CART;
        plan = switch (mode) {
            case PRE_RAIL -> List.of(Step.RAIL, Step.DRAW, Step.SHOOT, Step.CART, Step.WAIT);
            case INSTA_CART -> List.of(Step.DRAW, Step.SHOOT, Step.RAIL, Step.CART, Step.WAIT);
            case XBOW_CART -> List.of(Step.RAIL, Step.CART, Step.SHOOT, Step.WAIT);
            default -> List.of(Step.RAIL, Step.CART, Step.DRAW, Step.SHOOT, Step.WAIT);
        };
        step = 0;
        shot = false;
        recovered = false;
        drawn = 0;
        waited = 0;
        // The draw is 6 + 2 × distance ticks, rounded and clamped to 6..20: 3 blocks gives 12
        // ticks, 4.5 gives 15, and 7 or more gives 20.
        drawTicks = Mth.clamp((int) Math.round(DRAW_MIN + dist * 2.0), DRAW_MIN, DRAW_MAX);
    }

    private boolean layRail(LivingEntity target) {
        // The cell is picked once; a retry or a later step reuses it.
        if (cell == null) cell = ScaffoldController.cellBeside(bot, target, false, c -> true);
        int slot = MaceController.findSlot(bot, s -> s.is(ItemTags.RAILS));
        if (cell == null || slot < 0) return false;
        WebPlacer.lookAt(bot, cell.below());
        ScaffoldController.useOn(bot, slot, cell.below(), Direction.UP);
        // Success is read back from the world: the cell must now hold any kind of rail.
        return bot.level().getBlockState(cell).is(BlockTags.RAILS);
    }

    private boolean layCart() {
        int slot = MaceController.findSlot(bot, s -> s.is(Items.TNT_MINECART));
        if (cell == null || slot < 0) return false;
        WebPlacer.lookAt(bot, cell);
        ScaffoldController.useOn(bot, slot, cell, Direction.UP);
        // The first TNT cart found within half a block of the cell is taken as the bot's own.
        List<MinecartTNT> carts = bot.level().getEntitiesOfClass(MinecartTNT.class, new AABB(cell).inflate(0.5));
        cart = carts.isEmpty() ? null : carts.get(0);
        return cart != null;
    }

    /** Holds the flame bow drawn, aimed at the cart or at the cell it will stand in. */
    private boolean draw(LivingEntity target) {
        int slot = bowSlot();
        // In instacart the draw comes before RAIL, so the cell is picked here so that aim has a
        // spot.
        if (cart == null && cell == null) cell = ScaffoldController.cellBeside(bot, target, false, c -> true);
        if (slot < 0 || (cart == null && cell == null)) return false;
        aim();
        Inventory inv = bot.getInventory();
        // The bow is brought into the hotbar and selected before use.
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        if (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW)) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            // The counter restarts whenever a fresh draw begins.
            drawn = 0;
        }
        return true;
    }

    private boolean shoot() {
        aim();
        if (!crossbow) {
            // A draw broken off in the meantime makes the shot fail, and with it the attack.
            if (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW)) return false;
            bot.releaseUsingItem();
            return true;
        }
        int slot = crossbowSlot();
        if (slot < 0) return false;
        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        // The crossbow is selected first so its charged shot leaves from the main hand.
        return CrossbowHelper.fireIfCharged(bot);
    }

    private void aim() {
        // Aims at the cart's centre, or, before the cart is down, 0.3 above the bottom centre of
        // its cell.
        Vec3 p = cart != null ? cart.getBoundingBox().getCenter() : Vec3.atBottomCenterOf(cell).add(0, 0.3, 0);
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, p.x, p.y, p.z);
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
    }

    /** Backs away from the cart until it blows; a miss is shot once more. */
    private boolean waitForBlast() {
        // The cart is gone, blown or otherwise, so the attack ends with the full cooldown.
        if (cart == null || !cart.isAlive()) return finish(COOLDOWN);
        if (++waited > BLAST_WAIT) {
            // A second miss, or no igniter left, ends the attack.
            if (recovered || (bowSlot() < 0 && crossbowSlot() < 0)) return finish(COOLDOWN);
            recovered = true;
            // The bow is preferred for the extra shot; only a bot without a flame bow and arrows
            // uses the crossbow.
            crossbow = bowSlot() < 0;
            // The new plan restarts at its first step and reuses the same cart.
            plan = crossbow ? List.of(Step.SHOOT, Step.WAIT) : List.of(Step.DRAW, Step.SHOOT, Step.WAIT);
            step = 0;
            shot = false;
            waited = 0;
            return true;
        }
        aim();
        Vec3 away = bot.position().subtract(cart.position());
        // Backs straight away from the cart while facing it, and stands still instead when that
        // would walk it off a dangerous drop.
        if (LedgeGuard.wouldFallDangerously(bot, away.x, away.z, 3)) BotCommands.stopMoving(server, botName);
        else BotCommands.setMovement(server, botName, -1f, 0f);
        return true;
    }

    /** Ends the cart; the next may start after {@code cooldown} ticks. Always false. */
    private boolean finish(int cooldown) {
        reset();
        readyAt = bot.tickCount + cooldown;
        // Returns false so the step loop can hand the result straight back to the caller.
        return false;
    }

    /** Watches the target for pearls, and carts of others near the bot for misses. */
    private void track(LivingEntity target) {
        int now = bot.tickCount;
        // Runs at most once per tick, since reason may be called both from wantsToChaseForCart and
        // from tick.
        if (now == trackedTick) return;
        Vec3 p = target.position();
        // Motion is judged only against a position of the same target read on the previous tick;
        // otherwise it counts as not moving and not pearled.
        boolean followed = target == tracked && trackedTick == now - 1;
        // A jump of more than 3 blocks in one tick is recorded as a pearl.
        if (followed && p.distanceTo(trackedPos) > TELEPORT_STEP) targetPearledTick = now;
        targetMoving = followed && p.subtract(trackedPos).horizontalDistance() > MOVING_STEP;
        // Someone else's cart gone without having hurt the bot missed it.
        if (foreignCart != null && !foreignCart.isAlive() && bot.hurtTime == 0) targetMissTick = now;
        foreignCart = null;
        for (MinecartTNT c : bot.level().getEntitiesOfClass(MinecartTNT.class,
                bot.getBoundingBox().inflate(FOREIGN_CART_RANGE))) {
            // The first other alive cart within 8 blocks is watched; the bot's own is excluded.
            if (c != cart && c.isAlive()) { foreignCart = c; break; }
        }
        tracked = target;
        trackedPos = p;
        trackedTick = now;
    }

    /** A flame bow while arrows are carried, or -1. */
    private int bowSlot() {
        // A flame bow counts only while arrows are carried; without them the bow is -1.
        if (MaceController.findSlot(bot, s -> s.is(ItemTags.ARROWS)) < 0) return -1;
        return MaceController.findSlot(bot, s -> s.is(Items.BOW) && EnchantmentUtils.hasEnchantAtLeast(s, "flame", 1));
    }

    /** A loaded crossbow whose shot sets a cart off (flame, or a firework loaded), or -1. */
    private int crossbowSlot() {
        // Only a charged crossbow counts, and its shot must set the cart off: either the crossbow
        // has flame, or a firework rocket is loaded.
        return MaceController.findSlot(bot, s -> s.is(Items.CROSSBOW) && CrossbowItem.isCharged(s)
                && (EnchantmentUtils.hasEnchantAtLeast(s, "flame", 1) || s.get(DataComponents.CHARGED_PROJECTILES)
                        .getItems().stream().anyMatch(p -> p.is(Items.FIREWORK_ROCKET))));
    }
}
