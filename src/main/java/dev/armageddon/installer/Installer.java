/*
 * Reads a JSON manifest from a web address or a local folder, sets up the chosen launcher, and
 * then brings the game folder's files in line with the manifest. run fixes the order: it parses
 * the manifest first, then writes a loader version folder and profile for the LAUNCHER target or
 * sets up the instance for PRISM, and only then calls syncFiles. Every file path passes through
 * safeTarget and is checked by SHA-512. Downloads land in a .part sibling, which is renamed only
 * when the hash matches. A record file in the game folder lists the paths placed there, and later
 * runs delete only those.
 */
package dev.armageddon.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The whole install: fetch the manifest, download the pinned mod set
 * (sha512-verified, stale files removed), and create an Armageddon entry
 * for Prism (own instance) or the vanilla Mojang launcher (Fabric install +
 * profile).
 */
public final class Installer {

    /**
     * Key of the one entry owned inside the launcher's profiles map; reusing it makes each run
     * update that entry instead of adding another.
     */
    private static final String PROFILE_KEY = "armageddon";
    /**
     * Record kept in the game folder that lists the relative paths this code installed; syncFiles
     * deletes only paths found in it.
     */
    private static final String MANAGED_FILE = ".armageddon-installer.json";
    /**
     * Base of the loader metadata service; installFabric appends the encoded game version, loader
     * version and /profile/json.
     */
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader/";

    /**
     * Chooses which launcher setup run performs before syncing; FOLDER skips both setups and only
     * syncs files.
     */
    public enum Target {
        /** Prism Launcher: Armageddon becomes a managed instance. */
        PRISM,
        /** Mojang launcher: custom profile + auto-installed Fabric. */
        LAUNCHER,
        /** Just files. */
        FOLDER
    }

    public interface Progress {
        void status(String what);
        void progress(double fraction); // 0..1
    }

    /**
     * minecraftDir is read only for the LAUNCHER target; gameDir receives the synced files; source
     * is a URL or folder path for sourceOf; ramGb becomes the maximum heap in gigabytes.
     */
    public record Options(Target target, Path minecraftDir, Path gameDir,
                          String source, int ramGb) {}

    /**
     * launcherFound stays true unless the LAUNCHER target ran and no profiles file existed before
     * the profile was written.
     */
    public record Result(String summary, boolean launcherFound, String build) {}

    /**
     * One client serves the manifest, metadata and file downloads; NORMAL follows redirects except
     * from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build();
    private final Progress out;

    public Installer(Progress out) {
        this.out = out;
    }

    /** Mojang launcher data folder on Windows. */
    public static Path defaultMinecraftDir() {
        // Falls back to the user's home folder when APPDATA is unset, so systems without it still
        // get a path.
        String appdata = System.getenv().getOrDefault("APPDATA", System.getProperty("user.home"));
        return Path.of(appdata, ".minecraft");
    }

    /** Default parent for the managed game folder. */
    public static Path defaultGameDir() {
        String appdata = System.getenv().getOrDefault("APPDATA", System.getProperty("user.home"));
        return Path.of(appdata, ".armageddon");
    }

    /**
     * The game folder inside the given folder (or the folder itself when it
     * looks like one); null when there is none.
     */
    public static Path gameFolderIn(Path minecraftDir) {
        // Checks the two nested names first, then the folder itself; a folder qualifies when it
        // has a mods directory or options.txt. Example: for X holding .minecraft/mods,
        // X/.minecraft is returned; for X that itself holds options.txt, X is returned.
        if (minecraftDir == null || !Files.isDirectory(minecraftDir)) return null;
        for (String name : new String[] {".minecraft", "minecraft"}) {
            Path candidate = minecraftDir.resolve(name);
            if (Files.isDirectory(candidate.resolve("mods"))
                || Files.exists(candidate.resolve("options.txt"))) {
                return candidate;
            }
        }
        // The folder itself may be the game folder.
        if (Files.isDirectory(minecraftDir.resolve("mods"))
            || Files.exists(minecraftDir.resolve("options.txt"))
            || Files.exists(minecraftDir.resolve("minecraftinstance.json"))) {
            // minecraftinstance.json is accepted only for the given folder itself, not for the
            // nested candidates.
            return minecraftDir;
        }
        return null;
    }

