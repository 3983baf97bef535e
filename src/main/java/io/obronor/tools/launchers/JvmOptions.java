/*
 * Prints the JVM options of a launch on one line: the lines of <config dir>/jvm.options, less blank
 * lines and # comments, with -Dobronor.path.repo=<dir> in front when PathRepoResolver grants it.
 * Run from the installation home, which the resolver takes as the working directory; its notes go
 * to standard error.
 */
package io.obronor.tools.launchers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class JvmOptions {
    public static void main(final String[] args) {
        if (args.length == 0) {
            Launchers.errPrintln("usage: JvmOptions <config dir> [launcher arguments...]");
            Launchers.exit(1);
            return;
        }

        final Path configDir = Paths.get(args[0]);
        final Path file = configDir.resolve("jvm.options");
        final List<String> options = new ArrayList<>();
        try {
            for (final String line : Files.readAllLines(file)) {
                final String option = line.trim();
                if (!option.isEmpty() && !option.startsWith("#")) {
                    options.add(option);
                }
            }
        } catch (final IOException e) {
            Launchers.errPrintln("could not read " + file + ": " + e);
            Launchers.exit(1);
            return;
        }

        PathRepoResolver.contribute(options, configDir, Arrays.asList(args).subList(1, args.length),
            System::getenv, Paths.get(""), Launchers::errPrintln);
        Launchers.outPrintln(String.join(" ", options));
    }
}
