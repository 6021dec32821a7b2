package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;
import tellarix.util.VexLog;

/**
 * Puts armour back on for a bot that went invisible without any.
 *
 * <p>Pieces are equipped from the main inventory onto the matching armour slot one at a
 * time, spaced by a short timer. The sequence starts when the bot is hurt while holding
 * off armour, or on request via {@link #callToArms}.</p>
 *
 * <p>{@link #holdsArmour} reports whether the bot is invisible and still unarmoured (or
 * currently suiting up).</p>
 */
public final class InvisibleSuitUp {
    /**
     * Equip order; wearsNoArmour checks exactly these four slots.
     */
    private static final EquipmentSlot[] ORDER = {
        EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.HEAD, EquipmentSlot.CHEST
    };

    private static final class State {
        /**
         * -1 means idle; otherwise the index into ORDER of the next slot to try.
         */
        int step = -1;
        int timer;
        /** Triggered by damage — equip with short gaps. */
        boolean fast;
        /** Suit-up finished during this invisibility; no longer holding armour. */
        boolean released;
    }

    /**
     * Entries are dropped in tick once invisibility ends and no suit-up is running.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private InvisibleSuitUp() {}

    /** True while suiting up, or while invisible with no armour worn and not yet released. */
    public static boolean holdsArmour(ServerPlayer bot) {
        State s = STATES.get(bot.getUUID());
        if (s != null && s.step >= 0) return true;        // putting the armour on
        if (!bot.hasEffect(MobEffects.INVISIBILITY)) return false;
        // released stays set until the entry is dropped, so one suit-up per invisibility.
        if (s != null && s.released) return false;         // already suited up this time
        return wearsNoArmour(bot);
    }

    /** Starts a regular-paced suit-up if the bot holds armour and has some to wear. */
    public static boolean callToArms(ServerPlayer bot) {
        return start(bot, false);
    }

    /** Each server tick: advance a running suit-up, or start a fast one when hurt. */
    public static void tick(ServerPlayer bot) {
        UUID id = bot.getUUID();
        State s = STATES.get(id);
        // Effect gone and nothing in progress: forget the state.
        if (s != null && s.step < 0 && !bot.hasEffect(MobEffects.INVISIBILITY)) {
            STATES.remove(id);
            return;
        }
        // Step in progress.
        if (s != null && s.step >= 0) {
            // Post-decrement: a timer of 2 waits two ticks and acts on the third.
            if (s.timer-- > 0) return;
            // Slots with nothing better are skipped in the same tick; only an actual equip costs a
            // wait.
            while (s.step < ORDER.length) {
                EquipmentSlot slot = ORDER[s.step++];
                if (equipBest(bot, slot)) {
                    // Fast suit-ups wait 2 ticks between pieces; regular ones wait 4 to 7.
                    s.timer = s.fast ? 2 : 4 + ThreadLocalRandom.current().nextInt(4);
                    return;
                }
            }
            s.step = -1;
            // From here holdsArmour returns false while the bot stays invisible.
            s.released = true;
            return;
        }
        // Hurt while holding off armour: suit up quickly.
        if (bot.hurtTime > 0 && holdsArmour(bot)) start(bot, true);
    }

    private static boolean start(ServerPlayer bot, boolean fast) {
        if (!holdsArmour(bot) || !hasArmourToWear(bot)) return false;
        State s = STATES.computeIfAbsent(bot.getUUID(), k -> new State());
        // A call during a running suit-up keeps its step and timer.
        if (s.step < 0) {
            s.step = 0;
            s.timer = fast ? 0 : 2 + ThreadLocalRandom.current().nextInt(6);
        }
        // Can upgrade a running suit-up to fast, never back to regular.
        s.fast |= fast;
        return true;
    }

    private static boolean wearsNoArmour(ServerPlayer bot) {
        for (EquipmentSlot slot : ORDER) {
            if (!bot.getItemBySlot(slot).isEmpty()) return false;
        }
        return true;
    }

    private static boolean hasArmourToWear(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are the hotbar and main inventory; worn armour and the offhand are not
        // searched.
        for (int i = 0; i < 36; i++) {
            if (ArmorEvaluator.isArmor(inv.getItem(i))) return true;
        }
        return false;
    }

    /** Equip the best-scoring piece for the slot if it beats what is worn. The old piece
     *  goes into the inventory slot the new one came from. */
    private static boolean equipBest(ServerPlayer bot, EquipmentSlot slot) {
        Inventory inv = bot.getInventory();
        ItemStack worn = bot.getItemBySlot(slot);
        int best = -1;
        // Starting from the worn piece's score means an equal-scoring piece is never swapped in.
        double bestScore = ArmorEvaluator.score(worn);
        for (int i = 0; i < 36; i++) {
            ItemStack cand = inv.getItem(i);
            if (!ArmorEvaluator.isArmor(cand) || ArmorEvaluator.getSlot(cand) != slot) continue;
            double sc = ArmorEvaluator.score(cand);
            if (sc > bestScore) {
                bestScore = sc;
                best = i;
            }
        }
        if (best < 0) return false;
        ItemStack piece = inv.getItem(best).copy();
        // The worn piece goes where the new one was, so nothing is dropped.
        inv.setItem(best, worn.isEmpty() ? ItemStack.EMPTY : worn.copy());
        bot.setItemSlot(slot, piece);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' suits up: {}", bot.getScoreboardName(),
            piece.getHoverName().getString());
        return true;
    }
}
