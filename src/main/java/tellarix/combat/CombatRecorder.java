package tellarix.combat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

/**
 * Records combat data. When active, samples every player within
 * {@link #FOCUS_RANGE} of the named "focus" player (or every player if the
 * focus player is not online) each server tick, and logs melee hits and
 * shield raise/drop edges. Stopping writes the captured rows to a CSV file.
 */
public final class CombatRecorder {
    /** blocks around the focus player that get sampled. */
    private static final double FOCUS_RANGE = 48.0;
    /** safety cap on the number of recorded rows. */
    private static final int MAX_ROWS = 400_000;

    private static final String HEADER =
            "tick,kind,name,isBot,x,y,z,yaw,pitch,health,blocking,sprinting,onGround,attackCharge,target,damage,crit,targetBlocking";

    private CombatRecorder() {}

    private static volatile boolean recording = false;
    private static boolean capped = false;
    private static String focusName = null;
    private static int tick = 0;
    private static long startMillis = 0L;
    private static final List<String> rows = new ArrayList<>();
    /** tracks each player's shield-held state so raise/drop edges can be logged */
    private static final Map<String, Boolean> prevShieldHeld = new HashMap<>();

    public static synchronized boolean isRecording() { return recording; }

    /** Start capturing. `focus` = the player around whom others are sampled. */
    public static synchronized void start(String focus, long nowMillis) {
        recording = true;
        capped = false;
        focusName = focus;
        tick = 0;
        startMillis = nowMillis;
        rows.clear();
        prevShieldHeld.clear();
        rows.add(HEADER);
    }

    /**
     * Stop capturing and write the CSV. Returns the file path, null if nothing
     * was recorded, or an "ERROR: ..." message if writing failed.
     */
    public static synchronized String stop(MinecraftServer server) {
        if (!recording) return null;
        recording = false;
        capped = false;
        // Only the header row is present, so nothing was sampled. No file is written and null is
        // returned.
        if (rows.size() <= 1) { rows.clear(); return null; }
        try {
            Path dir = server.getServerDirectory().resolve("tellarix-recordings");
            Files.createDirectories(dir);
            // The file is named by the start time, so two recordings started in the same
            // millisecond write to the same file.
            Path file = dir.resolve("combat-" + startMillis + ".csv");
            Files.write(file, rows);
            rows.clear();
            return file.toString();
        } catch (IOException e) {
            // Rows are dropped on a failed write too. The capture is lost and the next start
            // begins empty.
            rows.clear();
            return "ERROR: " + e.getMessage();
        }
    }

    /** Called once per server tick. Cheap no-op when not recording. */
    public static synchronized void onServerTick(MinecraftServer server) {
        // Once capped, sampling and hit logging stay off until stop and a new start.
        if (!recording || capped) return;
        tick++;
        // The focus is looked up by name every tick, so a focus player who rejoins is picked up
        // again. While the focus is offline, every living player is sampled.
        ServerPlayer focus = focusName != null ? server.getPlayerList().getPlayerByName(focusName) : null;
        double cx = 0, cy = 0, cz = 0; boolean haveFocus = false;
        if (focus != null) { Vec3 p = focus.position(); cx = p.x; cy = p.y; cz = p.z; haveFocus = true; }

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive()) continue;
            boolean isFocus = p.getName().getString().equals(focusName);
            if (haveFocus && !isFocus) {
                // Compares squared distances: 48 × 48 = 2304.
                if (p.position().distanceToSqr(cx, cy, cz) > FOCUS_RANGE * FOCUS_RANGE) continue;
            }
            recordState(p);
        }
        // The cap is checked only after a whole tick, so the row count can pass MAX_ROWS by one
        // tick's worth.
        if (rows.size() >= MAX_ROWS) capped = true;
    }

    /** Records a melee hit by the attacker on the victim. */
    public static synchronized void logHit(ServerPlayer attacker, ServerPlayer victim, float damage) {
        if (!recording || capped) return;
        // A hit counts as a crit when the attacker is airborne, moving down, has fallen some
        // distance and is not in water.
        boolean crit = !attacker.onGround() && attacker.getDeltaMovement().y < 0
                && attacker.fallDistance > 0 && !attacker.isInWater();
        rows.add(row("HIT", attacker, victim.getName().getString(), damage, crit, victim.isBlocking()));
    }

    private static void recordState(ServerPlayer p) {
        // SHIELD_UP / SHIELD_DOWN are edge events - logged exactly when the
        // shield-held state flips.
        String n = p.getName().getString();
        boolean shieldHeld = p.isUsingItem() && p.getUseItem().is(Items.SHIELD);
        Boolean prev = prevShieldHeld.get(n);
        // The first sighting of a player only stores a baseline. An edge row needs a known
        // previous state.
        if (prev == null || prev != shieldHeld) {
            prevShieldHeld.put(n, shieldHeld);
            if (prev != null) rows.add(row(shieldHeld ? "SHIELD_UP" : "SHIELD_DOWN", p, "", 0, false, false));
        }
        rows.add(row("STATE", p, "", 0, false, false));
    }

    private static String row(String kind, ServerPlayer p, String target, float damage, boolean crit, boolean targetBlocking) {
        boolean isBot = McCompat.tags(p).contains("tellarix");
        // damage, crit and targetBlocking are only filled on HIT rows; other
        // rows leave those cells empty.
        boolean isEvent = !kind.equals("STATE");
        boolean isHit = kind.equals("HIT");
        return String.join(",", Integer.toString(tick), kind, csv(p.getName().getString()), Boolean.toString(isBot),
                f(p.getX()), f(p.getY()), f(p.getZ()), f(p.getYRot()), f(p.getXRot()), f(p.getHealth()),
                Boolean.toString(p.isBlocking()), Boolean.toString(p.isSprinting()), Boolean.toString(p.onGround()),
                f(p.getAttackStrengthScale(0)), csv(target),
                isHit ? f(damage) : "",
                isHit ? Boolean.toString(crit) : "",
                (isEvent && isHit) ? Boolean.toString(targetBlocking) : "");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark. A comma would split a number across CSV cells.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.3f", v); }

    /**
     * Commas in names become underscores so they cannot shift the columns.
     */
    private static String csv(String s) { return s == null ? "" : s.replace(",", "_"); }
}
