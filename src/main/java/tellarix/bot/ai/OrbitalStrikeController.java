package tellarix.bot.ai;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/** Usa le fishing rod orbitali (rod con tag custom): le porta in hotbar, mira secondo il tipo e le lancia.
 *  Dopo il lancio scappa dal punto d'impatto o alza lo scudo; per le rod con OrbitalMode ripete il cast
 *  finche' non arriva la conferma. */
public final class OrbitalStrikeController {

    private static final int SURVIVE_TICKS = 60;   // ~3s con lo scudo alzato
    private static final int COOLDOWN = 200;       // ~10s tra un lancio e l'altro

    // Comportamento per tipo di rod: portata utile (min/max), tick di fuga dopo il cast (0 = nessuna fuga) e
    // se funziona solo nell'Overworld. atEntity = mira al bersaglio, aimed = mira al terreno sotto il bersaglio,
    // altrimenti lancio in avanti in orizzontale.
    private enum Kind {
        /**
         * The columns are minDist, maxDist, runTicks and overworldOnly. dist from tick() is
         * compared with the first two as given, both ends inclusive.
         */
        STEPAN_AIM(0, 40, 0, false),
        STEPAN_SELF(0, 10, 0, false),
        NUKE(32, 64, 110, true),
        WITHER_NUKE(32, 64, 80, false),
        STAB(12, 64, 40, true),
        ARROW(6, 48, 0, true),
        WOLF(6, 48, 0, true),
        OPLUS_NUKE(48, 96, 100, false),
        OPLUS_STAB(12, 96, 40, false),
        OPLUS_RAILGUN(8, 64, 0, false),
        OPLUS_WOLF(0, 24, 0, false);

        final double minDist;
        final double maxDist;
        final int runTicks;
        final boolean overworldOnly;

        Kind(double minDist, double maxDist, int runTicks, boolean overworldOnly) {
            this.minDist = minDist;
            this.maxDist = maxDist;
            this.runTicks = runTicks;
            this.overworldOnly = overworldOnly;
        }

        boolean aimed() { return this != STEPAN_SELF; }
        boolean atEntity() { return this == STEPAN_AIM || this == OPLUS_RAILGUN; }
    }

    // IDLE = pronto. CONFIRM = rod con OrbitalMode in attesa di conferma tramite ricast. SURVIVE = scudo alzato
    // finche' passa il colpo. RUN = sprint lontano dal punto d'impatto finche' non scadono i tick di fuga.
    private enum Phase { IDLE, CASTING, CONFIRM, SURVIVE, RUN }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    private int runTicks = 0;
    private Vec3 strikePos = null;
    private Kind confirmKind = null;
    private LivingEntity confirmTarget = null;
    private int confirmTries = 0;

    // Tick tra un ricast di conferma e l'altro, e numero massimo di ricast.
    private static final int CONFIRM_DELAY = 4;
    private static final int CONFIRM_TRIES = 2;

    public OrbitalStrikeController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() { return phase != Phase.IDLE; }

    public void reset() {
        // Shield use and movement are stopped only in the phase that started them. The cooldown is
        // kept, so a reset does not allow an immediate new cast.
        if (phase == Phase.SURVIVE && bot.isUsingItem()) bot.stopUsingItem();
        if (phase == Phase.RUN) BotCommands.stopMoving(server, botName);
        strikePos = null;
        confirmKind = null;
        confirmTarget = null;
        phase = Phase.IDLE;
        phaseTick = 0;
    }

    /** Da chiamare ogni tick durante il combattimento. Ritorna true se il tick e' gestito qui e il bot non deve
     *  inseguire. */
    public boolean tick(LivingEntity target, double dist) {
        // The cooldown keeps running during CONFIRM, SURVIVE and RUN, so those ticks count toward
        // the 200.
        if (cooldown > 0) cooldown--;

        // Running phases are handled before the target and cooldown checks, so they finish even if
        // the target dies or is null.
        if (phase == Phase.SURVIVE) return tickSurvive();
        if (phase == Phase.RUN) return tickRun();
        if (phase == Phase.CONFIRM) return tickConfirm();

        if (target == null || !target.isAlive() || cooldown > 0) return false;
        int slot = findOrbitalRodSlot();
        if (slot < 0) return false;

        Kind kind = kindOf(bot.getInventory().getItem(slot));
        // Alcune rod si usano solo nell'Overworld.
        boolean aim = kind.aimed();
        if (kind.overworldOnly && bot.level().dimension() != Level.OVERWORLD) return false;
        // Fuori portata -> niente cast.
        if (dist < kind.minDist || dist > kind.maxDist) return false;
        // Le rod mirate richiedono il bersaglio in vista.
        if (aim && !bot.hasLineOfSight(target)) return false;

        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        // Fermo durante il cast.
        BotCommands.stopMoving(server, botName);
        // Mira prima del cast.
        aimAt(kind, target);
        ItemStack rod = bot.getMainHandItem();
        // Cast tramite il game mode del server.
        if (rod.is(Items.FISHING_ROD)) {
            bot.swing(InteractionHand.MAIN_HAND);
            bot.gameMode.useItem(bot, bot.level(), rod, InteractionHand.MAIN_HAND);
        }
        // The cooldown starts even if the main hand did not hold a fishing rod and nothing was
        // cast.
        cooldown = COOLDOWN;

        // Le rod con OrbitalMode vogliono un ricast di conferma: lo gestisce la fase CONFIRM.
        if (orbitalPlusMode(bot.getMainHandItem()) != null) {
            phase = Phase.CONFIRM;
            phaseTick = 0;
            confirmKind = kind;
            confirmTarget = target;
            confirmTries = 0;
            return true;
        }
        return afterFire(kind, target);
    }

