package tellarix.name;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/**
 * Name pools live as {@code <pool>.txt} files, one bot name a line, in
 * {@code <server>/tellarix_names/}; {@code BotSettings.namePool} and a team's {@code namePool}
 * name the pool bot names are drawn from.
 */
public final class NamePoolStorage {
    /** The name pool folder, under the server directory. */
    public static final String DIR = "tellarix_names";

    private NamePoolStorage() {}

    public static Path ensureFolder(MinecraftServer server) {
        Path dir = server.getServerDirectory().resolve(DIR);
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] could not create the name pool folder {}: {}", dir, e.toString());
        }
        return dir;
    }
}
