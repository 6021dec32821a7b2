package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.extensions.ExtensionsHost;
import standin.skins.SkinService;

/** The jobs that reach an outside server, each pointed at its loopback stand-in by its system property. */
class OutsideServersTest {
    @TempDir
    Path dir;
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        System.clearProperty("tellarix.skins.url");
        System.clearProperty("tellarix.extensions.url");
    }

    /** Ticks until the output holds {@code text} (answers from other threads arrive through the server thread). */
    private void await(String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !host.output().contains(text); i++) {
            host.tick(1);
            Thread.sleep(10);
        }
        assertTrue(host.output().contains(text), host.output());
    }

    @Test
    void aPlayerIsNickedWithASkinFromTheSkinFolderAndTheNickIsUndone() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        Files.createDirectories(dir.resolve("tellarix_skins"));
        Files.write(dir.resolve("tellarix_skins/knight.png"), png.toByteArray());
        try (SkinService skins = SkinService.start(0)) {
            System.setProperty("tellarix.skins.url", skins.url());
            host = Host.start(dir, Path.of("target/classes"));
            host.run("join Steve");
            ServerPlayer steve = host.server().getPlayerList().getPlayerByName("Steve");

            host.run("tellarix nick Steve Knight knight");
            await("Steve is now nicked as Knight with skin knight");
            assertEquals("Knight", steve.getGameProfile().name());
            Property tex = steve.getGameProfile().properties().get("textures").iterator().next();
            String url = JsonParser.parseString(new String(Base64.getDecoder().decode(tex.value()), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png.toByteArray()));
            assertTrue(url.endsWith("/texture/" + sha), url);
            assertTrue(tex.hasSignature());
            assertTrue(Files.exists(dir.resolve("tellarix_skins/knight.png.tex.json")));

            assertTrue(host.run("tellarix unnick Steve").contains("Steve is back to their real identity"));
            assertEquals("Steve", steve.getGameProfile().name());
            assertFalse(steve.getGameProfile().properties().containsKey("textures"));
        }
    }

    @Test
    void extensionsListShowsWhatTheHostServesAndPaperRefusesInstalls() throws Exception {
        Path jars = Files.createDirectories(dir.resolve("host"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jars.resolve("dance-1.0.2.jar")))) {
            jar.putNextEntry(new ZipEntry("extension.properties"));
            jar.write("description=Makes bots dance\n".getBytes(StandardCharsets.UTF_8));
        }
        try (ExtensionsHost ext = ExtensionsHost.start(0, jars)) {
            System.setProperty("tellarix.extensions.url", ext.url());
            host = Host.start(dir, Path.of("target/classes"));
            host.run("tellarix extensions list");
            await("dance v1.0.2");
            assertTrue(host.output().contains("Makes bots dance"), host.output());

            assertTrue(host.run("tellarix extensions pull dance").contains("can't be installed on Paper"));
            assertTrue(host.run("tellarix extensions update").contains("can't be installed on Paper"));
            assertFalse(Files.exists(dir.resolve("plugins/dance-1.0.2.jar")));
        }
    }
}