    /** Dopo il cast: fuga se la rod ha tick di fuga, fine per le rod mirate, scudo per il self-cast. */
    private boolean afterFire(Kind kind, LivingEntity target) {
        boolean aim = kind.aimed();
        if (kind.runTicks > 0) {
            // Ricorda il punto d'impatto per scappare nella direzione opposta.
            phase = Phase.RUN;
            runTicks = kind.runTicks;
            // The impact point is the target's position at cast time and is not updated while
            // running.
            strikePos = target.position();
            return true;
        }
        // Aimed rods without run ticks go straight back to IDLE. Only STEPAN_SELF is unaimed with
        // no run ticks, so only it reaches SURVIVE.
        if (aim) return true;
        phase = Phase.SURVIVE;
        phaseTick = 0;
        return true;
    }

    /** Finche' la rod ha ancora OrbitalMode ri-mira e ricasta ogni CONFIRM_DELAY tick, al massimo CONFIRM_TRIES volte. */
    private boolean tickConfirm() {
        phaseTick++;
        BotCommands.stopMoving(server, botName);
        var target = confirmTarget;
        var kind = confirmKind;
        ItemStack rod = bot.getMainHandItem();
        // Returning false hands the tick back to chasing. The cooldown set at cast time stays.
        if (target == null || kind == null || !target.isAlive() || !rod.is(Items.FISHING_ROD)) {
            phase = Phase.IDLE;
            confirmKind = null;
            confirmTarget = null;
            return false;
        }
        aimAt(kind, target);
        // Confirmation is read from the main-hand rod losing its OrbitalMode value, not from any
        // event.
        if (orbitalPlusMode(rod) == null) {
            // OrbitalMode rimosso -> cast confermato.
            phase = Phase.IDLE;
            confirmKind = null;
            confirmTarget = null;
            // The phase is cleared first, and afterFire may then move it on to RUN or SURVIVE.
            return afterFire(kind, target);
        }
        if (phaseTick % CONFIRM_DELAY == 0) {
            // The post-increment lets tries 0 and 1 recast, at phaseTick 4 and 8. The third check,
            // at tick 12, gives up. That makes at most CONFIRM_TRIES recasts.
            if (confirmTries++ >= CONFIRM_TRIES) {
                phase = Phase.IDLE;
                confirmKind = null;
                confirmTarget = null;
                // Tentativi esauriti.
                return false;
            }
            bot.swing(InteractionHand.MAIN_HAND);
            bot.gameMode.useItem(bot, bot.level(), rod, InteractionHand.MAIN_HAND);
        }
        return true;
    }