    public record Info(String version, String released, String build, String news) {}

    /** Reads the manifest's version info — null when unknown. */
    public Info fetchInfo(String source) {
        // Any failure, including an empty source, yields null. A missing build falls back to the
        // version; a missing released or news becomes empty.
        try {
            var m = Json.obj(Json.parse(sourceOf(source).readText("manifest.json")));
            String version = Json.str(m.get("version"), "?");
            return new Info(version, Json.str(m.get("released"), ""),
                Json.str(m.get("build"), version), Json.str(m.get("news"), ""));
        } catch (Exception e) {
            return null; // not configured, offline, or unreadable manifest
        }
    }

    /**
     * Throws on an empty source, an unreadable manifest, a missing game or loader version, or a
     * failed download or hash check; work already done, such as the profile, instance or earlier
     * files, stays in place.
     */
    public Result run(Options o) throws Exception {
        out.progress(0);
        out.status("Reading the update list...");
        Source src = sourceOf(o.source());
        var manifest = Json.obj(Json.parse(src.readText("manifest.json")));
        String mc = Json.str(manifest.get("minecraft"), null);
        String loader = Json.str(manifest.get("loader"), null);
        var files = Json.arr(manifest.get("files"));
        if (mc == null || loader == null) {
            throw new IOException("The update list is missing the Minecraft or Fabric version.");
        }
        String version = Json.str(manifest.get("version"), "?");
        // A manifest without build reports its version as the build.
        String build = Json.str(manifest.get("build"), version);

        // Made absolute and normalized so that safeTarget's startsWith check and relativize
        // compare paths of the same form.
        Path gameDir = o.gameDir().toAbsolutePath().normalize();
        Files.createDirectories(gameDir);

        boolean launcherFound = true;
        if (o.target() == Target.LAUNCHER) {
            out.status("Installing Fabric " + loader + " for Minecraft " + mc + "...");
            String versionId = installFabric(o.minecraftDir(), mc, loader);
            // Checked before addProfile, which creates the file when it is absent, so this records
            // whether a profiles file already existed.
            launcherFound = Files.exists(o.minecraftDir().resolve("launcher_profiles.json"));
            addProfile(o.minecraftDir(), versionId, gameDir, o.ramGb());
        } else if (o.target() == Target.PRISM) {
            out.status("Setting up the Armageddon instance in Prism...");
            Prism.ensureInstance(mc, loader, o.ramGb());
        }

        // The first eight percent covers setup; syncFiles spreads 0.08 to 0.98 over the files, and
        // the final step jumps to 1.
        out.progress(0.08);
        int[] counts = syncFiles(src, gameDir, files);
        out.progress(1);
        // Example: 3 downloaded, 10 kept and 0 removed gives "...: 3 downloaded, 10 already up to
        // date." with no removal clause; 2 removed appends ", 2 old removed".
        String summary = String.format("Armageddon %s is ready: %d downloaded, %d already up to date%s.",
            version, counts[0], counts[1], counts[2] > 0 ? ", " + counts[2] + " old removed" : "");
        out.status(summary);
        return new Result(summary, launcherFound, build);
    }

    // ---- Fabric + launcher profile ------------------------------------

    /** Fetches Fabric's own profile JSON and writes the version directory the vanilla launcher scans. */
    private String installFabric(Path minecraftDir, String mc, String loader) throws Exception {
        // The setting points tests and runs without internet at a server on this machine.
        String meta = System.getProperty("armageddon.fabric.meta", FABRIC_META);
        // Both versions are encoded as path segments, so spaces or reserved characters cannot
        // change the request path.
        String json = httpText(meta + enc(mc) + "/" + enc(loader) + "/profile/json");
        String id = Json.str(Json.obj(Json.parse(json)).get("id"), null);
        // The id becomes a folder and file name, so it is limited to letters, digits and . _ + -
        // before any use.
        if (id == null || !id.matches("[A-Za-z0-9._+-]+")) {
            throw new IOException("Fabric sent an unexpected version id.");
        }
        Path dir = minecraftDir.resolve("versions").resolve(id);
        Files.createDirectories(dir);
        // The metadata JSON is stored unchanged as versions/<id>/<id>.json.
        Files.writeString(dir.resolve(id + ".json"), json, StandardCharsets.UTF_8);
        // Placeholder version jar.
        Path jar = dir.resolve(id + ".jar");
        // An existing jar is kept, so re-runs do not overwrite it.
        if (!Files.exists(jar)) {
            byte[] eocd = new byte[22]; // bytes 0x50 0x4b 0x05 0x06: an empty zip
            eocd[0] = 0x50; eocd[1] = 0x4b; eocd[2] = 0x05; eocd[3] = 0x06;
            Files.write(jar, eocd);
        }
        return id;
    }

