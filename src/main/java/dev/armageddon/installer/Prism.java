/*
 * Keeps a launcher instance on disk in step with the wanted game and loader versions. It writes
 * instance.cfg and mmc-pack.json and copies the bundled icon. It also finds the launcher
 * executable, reads the accounts file, starts the launcher with launch arguments, and can fetch
 * the newest Windows setup from GitHub releases. Installer.run calls ensureInstance for the PRISM
 * target. Every path comes from dataDir, so the instance location depends on APPDATA.
 */
package dev.armageddon.installer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Prism Launcher integration: sets up an Armageddon instance, installs
 * Prism itself on demand, and launches the game through it.
 */
final class Prism {
    /**
     * Used as the instance folder name, the name written to instance.cfg and the --launch
     * argument, which keeps the three in step.
     */
    static final String INSTANCE = "Armageddon";

    private Prism() {}

    /** Prism's data folder (instances, accounts, config). */
    static Path dataDir() {
        // Falls back to the home folder when APPDATA is unset.
        return Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")),
            "PrismLauncher");
    }

    /** The launcher executable, wherever the player's install put it. */
    static Path exe(String saved) {
        // Candidates are checked in order: the saved path, then three standard locations. A
        // candidate that is a folder counts when it holds prismlauncher.exe. Returns null when
        // none match.
        var candidates = new ArrayList<Path>();
        if (saved != null && !saved.isBlank()) candidates.add(Path.of(saved));
        candidates.add(Path.of(System.getenv().getOrDefault("LOCALAPPDATA", ""),
            "Programs", "PrismLauncher", "prismlauncher.exe"));
        candidates.add(Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"),
            "PrismLauncher", "prismlauncher.exe"));
        candidates.add(Path.of(System.getenv().getOrDefault("LOCALAPPDATA", ""),
            "Programs", "PrismLauncher", "PrismLauncher.exe"));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) return candidate;
            if (Files.isDirectory(candidate) && Files.isRegularFile(candidate.resolve("prismlauncher.exe"))) {
                return candidate.resolve("prismlauncher.exe");
            }
        }
        return null;
    }

    static Path instanceDir() {
        return dataDir().resolve("instances").resolve(INSTANCE);
    }

    /** The instance's game folder (".minecraft" or "minecraft"). */
    static Path gameDir() {
        Path newer = instanceDir().resolve(".minecraft");
        // Chooses .minecraft only when it exists and minecraft does not; in every other case,
        // including a new instance with neither, minecraft is used.
        return Files.isDirectory(newer) && !Files.isDirectory(instanceDir().resolve("minecraft"))
            ? newer : instanceDir().resolve("minecraft");
    }

    /** Creates (or corrects) the instance: right pack components + memory. */
    static void ensureInstance(String mc, String loader, int ramGb) throws IOException {
        Path dir = instanceDir();
        // Creating mods also creates the instance and game folders, so the writes below have a
        // parent.
        Files.createDirectories(gameDir().resolve("mods"));

        // General settings and memory.
        Path cfg = dir.resolve("instance.cfg");
        // Existing lines are kept so other settings survive; a missing file starts with only the
        // section header.
        List<String> lines = Files.exists(cfg)
            ? new ArrayList<>(Files.readAllLines(cfg, StandardCharsets.UTF_8))
            : new ArrayList<>(List.of("[General]"));
        // set inserts after the [General] line, so the header must exist; without it indexOf gives
        // -1 and keys would go to the top.
        if (lines.stream().noneMatch(line -> line.trim().equals("[General]"))) {
            lines.add(0, "[General]");
        }
        set(lines, "ConfigVersion", "1.2");
        set(lines, "InstanceType", "OneSix");
        set(lines, "name", INSTANCE);
        set(lines, "iconKey", "armageddon"); // pairs with the icon file below
        set(lines, "OverrideMemory", "true");
        set(lines, "MaxMemAlloc", String.valueOf(ramGb * 1024));
        set(lines, "MinMemAlloc", "1024");
        // Keys set for the first time appear right after [General], so the last one set comes
        // first.
        Files.write(cfg, lines, StandardCharsets.UTF_8);

        // The pack: Minecraft + Fabric.
        Path mmcPack = dir.resolve("mmc-pack.json");
        String wanted = "{\n  \"formatVersion\": 1,\n  \"components\": [\n"
            + "    {\"uid\": \"net.minecraft\", \"version\": \"" + mc + "\", \"important\": true},\n"
            + "    {\"uid\": \"net.fabricmc.fabric-loader\", \"version\": \"" + loader + "\"}\n"
            + "  ]\n}\n";
        // Rewritten only when the file is missing or either version differs, so an unchanged pack
        // file is left alone; a rewrite keeps just these two components.
        if (!Files.exists(mmcPack) || !packMatches(Files.readString(mmcPack), mc, loader)) {
            Files.writeString(mmcPack, wanted, StandardCharsets.UTF_8);
        }

        // Our icon into Prism's icons folder.
        try (var in = Prism.class.getResourceAsStream("/icon.png")) {
            if (in != null) {
                Files.createDirectories(dataDir().resolve("icons"));
                // Replaced on every run so the icon follows the bundled one.
                Files.copy(in, dataDir().resolve("icons").resolve("armageddon.png"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * True only when both uids appear with exactly the wanted versions; if a uid repeats, its last
     * entry decides. Any parse error counts as no match, which leads to a rewrite.
     */
    private static boolean packMatches(String json, String mc, String loader) {
        try {
            boolean hasMc = false, hasLoader = false;
            for (Object o : Json.arr(Json.obj(Json.parse(json)).get("components"))) {
                var c = Json.obj(o);
                String uid = Json.str(c.get("uid"), "");
                String version = Json.str(c.get("version"), "");
                if (uid.equals("net.minecraft")) hasMc = version.equals(mc);
                if (uid.equals("net.fabricmc.fabric-loader")) hasLoader = version.equals(loader);
            }
            return hasMc && hasLoader;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the first line starting with "key=" anywhere in the list, not only within
     * [General]; otherwise inserts the line right after the first [General] line.
     */
    private static void set(List<String> lines, String key, String value) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) { lines.set(i, key + "=" + value); return; }
        }
        lines.add(lines.indexOf("[General]") + 1, key + "=" + value);
    }

    /** Accounts listed in Prism's accounts file — empty when there are none. */
    public record Account(String name, boolean active) {}

    /**
     * Entries without a non-blank profile name are skipped; active is true only when the stored
     * value is boolean true. A missing file gives an empty list.
     */
    static List<Account> accounts() {
        var found = new ArrayList<Account>();
        Path file = dataDir().resolve("accounts.json");
        try {
            if (!Files.exists(file)) return found;
            var root = Json.obj(Json.parse(Files.readString(file)));
            for (Object o : Json.arr(root.get("accounts"))) {
                var a = Json.obj(o);
                String name = Json.str(Json.obj(a.get("profile")).get("name"), "");
                if (!name.isBlank()) {
                    found.add(new Account(name, Boolean.TRUE.equals(a.get("active"))));
                }
            }
        } catch (Exception ignored) {
            // Unreadable accounts file: return what was found so far.
        }
        return found;
    }

    /** Launches the instance; {@code account} (may be null) picks which one plays. */
    static void launch(Path exe, String account) throws IOException {
        // Adds --profile only for a non-blank account; the process is started and not waited on.
        var command = new ArrayList<String>(
            List.of(exe.toString(), "--launch", INSTANCE));
        if (account != null && !account.isBlank()) {
            command.addAll(List.of("--profile", account));
        }
        new ProcessBuilder(command).start();
    }

    /** Starts the launcher GUI. */
    static void open(Path exe) throws IOException {
        new ProcessBuilder(exe.toString()).start();
    }

    /** Prism's latest Windows setup from GitHub, verified by name and URL pattern. Null on failure. */
    static Path downloadSetup() {
        // Asks the releases API for the latest release, takes the first asset whose name fits the
        // setup pattern and whose URL is under the project's release path, and downloads it into a
        // new temp folder. A non-200 reply, no match or any exception gives null.
        var client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15)).build();
        try {
            var api = HttpRequest.newBuilder(URI.create(
                    "https://api.github.com/repos/PrismLauncher/PrismLauncher/releases/latest"))
                .header("User-Agent", "armageddon-launcher/1.0")
                .header("Accept", "application/vnd.github+json").build();
            var res = client.send(api, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return null;
            for (Object o : Json.arr(Json.obj(Json.parse(res.body())).get("assets"))) {
                var asset = Json.obj(o);
                String name = Json.str(asset.get("name"), "");
                String url = Json.str(asset.get("browser_download_url"), "");
                // Only the official windows installer from the official repo.
                if (name.matches("PrismLauncher-Windows-MSVC-Setup-[0-9.]+\\.exe")
                    && url.startsWith("https://github.com/PrismLauncher/PrismLauncher/releases/download/")) {
                    Path temp = Files.createTempDirectory("prism").resolve(name);
                    var file = client.send(
                        HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", "armageddon-launcher/1.0").build(),
                        HttpResponse.BodyHandlers.ofFile(temp));
                    // Only a 200 reply returns the downloaded file's path.
                    return file.statusCode() == 200 ? temp : null;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Prism's Windows download page. */
    static String downloadPage() {
        return "https://prismlauncher.org/download/windows/";
    }
}