    private boolean tickSurvive() {
        phaseTick++;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        int shieldSlot = findShieldSlot();
        if (shieldSlot >= 0) {
            Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, shieldSlot));
            // Sguardo verso il basso con lo scudo alzato.
            bot.setXRot(90f);
            bot.yHeadRot = bot.getYRot();
            // startUsingItem uses the main hand, which is the shield just selected. With no shield
            // the bot just stands still for SURVIVE_TICKS.
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // The last tick returns false, so chasing resumes on that same tick.
        if (phaseTick < SURVIVE_TICKS) return true;
        if (bot.isUsingItem()) bot.stopUsingItem();
        phase = Phase.IDLE;
        phaseTick = 0;
        return false;
    }

    // Sprinta lontano da strikePos finche' runTicks non scade.
    private boolean tickRun() {
        // Decrementing first means a runTicks of 110 gives 109 sprinting ticks and a stop on the
        // 110th.
        runTicks--;
        if (runTicks <= 0 || strikePos == null) {
            BotCommands.stopMoving(server, botName);
            phase = Phase.IDLE;
            strikePos = null;
            return false;
        }
        double dx = bot.getX() - strikePos.x;
        double dz = bot.getZ() - strikePos.z;
        // Yaw comes from the vector from strikePos to the bot, so the bot faces away. Example: the
        // bot 5 blocks south (+Z) of the impact gives dx=0, dz=5, yaw 0, which faces +Z.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0f);
        bot.setSprinting(true);
        BotCommands.setMovement(server, botName, 1f, 0f);
        return true;
    }

    private int findOrbitalRodSlot() {
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are the hotbar plus the main inventory, and the first match wins.
        for (int i = 0; i < 36; i++) if (isOrbitalRod(inv.getItem(i))) return i;
        return -1;
    }

    private static boolean isOrbitalRod(ItemStack st) {
        if (st.isEmpty() || !st.is(Items.FISHING_ROD)) return false;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        CompoundTag t = cd.copyTag();
        if (cannonRodName(st, t) != null) return true;
        if (orbitalPlusMode(t) != null) return true;
        // Altrimenti basta una chiave del tag che inizi con stab/nuke/c_nuke.
        for (String k : t.keySet()) {
            String lk = k.toLowerCase(Locale.ROOT);
            // A rod accepted only through these key prefixes has no OrbitalMode and no cannon
            // name, so kindOf makes it STEPAN_AIM or STEPAN_SELF.
            if (lk.startsWith("stab") || lk.startsWith("nuke") || lk.startsWith("c_nuke")) return true;
        }
        return false;
    }

    /** Nome del Cannon Rod (tag Orbital_Cannon o wolf_cannon) se e' uno dei nomi noti, altrimenti null. */
    private static String cannonRodName(ItemStack st, CompoundTag t) {
        // The tag alone is not enough: the custom name must exactly match one of the listed names,
        // case included.
        if (!t.contains("Orbital_Cannon") && !t.contains("wolf_cannon")) return null;
        Component name = st.get(DataComponents.CUSTOM_NAME);
        if (name == null) return null;
        return switch (name.getString()) {
            case "Stab Shot", "Nuke Shot", "Law-Nuke Shot", "Wither Nuke Shot", "Arrow Shot", "Wolf Rod" -> name.getString();
            default -> null;
        };
    }

    /** Valore di OrbitalMode della rod: "nuke"/"stab"/"railgun"/"wolf", altrimenti null. */
    private static String orbitalPlusMode(ItemStack st) {
        if (st.isEmpty() || !st.is(Items.FISHING_ROD)) return null;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? null : orbitalPlusMode(cd.copyTag());
    }

    private static String orbitalPlusMode(CompoundTag t) {
        // The match is case-sensitive, and a missing key reads as "", which gives null.
        return switch (t.getStringOr("OrbitalMode", "")) {
            case "nuke", "stab", "railgun", "wolf" -> t.getStringOr("OrbitalMode", "");
            default -> null;
        };
    }

    /** Tipo della rod: prima da OrbitalMode, poi dal nome del Cannon Rod, infine aim/self in base al tag. */
    private static Kind kindOf(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        CompoundTag t = cd == null ? new CompoundTag() : cd.copyTag();
        String plus = orbitalPlusMode(t);
        if (plus != null) {
            return switch (plus) {
                case "nuke" -> Kind.OPLUS_NUKE;
                case "stab" -> Kind.OPLUS_STAB;
                case "railgun" -> Kind.OPLUS_RAILGUN;
                default -> Kind.OPLUS_WOLF;
            };
        }
        String cannon = cannonRodName(st, t);
        if (cannon != null) {
            return switch (cannon) {
                case "Nuke Shot", "Law-Nuke Shot" -> Kind.NUKE;
                case "Wither Nuke Shot" -> Kind.WITHER_NUKE;
                case "Stab Shot" -> Kind.STAB;
                case "Arrow Shot" -> Kind.ARROW;
                case "Wolf Rod" -> Kind.WOLF;
                // Names are already filtered by cannonRodName, so this branch is only a fallback.
                default -> Kind.NUKE;
            };
        }
        return isAimRod(st) ? Kind.STEPAN_AIM : Kind.STEPAN_SELF;
    }

    /** True se il tag ha una chiave che contiene "aim". */
    private static boolean isAimRod(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        for (String k : cd.copyTag().keySet()) {
            if (k.toLowerCase(Locale.ROOT).contains("aim")) return true;
        }
        return false;
    }

    private int findShieldSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.SHIELD)) return i;
        }
        return -1;
    }

    /** Mira secondo il tipo di rod: agli occhi del bersaglio, al terreno sotto il bersaglio, o in avanti in
     *  orizzontale per il self-cast. */
    private void aimAt(Kind kind, LivingEntity target) {
        if (kind.atEntity()) faceEntity(target);
        else if (kind.aimed()) faceGroundAt(target);
        else faceCastForward();
    }

    private void faceEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getEyeY() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch is negated because positive pitch looks down. Example: dz=10, dy=-10 gives a pitch
        // of 45, looking down. The 0.001 floor keeps the angle at 0 when the bot and target share
        // a position.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    private void faceGroundAt(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        // Aiming 0.1 below the target's feet points at the block it stands on.
        double dy = (target.getY() - 0.1) - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    private void faceCastForward() {
        bot.setXRot(0f);
        bot.yHeadRot = bot.getYRot();
    }

}
