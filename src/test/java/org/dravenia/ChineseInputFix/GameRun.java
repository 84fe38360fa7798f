/*
 * Test helper: runs the stand-in of the game in its own JVM, as the README starts it, on a mod
 * folder, in a fresh working folder. It feeds the commands on standard input, then returns what
 * the game printed and what starsector.log holds. The class path is the built target/game folder,
 * which holds no JNA.
 */
package org.dravenia.ChineseInputFix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class GameRun {
    static final Path MOD = Path.of(System.getProperty("mod.dir"));
    static final Path GAME = Path.of(System.getProperty("game.dir"));

    final String out;
    final String log;

    private GameRun(String out, String log) {
        this.out = out;
        this.log = log;
    }

    /** Plays the commands to the end; the game must exit cleanly. */
    static GameRun play(Path modDir, Path workDir, String... commands) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", GAME + File.separator + "*", "com.fs.starfarer.StandInGame", modDir.toString())
                .directory(workDir.toFile())
                .redirectError(workDir.resolve("stderr.txt").toFile())
                .start();
        try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String c : commands) in.write(c + "\n");
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the game did not exit");
        assertEquals(0, p.exitValue(), Files.readString(workDir.resolve("stderr.txt")));
        return new GameRun(out, Files.readString(workDir.resolve("starsector.log")));
    }

    /** Copies the built mod folder (mod_info.json, data/, jars/, lib/) to a new place. */
    static Path copyMod(Path to) throws IOException {
        Files.createDirectories(to);
        for (String part : new String[]{"mod_info.json", "data", "jars", "lib"}) {
            try (Stream<Path> files = Files.walk(MOD.resolve(part))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(MOD.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(target);
                    else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to;
    }
}
