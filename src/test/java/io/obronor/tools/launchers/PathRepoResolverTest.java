/*
 * Tests PathRepoResolver.contribute against a fresh temporary home that holds a config directory.
 * Each case may first write obronor.yml, then runs contribute with the given launcher arguments,
 * the env map and home as the working directory, and compares the returned options and the
 * collected notes. A grant puts -Dobronor.path.repo=<dir> ahead of the given options and adds no
 * note. A refusal leaves the options unchanged and adds exactly one note. Within one test, env
 * entries and any written obronor.yml persist from call to call.
 */
package io.obronor.tools.launchers;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PathRepoResolverTest {
    /**
     * Every granted case starts from this one option, so a grant is expected to put the property
     * in front of "-Xmx1g".
     */
    private static final List<String> HEAP = List.of("-Xmx1g");

    @TempDir
    Path home;
    private Path conf;
    private final Map<String, String> env = new HashMap<>();
    private final List<String> notes = new ArrayList<>();

    @BeforeEach
    void createConfigDirectory() throws IOException {
        conf = Files.createDirectory(home.resolve("config"));
    }

    /** Runs contribute as a launcher does, after writing yml to obronor.yml unless it is null. */
    private List<String> launch(final List<String> given, final String yml, final String... args) throws IOException {
        if (yml != null) {
            Files.writeString(conf.resolve("obronor.yml"), yml);
        }
        // Clearing here means each assertion sees only the notes from this one call.
        notes.clear();
        // The copy gives contribute a mutable list to add to, and keeps given intact for
        // comparison in assertRefused.
        final List<String> options = new ArrayList<>(given);
        // home serves as the working directory, so a relative entry such as lib/snap resolves
        // under it.
        PathRepoResolver.contribute(options, conf, List.of(args), env::get, home, notes::add);
        return options;
    }

    private void assertGranted(final String directory, final String yml, final String... args) throws IOException {
        assertEquals(List.of("-Dobronor.path.repo=" + directory, "-Xmx1g"), launch(HEAP, yml, args));
        assertEquals(List.of(), notes);
    }

    private void assertRefused(final String reason, final List<String> given, final String yml, final String... args)
        throws IOException {
        assertEquals(given, launch(given, yml, args));
        assertEquals(1, notes.size(), notes::toString);
        // The reason must appear right after an opening parenthesis in the single note.
        assertTrue(notes.get(0).contains("(" + reason), notes.get(0));
    }

    @Test
    void grantsFromCommandLineInBothForms() throws IOException {
        // Both argument forms are covered here: "-E" followed by a separate value, and the joined
        // "-Epath.repo=". The pid-file arguments on either side must not disturb parsing, and from
        // the comma list only /data/snap is granted.
        assertGranted("/data/snap", null, "-d", "-E", "path.repo=/data/snap", "-p", "/run/obronor.pid");
        assertGranted("/data/snap", null, "-Epath.repo=/data/snap, /data/other", "--pidfile=/run/obronor.pid");
    }

    @Test
    void grantsFirstEntryFromFileWithCommandLineFirst() throws IOException {
        env.put("DATA", "/srv");
        assertGranted("/data/a", "path.repo: /data/a\n");
        assertGranted("/data/b", "path:\n  repo: /data/b\n");
        // ${DATA} is filled in from the env map, giving /srv/c; only the first list entry is
        // granted.
        assertGranted("/srv/c", "path.repo:\n  - ${DATA}/c\n  - /data/d\n");
        assertGranted("/data/cli", "path.repo: /data/a\n", "-E", "path.repo=/data/cli");
    }

    @Test
    void existingPropertyLeavesOptionsUntouched() throws IOException {
        final List<String> given = List.of("-Dobronor.path.repo=/data/mine", "-Xmx1g");
        assertEquals(given, launch(given, null, "-E", "path.repo=/etc"));
        assertEquals(List.of(), notes);
    }

    @Test
    void refusesWithOneHint() throws IOException {
        env.put("OBRONOR_TMPDIR", "/data/tmp");
        assertRefused("path.repo[0] is a system directory", HEAP, null, "-E", "path.repo=/etc");
        assertRefused("path.repo[0] overlaps lib", HEAP, null, "-E", "path.repo=lib/snap");
        assertRefused("path.repo[0] overlaps config", HEAP, null, "-E", "path.repo=" + conf.resolve("snap"));
        assertRefused("command line setting force.repo", HEAP, null, "-E", "force.repo=x", "-E", "path.repo=/data/a");
        assertRefused("-E path.repo given twice", HEAP, null, "-Epath.repo=/data/a", "-Epath.repo=/data/a");
        assertRefused("obronor.yml setting force.repo", HEAP, "force.repo: true\npath.repo: /data/a\n");
        assertRefused("path.repo is defined twice", HEAP, "path.repo: /data/a\npath:\n  repo: /data/b\n");
        assertRefused("obronor.yml has more than one document", HEAP, "path.repo: /data/a\n---\nx: 1\n");
        assertRefused("path.repo in obronor.yml is not a string", HEAP, "path.repo: 3\n");
        assertRefused("placeholder OBRONOR_TMPDIR", HEAP, "path.repo: ${OBRONOR_TMPDIR}/snap\n");
        assertRefused("placeholder UNSET", HEAP, "path.repo: ${UNSET}/snap\n");
        assertRefused("relative path.repo[0] with -Duser.dir", List.of("-Duser.dir=/data", "-Xmx1g"),
            "path.repo: snap\n");
        Files.write(conf.resolve("obronor.yml"), "path.repo: /data/a\n".getBytes(StandardCharsets.UTF_16));
        assertRefused("obronor.yml is not UTF-8", HEAP, null, "-Erepo");
    }

    @Test
    void noHintForHelpOrWhenNothingMentionsRepo() throws IOException {
        for (final String help : List.of("-h", "--version")) {
            // The help and version arguments suppress both the change and the note, even with a
            // refusable /etc.
            assertEquals(HEAP, launch(HEAP, null, help, "-E", "path.repo=/etc"));
            assertEquals(List.of(), notes);
        }
        assertEquals(HEAP, launch(HEAP, "node.name: a\n", "--unknown"));
        assertEquals(List.of(), notes);
    }
}
