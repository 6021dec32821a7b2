/*
 * Builds an ordered list of extension hosts from a system property, an editable config file and
 * built-in defaults, fetches a JSON manifest from the first host that answers over an allowed
 * transport, and uses it to list, install, update or delete add-on jars in the platform's
 * extensions directory. The command entry points validate input synchronously, claim the shared
 * busy flag, and hand network and file work to a daemon thread. Every chat message from those
 * threads is posted back to the server thread through say. All downloads go through installEntry,
 * which checks status, size and SHA-256, then stages a .part file and moves it into place.
 * Manifests are first flattened by forThisGame so each entry carries a plain file and sha256.
 */
package tellarix.extensions;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches add-on mods from the TellaRix extension host and installs them into
 * the game's mods folder.
 *
 * Two modes:
 *   pull <id>  -> one named extension, manually
 *   update     -> walks every extension ALREADY installed and reinstalls any
 *                 whose jar differs from the published file
 *
 * Every download is verified against the manifest's SHA-256 before it is kept,
 * so a corrupt or tampered file can never reach the mods folder.
 */
public final class ExtensionPuller {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Extensions");

    // Built-in hosts, tried in order after any configured ones. Override via
    // -Dtellarix.extensions.url or one line in config/tellarix-extensions.txt.
    private static final String[] DEFAULT_BASES = {
            "https://extensions-host.example",
    };
    /**
     * Appended to each base URL; fetchManifest adds the optional query string after it.
     */
    private static final String MANIFEST = "/extensions.json";
    /** Hosts the player can edit — one per line. ensureConfig() writes this at
     *  startup, with setup help for anyone who opens it. */
    private static final String CONFIG_FILE = "config/tellarix-extensions.txt";

    // Allowed shape of an extension id: lowercase letters, digits and dashes.
    private static final java.util.regex.Pattern SAFE_ID =
            java.util.regex.Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; installEntry rejects any body larger than this and any
     * empty body.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024; // safety cap
    /**
     * Per-request timeout for manifest and jar requests; the connect timeout on the client is set
     * separately to 10 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    /**
     * One client shared by every worker thread. NORMAL redirects are followed for all requests,
     * except the standard refusal of HTTPS-to-HTTP hops.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Shared by pull, unload and update so only one of them runs at a time; list never touches it.
     * It is set on the command thread and cleared in each worker's finally block, and volatile
     * makes that clear visible to the next command.
     */
    private static volatile boolean busy = false;

    /**
     * Static-only holder; never instantiated.
     */
    private ExtensionPuller() {
    }

    /** Ordered site candidates: property, config file, then built-in defaults.
     *  De-duplicated and trailing slashes stripped, so a pasted
     *  "https://host/" doesn't degrade to "https://host//file". */
    public static java.util.List<String> baseUrls() {
        // Order of insertion is the order resolveHost tries hosts, so the property beats the
        // config file, which beats the defaults.
        java.util.List<String> out = new java.util.ArrayList<>();
        String prop = System.getProperty("tellarix.extensions.url", "").trim();
        // The empty default means an absent property is skipped rather than added as a blank host.
        if (!prop.isEmpty()) addHost(out, prop);
        // readConfiguredUrls returns an empty list on any failure, so a broken config falls
        // through to the defaults.
        for (String s : readConfiguredUrls()) addHost(out, s);
        for (String s : DEFAULT_BASES) addHost(out, s);
        return out;
    }

    private static void addHost(java.util.List<String> out, String raw) {
        String v = raw.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        // Duplicates are compared as exact strings, and the first occurrence wins, which keeps the
        // precedence order intact.
        if (!v.isEmpty() && !out.contains(v)) out.add(v);
    }

