/*
 * Creates a new temporary directory and prints its absolute path, for a launcher to use as
 * OBRONOR_TMPDIR; when none can be created, the exception ends the JVM with a non-zero status.
 */
package io.obronor.tools.launchers;

import java.io.IOException;

final class TmpDir {
    public static void main(final String[] args) throws IOException {
        Launchers.outPrintln(Launchers.createTempDirectory("obronor-").toAbsolutePath().toString());
    }
}
