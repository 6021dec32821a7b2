/*
 * Stands in for a client's input on a server player. Setters record the movement keys, sneak,
 * sprint, hotbar and look, and start or stop put timed actions into a map. onUpdate must be called
 * once per player tick: it counts down the use and break delays, runs each action that is due,
 * drops one-shot actions, and writes the scaled movement into the player's input fields. Use and
 * attack ray-cast from the eyes through crosshair, and mining keeps its progress across ticks
 * until the block breaks or the target changes.
 */
package tellarix.fakeplayer.bot;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotMath;
import tellarix.util.ExplosionRules;
import tellarix.util.InventoryUtils;

/**
 * A bot's keyboard and mouse: movement keys, sneak and sprint, hotbar, look, and the ticking
 * actions (use, attack, jump, drop, swap hands, swing). {@link #onUpdate()} applies them to the
 * player at the start of each of its ticks.
 */
public final class BotPlayerActionPack {
    /** Ticks between two item uses, as a client's right-click delay. */
    private static final int USE_DELAY = 4;
    /** Ticks between two broken blocks while the attack is held, as a client's. */
    private static final int BREAK_DELAY = 5;
    /** Movement input factor while sneaking, and while using an item. */
    private static final float SNEAK_FACTOR = 0.3f, USE_FACTOR = 0.2f;

    /**
     * Declaration order matters, because the EnumMap runs due actions in this order each tick: USE
     * before ATTACK before JUMP, and so on.
     */
    public enum ActionType { USE, ATTACK, JUMP, DROP_ITEM, DROP_STACK, SWAP_HANDS, SWING }

    /** When an action runs: once, every tick while held, or every N ticks. */
    public static final class Action {
        private final int interval;
        private final boolean once;
        private final boolean continuous;
        /**
         * Starts at 0, so the first call to due fires at once.
         */
        private int wait;

        private Action(int interval, boolean once, boolean continuous) {
            this.interval = interval;
            this.once = once;
            this.continuous = continuous;
        }

        public static Action once() { return new Action(1, true, false); }

        public static Action continuous() { return new Action(1, false, true); }

        /**
         * Intervals below 1 are raised to 1, so interval(0) and interval(-5) both run every tick.
         */
        public static Action interval(int ticks) { return new Action(Math.max(1, ticks), false, false); }

        /** Counts one tick; true on the ticks the action runs (the first tick included). */
        private boolean due() {
            // Example with interval 3: the first tick gives wait -1 and runs, setting wait to 3;
            // the next two ticks count down to 2 and 1 and return false; the fourth reaches 0 and
            // runs again, so the action runs every third tick.
            if (--wait > 0) return false;
            wait = interval;
            return true;
        }
    }