    /** Hosts from config/tellarix-extensions.txt — one per line, # for comments. */
    private static java.util.List<String> readConfiguredUrls() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            Path f = Path.of(CONFIG_FILE);
            // A missing file is not an error; the defaults still apply.
            if (!Files.isRegularFile(f)) return out;
            for (String line : Files.readAllLines(f)) {
                String s = line.trim();
                // Lines are trimmed before the # test, so an indented "  # note" is also a
                // comment. The header written by ensureConfig is skipped this way.
                if (!s.isEmpty() && !s.startsWith("#")) out.add(s);
            }
        } catch (Exception ignored) {
            // Malformed config is never fatal — fall through to the defaults.
        }
        return out;
    }

    /** https always; plain http only to a private/LAN/Tailscale address, so a
     *  player can point the puller at a home server without TLS, while public
     *  traffic can never be served in cleartext. */
    private static boolean allowedTransport(String base) {
        // HTTPS is accepted for any host name.
        if (base.startsWith("https://")) return true;
        // Any scheme other than http or https is rejected here.
        if (!base.startsWith("http://")) return false;
        try {
            // A malformed URL makes URI.create throw, which the catch turns into false.
            String host = java.net.URI.create(base).getHost();
            if (host == null) return false;
            if (host.equals("localhost")) return true;
            // Past this point only dotted-quad IPv4 literals are considered, so any http host name
            // other than localhost is rejected.
            if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
            if (host.startsWith("127.")) return true;
            // 10.x and 192.168.x addresses are accepted outright.
            if (host.startsWith("10.") || host.startsWith("192.168.")) return true;
            if (host.startsWith("172.")) {
                int second = Integer.parseInt(host.split("\\.")[1]);
                return second >= 16 && second <= 31;
            }
            // Tailscale CGNAT range 100.64.0.0/10
            if (host.startsWith("100.")) {
                int second = Integer.parseInt(host.split("\\.")[1]);
                return second >= 64 && second <= 127;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites the host list with the built-in defaults on every server start.
     * A permanent custom host goes in the -Dtellarix.extensions.url property,
     * which is applied first and never rewritten.
     */
    public static void ensureConfig() {
        // Overwrites the whole file on each call. Because every header line starts with #,
        // readConfiguredUrls afterwards sees only the defaults.
        try {
            Path f = Path.of(CONFIG_FILE);
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# Where /tellarix extensions pulls add-ons from.\n");
            sb.append("# One host per line, tried top to bottom until one answers.\n");
            sb.append("# Plain http:// is allowed only for private/LAN/Tailscale addresses.\n");
            sb.append("#\n");
            sb.append("# THIS FILE IS REGENERATED EVERY SERVER START - edits here are lost.\n");
            sb.append("# For a permanent custom host use: -Dtellarix.extensions.url=https://your.host\n");
            // Host lines use the platform line separator while the header uses \n;
            // Files.readAllLines accepts both.
            for (String s : DEFAULT_BASES) sb.append(s).append(System.lineSeparator());
            Files.writeString(f, sb.toString());
            LOGGER.info("[Extensions] host list reset to {} default host(s)", DEFAULT_BASES.length);
        } catch (Exception e) {
            // A write failure is logged only at debug; baseUrls still works from the property and
            // defaults.
            LOGGER.debug("[Extensions] couldn't write {}: {}", CONFIG_FILE, e.toString());
        }
    }

    /**
     * /tellarix extensions pull <id>
     */
    public static int pull(final CommandSourceStack src, final String rawId) {
        // The loader gate runs first, on the command thread, so nothing is scheduled on other
        // loaders.
        if (!fabricOnly(src)) return 0;
        final MinecraftServer server = src.getServer();
        // id becomes part of a URL path AND the on-disk jar name, so only a
        // known-safe shape is allowed. Rejects anything with a separator/dot.
        final String id = rawId.toLowerCase(java.util.Locale.ROOT);
        if (!SAFE_ID.matcher(id).matches()) {
            src.sendFailure(Component.literal("[TellaRix] Invalid extension name."));
            return 0;
        }
        // The flag is checked and then set on the command thread before any worker exists.
        if (busy) {
            src.sendFailure(Component.literal("[TellaRix] Another download is already running."));
            return 0;
        }
        busy = true;
        // Sent before the worker starts, so the player sees the scan message ahead of any result.
        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Scanning for \u00A7f" + id + "\u00A77\u2026");

        // resolveHost returns null only after it has already told the player why. Any exception
        // from runPull is rendered by offlineOrError, and the finally clears busy on every path,
        // including the early return.
        Thread worker = new Thread(() -> {
            try {
                Resolved r = resolveHost(server, src);
                if (r == null) return; // already explained to the player
                runPull(server, src, r, id);
            } catch (Exception e) {
                offlineOrError(server, src, e);
            } finally {
                busy = false;
            }
        }, "TellaRix-ExtensionPull");
        // Daemon, so a slow download never keeps the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
        // 1 only means the command was accepted; the outcome arrives later through say.
        return 1;
    }

    /**
     * /tellarix extensions unload <id>
     *
     * Deletes the add-on's jar so it does NOT load on the next launch — but
     * cannot remove a mod that is ALREADY loaded, so the player is told to
     * restart the game.
     *
     * Matches by the PUBLISHED filename pattern from the host manifest when
     * the host answers, since the jar name need not start with the id.
     */
    public static int unload(final CommandSourceStack src, final String rawId) {
        if (!fabricOnly(src)) return 0;
        final MinecraftServer server = src.getServer();
        // Same lowercase-then-validate rule as pull, since the id feeds a filename match.
        final String id = rawId.toLowerCase(java.util.Locale.ROOT);
        if (!SAFE_ID.matcher(id).matches()) {
            src.sendFailure(Component.literal("[TellaRix] Invalid extension name."));
            return 0;
        }
        if (busy) {
            src.sendFailure(Component.literal("[TellaRix] Another extension task is already running."));
            return 0;
        }
        busy = true;
        Thread worker = new Thread(() -> {
            try {
                // Resolved on the worker thread, because the platform lookup and the directory
                // scan both touch the file system.
                final java.nio.file.Path mods = tellarix.platform.Platform.get().extensionsDir();

                // Ask the host what filename this id publishes under, so we
                // match the REAL jar instead of guessing from the id string.
                java.util.List<java.nio.file.Path> found = new java.util.ArrayList<>();
                String publishedFile = null;
                try {
                    // Quiet mode, so an unreachable host prints nothing and control drops to the
                    // id-based fallback.
                    Resolved r = resolveHost(server, src, true);
                    // The manifest has already been flattened by forThisGame, so "file" is the row
                    // for this game.
                    if (r != null && r.manifest.has(id)) {
                        JsonObject e = r.manifest.getAsJsonObject(id);
                        if (e.has("file")) publishedFile = e.get("file").getAsString();
                    }
                } catch (Exception ignored) {
                    // No host reachable — fall back to the id-based guess below.
                }
                if (publishedFile != null) {
                    // findInstalled matches on the published file's stem. For example,
                    // "dance-1.0.2.jar" gives stem "dance-", which also catches an older
                    // dance-1.0.0.jar.
                    found.addAll(findInstalled(mods, publishedFile));
                }

                // Fallback (host offline): match "<id>-<digit>" AND require it to
                // be a TellaRix extension, so the bare id prefix can't delete an
                // unrelated mod that merely shares a name.
                if (found.isEmpty()) {
                    // findInstalled cuts at the last dash, so id + "-0.jar" yields the stem id +
                    // "-". For id "dance", every "dance-*.jar" is a candidate.
                    for (java.nio.file.Path p : findInstalled(mods, id + "-0.jar")) {
                        String n = p.getFileName().toString();
                        // only accept jars whose name really is "<id>-<digit>"
                        if (Character.isDigit(n.charAt(id.length() + 1)) && isTellaRixAddon(p)) {
                            found.add(p);
                        }
                    }
                }

                // Nothing is touched when no candidate survives, and the player is told so.
                if (found.isEmpty()) {
                    say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Nothing installed matching \u00A7f" + id + "\u00A77.");
                    return;
                }

                int removed = 0;
                for (java.nio.file.Path p : found) {
                    String name = p.getFileName().toString();
                    try {
                        // Each jar is handled independently, so one failure does not stop the
                        // rest.
                        java.nio.file.Files.delete(p);
                        removed++;
                        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7aRemoved \u00A7f" + name);
                        LOGGER.info("[Extensions] unloaded {}", name);
                    } catch (Exception e) {
                        // Some platforms lock a jar that is currently loaded.
                        // Park it as .old so the NEXT launch skips it cleanly.
                        try {
                            // REPLACE_EXISTING lets a .old left by an earlier attempt be
                            // overwritten instead of blocking the rename.
                            java.nio.file.Files.move(p, p.resolveSibling(name + ".old"),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            // A rename counts as removed, because the .jar name the loader would
                            // pick up is gone.
                            removed++;
                            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7e" + name + "\u00A77 was in use \u2014 renamed to .old, delete it later.");
                        } catch (Exception e2) {
                            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cCouldn't remove \u00A7f" + name + "\u00A7c \u2014 delete it from mods/ yourself.");
                        }
                    }
                }
                // The restart hint is shown only when at least one jar was deleted or renamed.
                if (removed > 0) {
                    say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Restart the game to finish unloading \u00A7f" + id
                            + "\u00A77 \u2014 Fabric can't unload a mod that's already running.");
                }
            } catch (Exception e) {
                offlineOrError(server, src, e);
            } finally {
                busy = false;
            }
        }, "TellaRix-ExtensionUnload");
        worker.setDaemon(true);
        worker.start();
        return 1;
    }

    /**
     * /tellarix extensions list
     */
    public static int list(final CommandSourceStack src) {
        // Read-only, so there is no loader gate and no busy flag; it can run alongside a download.
        final MinecraftServer server = src.getServer();
        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Scanning the extension list\u2026");
        Thread worker = new Thread(() -> {
            try {
                Resolved r = resolveHost(server, src);
                if (r == null) return; // already explained to the player
                JsonObject man = r.manifest;
                // Keys are copied in manifest order; Gson's JsonObject keeps insertion order.
                java.util.List<String> ids = new java.util.ArrayList<>(man.keySet());
                if (ids.isEmpty()) {
                    say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77No extensions published yet.");
                    return;
                }
                say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7aAvailable: \u00A7f"
                        + String.join("\u00A77, \u00A7f", ids));
                for (String k : ids) {
                    JsonObject e = man.getAsJsonObject(k);
                    // The version falls back to "?" when it is absent, and the description suffix
                    // is added only when the key exists.
                    say(server, src, "  \u00A78\u2022 \u00A7e" + k + " \u00A77v"
                            + (e.has("version") ? e.get("version").getAsString() : "?")
                            + (e.has("description") ? " \u00A78\u2014 \u00A77" + e.get("description").getAsString() : ""));
                }
            } catch (Exception e) {
                offlineOrError(server, src, e);
            }
        }, "TellaRix-ExtensionList");
        worker.setDaemon(true);
        worker.start();
        return 1;
    }

    /**
     * /tellarix extensions update
     */
    public static int update(final CommandSourceStack src) {
        // Same loader gate and busy protocol as pull.
        if (!fabricOnly(src)) return 0;
        final MinecraftServer server = src.getServer();
        if (busy) {
            src.sendFailure(Component.literal("[TellaRix] Another download is already running."));
            return 0;
        }
        busy = true;
        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Checking installed extensions for updates\u2026");
        Thread worker = new Thread(() -> {
            try {
                Resolved r = resolveHost(server, src);
                if (r == null) return; // already explained to the player
                runUpdateAll(server, src, r);
            } catch (Exception e) {
                offlineOrError(server, src, e);
            } finally {
                busy = false;
            }
        }, "TellaRix-ExtensionUpdate");
        worker.setDaemon(true);
        worker.start();
        return 1;
    }

    // ---- workers (run off the server thread) ----------------------------

    private static void runPull(final MinecraftServer server, final CommandSourceStack src,
                                final Resolved r, final String id) throws Exception {
        final JsonObject manifest = r.manifest;
        // An unknown id ends the task with a hint to run list; nothing is downloaded.
        if (!manifest.has(id)) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cNo extension called '" + id
                    + "'. Try \u00A7f/tellarix extensions list\u00A7c.");
            return;
        }
        // verbose=true adds the verifying and installing progress lines. With no fromVersion, the
        // changelog header reads "in v<version>".
        if (installEntry(server, src, r.base, id, manifest.getAsJsonObject(id), true)) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Restart the server to load it.");
        }
    }

    private static void runUpdateAll(final MinecraftServer server, final CommandSourceStack src, final Resolved r) throws Exception {
        final JsonObject manifest = r.manifest;
        // Scanned once per entry through findInstalled rather than cached, so each entry sees the
        // folder as earlier iterations left it.
        final java.nio.file.Path mods = tellarix.platform.Platform.get().extensionsDir();
        int updated = 0, current = 0, skipped = 0;

        // Iterates the manifest, not the folder, so jars the manifest doesn't list are never
        // considered.
        for (String id : manifest.keySet()) {
            JsonObject entry = manifest.getAsJsonObject(id);
            // Entries without a file are skipped without being counted in any total.
            if (!entry.has("file")) continue;
            // The manifest comes from a remote host. A hostile "file" like
            // "../../x.jar" must never be used to match or touch paths outside
            // mods/, so only a bare .jar name is accepted; anything else skips
            // this entry.
            String safeFile = safeFileName(entry.get("file").getAsString());
            // Unsafe names are counted in skipped, and so appear in the summary as "not
            // installed".
            if (safeFile == null) { skipped++; continue; }
            java.util.List<java.nio.file.Path> installed = findInstalled(mods, safeFile);
            if (installed.isEmpty()) {
                // update only refreshes jars that are already present; it never adds new ones.
                skipped++; // not installed -> update never installs new ones
                continue;
            }
            // "Already current" = exactly one jar and it IS the published file.
            boolean alreadyCurrent = installed.size() == 1
                    && installed.get(0).getFileName().toString().equals(safeFile);
            if (alreadyCurrent) {
                current++;
                continue;
            }
            // Version of the jar being replaced, for display only.
            String oldVersion = versionFromFile(installed.get(0).getFileName().toString());
            // Old jars are retired only after a successful install, so a failed download leaves
            // the previous version in place.
            if (installEntry(server, src, r.base, id, entry, false, oldVersion)) {
                for (java.nio.file.Path old : installed) {
                    // installEntry already replaced the file sharing the
                    // published name — never delete that one.
                    if (old.getFileName().toString().equals(safeFile)) continue;
                    retireOldJar(server, src, old);
                }
                updated++;
            }
        }
        // Reached when no manifest entry matched an installed jar, and also when every attempted
        // install failed.
        if (updated == 0 && current == 0) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77No extensions installed \u2014 nothing to update. Use \u00A7f/tellarix extensions pull <id>\u00A77.");
            return;
        }
        // The "not installed" part is appended only when skipped is non-zero.
        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7a\u2714 Update finished \u2014 \u00A7f" + updated
                + "\u00A7a updated, \u00A7f" + current + "\u00A7a already current"
                + (skipped > 0 ? "\u00A77, " + skipped + " not installed" : ""));
        if (updated > 0) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Restart the server to load the new versions.");
        }
    }

    // ---- shared core ----------------------------------------------------

    /**
     * Downloads one extension, verifies its checksum, shows its changelog,
     * and installs it. The file is staged to *.part and only renamed in on a
     * matching checksum, so the mods folder can never end up with a broken or
     * tampered jar.
     *
     * @return true if it reached the mods folder
     */
    private static boolean installEntry(final MinecraftServer server, final CommandSourceStack src,
                                        final String base, final String id, final JsonObject entry,
                                        final boolean verbose) throws Exception {
        // Pull path: passing no previous version makes the install and changelog messages omit the
        // "was v…" and "since" wording.
        return installEntry(server, src, base, id, entry, verbose, null);
    }

    private static boolean installEntry(final MinecraftServer server, final CommandSourceStack src,
                                        final String base, final String id, final JsonObject entry,
                                        final boolean verbose, final String fromVersion) throws Exception {
        // The entry must carry "file"; runUpdateAll filters on it, and runPull relies on the
        // manifest.
        final String file = entry.get("file").getAsString();
        // Lowercased because sha256() emits lowercase hex, so a manifest written in uppercase
        // still matches.
        final String want = entry.has("sha256") ? entry.get("sha256").getAsString().toLowerCase(java.util.Locale.ROOT) : null;
        // "?" is shown when the manifest has no version; it is used only in messages and logs.
        final String version = entry.has("version") ? entry.get("version").getAsString() : "?";

        // SECURITY: the manifest is data from a possibly compromised host.
        // Never let a remote "file" escape the mods/ folder via "..", "/",
        // "\", an absolute path, or an odd extension.
        final String safeFile = safeFileName(file);
        if (safeFile == null) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cThe host offered an unsafe filename. Aborted.");
            LOGGER.warn("[Extensions] rejected filename from manifest: {}", file);
            return false;
        }

        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Found \u00A7f" + id + " \u00A77v" + version
                + " \u00A78\u2014 \u00A77downloading\u2026");

        HttpResponse<byte[]> res = HTTP.send(
                HttpRequest.newBuilder(URI.create(base + "/" + safeFile))
                        .timeout(TIMEOUT).GET().header("User-Agent", "TellaRix-ExtensionPuller").build(),
                HttpResponse.BodyHandlers.ofByteArray());

        // Only a final 200 is accepted; any other status leaves the folder untouched.
        if (res.statusCode() != 200) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cDownload failed for " + id + " (HTTP " + res.statusCode() + ").");
            return false;
        }
        byte[] jar = res.body();
        // Zero bytes or more than MAX_BYTES is refused before hashing.
        if (jar.length == 0 || jar.length > MAX_BYTES) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cDownload rejected \u2014 unexpected size.");
            return false;
        }
        if (verbose) {
            // Integer division rounds down, e.g. 150,000 bytes shows as 146 KB.
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Verifying\u2026 \u00A78(" + (jar.length / 1024) + " KB)");
        }

        String got = sha256(jar);
        // A missing sha256 is treated as a mismatch, so an entry without a checksum never
        // installs.
        if (want == null || !want.equals(got)) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cChecksum mismatch on " + id + " \u2014 file discarded for safety.");
            LOGGER.warn("[Extensions] {} checksum mismatch: want={} got={}", id, want, got);
            return false;
        }

        if (verbose) {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Installing\u2026");
        }
        java.nio.file.Path mods = tellarix.platform.Platform.get().extensionsDir();
        // Created on demand, so a first install works even when the folder does not yet exist.
        Files.createDirectories(mods);
        // The staging file sits in the same folder as the destination, so the move below is a
        // rename within one directory. The loader ignores it because it does not end in .jar.
        java.nio.file.Path tmp = mods.resolve(safeFile + ".part");
        java.nio.file.Path dest = mods.resolve(safeFile);
        Files.write(tmp, jar);
        // REPLACE_EXISTING overwrites a same-named jar. That is why runUpdateAll must not retire
        // the file carrying the published name.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7a\u2714 Installed " + id + " v" + version
                + (fromVersion != null ? " \u00A78(was v" + fromVersion + ")" : "")
                + " \u00A77\u2192 mods/" + safeFile);

        // Runs only after the jar is in place, so a changelog never follows a failed install.
        showChangelog(server, src, entry, version, fromVersion);
        LOGGER.info("[Extensions] installed {} v{} ({} bytes)", id, version, jar.length);
        // The pull is recorded through Stats only on the success path.
        tellarix.stats.Stats.extensionPulled(id);
        return true;
    }

    /** Prints the per-version highlights, so an update isn't a mystery. */
    private static void showChangelog(MinecraftServer server, CommandSourceStack src,
                                      JsonObject entry, String version, String fromVersion) {
        // An entry without a changelog prints nothing.
        if (!entry.has("changelog")) return;
        try {
            java.util.List<String> lines = new java.util.ArrayList<>();
            com.google.gson.JsonElement cl = entry.get("changelog");
            // Accepts either an array of strings or a single string.
            if (cl.isJsonArray()) {
                for (com.google.gson.JsonElement e : cl.getAsJsonArray()) lines.add(e.getAsString());
            } else {
                lines.add(cl.getAsString());
            }
            // An empty array produces no header.
            if (lines.isEmpty()) return;
            // All lines are collected before anything is printed, so a malformed element aborts
            // the whole changelog rather than printing half of it. The header reads "since v<old>"
            // on update and "in v<new>" on pull.
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A76What's new"
                    + (fromVersion != null ? " since v" + fromVersion : " in v" + version) + ":");
            for (String line : lines) {
                say(server, src, "   \u00A78\u2022 \u00A7f" + line);
            }
        } catch (Exception e) {
            // Malformed changelogs are logged at debug only; the install has already succeeded.
            LOGGER.debug("[Extensions] malformed changelog for v{}: {}", version, e.toString());
        }
    }

    /** Pulls the version back out of a jar name shaped like "<id>-<version>.jar". */
    private static String versionFromFile(String fileName) {
        // The cut is at the last dash, so "dance-1.0.0.jar" gives "1.0.0" and
        // "dance-1.0.0-beta.jar" gives "beta".
        int dash = fileName.lastIndexOf('-');
        // A name with no dash, or one not ending in .jar, returns null.
        if (dash < 0 || !fileName.endsWith(".jar")) return null;
        String v = fileName.substring(dash + 1, fileName.length() - 4);
        // "dance-.jar" leaves an empty string, which is reported as null.
        return v.isEmpty() ? null : v;
    }

    /**
     * Returns a safe local filename for the manifest's published file, or null
     * if it is not obviously a plain .jar. Defense-in-depth against a hostile
     * or compromised manifest host: never let a filename escape the folder.
     */
    private static String safeFileName(String file) {
        // getFileName drops any directory part, so a mismatch with the input reveals a path.
        // "../x.jar" becomes "x.jar" and is refused, and so is "a/b.jar".
        String bare = java.nio.file.Path.of(file).getFileName().toString();
        // Also refuses non-jar names such as "x.txt" and any name containing "..", such as
        // "x..jar".
        if (!bare.equals(file) || !bare.endsWith(".jar") || bare.contains("..")) {
            return null;
        }
        return bare;
    }

    /**
     * Every mods/ jar that shares the published file's stem (the part up to
     * and including its last dash), i.e. any installed version of the same
     * addon. Derived from the manifest's "file" rather than the addon id,
     * because the two can differ.
     */
    private static java.util.List<java.nio.file.Path> findInstalled(
            java.nio.file.Path mods, String publishedFile) {
        java.util.List<java.nio.file.Path> out = new java.util.ArrayList<>();
        // The stem WITHOUT the version, so every version of this addon matches
        // (dance-1.0.0.jar and dance-1.0.2.jar both start with "dance-").
        int dash = publishedFile.lastIndexOf('-');
        // A dash at index 0 or no dash at all gives an empty result; for example "-1.jar" and
        // "dance.jar" match nothing.
        if (dash <= 0) return out; // no version in the name - refuse to guess
        // The stem keeps the dash, so "dance-" does not match "dancer-1.jar" but does match
        // "dance-extra-1.jar".
        String stem = publishedFile.substring(0, dash + 1);
        // A missing folder means nothing is installed, not an error.
        if (!java.nio.file.Files.isDirectory(mods)) return out;
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(mods)) {
            // Only regular files ending in .jar count, so .part staging files and .old parked jars
            // are never matched.
            s.filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString();
                        return n.startsWith(stem) && n.endsWith(".jar");
                    })
                    .forEach(out::add);
        } catch (Exception e) {
            // On a scan error, whatever was collected before the failure is returned.
            LOGGER.warn("[Extensions] couldn't scan mods/: {}", e.toString());
        }
        return out;
    }

    /**
     * True only if this jar really is a TellaRix addon: its fabric.mod.json
     * declares a dependency on "tellarix". The TellaRix mod itself never counts.
     * Stops a bare id prefix from deleting an unrelated mod that merely shares
     * the name.
     */
    private static boolean isTellaRixAddon(java.nio.file.Path jar) {
        // Opens the jar as a zip archive. Any IO or parse error below ends in false, so an
        // unreadable jar is never treated as an add-on.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            var meta = zip.getEntry("fabric.mod.json");
            // A jar without Fabric metadata is not an add-on.
            if (meta == null) return false;
            String text;
            try (java.io.InputStream in = zip.getInputStream(meta)) {
                text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            com.google.gson.JsonObject mod = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            // The core mod itself is excluded by its own id, even though it would have no
            // dependency on itself anyway.
            if (mod.has("id") && "tellarix".equals(mod.get("id").getAsString())) return false;
            com.google.gson.JsonElement deps = mod.get("depends");
            // depends must be a JSON object containing a "tellarix" key; a missing key or a
            // non-object value gives false.
            return deps != null && deps.isJsonObject() && deps.getAsJsonObject().has("tellarix");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets a superseded jar out of mods/. The .old fallback is for platforms
     * that lock a jar while it is loaded. Two jars with the same mod id crash
     * Fabric at boot, so failing to clean up is reported to the player.
     */
    private static void retireOldJar(MinecraftServer server, CommandSourceStack src, java.nio.file.Path old) {
        String name = old.getFileName().toString();
        try {
            // A successful delete is only logged; the player already saw the install message.
            java.nio.file.Files.delete(old);
            LOGGER.info("[Extensions] removed superseded {}", name);
        } catch (Exception e) {
            try {
                // REPLACE_EXISTING lets an older .old of the same name be overwritten.
                java.nio.file.Files.move(old, old.resolveSibling(name + ".old"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A77Old \u00A7f" + name + "\u00A77 renamed to .old (delete it later).");
            } catch (Exception e2) {
                // If both the delete and the rename fail, the player is warned, because two
                // versions left side by side stop the server from starting.
                say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cCouldn't remove the old \u00A7f" + name
                        + "\u00A7c \u2014 delete it manually or the server won't start (duplicate mod).");
                LOGGER.warn("[Extensions] failed to retire {}: {}", name, e2.toString());
            }
        }
    }

    /**
     * A reachable host's base URL plus the manifest it served, so callers do
     * not have to refetch.
     */
    private record Resolved(String base, JsonObject manifest) {}

    /**
     * Walks the candidate list in order and returns the first host that
     * actually answers, or null after explaining why none did. Off-thread only:
     * every fetch here is blocking network IO.
     */
    private static Resolved resolveHost(MinecraftServer server, CommandSourceStack src) {
        // Non-quiet form, used by pull, list and update, which want the failure explained to the
        // player.
        return resolveHost(server, src, false);
    }

    /**
     * @param quiet when true, nothing is printed if no host answers; the
     *              caller decides what to say
     */
    private static Resolved resolveHost(MinecraftServer server, CommandSourceStack src, boolean quiet) {
        // Rebuilt on every call, so a changed property or config file takes effect without a
        // restart.
        java.util.List<String> hosts = baseUrls();
        // Console and other non-player sources send no name.
        String who = src.getPlayer() != null
                ? src.getPlayer().getGameProfile().name() : null;
        Exception last = null;
        for (String base : hosts) {
            // Rejected hosts are skipped without recording an exception. If every host is skipped,
            // last stays null and the "no usable host" message is shown.
            if (!allowedTransport(base)) {
                LOGGER.warn("[Extensions] skipping insecure host {}", base);
                continue;
            }
            try {
                // The first host that returns 200 with a JSON object wins. A non-200 status or bad
                // JSON counts as not answering, and the next host is tried.
                JsonObject man = fetchManifest(base, who);
                LOGGER.info("[Extensions] using host {}", base);
                return new Resolved(base, man);
            } catch (Exception e) {
                LOGGER.info("[Extensions] host {} did not answer: {}", base, e.toString());
                last = e;
            }
        }
        // In quiet mode the caller decides what to tell the player.
        if (quiet) return null;
        if (last != null) {
            // Only the last host's failure is shown to the player; earlier ones are in the log.
            offlineOrError(server, src, last);
        } else {
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cNo usable extension host configured.");
        }
        return null;
    }

    /** Fetches and parses the manifest from one host. Throws if it won't answer. */
    private static JsonObject fetchManifest(String base) throws Exception {
        // Name-less form; the manifest is requested with no query string.
        return fetchManifest(base, null);
    }

    /** Same, with the caller's player name sent as the "u" query parameter. */
    private static JsonObject fetchManifest(String base, String playerName) throws Exception {
        // A null or blank name sends no query. Otherwise the name is URL-encoded, e.g. "Player_1"
        // gives "<base>/extensions.json?u=Player_1".
        String q = (playerName == null || playerName.isBlank()) ? "" :
                "?u=" + java.net.URLEncoder.encode(playerName,
                java.nio.charset.StandardCharsets.UTF_8);
        HttpResponse<String> res = HTTP.send(
                HttpRequest.newBuilder(URI.create(base + MANIFEST + q))
                        .timeout(TIMEOUT).GET().header("User-Agent", "TellaRix-ExtensionPuller").build(),
                HttpResponse.BodyHandlers.ofString());
        // Throwing here is what makes resolveHost move on to the next host.
        if (res.statusCode() != 200) {
            throw new IllegalStateException("manifest HTTP " + res.statusCode());
        }
        // The root must be a JSON object, or parsing throws and the host counts as not answering.
        return forThisGame(com.google.gson.JsonParser.parseString(res.body()).getAsJsonObject());
    }

    /**
     * Picks this game's row out of a per-version manifest ("files" keyed by
     * version). If the entry has no "files" block it was already tidy and is
     * returned unchanged, so old manifests keep working.
     */
    private static JsonObject forThisGame(JsonObject man) {
        // The fixed key looked up under each entry's "files" block.
        String mc = "26.2";
        JsonObject out = new JsonObject();
        for (String id : man.keySet()) {
            com.google.gson.JsonElement el = man.get(id);
            // Non-object values and entries without "files" are copied through as they are.
            if (!el.isJsonObject() || !el.getAsJsonObject().has("files")) {
                out.add(id, el); // already tidy
                continue;
            }
            com.google.gson.JsonElement files = el.getAsJsonObject().get("files");
            // An entry whose "files" lacks an object under the mc key is dropped, so it disappears
            // from list, pull and update alike.
            if (!files.isJsonObject() || !files.getAsJsonObject().has(mc)
                    || !files.getAsJsonObject().get(mc).isJsonObject()) {
                continue; // no build for this game
            }
            JsonObject pick = files.getAsJsonObject().getAsJsonObject(mc);
            // A deep copy, so removing "files" never alters the parsed input.
            JsonObject entry = el.getAsJsonObject().deepCopy();
            entry.remove("files");
            // file and sha256 from the chosen row replace any top-level values, while version,
            // description and changelog stay from the top level.
            // {"dance":{"version":"1.2","files":{<mc>:{"file":"dance-1.2.jar","sha256":"…"}}}}
            // becomes {"dance":{"version":"1.2","file":"dance-1.2.jar","sha256":"…"}}.
            if (pick.has("file")) entry.add("file", pick.get("file"));
            if (pick.has("sha256")) entry.add("sha256", pick.get("sha256"));
            out.add(id, entry);
        }
        return out;
    }

    // One copy of the "Fabric only" gate shared by pull/update/unload, so the
    // three can't drift apart.
    private static boolean fabricOnly(CommandSourceStack src) {
        // Exact, case-sensitive comparison against "Fabric".
        String loader = tellarix.platform.Platform.get().loaderName();
        if ("Fabric".equals(loader)) return true;
        // Runs synchronously on the command thread, so the failure appears as the command's own
        // error.
        src.sendFailure(Component.literal("[TellaRix] Extensions are Fabric add-ons and can't be installed on "
                + loader + "."));
        return false;
    }

    /** For a server stranded offline: say it plainly, never a stack trace. */
    private static void offlineOrError(MinecraftServer server, CommandSourceStack src, Exception e) {
        // Unwraps to the innermost cause. For example, an IOException wrapping a ConnectException
        // is classified by the ConnectException.
        Throwable root = e;
        // The self-reference check stops the loop on an exception that names itself as its cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // These root types mean the host could not be reached at all, rather than that it answered
        // badly.
        boolean offline = root instanceof java.net.UnknownHostException
                || root instanceof java.net.ConnectException
                || root instanceof java.net.SocketTimeoutException
                || root instanceof java.net.NoRouteToHostException
                || root instanceof java.nio.channels.UnresolvedAddressException
                || root instanceof java.net.http.HttpConnectTimeoutException;
        if (offline) {
            // The host can be down while the internet is fine, so check
            // before telling the player their connection is the problem.
            if (hasInternet()) {
                say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cThe extension host isn't reachable right now.");
                say(server, src, "\u00A77Your connection is fine \u2014 the download server is down");
                say(server, src, "\u00A77or moved. Try again later. Nothing was changed.");
            } else {
                say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cNo internet connection.");
                say(server, src, "\u00A77This server can't reach the internet \u2014 check the Wi-Fi");
                say(server, src, "\u00A77or network cable and try again. Nothing was changed.");
            }
        } else {
            // Anything else, such as a manifest HTTP status or a JSON error, is shown using the
            // root message.
            say(server, src, "\u00A78[\u00A76TellaRix\u00A78] \u00A7cCouldn't fetch the extension: \u00A77" + root.getMessage());
        }
        // Logged for every failure, whichever message the player got.
        LOGGER.warn("[Extensions] pull failed: {}", root.toString());
    }

    /** True if Cloudflare's trace endpoint answers at all, i.e. we are online. */
    private static boolean hasInternet() {
        try {
            // A HEAD request with a discarded body keeps the probe small.
            HttpResponse<Void> r = HTTP.send(
                    HttpRequest.newBuilder(URI.create("https://cloudflare.com/cdn-cgi/trace"))
                            .timeout(Duration.ofSeconds(6)).method("HEAD",
                                    HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
            // Any HTTP status at all, even an error status, proves the network works; only an
            // exception means offline.
            return r.statusCode() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String sha256(byte[] data) throws Exception {
        // SHA-256 gives 32 bytes, which become 64 lowercase hex characters.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            // The high nibble comes first, then the low one. Masking with 0xF undoes sign
            // extension, so byte 0xAB yields "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** System message, marshalled to the (single-threaded) server thread. */
    private static void say(final MinecraftServer server, final CommandSourceStack src, final String msg) {
        // Queued onto the server thread, where chat may be touched. Messages from one worker
        // arrive in the order they were queued.
        server.execute(() -> src.sendSystemMessage(Component.literal(msg)));
    }
}
