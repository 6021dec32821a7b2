package tellarix.compat;

import java.util.UUID;

import tellarix.TellaRix;
import tellarix.platform.Platform;

/**
 * Bridge to LuckPerms; the LuckPerms calls live in LuckPermsHook, which is
 * only reached when LuckPerms is loaded.
 */
public final class LuckPermsCompat {

    private LuckPermsCompat() {
    }

    /**
     * This is evaluated once, at class load; LuckPerms loading later is not seen.
     */
    private static final boolean PRESENT = Platform.get().isModLoaded("luckperms");

    public static boolean isPresent() {
        return PRESENT;
    }

    /**
     * Preloads the player's LuckPerms user data before the bot spawns; a failure
     * is logged and the spawn goes on.
     *
     * @param uuid bot uuid
     * @param name bot player name
     */
    public static void preloadUser(UUID uuid, String name) {
        if (!PRESENT) {
            return;
        }
        try {
            LuckPermsHook.preloadUser(uuid, name);
        } catch (Throwable t) {
            TellaRix.LOGGER.warn("[TellaRix] LuckPerms pre-load for '{}' failed (spawning anyway): {}",
                name, t.toString());
        }
    }
}
