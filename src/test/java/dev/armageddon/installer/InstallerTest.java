package dev.armageddon.installer;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest {

    static final Installer.Progress QUIET = new Installer.Progress() {
        @Override public void status(String what) {}
        @Override public void progress(double fraction) {}
    };

    @TempDir Path tmp;
    HttpServer server;

    @AfterEach void stopServer() {
        if (server != null) server.stop(0);
        System.clearProperty("armageddon.fabric.meta");
    }

    static String sha512(String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512")
            .digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** A manifest.json in dir; files are {path, content} pairs, each written beside it. */
    static void manifest(Path dir, String mc, String loader, String... files) throws Exception {
        var list = new ArrayList<Object>();
        Files.createDirectories(dir);
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
            list.add(Map.of("path", files[i], "url", files[i], "sha512", sha512(files[i + 1])));
        }
        var m = new LinkedHashMap<String, Object>(Map.of("version", "1.2", "files", list));
        if (mc != null) m.put("minecraft", mc);
        if (loader != null) m.put("loader", loader);
        Files.writeString(dir.resolve("manifest.json"), Json.write(m));
    }

    static Installer.Result run(Installer.Target target, Path minecraftDir, Path gameDir, String source)
            throws Exception {
        return new Installer(QUIET).run(new Installer.Options(target, minecraftDir, gameDir, source, 6));
    }

    /** Serves files under root at http://127.0.0.1:PORT/, 404 when missing. */
    String serve(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test void folderSourceSyncsKeepsAndRemoves() throws Exception {
        Path pack = tmp.resolve("pack"), game = tmp.resolve("game");
        manifest(pack, "1.21.1", "0.16.0", "mods/a.jar", "A", "mods/b.jar", "B", "mods/mine.jar", "M");
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/mine.jar"), "M"); // the player's own, already right

        assertTrue(run(Installer.Target.FOLDER, null, game, pack.toString()).summary()
            .endsWith("2 downloaded, 1 already up to date."));
        assertEquals("A", Files.readString(game.resolve("mods/a.jar")));
        assertTrue(run(Installer.Target.FOLDER, null, game, pack.toString()).summary()
            .endsWith("0 downloaded, 3 already up to date."));

        manifest(pack, "1.21.1", "0.16.0", "mods/a.jar", "A");
        assertEquals("Armageddon 1.2 is ready: 0 downloaded, 1 already up to date, 1 old removed.",
            run(Installer.Target.FOLDER, null, game, pack.toString()).summary());
        assertFalse(Files.exists(game.resolve("mods/b.jar")));
        assertTrue(Files.exists(game.resolve("mods/mine.jar")), "never ours, never removed");
    }

    @Test void webLinkResolvesBesideManifestAndRefusesBadChecksum() throws Exception {
        Path root = tmp.resolve("www"), game = tmp.resolve("game");
        manifest(root.resolve("pack"), "1.21.1", "0.16.0", "mods/a.jar", "A");
        String link = serve(root) + "pack";
        run(Installer.Target.FOLDER, null, game, link);
        assertEquals("A", Files.readString(game.resolve("mods/a.jar")));

        manifest(root.resolve("pack"), "1.21.1", "0.16.0", "mods/a.jar", "A2");
        Files.writeString(root.resolve("pack/mods/a.jar"), "tampered");
        var e = assertThrows(IOException.class, () -> run(Installer.Target.FOLDER, null, game, link));
        assertTrue(e.getMessage().contains("didn't download correctly"), e.getMessage());
        assertEquals("A", Files.readString(game.resolve("mods/a.jar")));
        assertFalse(Files.exists(game.resolve("mods/a.jar.part")));
    }

    @Test void launcherInstallsFabricAndKeepsOtherProfiles() throws Exception {
        Path pack = tmp.resolve("pack"), mcDir = tmp.resolve(".minecraft"), game = tmp.resolve("game");
        manifest(pack, "1.21.1", "0.16.0", "mods/a.jar", "A");
        Path meta = tmp.resolve("meta/v2/versions/loader/1.21.1/0.16.0/profile/json");
        Files.createDirectories(meta.getParent());
        Files.writeString(meta, "{\"id\": \"fabric-loader-0.16.0-1.21.1\", \"inheritsFrom\": \"1.21.1\"}");
        System.setProperty("armageddon.fabric.meta", serve(tmp.resolve("meta")) + "v2/versions/loader/");

        Files.createDirectories(mcDir);
        String before = "{\"profiles\": {\"other\": {\"name\": \"Other \\\"quoted\\\" \\u00e9\"}},"
            + " \"version\": 3, \"settings\": {\"keepOpen\": true, \"scale\": 1.5, \"last\": null}}";
        Files.writeString(mcDir.resolve("launcher_profiles.json"), before);

        assertTrue(run(Installer.Target.LAUNCHER, mcDir, game, pack.toString()).launcherFound());
        Path version = mcDir.resolve("versions/fabric-loader-0.16.0-1.21.1/fabric-loader-0.16.0-1.21.1");
        assertTrue(Files.readString(Path.of(version + ".json")).contains("inheritsFrom"));
        assertEquals(22, Files.size(Path.of(version + ".jar")));
        assertTrue(Files.exists(game.resolve("mods/a.jar")));

        String after = Files.readString(mcDir.resolve("launcher_profiles.json"));
        assertTrue(after.contains("\"version\":3,"), "whole numbers stay whole: " + after);
        var root = Json.obj(Json.parse(after));
        var profiles = Json.obj(root.get("profiles"));
        assertEquals("Other \"quoted\" \u00e9", Json.obj(profiles.get("other")).get("name"));
        assertEquals(Json.parse("{\"keepOpen\": true, \"scale\": 1.5, \"last\": null}"), root.get("settings"));
        var ours = Json.obj(profiles.get("armageddon"));
        assertEquals("fabric-loader-0.16.0-1.21.1", ours.get("lastVersionId"));
        assertEquals(game.toAbsolutePath().toString(), ours.get("gameDir"));
        assertEquals("-Xmx6G -Xms1G", ours.get("javaArgs"));
        assertTrue(Json.str(ours.get("icon"), "").startsWith("data:image/png;base64,"));

        run(Installer.Target.LAUNCHER, mcDir, game, pack.toString());
        assertEquals(before, Files.readString(mcDir.resolve("launcher_profiles.json.armageddon-backup")));

        Path fresh = tmp.resolve("fresh");
        assertFalse(run(Installer.Target.LAUNCHER, fresh, game, pack.toString()).launcherFound());
        assertTrue(Files.exists(fresh.resolve("launcher_profiles.json")));
    }

    @Test void gameFolderInPrefersDotMinecraftThenTheFolderItself() throws Exception {
        Files.createDirectories(tmp.resolve("minecraft/mods"));
        assertEquals(tmp.resolve("minecraft"), Installer.gameFolderIn(tmp));
        Files.createDirectories(tmp.resolve(".minecraft"));
        Files.writeString(tmp.resolve(".minecraft/options.txt"), "");
        assertEquals(tmp.resolve(".minecraft"), Installer.gameFolderIn(tmp));
        Files.writeString(tmp.resolve("minecraft/minecraftinstance.json"), "{}");
        Files.delete(tmp.resolve("minecraft/mods"));
        assertEquals(tmp.resolve("minecraft"), Installer.gameFolderIn(tmp.resolve("minecraft")));
        assertNull(Installer.gameFolderIn(tmp.resolve("minecraft/missing")));
    }

    @Test void fetchInfoReadsVersionAndFallsBack() throws Exception {
        Path pack = tmp.resolve("pack");
        Files.createDirectories(pack);
        var installer = new Installer(QUIET);
        Files.writeString(pack.resolve("manifest.json"),
            "{\"version\": \"1.3\", \"released\": \"2026-12-01\", \"build\": \"b7\", \"news\": \"New mobs\"}");
        assertEquals(new Installer.Info("1.3", "2026-12-01", "b7", "New mobs"), installer.fetchInfo(pack.toString()));
        Files.writeString(pack.resolve("manifest.json"), "{\"version\": \"1.3\"}");
        assertEquals(new Installer.Info("1.3", "", "1.3", ""), installer.fetchInfo(pack.toString()));
        assertNull(installer.fetchInfo("  "));
        assertNull(installer.fetchInfo(tmp.resolve("missing").toString()));
    }

    @Test void badManifestsAndUnsafePathsAreRefused() throws Exception {
        Path pack = tmp.resolve("pack"), game = tmp.resolve("game");
        var blank = assertThrows(IOException.class, () -> run(Installer.Target.FOLDER, null, game, " "));
        assertTrue(blank.getMessage().startsWith("No update link set"));

        manifest(pack, "1.21.1", null);
        var noLoader = assertThrows(IOException.class, () -> run(Installer.Target.FOLDER, null, game, pack.toString()));
        assertTrue(noLoader.getMessage().contains("missing the Minecraft or Fabric version"));

        Files.writeString(pack.resolve("manifest.json"),
            "{\"minecraft\": \"1.21.1\", \"loader\": \"0.16.0\", \"files\": [{\"path\": \"mods/a.jar\"}]}");
        var incomplete = assertThrows(IOException.class, () -> run(Installer.Target.FOLDER, null, game, pack.toString()));
        assertTrue(incomplete.getMessage().contains("incomplete file entry"));

        Files.writeString(pack.resolve("manifest.json"), "{\"minecraft\": \"1.21.1\", \"files\": [");
        assertThrows(IOException.class, () -> run(Installer.Target.FOLDER, null, game, pack.toString()));

        for (String rel : List.of("../x", "/x", "C:x", ".", "mods/../../x")) {
            assertThrows(IOException.class, () -> Installer.safeTarget(game, rel), rel);
        }
        assertEquals(game.resolve("mods/a.jar"), Installer.safeTarget(game, "mods/./a.jar"));
    }
}
