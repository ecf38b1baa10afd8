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
 * Installs, updates and verifies an Armageddon client from a manifest.
 * <p>
 * The update source is either a <b>web link</b> (the manifest URL or the folder that holds it)
 * or a <b>local folder</b> holding {@code manifest.json} plus the files it lists. Either way,
 * downloads are checked against the manifest's SHA-512 so a corrupted or tampered file never
 * reaches the game, and the whole thing is safe to re-run: unchanged files are skipped and files
 * an earlier run wrote but the manifest no longer lists are deleted.
 * <p>
 * Two install targets:
 * <ul>
 *   <li>{@link Target#LAUNCHER}: writes the Fabric version profile for the manifest's Minecraft
 *       and loader versions, registers an Armageddon profile in {@code launcher_profiles.json}
 *       pointing at the game folder, and syncs the files into that folder.</li>
 *   <li>{@link Target#FOLDER}: only syncs the files into the chosen game folder.</li>
 * </ul>
 */
public final class Installer {

    /** Stable launcher-profile key: reinstalling or updating replaces the profile in place. */
    private static final String PROFILE_KEY = "armageddon";
    /** Per-install record of managed files, so re-runs can delete what the manifest dropped. */
    private static final String MANAGED_FILE = ".armageddon-installer.json";
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader/";

    public enum Target { LAUNCHER, FOLDER }

    /** Progress sink for the UI: one status line plus an overall 0..1 progress value. */
    public interface Progress {
        void status(String line);

        void progress(double fraction);
    }

    public record Options(Target target, Path minecraftDir, Path gameDir, String source, int ramGb) {
    }

    public record Result(String summary, boolean launcherFound) {
    }

    /**
     * A 15 s connect timeout, plus a 60 s timeout per request set in request().
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final Progress out;

    public Installer(Progress out) {
        this.out = out;
    }

    /** Where the Minecraft launcher keeps its profiles and vanilla game folder. */
    public static Path defaultMinecraftDir() {
        // APPDATA is set on Windows. Elsewhere this falls back to the home folder.
        return Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), ".minecraft");
    }

    /** The default Armageddon game folder. */
    public static Path defaultGameDir() {
        return Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), ".armageddon");
    }

    /**
     * Detects an existing game folder under {@code base}: a subfolder that already holds mods or
     * settings, or {@code base} itself if it does (or holds a {@code minecraftinstance.json}).
     * Returns null if none is found.
     */
    public static Path gameFolderIn(Path base) {
        if (base == null || !Files.isDirectory(base)) {
            return null;
        }
        // Subfolders are checked before base itself, and ".minecraft" before "minecraft".
        // minecraftinstance.json only counts for base.
        for (String sub : new String[]{".minecraft", "minecraft"}) {
            Path candidate = base.resolve(sub);
            if (Files.isDirectory(candidate.resolve("mods")) || Files.exists(candidate.resolve("options.txt"))) {
                return candidate;
            }
        }
        if (Files.isDirectory(base.resolve("mods")) || Files.exists(base.resolve("options.txt"))
                || Files.exists(base.resolve("minecraftinstance.json"))) {
            return base;
        }
        return null;
    }

    /** The manifest's version and news line, for showing what an update brings. */
    public record Info(String version, String news) {
    }

    /** Reads the manifest's version and news from the update source, or null if it can't. */
    public Info fetchInfo(String source) {
        // Any failure, whether a bad source, a network error or a malformed manifest, yields null
        // instead of an exception.
        try {
            Source src = sourceOf(source);
            Map<String, Object> manifest = Json.obj(Json.parse(src.readText("manifest.json")));
            return new Info(Json.str(manifest.get("version"), "?"), Json.str(manifest.get("news"), ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** Installs or updates from the source given in the options. */
    public Result run(Options opts) throws Exception {
        out.progress(0.0);
        out.status("Reading the update list...");
        Source src = sourceOf(opts.source());

        Map<String, Object> manifest = Json.obj(Json.parse(src.readText("manifest.json")));
        String mc = Json.str(manifest.get("minecraft"), null);
        String loader = Json.str(manifest.get("loader"), null);
        List<Object> files = Json.arr(manifest.get("files"));
        // Checked before anything is written to disk.
        if (mc == null || loader == null) {
            throw new IOException("The update list is missing the Minecraft or Fabric version.");
        }
        String version = Json.str(manifest.get("version"), "?");
        Path gameDir = opts.gameDir().toAbsolutePath().normalize();
        Files.createDirectories(gameDir);

        boolean launcherFound = true;
        if (opts.target() == Target.LAUNCHER) {
            out.status("Installing Fabric " + loader + " for Minecraft " + mc + "...");
            String fabricVersion = installFabric(opts.minecraftDir(), mc, loader);
            // Checked before addProfile, which creates launcher_profiles.json when it is missing,
            // so this reports whether the launcher had already set the file up.
            launcherFound = Files.exists(opts.minecraftDir().resolve("launcher_profiles.json"));
            addProfile(opts.minecraftDir(), fabricVersion, gameDir, opts.ramGb());
        }
        // The launcher step is given the first 8% of the bar and the file sync the rest.
        out.progress(0.08);
        int[] counts = syncFiles(src, gameDir, files);

        out.progress(1.0);
        // counts holds downloaded, kept and removed, in that order. The removed part is shown only
        // when something was deleted.
        String summary = String.format("Armageddon %s is ready: %d downloaded, %d already up to date%s.",
                version, counts[0], counts[1], counts[2] > 0 ? ", " + counts[2] + " old removed" : "");
        out.status(summary);
        return new Result(summary, launcherFound);
    }

    /**
     * Fetches Fabric's launcher profile JSON for the given Minecraft and loader versions and
     * writes it as a version folder that the registered Armageddon profile launches.
     */
    private String installFabric(Path minecraftDir, String mc, String loader) throws Exception {
        String json = httpText(FABRIC_META + enc(mc) + "/" + enc(loader) + "/profile/json");
        String versionId = Json.str(Json.obj(Json.parse(json)).get("id"), null);
        // The id becomes a folder and file name under versions, so it must contain no slashes,
        // backslashes or colons.
        if (versionId == null || !versionId.matches("[A-Za-z0-9._+-]+")) {
            throw new IOException("Fabric sent an unexpected version id.");
        }
        Path versionDir = minecraftDir.resolve("versions").resolve(versionId);
        Files.createDirectories(versionDir);
        Files.writeString(versionDir.resolve(versionId + ".json"), json, StandardCharsets.UTF_8);
        // An empty zip archive stands in for the version jar.
        Path jar = versionDir.resolve(versionId + ".jar");
        // An existing jar is left untouched.
        if (!Files.exists(jar)) {
            Files.write(jar, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        return versionId;
    }

    /** Writes (or updates) the Armageddon profile pointing the game folder at {@code gameDir}. */
    private void addProfile(Path minecraftDir, String versionId, Path gameDir, int ramGb) throws IOException {
        Path file = minecraftDir.resolve("launcher_profiles.json");
        Map<String, Object> root;
        if (Files.exists(file)) {
            root = Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            // One-time safety copy before the first edit to the file.
            Path backup = minecraftDir.resolve("launcher_profiles.json.armageddon-backup");
            // The copy is taken only once, so it keeps the file as it was before any edit by this
            // installer, not the previous run's version.
            if (!Files.exists(backup)) {
                Files.copy(file, backup);
            }
        } else {
            root = new LinkedHashMap<>();
        }
        Map<String, Object> profiles = Json.obj(root.get("profiles"));
        root.put("profiles", profiles);
        Map<String, Object> profile = Json.obj(profiles.get(PROFILE_KEY));
        String now = Instant.now().toString();
        profile.put("name", "Armageddon");
        profile.put("type", "custom");
        // Keeps the original creation time when the profile is updated in place.
        profile.putIfAbsent("created", now);
        profile.put("lastUsed", now);
        profile.put("lastVersionId", versionId);
        profile.put("gameDir", gameDir.toString());
        // For example, ramGb 4 gives "-Xmx4G -Xms1G".
        profile.put("javaArgs", "-Xmx" + ramGb + "G -Xms1G");
        String icon = icon();
        if (icon != null) {
            profile.put("icon", icon);
        }
        profiles.put(PROFILE_KEY, profile);
        Files.createDirectories(minecraftDir);
        Path tmp = minecraftDir.resolve("launcher_profiles.json.tmp");
        Files.writeString(tmp, Json.write(root), StandardCharsets.UTF_8);
        // Writing a temp file and moving it over the original means the launcher never reads a
        // half-written profiles file. If the file system cannot move atomically, Files.move throws
        // instead of falling back.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The bundled icon as a data URI, for the launcher profile. */
    private static String icon() {
        try (InputStream in = Installer.class.getResourceAsStream("/icon.png")) {
            return in == null ? null
                    : "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    /** Downloads every manifest file, skipping ones whose checksum already matches. */
    private int[] syncFiles(Source src, Path gameDir, List<Object> files) throws Exception {
        Path managedFile = gameDir.resolve(MANAGED_FILE);
        Set<String> previouslyManaged = new LinkedHashSet<>();
        if (Files.exists(managedFile)) {
            for (Object p : Json.arr(Json.obj(Json.parse(Files.readString(managedFile))).get("files"))) {
                if (p instanceof String s) {
                    previouslyManaged.add(s);
                }
            }
        }
        Set<String> manifestPaths = new LinkedHashSet<>();
        int downloaded = 0;
        int kept = 0;
        int removed = 0;
        int done = 0;
        // Any entry missing path, url or sha512 stops the whole sync with an error.
        for (Object obj : files) {
            Map<String, Object> f = Json.obj(obj);
            String path = Json.str(f.get("path"), null);
            String url = Json.str(f.get("url"), null);
            String sha512 = Json.str(f.get("sha512"), null);
            if (path == null || url == null || sha512 == null) {
                throw new IOException("The update list has an incomplete file entry.");
            }
            Path target = safeTarget(gameDir, path);
            String name = target.getFileName().toString();
            // Moves from 0.08 toward 0.98 as files are processed. The 0.08 matches the value set
            // after the Fabric step, and Math.max keeps an empty list from dividing by zero.
            out.progress(0.08 + 0.9 * (done++) / Math.max(1, files.size()));
            // A file whose checksum already matches is not fetched again, which makes re-runs
            // cheap.
            if (Files.exists(target) && sha512.equalsIgnoreCase(sha512(target))) {
                kept++;
                // A matching file that no earlier run wrote is left unrecorded, so it is never
                // deleted by a later update.
                if (!previouslyManaged.contains(gameDir.relativize(target).toString().replace('\\', '/'))) {
                    continue;
                }
            } else {
                out.status("Downloading " + name + "...");
                src.download(url, target, sha512);
                downloaded++;
            }
            manifestPaths.add(gameDir.relativize(target).toString().replace('\\', '/'));
        }
        // Delete what the previous install wrote but the manifest no longer lists: mods removed or
        // renamed between modpack versions. Only paths we wrote before are ever considered.
        for (String old : previouslyManaged) {
            if (manifestPaths.contains(old)) {
                continue;
            }
            try {
                // Old records go through the same path check, and a check failure is caught below,
                // so a bad record only skips that one file.
                if (Files.deleteIfExists(safeTarget(gameDir, old))) {
                    removed++;
                }
            } catch (IOException e) {
                // Be conservative: if we can't safely delete a stale file, leave it there, and keep
                // it in the record so a later run removes it.
                manifestPaths.add(old);
            }
        }
        // The record is written only after every download succeeded. If one fails, the exception
        // leaves the previous record in place, so the next run still knows which files it may
        // delete.
        Map<String, Object> record = new LinkedHashMap<>();
        // This holds the files downloaded now plus the matching files an earlier run had written,
        // and stale files that could not be deleted. Matching files found already in place are
        // left out.
        record.put("files", new ArrayList<>(manifestPaths));
        Files.writeString(managedFile, Json.write(record), StandardCharsets.UTF_8);
        return new int[]{downloaded, kept, removed};
    }

    /** Rejects manifest paths that would escape the game folder (e.g. "../../Windows"). */
    static Path safeTarget(Path gameDir, String relative) throws IOException {
        // Absolute paths and anything with a colon, such as a drive letter, are refused before
        // resolving. The resolved path must also sit strictly inside gameDir, so "mods/../../x" is
        // rejected after normalizing. gameDir is expected to be absolute and normalized, as run
        // passes it.
        if (relative.isBlank() || relative.startsWith("/") || relative.startsWith("\\") || relative.contains(":")) {
            throw new IOException("Refusing unsafe file path: " + relative);
        }
        Path target = gameDir.resolve(relative).normalize();
        if (!target.startsWith(gameDir) || target.equals(gameDir)) {
            throw new IOException("Refusing file path outside the game folder: " + relative);
        }
        return target;
    }

    static String sha512(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so "> 0" ends
            // the loop at end of file.
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        // Lowercase hex, 128 characters for SHA-512.
        return HexFormat.of().formatHex(digest.digest());
    }

    private String httpText(String url) throws Exception {
        HttpResponse<String> response = http.send(request(url), HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success. Redirects are followed by the client, so a redirected
        // request is judged by its final response.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from " + url);
        }
        return response.body();
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", "armageddon-installer/1.0")
                .GET()
                .build();
    }

    private static String enc(String value) {
        // URLEncoder does form encoding and turns spaces into '+', which a URL path segment would
        // not read as a space.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- where the modpack files come from ---------------------------------------------------

    private abstract class Source {
        abstract String readText(String name) throws Exception;

        abstract void download(String relativeUrl, Path target, String sha512) throws Exception;
    }

    private Source sourceOf(String raw) throws IOException {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) {
            throw new IOException("No update link set. Paste the one you were given into Update link.");
        }
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return new WebSource(s);
        }
        Path local = Path.of(s);
        // A path to the manifest file itself is accepted and means its folder.
        if (Files.isRegularFile(local)) {
            local = local.getParent();
        }
        if (!Files.isDirectory(local)) {
            throw new IOException("The update folder doesn't exist: " + s);
        }
        return new FolderSource(local);
    }

    /**
     * Web source: the manifest and files are fetched over HTTP; relative file URLs resolve
     * against the manifest URL.
     */
    private final class WebSource extends Source {
        private final URI base;

        WebSource(String url) {
            // Accept either the folder URL or the manifest URL itself.
            this.base = URI.create(url.endsWith("manifest.json") ? url
                    : url.endsWith("/") ? url + "manifest.json" : url + "/manifest.json");
        }

        @Override
        String readText(String name) throws Exception {
            // Only the manifest is ever read as text, so the name is ignored and the manifest URL
            // is fetched.
            return httpText(base.toString()); // the manifest URL is exactly name="manifest.json" on the web
        }

        @Override
        void download(String relativeUrl, Path target, String sha512) throws Exception {
            URI uri = (relativeUrl.startsWith("https://") || relativeUrl.startsWith("http://"))
                    ? URI.create(relativeUrl) : base.resolve(relativeUrl);
            Files.createDirectories(target.getParent());
            // The ".part" file sits next to the target, so the final move stays in the same
            // folder. A download that fails or has the wrong checksum never replaces the existing
            // file.
            Path tmp = target.resolveSibling(target.getFileName() + ".part");
            HttpResponse<InputStream> response = http.send(request(uri.toString()),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("HTTP " + response.statusCode() + " downloading " + target.getFileName());
            }
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(tmp)) {
                in.transferTo(out);
            }
            verifyAndMove(tmp, target, sha512);
        }
    }

    /**
     * Local-folder source: files are copied from a release folder on disk; absolute HTTP(S) file
     * URLs are still downloaded.
     */
    private final class FolderSource extends Source {
        private final Path dir;

        FolderSource(Path dir) {
            this.dir = dir;
        }

        @Override
        String readText(String name) throws Exception {
            return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
        }

        @Override
        void download(String relativeUrl, Path target, String sha512) throws Exception {
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".part");
            if (relativeUrl.startsWith("https://") || relativeUrl.startsWith("http://")) {
                HttpResponse<Path> response = http.send(request(relativeUrl),
                        HttpResponse.BodyHandlers.ofFile(tmp));
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode() + " downloading " + target.getFileName());
                }
            } else {
                // Relative entries must resolve inside the update folder after normalizing.
                Path source = dir.resolve(relativeUrl).normalize();
                if (!source.startsWith(dir)) {
                    throw new IOException("Refusing file outside the update folder: " + relativeUrl);
                }
                Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            verifyAndMove(tmp, target, sha512);
        }
    }

    private static void verifyAndMove(Path tmp, Path target, String sha512) throws Exception {
        // Hex case is ignored because manifests may list the checksum in upper or lower case. A
        // mismatching temp file is deleted so the next try starts fresh.
        if (!sha512(tmp).equalsIgnoreCase(sha512)) {
            Files.deleteIfExists(tmp);
            throw new IOException(target.getFileName() + " didn't download correctly (its checksum doesn't match). Try again.");
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Tries to launch the official Minecraft launcher. Best-effort: false if it isn't found. */
    public static boolean openLauncher() {
        Path[] known = {
                Path.of(System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)"),
                        "Minecraft Launcher", "MinecraftLauncher.exe"),
                Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"),
                        "Minecraft Launcher", "MinecraftLauncher.exe")
        };
        try {
            // The 32-bit Program Files location is tried first. If the environment variables are
            // missing, the usual default paths are used.
            for (Path exe : known) {
                if (Files.isRegularFile(exe)) {
                    new ProcessBuilder(exe.toString()).start();
                    return true;
                }
            }
            // Microsoft Store build: launch through its AppsFolder entry.
            Path store = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", ""),
                    "Packages", "Microsoft.4297127D64EC6_8wekyb3d8bbwe");
            // If that package folder exists, the launcher is started through explorer, and success
            // only means explorer started.
            if (Files.isDirectory(store)) {
                new ProcessBuilder("explorer.exe",
                        "shell:AppsFolder\\Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft").start();
                return true;
            }
        } catch (IOException ignored) {
            // A launcher that fails to start counts as not found.
        }
        return false;
    }
}
