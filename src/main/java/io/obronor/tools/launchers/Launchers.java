/*
 * Thin static wrappers for printing to standard output and standard error, exiting the process and
 * creating a temporary directory. Each is annotated so that a forbidden-API check allows the
 * single JDK call it makes.
 */
package io.obronor.tools.launchers;

import io.obronor.tools.java_version_checker.SuppressForbidden;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

final class Launchers {
    @SuppressForbidden(reason = "System#out")
    static void outPrintln(final String s) {
        System.out.println(s);
    }

    @SuppressForbidden(reason = "System#err")
    static void errPrintln(final String s) {
        System.err.println(s);
    }

    /**
     * Ends the JVM with the given status, so callers should treat a call as not returning.
     */
    @SuppressForbidden(reason = "System#exit")
    static void exit(final int status) {
        System.exit(status);
    }

    @SuppressForbidden(reason = "Files#createTempDirectory(String, FileAttribute...)")
    static Path createTempDirectory(final String prefix, final FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(prefix, attrs);
    }
}
