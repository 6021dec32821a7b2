/*
 * Runs commands that reach outside services over loopback: a skin signer and an extensions host.
 * Each service's address reaches the plugin through a tellarix.* system property set before
 * start(). The skin tests write a PNG into the server folder and wait until a signed textures
 * property appears on the player's profile, then check it is gone again once undone. The
 * extensions test builds a jar on disk for the host to list and checks that installing it is
 * refused.
 */
package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.extensions.ExtensionsHost;
import standin.skins.SkinService;
import tellarix.ServerTest;

/** The jobs that reach an outside server, each pointed at its loopback stand-in by its system property. */
class OutsideServersTest extends ServerTest {

    @AfterEach
    void clearProperties() {
        // System properties outlive a test, so both addresses are cleared here; otherwise a later
        // test would still point at a closed service.
        System.clearProperty("tellarix.skins.url");
        System.clearProperty("tellarix.extensions.url");
    }

    /** Writes a blank 64×64 skin to {@code file} and returns its bytes. */
    private static byte[] skinPng(Path file) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fresh 64×64 ARGB image is encoded as PNG in memory.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        Files.createDirectories(file.getParent());
        Files.write(file, png.toByteArray());
        // The same bytes are both written and returned, so the caller can hash exactly what the
        // plugin reads from the file.
        return png.toByteArray();
    }

    /** The texture property on a player's profile, or null. */
    private static Property texture(ServerPlayer p) {
        // Only the first textures value is taken, and an empty collection gives null, which is how
        // the tests see that no skin is worn.
        return p.getGameProfile().properties().get("textures").stream().findFirst().orElse(null);
    }

    @Test
    void aPlayerIsNickedWithASkinFromTheSkinFolderAndTheNickIsUndone() throws Exception {
        byte[] png = skinPng(dir.resolve("tellarix_skins/knight.png"));
        try (SkinService skins = SkinService.start(0)) {
            System.setProperty("tellarix.skins.url", skins.url());
            start();
            host.run("join Steve");
            ServerPlayer steve = player("Steve");

            host.run("tellarix nick Steve Knight knight");
            // The nick answer is awaited in the output rather than read from run's result, since
            // it can appear after run returns.
            awaitOutput("Steve is now nicked as Knight with skin knight");
            assertEquals("Knight", steve.getGameProfile().name());
            Property tex = texture(steve);
            // The property value is Base64 of a JSON object; its textures.SKIN.url is pulled out
            // to compare with the file's hash.
            String url = JsonParser.parseString(new String(Base64.getDecoder().decode(tex.value()), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            // The URL must end in /texture/ plus the lowercase hex SHA-256 of the PNG bytes, which
            // ties the signed texture to this exact file.
            assertTrue(url.endsWith("/texture/" + sha), url);
            assertTrue(tex.hasSignature());
            // A knight.png.tex.json file next to the skin is expected after a nick.
            assertTrue(Files.exists(dir.resolve("tellarix_skins/knight.png.tex.json")));

            assertTrue(host.run("tellarix unnick Steve").contains("Steve is back to their real identity"));
            assertEquals("Steve", steve.getGameProfile().name());
            // Unnicking restores the name and removes the textures property entirely.
            assertNull(texture(steve));
        }
    }

    @Test
    void aTeamWearsASkinFromTheTeamSkinFolderUntilItIsTakenOff() throws Exception {
        skinPng(dir.resolve("tellarix_teamskins/red.png"));
        try (SkinService skins = SkinService.start(0)) {
            System.setProperty("tellarix.skins.url", skins.url());
            start();
            run("tellarix spawn Bob", "tellarix team create Red addbot Bob");
            assertTrue(host.run("tellarix team skin list").contains("Team skins: red"), host.output());
            // A name with no file in tellarix_teamskins (here blue) is refused.
            assertTrue(host.run("tellarix team Red skin blue").contains("No team skin 'blue'"), host.output());
            assertTrue(host.run("tellarix team Red skin red").contains("Team Red wears skin red once it is loaded"));
            // The team skin lands after the command's answer, so the test polls in real time until
            // Bob's profile carries a texture, printing the output if it never does.
            assertTrue(awaitRealTime(() -> texture(player("Bob")) != null), host.output());
            assertTrue(texture(player("Bob")).hasSignature());

            assertTrue(host.run("tellarix team Red skin off").contains("Team Red wears no team skin"));
            // Taking the skin off clears Bob's texture at once, with no wait.
            assertNull(texture(player("Bob")));
        }
    }

    @Test
    void extensionsListShowsWhatTheHostServesAndPaperRefusesInstalls() throws Exception {
        Path jars = Files.createDirectories(dir.resolve("host"));
        // The jar's file name holds the name and version, listed as dance v1.0.2, and its
        // extension.properties holds the description shown beside it.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jars.resolve("dance-1.0.2.jar")))) {
            jar.putNextEntry(new ZipEntry("extension.properties"));
            jar.write("description=Makes bots dance\n".getBytes(StandardCharsets.UTF_8));
        }
        try (ExtensionsHost ext = ExtensionsHost.start(0, jars)) {
            System.setProperty("tellarix.extensions.url", ext.url());
            start();
            host.run("tellarix extensions list");
            awaitOutput("dance v1.0.2");
            assertTrue(host.output().contains("Makes bots dance"), host.output());

            // pull, update and unload share the one refusal
            assertTrue(host.run("tellarix extensions pull dance").contains("can't be installed on Paper"));
            // The refusal leaves the plugins folder without the jar.
            assertFalse(Files.exists(dir.resolve("plugins/dance-1.0.2.jar")));
        }
    }
}
