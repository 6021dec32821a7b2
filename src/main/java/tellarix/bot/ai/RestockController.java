/*
 * Refills the bot's gear from containers through a phase machine driven by tick(). While idle it
 * checks only every CHECK_INTERVAL ticks. start() first records supply counts, then picks a
 * source: a carried shulker with something useful, else an ender-chest shulker, else (idle only) a
 * standing container. A carried box runs ROOM (in a fight), PLACE, TRANSFER, MINE and PICKUP; a
 * standing container runs WALK and TRANSFER. An ender-chest run places the chest, takes a shulker
 * out and places that on the next PLACE tick. After its pickup the shulker goes back and the chest
 * is mined and picked up in turn. finish() and abort() clear the state and set a short or long
 * cooldown.
 */
package tellarix.bot.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.team.TeamManager;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;
import tellarix.util.WebPlacer;

/**
 * Restocks the bot's supplies from containers, in a fight and when idle.
 *
 * <p>What it takes: an item a {@link RestockPlan} carry count covers is topped up to that count;
 * any other supply (totems, gapples, pearls, crystals and the like) is filled back up to the most
 * the bot has carried once it is down to a quarter of that. A better armour piece than the one
 * worn, and a totem when the bot has none, are taken as well.
 *
 * <p>Where from ({@code shulker-regear}): a shulker box the bot carries - get room, put it down,
 * take what it needs, mine it back up. With {@code enderchestregear} as well, the ender chest:
 * pearl away, put the chest down, take a useful shulker out, regear from it as above, put it back
 * and take the chest along. When idle also a chest, barrel or shulker box standing nearby. In a
 * fight nothing is put down before the opponent is {@link #ROOM_DIST} away, and the bot breaks
 * off when the opponent closes in.
 *
 * <p>{@link #tryPackLoot} packs what is not worth keeping into an empty carried shulker box when
 * the inventory is full and no enemy is within {@code lootpackradius}, instead of it being dropped.
 */
public final class RestockController {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Restock");

    /** Refilled to the most the bot has carried once down to a quarter of that. */
    private static final Set<Item> SUPPLIES = Set.of(
            Items.TOTEM_OF_UNDYING, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE, Items.ENDER_PEARL,
            Items.END_CRYSTAL, Items.OBSIDIAN, Items.RESPAWN_ANCHOR, Items.GLOWSTONE, Items.EXPERIENCE_BOTTLE,
            Items.COBWEB, Items.WIND_CHARGE, Items.BREEZE_ROD, Items.FIREWORK_ROCKET, Items.ARROW,
            Items.SPECTRAL_ARROW, Items.TIPPED_ARROW, Items.TNT_MINECART, Items.RAIL, Items.WATER_BUCKET,
            Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION, Items.CHORUS_FRUIT);

    /**
     * Ticks between attempts to start a restock while idle.
     */
    private static final int CHECK_INTERVAL = 20;
    /** In a fight nothing is put down before the opponent is this far away... */
    private static final double ROOM_DIST = 12.0;
    /** ...and the bot breaks off when the opponent comes this close. */
    private static final double BREAK_OFF_DIST = 5.0;
    /** An idle bot restocks from containers standing this close. */
    private static final double NEARBY = 16.0;
    /** Ticks between two stacks moved. */
    private static final int MOVE_GAP = 2;
    /**
     * phaseTicks restarts at every phase change, so this is a limit per phase, not per restock.
     */
    private static final int PHASE_TIMEOUT = 200;
    /**
     * DONE_COOLDOWN follows a completed run; FAIL_COOLDOWN follows an abort, a timeout or a
     * break-off.
     */
    private static final int DONE_COOLDOWN = 40;
    private static final int FAIL_COOLDOWN = 200;

    private enum Phase { ROOM, WALK, PLACE, TRANSFER, MINE, PICKUP }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final EnderPearlController pearl;
    private final PathFollower path;
    /**
     * Largest count of each supply seen at a start check. It only grows, and only trackSupplies()
     * writes it.
     */
    private final Map<Item, Integer> mostCarried = new HashMap<>();

