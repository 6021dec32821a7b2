/*
 * Wraps the single LuckPerms call used to preload a bot's permission user, blocking the caller
 * until the load finishes or five seconds pass.
 */
package tellarix.compat;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPermsProvider;

/**
 * The only class that touches the LuckPerms API; reached through {@link LuckPermsCompat} only
 * when LuckPerms is loaded.
 */
final class LuckPermsHook {
    private LuckPermsHook() {}

    /**
     * Loads the bot's LuckPerms user (creating it if new) so its permission data is in memory
     * when the bot joins; bots skip the login where LuckPerms would do this itself.
     */
    static void preloadUser(UUID uuid, String name) throws Exception {
        // The call blocks the calling thread for up to five seconds, and a timeout or a failed
        // load comes back as the thrown exception.
        LuckPermsProvider.get().getUserManager().loadUser(uuid, name).get(5, TimeUnit.SECONDS);
    }
}
