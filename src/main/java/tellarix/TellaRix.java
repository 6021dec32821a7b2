/*
 * Holds shared mod constants: id, logger, version-check channel, and the running server, which
 * TellaRixCore sets on server start and clears on stop.
 */
package tellarix;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TellaRix {
    public static final String MOD_ID = "tellarix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** Channel used for the client/server version check. */
    public static final Identifier VERSION_CHANNEL = Identifier.parse(MOD_ID + ":version_check");

    /**
     * Mutable and unsynchronized; reads outside a server session see null.
     */
    public static MinecraftServer SERVER;

    private TellaRix() {}
}