    /**
     * Null means idle; tick() only tries to start a run while it is null.
     */
    private Phase phase = null;
    /** TRANSFER puts surplus into the box instead of taking from it. */
    private boolean packing = false;
    /** Inventory slot of the box or chest to put down. */
    private int placeSlot = -1;
    /** The container worked on. */
    private BlockPos box = null;
    /** The bot put {@link #box} down and mines it back up. */
    private boolean placed = false;
    /**
     * True when placeSlot holds the ender chest rather than a shulker.
     */
    private boolean enderRun = false;
    /**
     * Set once the ender chest has been put down. pickup() uses it to send the shulker back and
     * then mine the chest as well.
     */
    private BlockPos enderChest = null;
    /** Ender-chest slot the shulker came from, and its item, to put it back. */
    private int enderSlot = -1;
    private Item boxItem = null;
    /**
     * Once a pearl is thrown, ROOM does not try another in the same run.
     */
    private boolean pearled = false;
    private int phaseTicks = 0;
    private int moveGap = 0;
    private int checkCooldown = 0;
    private int cooldown = 0;
    /**
     * Mining progress passed to and returned by TunnelController.mineStep; a negative value means
     * the mining failed.
     */
    private float progress = 0f;

    public RestockController(ServerPlayer bot, MinecraftServer server, EnderPearlController pearl) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.pearl = pearl;
        this.path = new PathFollower(bot, server);
    }

    public boolean isExecuting() { return phase != null; }

    public void reset() {
        // Only TRANSFER has the container open, so only then is it closed to match the earlier
        // startOpen.
        if (phase == Phase.TRANSFER && bot.level().getBlockEntity(box) instanceof Container c) c.stopOpen(bot);
        if (phase != null) path.reset();
        phase = null;
        box = null;
        enderChest = null;
        packing = false;
    }

    /** Starts or runs a restock; {@code target} is null when idle. True on ticks it drives the bot. */
    public boolean tick(LivingEntity target) {
        if (cooldown > 0) cooldown--;
        // A dead target is treated as no target, so the run goes on as an idle one.
        if (target != null && !target.isAlive()) target = null;
        if (phase == null) {
            // checkCooldown counts down only once cooldown is zero. After a finished run, 40 ticks
            // pass and then up to 20 more before the next check.
            if (cooldown > 0 || --checkCooldown > 0) return false;
            checkCooldown = CHECK_INTERVAL;
            // start() sets the first phase through begin(), or returns false and nothing runs.
            if (!start(target)) return false;
        }
        // Breaking off does not apply in ROOM, where the bot is already moving away from the
        // opponent.
        if (++phaseTicks > PHASE_TIMEOUT
                || (target != null && phase != Phase.ROOM && bot.distanceTo(target) < BREAK_OFF_DIST)) {
            reset();
            cooldown = FAIL_COOLDOWN;
            return false;
        }
        switch (phase) {
            case ROOM -> room(target);
            case WALK -> walk();
            case PLACE -> place();
            case TRANSFER -> transfer();
            case MINE -> mine();
            case PICKUP -> pickup();
        }
        return true;
    }

    /**
     * Idle only: when the inventory is full, no enemy within {@code lootpackradius} and an empty
     * shulker box is carried, puts the box down to pack the surplus into. True when it started.
     */
    public boolean tryPackLoot() {
        EffectiveSettings es = EffectiveSettings.of(botName);
        double radius = es.lootPackRadius();
        // getFreeSlot() is negative only when no main slot is empty, so packing only starts with a
        // full inventory.
        if (phase != null || cooldown > 0 || radius <= 0 || bot.getInventory().getFreeSlot() >= 0) return false;
        // Only a box with no contents is used for packing.
        int slot = MaceController.findSlot(bot, s -> isShulker(s) && boxItems(s).isEmpty());
        if (slot < 0 || MaceController.findSlot(bot, this::surplus) < 0 || enemyWithin(radius, es)) return false;
        placeSlot = slot;
        enderRun = false;
        // begin() clears packing, so packing must be set after it.
        begin(Phase.PLACE);
        packing = true;
        // Placing starts on this same call instead of waiting for the next tick.
        place();
        return true;
    }

    private boolean start(LivingEntity target) {
        // Runs before any need() check, so the counts just carried raise the high-water marks
        // first.
        trackSupplies();
        EffectiveSettings es = EffectiveSettings.of(botName);
        placeSlot = -1;
        enderRun = false;
        if (es.shulkerRegear()) {
            placeSlot = MaceController.findSlot(bot, s -> isShulker(s) && boxItems(s).stream().anyMatch(this::useful));
            // The ender chest is tried only when no carried shulker holds anything useful.
            if (placeSlot < 0 && es.enderChestRegear() && enderShulker() >= 0) {
                placeSlot = MaceController.findSlot(bot, s -> s.is(Items.ENDER_CHEST));
                enderRun = placeSlot >= 0;
            }
        }
        if (placeSlot >= 0) {
            // With an opponent the bot first gets room; idle, it places at once.
            begin(target != null ? Phase.ROOM : Phase.PLACE);
        } else if (target == null && (box = nearbyContainer()) != null) {
            begin(Phase.WALK);
        } else {
            return false;
        }
        VexLog.detail(LOGGER, "[Restock] {} restocks from {}", botName,
                enderRun ? "its ender chest" : placeSlot >= 0 ? "a carried shulker box" : box.toShortString());
        return true;
    }

    /**
     * placeSlot, enderRun and box are set by the caller; begin() resets only per-run progress.
     */
    private void begin(Phase first) {
        next(first);
        packing = false;
        placed = false;
        enderChest = null;
        pearled = false;
        moveGap = 0;
    }

    private void next(Phase p) {
        phase = p;
        phaseTicks = 0;
        progress = 0f;
    }

    private void finish() {
        reset();
        cooldown = DONE_COOLDOWN;
    }

    /** Gets away from the opponent (a pearl first on an ender-chest run) until there is room. */
    private void room(LivingEntity target) {
        // Once there is room, or the opponent is gone, the path is dropped and placing begins.
        if (target == null || bot.distanceTo(target) >= ROOM_DIST) {
            path.reset();
            next(Phase.PLACE);
            return;
        }
        if (enderRun && !pearled && EffectiveSettings.of(botName).useEnderPearl()) pearled = pearl.tryThrow(target);
        // Horizontal direction away from the opponent; the y part is zeroed before normalising.
        Vec3 away = bot.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // The goal is 8 blocks further out, recomputed each tick as the bot and opponent move.
        path.chase(bot.position().add(away.scale(8.0)));
        bot.setSprinting(true);
    }

    private void walk() {
        // If the container is gone or no longer a container, the run ends.
        if (!(bot.level().getBlockEntity(box) instanceof Container c)) { finish(); return; }
        Vec3 at = Vec3.atCenterOf(box);
        if (bot.getEyePosition().distanceTo(at) > ScaffoldController.REACH) {
            path.chase(at);
            return;
        }
        path.reset();
        // Paired with stopOpen in transfer() or reset().
        c.startOpen(bot);
        next(Phase.TRANSFER);
    }

    /** Puts the box (or the ender chest) down beside the bot, where its lid has room. */
    private void place() {
        path.reset();
        Level level = bot.level();
        ItemStack item = bot.getInventory().getItem(placeSlot);
        // The cell must have air above it so a placed shulker box has room to open its lid.
        BlockPos cell = ScaffoldController.cellBeside(bot, bot, true, c -> level.getBlockState(c.above()).isAir());
        // Aborts if the slot no longer holds a box or ender chest, or no cell qualifies.
        if ((!isShulker(item) && !item.is(Items.ENDER_CHEST)) || cell == null) { abort(); return; }
        WebPlacer.lookAt(bot, cell.below());
        // Uses the item on the top face of the block under the cell, which places it in the cell.
        ScaffoldController.useOn(bot, placeSlot, cell.below(), Direction.UP);
        // takeShulkerOut() points placeSlot at the shulker, and the phase stays PLACE, so the next
        // tick places that shulker.
        if (level.getBlockState(cell).is(Blocks.ENDER_CHEST)) {
            // The chest is down: the shulker comes out of it and goes down next tick.
            enderChest = cell;
            if (!takeShulkerOut()) abort();
            return;
        }
        // If the placement left no container in the cell, the run aborts.
        if (!(level.getBlockEntity(cell) instanceof Container c)) { abort(); return; }
        box = cell;
        placed = true;
        c.startOpen(bot);
        next(Phase.TRANSFER);
    }

    /** One stack every {@link #MOVE_GAP} ticks until nothing is left to move. */
    private void transfer() {
        if (moveGap > 0) { moveGap--; return; }
        if (!(bot.level().getBlockEntity(box) instanceof Container c)) {
            // A box that disappeared mid-transfer, for example by being broken, leaves a drop to
            // collect if the bot placed it.
            if (placed) next(Phase.PICKUP); else finish();
            return;
        }
        WebPlacer.lookAt(bot, box);
        // One stack per call; MOVE_GAP then holds off the next move.
        if (packing ? putOne(c) : takeOne(c)) {
            bot.swing(InteractionHand.MAIN_HAND);
            moveGap = MOVE_GAP;
            return;
        }
        // Nothing more to move: the container is closed and a placed box is mined back up.
        c.stopOpen(bot);
        if (placed) next(Phase.MINE); else finish();
    }

    private void mine() {
        // Once the block is gone, the drop is collected.
        if (bot.level().getBlockState(box).isAir()) { next(Phase.PICKUP); return; }
        progress = TunnelController.mineStep(bot, box, progress);
        if (progress < 0f) abort();
    }

    /** Walks onto what the mined block dropped; then the shulker goes back into the ender chest. */
    private void pickup() {
        ItemEntity drop = null;
        Vec3 at = Vec3.atCenterOf(box);
        for (ItemEntity it : bot.level().getEntitiesOfClass(ItemEntity.class, new AABB(box).inflate(3.0),
                it -> it.isAlive() && it.tickCount <= phaseTicks + 20)) {
            // Picks the drop nearest the box.
            if (drop == null || it.distanceToSqr(at) < drop.distanceToSqr(at)) drop = it;
        }
        if (drop != null) {
            // The bot picks the item up by walking over it.
            path.chase(drop.position());
            return;
        }
        path.reset();
        // On an ender-chest run the first pass sends the shulker back and then mines the chest;
        // the second pass, with box equal to enderChest, finishes.
        if (enderChest != null && !box.equals(enderChest)) {
            stowShulker();
            box = enderChest;
            next(Phase.MINE);
            return;
        }
        finish();
    }

    private void abort() {
        reset();
        cooldown = FAIL_COOLDOWN;
    }

    // ── what to move ───────────────────────────────────────────────────────

    private boolean takeOne(Container c) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (!useful(st)) continue;
            // An upgrade takes the whole stack; anything else takes at most what the bot is short.
            int want = upgrade(st) ? st.getCount() : Math.min(st.getCount(), need(st));
            ItemStack moving = st.copyWithCount(want);
            inv.add(moving);
            // inv.add leaves what did not fit in moving. Example: short 5 from a stack of 16 with
            // room for 3 takes 3 and leaves 13 in the container.
            int took = want - moving.getCount();
            // Nothing fitted; the next container slot is tried instead.
            if (took <= 0) continue;
            c.setItem(i, st.getCount() > took ? st.copyWithCount(st.getCount() - took) : ItemStack.EMPTY);
            c.setChanged();
            return true;
        }
        return false;
    }

    private boolean putOne(Container c) {
        Inventory inv = bot.getInventory();
        // Only main slots 9 to 35, so hotbar items are never packed.
        for (int i = 9; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!surplus(st)) continue;
            for (int j = 0; j < c.getContainerSize(); j++) {
                if (!c.getItem(j).isEmpty()) continue;
                // The whole stack goes into the first empty box slot.
                c.setItem(j, st.copy());
                inv.setItem(i, ItemStack.EMPTY);
                c.setChanged();
                return true;
            }
            // The first surplus stack with no empty slot ends packing, even if later stacks
            // remain.
            return false;                        // the box is full
        }
        return false;
    }

    private boolean surplus(ItemStack st) {
        return !st.isEmpty() && !isRestockWorthy(st) && !InventoryUtils.isProtected(st);
    }

    private boolean useful(ItemStack st) {
        return !st.isEmpty() && (need(st) > 0 || upgrade(st));
    }

    /** How many of the stack's item the bot is short. */
    private int need(ItemStack st) {
        Item item = st.getItem();
        int have = carried(item);
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        // A plan target takes precedence; plan minus held can be zero or negative, which means
        // nothing is needed.
        int plan = RestockPlan.carryTarget(team == null ? null : team.getName(), st);
        if (plan >= 0) return plan - have;
        int most = mostCarried.getOrDefault(item, 0);
        // Example: most 16 with 4 held gives 16 ≤ 16, so 12 are needed; with 5 held, none are.
        return SUPPLIES.contains(item) && have * 4 <= most ? most - have : 0;
    }

    /** A totem while the bot has none, or armour better than the piece worn. */
    private boolean upgrade(ItemStack st) {
        // A totem counts as an upgrade only while the bot carries none at all.
        if (st.is(Items.TOTEM_OF_UNDYING)) return carried(Items.TOTEM_OF_UNDYING) == 0;
        EquipmentSlot slot = ArmorEvaluator.isArmor(st) ? ArmorEvaluator.getSlot(st) : null;
        // Armour only; it must score above the piece worn in its slot.
        return slot != null && ArmorEvaluator.score(st) > ArmorEvaluator.score(bot.getItemBySlot(slot));
    }

    /** Items of this kind anywhere on the bot: inventory, armour and offhand. */
    private int carried(Item item) {
        Inventory inv = bot.getInventory();
        int n = 0;
        // Slots 0 to 40 cover the main inventory, the armour slots and the offhand.
        for (int i = 0; i <= 40; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private void trackSupplies() {
        Map<Item, Integer> now = new HashMap<>();
        Inventory inv = bot.getInventory();
        for (int i = 0; i <= 40; i++) {
            ItemStack s = inv.getItem(i);
            if (SUPPLIES.contains(s.getItem())) now.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        // Only raises each high-water mark; a supply now missing keeps its old mark.
        now.forEach((item, n) -> mostCarried.merge(item, n, Math::max));
    }

    // ── where from ─────────────────────────────────────────────────────────

    /** Ender-chest slot of a shulker box holding something useful, or -1. */
    private int enderShulker() {
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        for (int i = 0; i < ec.getContainerSize(); i++) {
            ItemStack s = ec.getItem(i);
            if (isShulker(s) && boxItems(s).stream().anyMatch(this::useful)) return i;
        }
        return -1;
    }

    private boolean takeShulkerOut() {
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        Inventory inv = bot.getInventory();
        // Needs both a qualifying shulker and a free inventory slot.
        int from = enderShulker(), free = inv.getFreeSlot();
        if (from < 0 || free < 0) return false;
        boxItem = ec.getItem(from).getItem();
        // The shulker is copied into the free slot and the ender-chest slot emptied.
        inv.setItem(free, ec.getItem(from).copy());
        ec.setItem(from, ItemStack.EMPTY);
        enderSlot = from;
        // The next place() call puts down this shulker instead of the ender chest.
        placeSlot = free;
        return true;
    }

    /** Puts the picked-up shulker back into the ender chest, into its old slot when free. */
    private void stowShulker() {
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        Inventory inv = bot.getInventory();
        // Found by item type, so the first carried box of that type is the one stowed.
        int slot = MaceController.findSlot(bot, s -> s.is(boxItem));
        // The old slot is preferred; otherwise the first empty ender-chest slot is used.
        int to = enderSlot >= 0 && ec.getItem(enderSlot).isEmpty() ? enderSlot : -1;
        for (int i = 0; to < 0 && i < ec.getContainerSize(); i++) if (ec.getItem(i).isEmpty()) to = i;
        // With no box found or no free slot, the shulker stays in the inventory.
        if (slot < 0 || to < 0) return;
        ec.setItem(to, inv.getItem(slot).copy());
        inv.setItem(slot, ItemStack.EMPTY);
    }

    /** The nearest chest, barrel or shulker box within {@link #NEARBY} that holds something useful. */
    private BlockPos nearbyContainer() {
        ServerLevel level = bot.level();
        // Shifting by 4 gives chunk coordinates; the search covers the 3×3 chunks around the bot.
        int cx = bot.blockPosition().getX() >> 4, cz = bot.blockPosition().getZ() >> 4;
        BlockPos best = null;
        double bestD = NEARBY * NEARBY;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // getChunkNow returns null for chunks not loaded; those are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    BlockEntity be = e.getValue();
                    if (!(be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
                            || be instanceof ShulkerBoxBlockEntity) || !(be instanceof Container c)) continue;
                    // bestD starts at 16² = 256, so only containers within 16 blocks of the bot
                    // can win.
                    double d = bot.distanceToSqr(Vec3.atCenterOf(e.getKey()));
                    if (d >= bestD) continue;
                    for (int i = 0; i < c.getContainerSize(); i++) {
                        // Takes the first useful slot, then moves on to the next container.
                        if (useful(c.getItem(i))) { bestD = d; best = e.getKey().immutable(); break; }
                    }
                }
            }
        }
        return best;
    }

    private boolean enemyWithin(double r, EffectiveSettings es) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Creative players are skipped only when the ignoreCreative setting is on.
            if (p == bot || !p.isAlive() || p.isSpectator() || (es.ignoreCreative() && p.isCreative())) continue;
            if (TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;
            if (bot.distanceTo(p) <= r) return true;
        }
        return false;
    }

    private static boolean isShulker(ItemStack st) {
        // A shulker box is any block item whose block is a ShulkerBoxBlock, whatever its colour.
        return st.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    private static List<ItemStack> boxItems(ItemStack box) {
        // A box with no container component is treated as empty.
        ItemContainerContents contents = box.get(DataComponents.CONTAINER);
        return contents == null ? List.of() : McCompat.nonEmptyItems(contents);
    }

    /**
     * Worth keeping: supplies, food, weapons, armour, shields, elytra, shulker boxes and the
     * ender chest, hotbar-protected items and anything the global restock plan carries. The FFA
     * declutter drops the rest.
     */
    public static boolean isRestockWorthy(ItemStack st) {
        if (st.isEmpty()) return false;
        if (SUPPLIES.contains(st.getItem()) || st.has(DataComponents.FOOD) || isShulker(st)
                || st.is(Items.ENDER_CHEST) || st.is(Items.ELYTRA) || ArmorEvaluator.isArmor(st)
                || ItemEvaluator.isShield(st) || InventoryUtils.isProtected(st)) return true;
        WeaponSelector.WeaponType t = WeaponSelector.getType(st);
        // Any weapon type other than OTHER or EMPTY is kept, and so is anything the global plan
        // carries.
        return (t != WeaponSelector.WeaponType.OTHER && t != WeaponSelector.WeaponType.EMPTY)
                || RestockPlan.carryTarget(null, st) > 0;
    }
}
