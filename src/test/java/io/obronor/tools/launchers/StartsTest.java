/*
 * Runs the JvmOptions and TmpDir main methods, each in its own JVM, using the running JVM's java
 * binary and class path. Each test then checks standard output, standard error and the exit
 * status. A separate process lets the tests see a real exit status.
 */
package io.obronor.tools.launchers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartsTest {
    @TempDir
    Path dir;

    /** Runs main as its own JVM, with this test's class path, and waits for it. */
    private static Process run(final String main, final String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "io.obronor.tools.launchers." + main));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).start();
        process.waitFor();
        return process;
    }

    private static String read(final InputStream stream) throws IOException {
        // Trimming drops the line break that ends the printed output.
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void jvmOptionsPrintsGrantedPropertyFirst() throws Exception {
        final Path conf = Files.createDirectory(dir.resolve("config"));
        // The comment line and the blank line should be dropped, which leaves -Xms1g and -Xmx1g in
        // file order.
        Files.writeString(conf.resolve("jvm.options"), "# heap\n\n-Xms1g\n-Xmx1g\n");
        final Process process = run("JvmOptions", conf.toString(), "-E", "path.repo=" + dir.resolve("snap"));
        // The granted property comes first, and all options are joined by single spaces.
        assertEquals("-Dobronor.path.repo=" + dir.resolve("snap") + " -Xms1g -Xmx1g", read(process.getInputStream()));
        // exitValue can be read at this point because run has already waited for the process.
        assertEquals(0, process.exitValue());
    }

    @Test
    void jvmOptionsWithoutConfigDirectoryExitsOne() throws Exception {
        final Process process = run("JvmOptions");
        assertEquals(1, process.exitValue());
        assertTrue(read(process.getErrorStream()).startsWith("usage: JvmOptions <config dir>"));
    }

    @Test
    void tmpDirPrintsNewDirectory() throws Exception {
        // The printed path is absolute, so Paths.get finds the directory no matter where the test
        // runs.
        final Path created = Paths.get(read(run("TmpDir").getInputStream()));
        assertTrue(Files.isDirectory(created), created::toString);
        // The directory is new and empty, so Files.delete can remove it.
        Files.delete(created);
    }
}
