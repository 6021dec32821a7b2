package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The AI-side ranged state machine for bows and crossbows.
 */
public final class RangedController {

    /**
     * A bow is released only after this many ticks of continuous use, and only while the bot faces
     * the target.
     */
    private static final int FULL_DRAW_TICKS = 20;
    private static final int CROSSBOW_LOAD_TICKS = 30;
    private static final float SHOOT_FACING_TOL = 15.0f;

    public static final double MAX_RANGE = 35.0;

    private final ServerPlayer bot;

    /** Bow draw ticks. */
    private int drawTicks = 0;
    private boolean isDrawing = false;
    /** Crossbow loading ticks, kept apart from {@link #drawTicks}. */
    private int loadTicks = 0;
    private int crossbowCooldown = 0;

    public RangedController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Aims and drives the weapon. Returns false when out of range or the type is not ranged. */
    public boolean tick(LivingEntity target, WeaponSelector.WeaponType type) {
        double dist = bot.distanceTo(target);
        // Beyond range, its draw and the shot cooldown are dropped, so a later return starts from a
        // fresh draw or load.
        if (dist > MAX_RANGE) {
            stopUsing();
            return false;
        }

        aimAtTarget(target);

        return switch (type) {
            case BOW -> tickBow(target);
            case CROSSBOW -> tickCrossbow(target);
            default -> false;
        };
    }

    public void reset() {
        stopUsing();
    }

    /**
     * Loads a crossbow held in the main hand without a target. Drives loading only — never fires.
     */
    public void tickPreload() {
        ItemStack held = bot.getMainHandItem();
        if (!held.is(Items.CROSSBOW)) return;

        // Only a crossbow use that this controller began is stopped; any other item use is left
        // running.
        if (CrossbowItem.isCharged(held)) {
            // Already loaded — stop the use we started.
            if (isDrawing && bot.isUsingItem() && bot.getUseItem().is(Items.CROSSBOW)) {
                bot.stopUsingItem();
            }
            isDrawing = false;
            loadTicks = 0;
            return;
        }

        // The use ended elsewhere, so the load count restarts instead of carrying over.
        if (isDrawing && !bot.isUsingItem()) {
            isDrawing = false;
            loadTicks = 0;
        }
        if (!isDrawing) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            isDrawing = true;
            loadTicks = 0;
        }
        loadTicks++;
        if (loadTicks >= CROSSBOW_LOAD_TICKS) {
            bot.releaseUsingItem();
            isDrawing = false;
            loadTicks = 0;
        }
    }

    private boolean tickBow(LivingEntity target) {
        // Resync if the draw was interrupted or the bow is no longer in use.
        if (isDrawing && (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW))) {
            isDrawing = false;
            drawTicks = 0;
        }
        if (!isDrawing) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            isDrawing = true;
            drawTicks = 0;
        }
        drawTicks++;
        // A full draw that is not facing the target keeps counting and is held until the yaw comes
        // within tolerance.
        if (drawTicks >= FULL_DRAW_TICKS && isFacingTarget(target, SHOOT_FACING_TOL)) {
            bot.releaseUsingItem();
            isDrawing = false;
            drawTicks = 0;
        }
        return true;
    }

    private boolean tickCrossbow(LivingEntity target) {
        // Wait out the cooldown after a shot.
        if (crossbowCooldown > 0) {
            crossbowCooldown--;
            return true;
        }
        ItemStack held = CrossbowHelper.selectedStack(bot);
        // Not charged — load it, restarting if the use was interrupted.
        if (!CrossbowItem.isCharged(held)) {
            if (isDrawing && !bot.isUsingItem()) {
                isDrawing = false;
                loadTicks = 0;
            }
            if (!isDrawing) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                isDrawing = true;
                loadTicks = 0;
            }
            loadTicks++;
            if (loadTicks >= CROSSBOW_LOAD_TICKS) {
                bot.releaseUsingItem();
                isDrawing = false;
                loadTicks = 0;
            }
            return true;
        }
        // Charged and ready.
        isDrawing = false;
        loadTicks = 0;
        if (isFacingTarget(target, SHOOT_FACING_TOL)) {
            if (CrossbowHelper.fireIfCharged(bot)) {
                // After a successful shot, the next 35 ticks do nothing.
                crossbowCooldown = CrossbowHelper.POST_FIRE_COOLDOWN_TICKS;
            } else {
                CrossbowHelper.clearCharge(bot);
            }
        }
        return true;
    }

    /**
     * Sets bot's yaw/pitch to aim at the target with simple gravity compensation.
     * Yaw steers horizontally; pitch is the standard look-vector pitch (negative = up).
     */
    private void aimAtTarget(LivingEntity target) {
        double eyeX = bot.getEyePosition().x, eyeY = bot.getEyePosition().y, eyeZ = bot.getEyePosition().z;
        double dx = target.getX() - eyeX;
        double dz = target.getZ() - eyeZ;
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // Yaw is 0 for a target straight along +Z and -90 for one along +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // This raises the aim point by the square of an estimated flight time. At 30 blocks the
        // time is 10, which adds 2.5 blocks of height.
        double flightTime = horizDist / 3.0;
        double gravComp = 0.025 * flightTime * flightTime;
        double adjustedDy = target.getEyeY() - eyeY + gravComp;

        // A positive height difference gives a negative pitch, which looks up.
        float pitch = (float) -Math.toDegrees(Math.atan2(adjustedDy, horizDist));
        pitch = Mth.clamp(pitch, -90.0f, 90.0f);

        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    private boolean isFacingTarget(LivingEntity target, float toleranceDeg) {
        // This checks yaw only and measures from the feet. Wrapping makes 179 against -179 a
        // 2-degree gap, not 358.
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        float requiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return Math.abs(Mth.wrapDegrees(bot.getYRot() - requiredYaw)) < toleranceDeg;
    }

    private void stopUsing() {
        if (isDrawing && (bot.getUseItem().is(Items.BOW) || bot.getUseItem().is(Items.CROSSBOW))) {
            bot.stopUsingItem();
        }
        isDrawing = false;
        drawTicks = 0;
        loadTicks = 0;
        crossbowCooldown = 0;
    }
}