    /**
     * Parses the profiles file into a generic map, so other keys and profiles are written back as
     * read; only the PROFILE_KEY entry is changed.
     */
    private void addProfile(Path minecraftDir, String versionId, Path gameDir, int ramGb) throws IOException {
        Path profilesFile = minecraftDir.resolve("launcher_profiles.json");
        Map<String, Object> root;
        if (Files.exists(profilesFile)) {
            root = Json.obj(Json.parse(
                Files.readString(profilesFile, StandardCharsets.UTF_8)));
            Path backup = minecraftDir.resolve("launcher_profiles.json.armageddon-backup");
            // The backup is made once and never overwritten, so it keeps the file as it was before
            // the first run.
            if (!Files.exists(backup)) Files.copy(profilesFile, backup);
        } else {
            root = new LinkedHashMap<>();
        }
        var profiles = Json.obj(root.get("profiles"));
        root.put("profiles", profiles);

        var profile = Json.obj(profiles.get(PROFILE_KEY));
        String now = Instant.now().toString();
        profile.put("name", "Armageddon");
        profile.put("type", "custom");
        profile.putIfAbsent("created", now); // re-runs preserve the original date
        profile.put("lastUsed", now);
        profile.put("lastVersionId", versionId);
        profile.put("gameDir", gameDir.toString());
        // Example: ramGb 6 gives "-Xmx6G -Xms1G"; any JVM arguments already in the profile are
        // replaced.
        profile.put("javaArgs", "-Xmx" + ramGb + "G -Xms1G");
        String icon = icon();
        // Without a bundled icon, any icon already in the profile is kept.
        if (icon != null) profile.put("icon", icon);
        profiles.put(PROFILE_KEY, profile);

        // Write to a temp file, then replace atomically.
        Files.createDirectories(minecraftDir);
        // The temp file sits beside the target so the atomic move stays on one file system; a
        // failure before the move leaves the old file intact.
        Path tmp = minecraftDir.resolve("launcher_profiles.json.tmp");
        Files.writeString(tmp, Json.write(root), StandardCharsets.UTF_8);
        Files.move(tmp, profilesFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Encodes the bundled PNG as a data URL for the profile; returns null when the resource is
     * absent or cannot be read.
     */
    private static String icon() {
        try (var in = Installer.class.getResourceAsStream("/icon.png")) {
            return in == null ? null
                : "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    // ---- the file set ---------------------------------------------------

    /** Returns {downloaded, upToDate, removed}. */
    private int[] syncFiles(Source src, Path gameDir, List<Object> files) throws Exception {
        // Works in three phases: load the paths recorded by the last run, reconcile each manifest
        // entry, then delete recorded paths the manifest no longer lists and rewrite the record.
        Path managedFile = gameDir.resolve(MANAGED_FILE);
        Set<String> previous = new LinkedHashSet<>();
        if (Files.exists(managedFile)) {
            // Entries in the record that are not strings are skipped.
            for (Object p : Json.arr(Json.obj(Json.parse(Files.readString(managedFile))).get("files"))) {
                if (p instanceof String s) previous.add(s);
            }
        }

        Set<String> current = new LinkedHashSet<>();
        int downloaded = 0, kept = 0, removed = 0;
        int index = 0;
        for (Object fo : files) {
            var f = Json.obj(fo);
            String rel = Json.str(f.get("path"), null);
            String url = Json.str(f.get("url"), null);
            String hash = Json.str(f.get("sha512"), null);
            if (rel == null || url == null || hash == null) {
                throw new IOException("The update list has an incomplete file entry.");
            }
            // safeTarget rejects absolute, drive-qualified and escaping paths before anything is
            // read or written.
            Path target = safeTarget(gameDir, rel);
            String name = target.getFileName().toString();
            // Computed before each file. Example with 10 files: index 5 gives 0.08 + 0.9*5/10 =
            // 0.53; Math.max prevents division by zero on an empty list.
            out.progress(0.08 + 0.9 * (index++) / Math.max(1, files.size()));

            // A file counts as present only if its hash matches, ignoring case; on a mismatch it
            // is downloaded again and the verified copy replaces it.
            boolean haveIt = Files.exists(target)
                && hash.equalsIgnoreCase(sha512(target));
            if (haveIt) {
                kept++;
                // Already present but not installed by us: not recorded as managed.
                if (!previous.contains(gameDir.relativize(target).toString().replace('\\', '/'))) {
                    continue;
                }
            } else {
                out.status("Downloading " + name + "...");
                // A download or hash failure throws out of syncFiles before any deletion and
                // before the record is rewritten.
                src.download(url, target, hash);
                downloaded++;
            }
            // Stored with forward slashes so that records written on different platforms compare
            // equal.
            current.add(gameDir.relativize(target).toString().replace('\\', '/'));
        }

        // Deletion runs only after every entry succeeded, so a failed run never removes old files.
        for (String rel : previous) {
            if (!current.contains(rel)) {
                // A locked file is skipped but stays in the new record, so a later run removes it.
                try {
                    // A recorded path that is now unsafe makes safeTarget throw IOException; the
                    // catch handles it and keeps the path in the record.
                    if (Files.deleteIfExists(safeTarget(gameDir, rel))) removed++;
                } catch (IOException e) {
                    // Locked or refused — leave it for now.
                    current.add(rel);
                }
            }
        }

        var record = new LinkedHashMap<String, Object>();
        record.put("files", new ArrayList<>(current));
        // Written last, so the record changes only when the whole sync completes.
        Files.writeString(managedFile, Json.write(record), StandardCharsets.UTF_8);
        return new int[] {downloaded, kept, removed};
    }

    /** Refuses any path that escapes the game folder. */
    static Path safeTarget(Path gameDir, String rel) throws IOException {
        // Example: "mods/a.jar" passes, while "/x", "\x" and "C:x" are refused here; a colon is
        // refused outright because on Windows it can name a drive.
        if (rel.isBlank() || rel.startsWith("/") || rel.startsWith("\\") || rel.contains(":")) {
            throw new IOException("Refusing unsafe file path: " + rel);
        }
        Path resolved = gameDir.resolve(rel).normalize();
        // startsWith compares path elements, so "../x" is refused after normalizing; the game
        // folder itself is refused because it is not a file.
        if (!resolved.startsWith(gameDir) || resolved.equals(gameDir)) {
            throw new IOException("Refusing file path outside the game folder: " + rel);
        }
        return resolved;
    }

    /**
     * Streams the file in 64 KiB chunks instead of loading it whole; the hex output is lowercase,
     * so callers compare with equalsIgnoreCase.
     */
    static String sha512(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    // ---- sources --------------------------------------------------------

    private String httpText(String url) throws Exception {
        // Only status 200 succeeds; each request also has a 60-second timeout on top of the
        // client's connect timeout.
        HttpResponse<String> res = http.send(request(url), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode() + " from " + url);
        return res.body();
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("User-Agent", "armageddon-installer/1.0")
            .GET().build();
    }

    private static String enc(String s) {
        // URLEncoder turns spaces into "+", which is a form encoding, so they become %20 for path
        // use. Example: "1.20 pre" becomes "1.20%20pre".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Where the manifest and files come from; download must either replace target with a file
     * matching the hash or throw.
     */
    private abstract class Source {
        abstract String readText(String name) throws Exception;
        abstract void download(String relativeOrUrl, Path target, String sha512) throws Exception;
    }

    private Source sourceOf(String source) throws IOException {
        String s = source == null ? "" : source.trim();
        if (s.isEmpty()) {
            throw new IOException("No update link set. Paste the one you were given into Update link.");
        }
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return new WebSource(s);
        }
        Path dir = Path.of(s);
        if (Files.isRegularFile(dir)) dir = dir.getParent();
        if (!Files.isDirectory(dir)) {
            throw new IOException("The update folder doesn't exist: " + s);
        }
        return new FolderSource(dir);
    }

    private final class WebSource extends Source {
        private final URI base;
        WebSource(String url) {
            this.base = URI.create(url.endsWith("manifest.json") ? url
                : url.endsWith("/") ? url + "manifest.json" : url + "/manifest.json");
        }
        @Override String readText(String name) throws Exception {
            // Always fetches the base URI, whatever name is passed.
            return httpText(base.toString());
        }
        @Override void download(String rel, Path target, String sha512) throws Exception {
            URI uri = rel.startsWith("https://") || rel.startsWith("http://")
                ? URI.create(rel) : base.resolve(rel);
            Files.createDirectories(target.getParent());
            Path partial = target.resolveSibling(target.getFileName() + ".part");
            HttpResponse<InputStream> res = http.send(request(uri.toString()),
                HttpResponse.BodyHandlers.ofInputStream());
            if (res.statusCode() != 200) {
                // The body stream is closed before throwing so the connection is released.
                res.body().close();
                throw new IOException("HTTP " + res.statusCode() + " downloading " + target.getFileName());
            }
            // The download is copied into the .part file; both streams close before verification
            // reads it.
            try (InputStream in = res.body(); OutputStream fh = Files.newOutputStream(partial)) {
                in.transferTo(fh);
            }
            verifyAndMove(partial, target, sha512);
        }
    }

    private final class FolderSource extends Source {
        private final Path dir;
        FolderSource(Path dir) { this.dir = dir; }
        @Override String readText(String name) throws Exception {
            return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
        }
        @Override void download(String rel, Path target, String sha512) throws Exception {
            Files.createDirectories(target.getParent());
            Path partial = target.resolveSibling(target.getFileName() + ".part");
            if (rel.startsWith("https://") || rel.startsWith("http://")) {
                // A shared folder mixing synced files with URL entries still fetches the URL.
                HttpResponse<Path> res = http.send(request(rel),
                    HttpResponse.BodyHandlers.ofFile(partial));
                if (res.statusCode() != 200) {
                    throw new IOException("HTTP " + res.statusCode() + " downloading " + target.getFileName());
                }
            } else {
                // Normalized before the check, so ".." segments cannot reach outside the update
                // folder.
                Path from = dir.resolve(rel).normalize();
                if (!from.startsWith(dir)) {
                    throw new IOException("Refusing file outside the update folder: " + rel);
                }
                // Copying into .part first gives folder files the same verify-then-rename path as
                // web downloads.
                Files.copy(from, partial, StandardCopyOption.REPLACE_EXISTING);
            }
            verifyAndMove(partial, target, sha512);
        }
    }

    /**
     * On a mismatch the .part file is deleted and an error is thrown, leaving target as it was; on
     * a match the rename replaces any old target.
     */
    private static void verifyAndMove(Path partial, Path target, String sha512) throws Exception {
        if (!sha512(partial).equalsIgnoreCase(sha512)) {
            Files.deleteIfExists(partial);
            throw new IOException(target.getFileName()
                + " didn't download correctly (its checksum doesn't match). Try again.");
        }
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- launching ------------------------------------------------------

    /** Opens the Mojang launcher if installed. Returns true on success. */
    public static boolean openLauncher() {
        // Tries the two program-files locations first, then the packaged-app folder. The first
        // executable found is started, and if starting it fails the method returns false without
        // trying the rest.
        for (Path p : List.of(
            Path.of(System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)"),
                "Minecraft Launcher", "MinecraftLauncher.exe"),
            Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"),
                "Minecraft Launcher", "MinecraftLauncher.exe"))) {
            if (Files.isRegularFile(p)) {
                try { new ProcessBuilder(p.toString()).start(); return true; } catch (IOException e) { return false; }
            }
        }
        // With LOCALAPPDATA unset, the path becomes relative to the working folder.
        Path packages = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", ""), "Packages",
            "Microsoft.4297127D64EC6_8wekyb3d8bbwe");
        if (Files.isDirectory(packages)) {
            try {
                // A packaged app is started through the shell's AppsFolder by its app id instead
                // of by an executable path.
                new ProcessBuilder("explorer.exe",
                    "shell:AppsFolder\\Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft").start();
                return true;
            } catch (IOException e) { return false; }
        }
        return false;
    }
}
