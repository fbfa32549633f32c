/*
 * Runs the launcher as a child process with a command file in tilted-dev. After it exits, the test
 * checks the exit code, the pid file written in the same folder, the dev world's save folder and
 * the log lines written for each command.
 */
package dev.dalbenor.thetilted.client.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DevBridge is registered when the mod loads, once per JVM and only in dev mode, so the launcher runs in its own
 * process with -Dthetilted.dev=true, as a developer starts it (stdin left open; the command file ends with quit).
 */
class DevBridgeTest {

    @Test
    void launcherInDevModeRunsTheCommandFileAndLogs(@TempDir Path game) throws Exception {
        Path dir = Files.createDirectories(game.resolve("tilted-dev"));
        // The process must end on its own within 60 seconds, so quit stays the last command in the
        // file.
        Files.write(dir.resolve("commands.txt"), List.of(
                "cmd /thetilted quirks", "contactcase", "wait 2", "aistats", "wait 2", "quit"));
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dthetilted.dev=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", game.toString())
                .directory(game.toFile()).redirectErrorStream(true)
                .redirectOutput(game.resolve("out.txt").toFile()).start();
        try {
            assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the launcher did not quit");
        } finally {
            // destroyForcibly in finally ends the child even when waitFor timed out, so no game
            // process outlives the test.
            launcher.destroyForcibly();
        }
        // A missing log reads as an empty string, so the exit-code failure message can still be
        // built from the log and the redirected output.
        String log = Files.exists(dir.resolve("log.txt")) ? Files.readString(dir.resolve("log.txt")) : "";
        assertEquals(0, launcher.exitValue(), log + Files.readString(game.resolve("out.txt")));
        assertEquals(Long.toString(launcher.pid()), Files.readString(dir.resolve("client.pid")));
        assertTrue(Files.isDirectory(game.resolve("saves/tilted_dev")), "DevBridge opened no world");
        // (?s) lets .* span lines and \R matches any line break, so the patterns hold whatever
        // line endings the log uses.
        assertTrue(log.matches("(?s).* chat: Obsession: \\w+, aversion: \\w+\\R.* ok: cmd /thetilted quirks\\R.*"), log);
        assertTrue(log.matches("(?s).* ok: contactcase\\R.* AI: presence=\\S+ scene=\\w+ .* actor=\\(.*"), log);
        assertTrue(log.contains(" ok: quit"), log);
    }
}