    private final ServerPlayer player;
    /**
     * Holds at most one action per type; start replaces any action already held for that type.
     */
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);

    private float forward;
    private float strafing;
    /**
     * Multiplies forward and strafing in onUpdate, and stopAll resets it to 1.
     */
    private float speedScale = 1f;

    /**
     * The block under attack; it is null when nothing is being mined, and progress belongs only to
     * this position.
     */
    private BlockPos miningPos;
    private float miningProgress;
    /**
     * Ticks left before the next break or use is allowed, decremented at the start of onUpdate.
     */
    private int breakDelay;
    private int useDelay;

    public BotPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }

    // ---- movement ----

    public void setForward(float value) { forward = value; }

    /** Positive strafes left, negative right. */
    public void setStrafing(float value) { strafing = value; }

    /**
     * Kept until stopAll or the next call, and multiplied with the sneak and use factors every
     * tick.
     */
    public void setSpeedScale(float scale) { speedScale = scale; }

    /**
     * Only the stored input is cleared; zza and xxa are overwritten on the next onUpdate.
     */
    public void stopMovement() {
        forward = 0f;
        strafing = 0f;
    }

    public void setSneaking(boolean sneaking) {
        // Sneak and sprint exclude each other, so turning one on turns the other off.
        player.setShiftKeyDown(sneaking);
        if (sneaking) player.setSprinting(false);
    }

    public void setSprinting(boolean sprinting) {
        player.setSprinting(sprinting);
        if (sprinting) player.setShiftKeyDown(false);
    }

    /** Selects hotbar slot 1..9. */
    public void setSlot(int slot) {
        // Hotbar slots 1 to 9 map to inventory indices 0 to 8.
        InventoryUtils.select(player.getInventory(), slot - 1);
    }

    // ---- look ----

    public void look(float yaw, float pitch) {
        // Yaw is only wrapped into the range -360 to 360, not normalised, and pitch is clamped to
        // straight up or down.
        player.setYRot(yaw % 360f);
        player.setXRot(Math.clamp(pitch, -90f, 90f));
    }

    public void look(Direction direction) {
        // Yaw 0 faces south (+Z) and 180 faces north; negative pitch looks up, and UP and DOWN
        // keep the current yaw.
        switch (direction) {
            case NORTH -> look(180f, 0f);
            case SOUTH -> look(0f, 0f);
            case EAST -> look(-90f, 0f);
            case WEST -> look(90f, 0f);
            case UP -> look(player.getYRot(), -90f);
            case DOWN -> look(player.getYRot(), 90f);
        }
    }

    public void lookAt(Vec3 pos) {
        Vec3 eye = player.getEyePosition();
        // The angles are taken from the eye position, not the feet, so the bot aims at the target
        // itself.
        float[] angles = BotMath.getAngles(eye.x, eye.y, eye.z, pos.x, pos.y, pos.z);
        look(angles[0], angles[1]);
    }

    public void turn(float yaw, float pitch) {
        // Relative turn: the offsets are added to the current angles, and look then wraps yaw and
        // clamps pitch.
        look(player.getYRot() + yaw, player.getXRot() + pitch);
    }

    /** Head and body follow a new yaw over the next ticks; this puts them on it now. */
    public void stopInterpolation() {
        // Without this, a change of yaw made in one tick shows up on the head and body only
        // gradually.
        player.setYHeadRot(player.getYRot());
        player.setYBodyRot(player.getYRot());
    }

    // ---- actions ----

    /** Starts {@code type}, replacing (and stopping) one of that type already running. */
    public void start(ActionType type, Action action) {
        // The old action's release runs before the new action is stored, so a held use or mining
        // is let go of first; the new action runs on the next onUpdate because its wait starts at
        // 0.
        if (actions.remove(type) != null) release(type);
        actions.put(type, action);
    }

    public void stop(ActionType type) {
        if (actions.remove(type) != null) release(type);
    }

    /** Stops every action and movement, and lets go of sneak and sprint. */
    public void stopAll() {
        // The release calls never touch the map, so iterating over keySet while releasing is fine,
        // and the map is cleared afterwards.
        for (ActionType type : actions.keySet()) release(type);
        actions.clear();
        stopMovement();
        speedScale = 1f;
        setSneaking(false);
        setSprinting(false);
    }

    /** One tick of input: runs the due actions, then sets the player's movement keys. */
    public void onUpdate() {
        // The delays count down even on ticks with no actions, so a pause in input does not
        // lengthen them.
        if (useDelay > 0) useDelay--;
        if (breakDelay > 0) breakDelay--;
        for (Iterator<Map.Entry<ActionType, Action>> it = actions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ActionType, Action> e = it.next();
            ActionType type = e.getKey();
            Action action = e.getValue();
            if (!action.due()) continue;
            run(type, action);
            // One-shot actions are removed through the iterator, which is the only safe way to
            // remove from the map during the loop.
            if (action.once) {
                it.remove();
                release(type);
            }
        }

        float factor = speedScale;
        // Example: scale 1 while sneaking and using an item gives 1 × 0.3 × 0.2 = 0.06 of the full
        // input.
        if (player.isShiftKeyDown()) factor *= SNEAK_FACTOR;
        if (player.isUsingItem()) factor *= USE_FACTOR;
        // zza is forward and xxa is sideways input, which the player's own movement code consumes
        // on its tick.
        player.zza = forward * factor;
        player.xxa = strafing * factor;
    }

    private void run(ActionType type, Action action) {
        switch (type) {
            case USE -> {
                // Held use keeps the item in use; it is started again once the use ends.
                if (!action.continuous || !player.isUsingItem()) use();
            }
            case ATTACK -> attack(action.continuous);
            case JUMP -> {
                // A held jump keeps the jump key down, while a timed or one-shot jump leaps only
                // from the ground and does nothing in mid-air.
                if (action.continuous) player.setJumping(true);
                else if (player.onGround()) player.jumpFromGround();
            }
            case DROP_ITEM -> player.drop(false);
            case DROP_STACK -> player.drop(true);
            case SWAP_HANDS -> {
                ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
                // The main-hand stack is read before the off hand is overwritten, so the two
                // stacks swap without a temporary variable.
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, off);
                // Any item being used stops, because it may no longer be in the hand that was
                // using it.
                player.stopUsingItem();
            }
            case SWING -> player.swing(InteractionHand.MAIN_HAND);
        }
    }

    /** What letting go of an action's key does. */
    private void release(ActionType type) {
        switch (type) {
            // Letting go of use releases the item, for example firing a drawn bow; letting go of
            // attack clears any cracks left on the block.
            case USE -> player.releaseUsingItem();
            case ATTACK -> abortMining();
            case JUMP -> player.setJumping(false);
            default -> { }
        }
    }

    /** Right click: on the block or entity in reach, else the held item, main hand first. */
    private void use() {
        // Nothing happens during the four-tick delay, or while an item is already in use.
        if (useDelay > 0 || player.isUsingItem()) return;
        HitResult hit = crosshair();
        ServerLevel level = player.level();
        // Hands are tried in enum order, main hand first; the off hand is reached only if the main
        // hand's attempt is not consumed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = null;
            if (hit instanceof BlockHitResult block) {
                // Noted before the block use, so a blast set off by that use is tied to this bot.
                ExplosionRules.note(player, Vec3.atCenterOf(block.getBlockPos()));
                result = player.gameMode.useItemOn(player, level, stack, hand, block);
                if (result.consumesAction()) player.swing(hand);
            } else if (hit instanceof EntityHitResult entity) {
                result = player.interactOn(entity.getEntity(), hand);
            }
            // A block or entity interaction that is not consumed falls through to using the held
            // item in the air, as a client's right-click does.
            if (result == null || !result.consumesAction()) {
                result = player.gameMode.useItem(player, level, stack, hand);
            }
            if (result.consumesAction()) {
                useDelay = USE_DELAY;
                return;
            }
        }
    }

    /**
     * Left click: hits the entity in reach, or mines the block in reach. Held, it keeps mining
     * but does not repeat hits on entities, as holding the button does.
     */
    private void attack(boolean held) {
        HitResult hit = crosshair();
        if (hit instanceof EntityHitResult entity) {
            // Turning onto an entity cancels any mining in progress.
            abortMining();
            if (!held) {
                player.attack(entity.getEntity());
                player.swing(InteractionHand.MAIN_HAND);
            }
        } else if (hit instanceof BlockHitResult block) {
            mine(block.getBlockPos(), held);
        } else {
            abortMining();
            // A click in the air swings and resets the attack cooldown, as a client's missed swing
            // does; a held button swings at nothing.
            if (!held) {
                player.swing(InteractionHand.MAIN_HAND);
                player.resetAttackStrengthTicker();
            }
        }
    }

    /** One tick of digging at {@code pos}; a single click that does not break it gives up. */
    private void mine(BlockPos pos, boolean held) {
        // While breakDelay is running the target is not touched, so progress on a new block also
        // waits.
        if (breakDelay > 0) return;
        ServerLevel level = player.level();
        // A change of target throws away the progress made on the old block.
        if (!pos.equals(miningPos)) {
            abortMining();
            miningPos = pos;
        }
        BlockState state = level.getBlockState(pos);
        // Creative breaks the block at once. Otherwise progress adds up each tick: 0.25 per tick
        // breaks the block on the fourth held tick.
        miningProgress = player.isCreative() ? 1f : miningProgress + state.getDestroyProgress(player, level, pos);
        player.swing(InteractionHand.MAIN_HAND);
        if (miningProgress >= 1f) {
            // Stage -1 clears the crack overlay before the block goes.
            level.destroyBlockProgress(player.getId(), pos, -1);
            player.gameMode.destroyBlock(pos);
            miningPos = null;
            miningProgress = 0f;
            breakDelay = BREAK_DELAY;
        } else if (held) {
            // Crack stage is tenths of progress, so 0.55 shows stage 5.
            level.destroyBlockProgress(player.getId(), pos, (int) (miningProgress * 10f));
        } else {
            // A single click that does not finish the block drops its progress, so a later click
            // starts again from zero.
            abortMining();
        }
    }

    private void abortMining() {
        // The overlay is cleared under the bot's entity id, the same key the crack stages were
        // sent with.
        if (miningPos != null) player.level().destroyBlockProgress(player.getId(), miningPos, -1);
        miningPos = null;
        miningProgress = 0f;
    }

    /** The entity or block the bot looks at within its reach, or null for air. */
    private HitResult crosshair() {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getViewVector(1f);
        double blockReach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double entityReach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        // The block ray is cast to the longer of the two reaches; the block is checked against its
        // own reach further down.
        double reach = Math.max(blockReach, entityReach);
        Vec3 end = eye.add(dir.scale(reach));

        BlockHitResult block = player.level().clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss counts as infinitely far, so any entity in reach wins.
        double blockDistSq = block.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : eye.distanceToSqr(block.getLocation());

        // The search box covers the view path plus one block on every side, and the filter leaves
        // out spectators and entities that cannot be picked.
        AABB sweep = player.getBoundingBox().expandTowards(dir.scale(entityReach)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, eye.add(dir.scale(entityReach)),
                sweep, e -> !e.isSpectator() && e.isPickable(), entityReach * entityReach);
        // An entity is chosen only if it is closer than the block hit, so a wall in front hides
        // entities behind it.
        if (entity != null && eye.distanceToSqr(entity.getLocation()) < blockDistSq) return entity;
        // Example: block reach 4.5 and entity reach 3; a block at 4 is returned, but one at 5 (hit
        // by a longer entity ray) gives null.
        return blockDistSq <= blockReach * blockReach ? block : null;
    }
}
