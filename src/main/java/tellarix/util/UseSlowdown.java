package tellarix.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Stops the bot from sprinting while it uses an item in its main hand (kinetic weapons excepted), and removes
 * the speed modifier under SPEED_ID from the bot.
 */
public final class UseSlowdown {
    private UseSlowdown() {}

    private static final Identifier SPEED_ID =
            Identifier.withDefaultNamespace("tellarix_use_slow");

    public static void tick(ServerPlayer bot) {
        if (bot == null) return;
        AttributeInstance attr = bot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        // remove any leftover modifier unconditionally
        attr.removeModifier(SPEED_ID);

        // Only main-hand use counts, so off-hand use leaves sprinting alone.
        boolean using = bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && !bot.getUseItem().has(DataComponents.KINETIC_WEAPON);   // kinetic weapons are exempt
        if (!using) return;

        // no sprinting while using an item
        bot.setSprinting(false);
    }

    /** Remove the speed modifier, if present. */
    public static void clear(ServerPlayer bot) {
        if (bot == null) return;
        AttributeInstance attr = bot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(SPEED_ID);
    }
}
