/*
 * Keeps bot-name pools as text files in one folder under the server directory and draws random
 * names from them. ensureFolder resolves and creates the folder, list names the pools found there,
 * and draw checks the requested pool against that listing before it reads the file. There is no
 * cached state, so every draw lists the folder and reads one file afresh.
 */
package tellarix.name;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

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
            // createDirectories does nothing when the folder already exists. A failure is only
            // logged and the path is returned anyway, so list then yields no pools.
            Files.createDirectories(dir);
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] could not create the name pool folder {}: {}", dir, e.toString());
        }
        return dir;
    }

    /** The pools there are, sorted ignoring case. */
    public static List<String> list(MinecraftServer server) {
        try (Stream<Path> files = Files.list(ensureFolder(server))) {
            // Only names ending in ".txt" are kept, and the four-character suffix is cut off, so
            // "knights.txt" becomes the pool "knights".
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.endsWith(".txt"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** A name from {@code pool} that {@code free} accepts, drawn at random; null when there is none. */
    public static String draw(MinecraftServer server, String pool, Predicate<String> free) {
        // The match is exact and case-sensitive, and only a name from the folder listing passes,
        // so only a pool file that is present there is ever opened.
        if (!list(server).contains(pool)) return null;
        List<String> names = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(ensureFolder(server).resolve(pool + ".txt"))) {
                // Blank lines are skipped and names are trimmed. A name written on two lines stays
                // in the list twice, so it is twice as likely to be tried first after the shuffle.
                if (!line.isBlank()) names.add(line.strip());
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] could not read name pool {}: {}", pool, e.toString());
            return null;
        }
        Collections.shuffle(names);
        for (String name : names) {
            if (free.test(name)) return name;
        }
        return null;
    }
}
