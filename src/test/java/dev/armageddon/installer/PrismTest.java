package dev.armageddon.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Prism's data folder is $APPDATA/PrismLauncher, which the build points under target/. */
class PrismTest {

    @TempDir Path tmp;

    @BeforeEach void freshPrism() throws Exception {
        if (Files.exists(Prism.dataDir())) {
            try (Stream<Path> all = Files.walk(Prism.dataDir())) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    @Test void prismInstallSetsUpInstanceAndSyncsIntoIt() throws Exception {
        Path pack = tmp.resolve("pack");
        InstallerTest.manifest(pack, "1.21.1", "0.16.0", "mods/a.jar", "A");
        Files.createDirectories(Prism.instanceDir());
        Files.writeString(Prism.instanceDir().resolve("instance.cfg"), "JavaPath=/opt/java\nMaxMemAlloc=1024\n");

        InstallerTest.run(Installer.Target.PRISM, null, Prism.gameDir(), pack.toString());
        List<String> cfg = Files.readAllLines(Prism.instanceDir().resolve("instance.cfg"));
        assertEquals("[General]", cfg.get(0));
        assertTrue(cfg.containsAll(List.of("JavaPath=/opt/java", "MaxMemAlloc=6144", "name=Armageddon",
            "iconKey=armageddon")), cfg.toString());
        assertEquals(1, cfg.stream().filter(l -> l.startsWith("MaxMemAlloc=")).count());
        assertEquals("A", Files.readString(Prism.gameDir().resolve("mods/a.jar")));
        assertTrue(Files.exists(Prism.dataDir().resolve("icons/armageddon.png")));

        Path mmcPack = Prism.instanceDir().resolve("mmc-pack.json");
        assertTrue(Files.readString(mmcPack).contains("\"version\": \"1.21.1\""));
        assertTrue(Files.readString(mmcPack).contains("\"uid\": \"net.fabricmc.fabric-loader\", \"version\": \"0.16.0\""));
        InstallerTest.manifest(pack, "1.21.4", "0.16.0", "mods/a.jar", "A");
        InstallerTest.run(Installer.Target.PRISM, null, Prism.gameDir(), pack.toString());
        assertTrue(Files.readString(mmcPack).contains("\"version\": \"1.21.4\""));
    }

    @Test void accountsAndLaunchCommand() throws Exception {
        Files.createDirectories(Prism.dataDir());
        Files.writeString(Prism.dataDir().resolve("accounts.json"), "{\"accounts\": ["
            + "{\"profile\": {\"name\": \"Steve\"}},"
            + "{\"profile\": {\"name\": \"Alex\"}, \"active\": true},"
            + "{\"profile\": {}, \"active\": true}]}");
        assertEquals(List.of(new Prism.Account("Steve", false), new Prism.Account("Alex", true)), Prism.accounts());

        Path log = tmp.resolve("log");
        Path exe = tmp.resolve("bin/prismlauncher.exe");
        Files.createDirectories(exe.getParent());
        Files.writeString(exe, "#!/bin/sh\necho \"$@\" >> '" + log + "'\n");
        assertTrue(exe.toFile().setExecutable(true));
        assertEquals(exe, Prism.exe(exe.getParent().toString()), "a saved folder finds the exe in it");

        Prism.launch(exe, "Alex");
        awaitLines(log, 1);
        Prism.launch(exe, null);
        assertEquals(List.of("--launch Armageddon --profile Alex", "--launch Armageddon"), awaitLines(log, 2));
    }

    /** The launched process is not waited for, so its log line is. */
    static List<String> awaitLines(Path log, int n) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.exists(log) && Files.readAllLines(log).size() >= n) return Files.readAllLines(log);
            Thread.sleep(100);
        }
        fail("the launched process wrote no line to " + log);
        return null;
    }
}
