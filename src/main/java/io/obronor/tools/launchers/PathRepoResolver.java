/*
 * Decides at launch whether to add -Dobronor.path.repo=<directory> to the JVM options, using the
 * first path.repo entry from -E command line settings or from obronor.yml. contribute calls
 * resolve, which wraps doResolve and turns every exception into an UNSURE result. doResolve first
 * checks for an existing property, then parses the command line, reads the file through readYml (a
 * line pre-scan, then the Jackson flattener), expands ${NAME} placeholders and validates the path.
 * Any ambiguity ends in UNSURE, which at most prints a hint. Only a fully validated absolute
 * directory is granted.
 */
package io.obronor.tools.launchers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

final class PathRepoResolver {

    /**
     * The granted directory is passed in this system property; if the JVM options already set it,
     * nothing is added.
     */
    static final String PROPERTY = "obronor.path.repo";

    /**
     * NONE means there is nothing to add, GRANTED carries a directory, and UNSURE carries a reason
     * that leads at most to a printed note.
     */
    enum Kind { NONE, GRANTED, UNSURE }

    /**
     * An immutable outcome; the factories set value only for GRANTED and reason only for UNSURE.
     */
    static final class Resolution {
        final Kind kind;
        final String value;

        final String reason;

        private Resolution(final Kind kind, final String value, final String reason) {
            this.kind = kind;
            this.value = value;
            this.reason = reason;
        }

        static Resolution none() {
            return new Resolution(Kind.NONE, null, null);
        }

        static Resolution granted(final String value) {
            return new Resolution(Kind.GRANTED, value, null);
        }

        static Resolution unsure(final String reason) {
            return new Resolution(Kind.UNSURE, null, reason);
        }

        @Override
        public String toString() {
            // For example GRANTED(/data/snap) or UNSURE[dangling -E]; absent fields are omitted.
            return kind + (value == null ? "" : "(" + value + ")") + (reason == null ? "" : "[" + reason + "]");
        }
    }

    /**
     * Lets callers substitute a parser; contribute always passes the Jackson-based reader.
     */
    @FunctionalInterface
    interface YamlReader {
        Map<String, Object> read(final byte[] yaml) throws Unsure, IOException;
    }

    static final class Unsure extends Exception {
        Unsure(final String reason) {
            // Suppression and a writable stack trace are disabled, so the exception is cheap and
            // carries only its message, which becomes the UNSURE reason.
            super(reason, null, false, false);
        }
    }

    /**
     * Launcher flags that take no value; any argument other than these, -E and the pidfile options
     * makes the command line unsure.
     */
    private static final Set<String> FLAGS = new HashSet<>(Arrays.asList(
        "-V", "--version", "-d", "--daemonize", "-q", "--quiet", "-h", "--help",
        "-s", "--silent", "-v", "--verbose"));

    /**
     * Keys such as force.repo or path.repo.x that could override repository settings; finding one
     * on the command line or in the file makes the result unsure.
     */
    private static final Pattern OVERRIDE_KEY = Pattern.compile("(force\\..*repo.*|path\\.repo\\..*)");

    /**
     * Only plain names like HOME or my.var are accepted inside ${...}; defaults, nesting and other
     * syntax are refused.
     */
    private static final Pattern PLACEHOLDER_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * Matches repo as a standalone word, so path.repo and repo: match but repository does not.
     */
    private static final Pattern REPO_TOKEN = Pattern.compile("(?<![A-Za-z0-9_])repo(?![A-Za-z0-9_])");

    /**
     * Requires an absolute path made only of these characters; the bare root "/" fails because at
     * least one character must follow the slash.
     */
    private static final Pattern SAFE_PATH = Pattern.compile("/[A-Za-z0-9._/-]+");

    private static final Set<String> SYSTEM_DIRECTORIES = new HashSet<>(Arrays.asList(
        "/bin", "/boot", "/dev", "/etc", "/home", "/lib", "/lib64", "/proc", "/root",
        "/run", "/sbin", "/sys", "/tmp", "/usr", "/var"));

    /**
     * Treated as unset during expansion, so a placeholder naming one makes the result unsure.
     */
    private static final Set<String> MASKED_ENVIRONMENT = new HashSet<>(Arrays.asList(
        "OBRONOR_TMPDIR", "OBRONOR_JAVA_OPTS"));

    private PathRepoResolver() {
    }

    /**
     * Mutates jvmOptions in place when a directory is granted, so the list must be modifiable;
     * when unsure, only the note consumer is called.
     */
    static void contribute(
        final List<String> jvmOptions,
        final Path confDir,
        final List<String> launcherArgs,
        final Function<String, String> getenv,
        final Path cwd,
        final Consumer<String> note
    ) {
        try {
            final Resolution resolution = resolve(
                confDir, launcherArgs, jvmOptions, getenv, cwd, PathRepoResolver::readYamlWithJackson);

            switch (resolution.kind) {
                case GRANTED:
                    // Inserted at the front of the option list.
                    jvmOptions.add(0, "-D" + PROPERTY + "=" + resolution.value);
                    break;
                case UNSURE:
                    // Print only when path.repo plausibly matters, and never for help or version calls.
                    if (!askedForHelp(launcherArgs) && mentionsPathRepo(confDir, launcherArgs)) {
                        note.accept("jGuard: could not verify path.repo[0] at launch (" + resolution.reason
                            + "); if filesystem snapshot repositories are denied, set -D" + PROPERTY
                            + "=<absolute directory> in jvm.options");
                    }
                    break;
                case NONE:
                default:
                    // Already granted by the operator, or nothing to grant.
                    break;
            }
        } catch (final Throwable t) {
            // A failure here must never break a launch.
        }
    }

    /**
     * Never throws: an Unsure becomes UNSURE with its message, and any other throwable becomes
     * UNSURE naming its class, e.g. "internal NullPointerException".
     */
    static Resolution resolve(
        final Path confDir,
        final List<String> launcherArgs,
        final List<String> jvmOptions,
        final Function<String, String> getenv,
        final Path cwd,
        final YamlReader yamlReader
    ) {
        try {
            return doResolve(confDir, launcherArgs, jvmOptions, getenv, cwd, yamlReader);
        } catch (final Unsure u) {
            return Resolution.unsure(u.getMessage());
        } catch (final Throwable t) {
            return Resolution.unsure("internal " + t.getClass().getSimpleName());
        }
    }

    /**
     * Checks run from cheapest to most expensive: the existing property, the command line, the
     * file, then path validation; each refusal throws Unsure.
     */
    private static Resolution doResolve(
        final Path confDir,
        final List<String> launcherArgs,
        final List<String> jvmOptions,
        final Function<String, String> getenv,
        final Path cwd,
        final YamlReader yamlReader
    ) throws Unsure, IOException {

        // Both the bare -Dobronor.path.repo and any =value form count as already set.
        for (final String option : jvmOptions) {
            if (option.equals("-D" + PROPERTY) || option.startsWith("-D" + PROPERTY + "=")) {
                return Resolution.none();
            }
        }

        final Map<String, String> cli = parseCli(launcherArgs);

        // Checked before the file is read, so an override on the command line avoids parsing
        // entirely.
        for (final String key : cli.keySet()) {
            if (OVERRIDE_KEY.matcher(key).matches()) {
                throw new Unsure("command line setting " + key);
            }
        }

        // A missing file yields an empty map, leaving the command line as the only source.
        final Map<String, Object> yml = readYml(confDir.resolve("obronor.yml"), yamlReader);

        Object raw;
        // A command line value takes precedence over the file.
        if (cli.containsKey("path.repo")) {
            raw = cli.get("path.repo");
        } else if (yml.containsKey("path.repo")) {
            raw = yml.get("path.repo");
        } else {
            return Resolution.none();
        }

        // Launcher-specific environment variables are never expanded.
        final Function<String, String> environment =
            name -> MASKED_ENVIRONMENT.contains(name) ? null : getenv.apply(name);

        final String first;
        // A string comes from -E or a file scalar and is split on commas; otherwise raw is the
        // all-string list that record stores.
        if (raw instanceof String) {
            final String expanded = expand((String) raw, environment);
            // For example path.repo: "" in the file gives NONE instead of an error.
            if (expanded.isEmpty()) {
                return Resolution.none();
            }
            final String[] parts = expanded.split(",");
            // String.split drops trailing empty strings, so "," yields an empty array.
            if (parts.length == 0) {
                return Resolution.none();
            }
            // Only the first entry matters; " /a , /b" gives "/a".
            first = parts[0].trim();
        } else {
            @SuppressWarnings("unchecked")
            final List<String> list = (List<String>) raw;
            if (list.isEmpty()) {
                return Resolution.none();
            }
            // List elements are used literally apart from expansion, so surrounding whitespace is
            // refused instead of trimmed.
            first = expand(list.get(0), environment);
            if (!first.equals(first.trim())) {
                throw new Unsure("path.repo entry has leading or trailing whitespace");
            }
        }
        // Reached by input such as ", /b" or a list whose first element expands to "".
        if (first.isEmpty()) {
            throw new Unsure("path.repo[0] is empty");
        }

        // A relative path cannot be resolved reliably when -Duser.dir is overridden.
        final Path home = cwd.toAbsolutePath().normalize();
        final Path path;
        try {
            path = Paths.get(first);
        } catch (final InvalidPathException e) {
            throw new Unsure("path.repo[0] is not a valid path");
        }

        // A relative path is resolved against cwd only when no -Duser.dir option could change the
        // JVM's base directory.
        if (!path.isAbsolute() && userDirIsOverridden(jvmOptions)) {
            throw new Unsure("relative path.repo[0] with -Duser.dir");
        }

        // Normalization removes . and .. segments, so "data/../lib" becomes home/lib and is then
        // caught by the overlap check.
        final Path absolute = home.resolve(path).normalize();

        final String directory = absolute.toString();
        // Checked on the normalized absolute string, so spaces, non-ASCII letters and the root
        // itself are refused; a path not beginning with a forward slash never matches.
        if (!SAFE_PATH.matcher(directory).matches()) {
            throw new Unsure("path.repo[0] is the root or has characters outside [A-Za-z0-9._/-]");
        }
        // An exact match only; a subdirectory such as /var/backups is still allowed.
        if (SYSTEM_DIRECTORIES.contains(directory)) {
            throw new Unsure("path.repo[0] is a system directory");
        }

        // Refuse a repository that contains, or lies inside, the installation or config directories.
        final Path conf = confDir.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /opt/app/lib2 is not inside
        // /opt/app/lib; testing both directions also refuses a repository that is the home itself
        // or one of its ancestors.
        for (final Path guarded : new Path[]{
            home.resolve("lib"), home.resolve("bin"), home.resolve("modules"),
            home.resolve("plugins"), home.resolve("jdk"), conf}) {
            if (guarded.startsWith(absolute) || absolute.startsWith(guarded)) {
                throw new Unsure("path.repo[0] overlaps " + guarded.getFileName());
            }
        }

        return Resolution.granted(directory);
    }

    /**
     * Uses the same bare-or-value matching as the property check.
     */
    private static boolean userDirIsOverridden(final List<String> jvmOptions) {
        for (final String option : jvmOptions) {
            if (option.equals("-Duser.dir") || option.startsWith("-Duser.dir=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts both "-E key=value" and "-Ekey=value", skips pidfile options along with their value,
     * and ignores the known flags. Any other argument, a missing value or a repeated key throws
     * Unsure.
     */
    static Map<String, String> parseCli(final List<String> args) throws Unsure {
        final Map<String, String> settings = new HashMap<>();

        for (int i = 0; i < args.size(); i++) {
            final String arg = args.get(i);
            final String pair;

            if (arg.equals("-E")) {
                if (i + 1 >= args.size()) {
                    throw new Unsure("dangling -E");
                }
                // The pre-increment consumes the next argument as the pair, so the loop does not
                // examine it again.
                pair = args.get(++i);
            } else if (arg.startsWith("-E")) {
                pair = arg.substring(2);
            } else if (arg.equals("-p") || arg.equals("--pidfile")) {
                if (i + 1 >= args.size()) {
                    throw new Unsure("dangling " + arg);
                }
                i++;
                continue;
            } else if (arg.startsWith("--pidfile=")) {
                continue;
            } else if (FLAGS.contains(arg)) {
                continue;
            } else {
                throw new Unsure("unrecognized launcher argument");
            }

            // Rejects an empty pair and one such as "=x", which has no key.
            if (pair.isEmpty() || pair.startsWith("=")) {
                throw new Unsure("malformed -E setting");
            }

            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            // A pair with no '=', such as "-Efoo", records foo with an empty value.
            final String value = eq < 0 ? "" : pair.substring(eq + 1);

            // Only path.repo must have a value; other keys may be empty.
            if (value.isEmpty() && key.equals("path.repo")) {
                throw new Unsure("empty -Epath.repo");
            }

            // Values are never null, so put returns non-null on every repeat and repeats are
            // refused even when the values are identical.
            if (settings.put(key, value) != null) {
                throw new Unsure("-E " + key + " given twice");
            }
        }

        return settings;
    }

    /**
     * Replaces each ${NAME} with getenv's value, left to right; a "${" with no closing brace ends
     * the scan, and the rest is copied literally. For example, "${DATA}/snap" with DATA=/srv
     * becomes "/srv/snap".
     */
    static String expand(final String value, final Function<String, String> getenv)
        throws Unsure {
        final StringBuilder expanded = new StringBuilder();
        int from = 0;

        while (true) {
            final int start = value.indexOf("${", from);
            if (start < 0) {
                break;
            }
            final int end = value.indexOf('}', start + 2);
            if (end < 0) {
                break;
            }

            final String name = value.substring(start + 2, end);
            if (!PLACEHOLDER_NAME.matcher(name).matches()) {
                throw new Unsure("placeholder more complex than ${NAME}");
            }

            final String replacement = getenv.apply(name);
            if (replacement == null) {
                throw new Unsure("placeholder " + name + " is not an environment variable");
            }
            // Replacements are never rescanned, so a value containing ${ would survive literally;
            // it is refused instead.
            if (replacement.contains("${")) {
                throw new Unsure("placeholder " + name + " expands to another placeholder");
            }

            // Appends the literal text before the placeholder and then the replacement, and moves
            // from past the closing brace.
            expanded.append(value, from, start).append(replacement);
            from = end + 1;
        }

        return expanded.append(value.substring(from)).toString();
    }

    /**
     * Returns an empty map when the file is absent or mentions neither repo nor force, so the parser
     * runs only on files that might define path.repo or a refused force key.
     */
    static Map<String, Object> readYml(final Path yml, final YamlReader yamlReader)
        throws Unsure, IOException {

        if (!Files.isRegularFile(yml)) {
            return new HashMap<>();
        }

        final byte[] bytes = Files.readAllBytes(yml);

        // Any NUL byte is treated as a non-UTF-8 encoding; UTF-16 or UTF-32 text of ASCII
        // characters always contains one.
        for (final byte b : bytes) {
            if (b == 0) {
                throw new Unsure("obronor.yml is not UTF-8");
            }
        }

        // A first byte of 0xFE or 0xFF indicates a UTF-16 byte order mark; neither byte can begin
        // valid UTF-8.
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe || bytes.length >= 2 && (bytes[0] & 0xff) == 0xff) {
            throw new Unsure("obronor.yml is UTF-16");
        }

        // The scan is only a pre-filter; a false positive costs nothing more than a full parse.
        // record refuses force keys even without a repo word, so a file naming force is parsed too.
        final String text = new String(bytes, StandardCharsets.UTF_8);
        if (!mightDefineRepo(text) && !text.contains("force")) {
            // Skip parsing a file that can neither define path.repo nor set a refused force key.
            return new HashMap<>();
        }

        return yamlReader.read(bytes);
    }

    /**
     * Conservative: returns false only when no non-comment line contains the word repo.
     */
    static boolean mightDefineRepo(final String yaml) {
        if (yaml.indexOf(0x85) >= 0 || yaml.indexOf(0x2028) >= 0
            || yaml.indexOf(0x2029) >= 0 || yaml.indexOf('\\') >= 0) {
            // Unicode line separators and backslashes defeat the line-based scan below.
            return true;
        }

        // Splits on LF, CRLF and a lone CR.
        for (final String line : yaml.split("\r?\n|\r")) {
            // Whole comment lines are skipped, but a trailing comment on a content line still
            // counts, which errs only toward parsing.
            if (line.trim().startsWith("#")) {
                continue;
            }
            if (REPO_TOKEN.matcher(line).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Narrower than FLAGS: only help and version requests suppress the hint.
     */
    private static boolean askedForHelp(final List<String> launcherArgs) {
        for (final String arg : launcherArgs) {
            if (arg.equals("-V") || arg.equals("--version") || arg.equals("-h") || arg.equals("--help")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A loose test used only to decide whether to print the hint: any argument containing repo, or
     * a file that passes the line scan.
     */
    private static boolean mentionsPathRepo(final Path confDir, final List<String> launcherArgs) {
        for (final String arg : launcherArgs) {
            if (arg.contains("repo")) {
                return true;
            }
        }
        try {
            final Path yml = confDir.resolve("obronor.yml");
            return Files.isRegularFile(yml)
                && mightDefineRepo(new String(Files.readAllBytes(yml), StandardCharsets.UTF_8));
        } catch (final IOException | RuntimeException e) {
            // A hint must never become a second failure.
            return false;
        }
    }

    /**
     * Parses obronor.yml with Jackson's YAML parser, refusing anything that makes path.repo ambiguous.
     */
    private static Map<String, Object> readYamlWithJackson(final byte[] yaml) throws Unsure, IOException {
        return JacksonYaml.read(yaml);
    }

    private static final class JacksonYaml {
        /**
         * Produces a flat map holding at most path.repo from a single YAML mapping document;
         * strict duplicate detection makes Jackson throw on a key repeated within one mapping.
         */
        static Map<String, Object> read(final byte[] yaml) throws Unsure, IOException {
            final YAMLFactory factory = new YAMLFactory();
            // Duplicate keys make the surviving binding ambiguous, so they are rejected.
            factory.configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, true);

            Map<String, Object> settings = new HashMap<>();

            try (JsonParser parser = factory.createParser(yaml)) {
                final JsonToken first = parser.nextToken();
                if (first == null) {
                    // An empty file configures nothing.
                    return settings;
                }
                // A top-level scalar or sequence is refused instead of being read as empty.
                if (first != JsonToken.START_OBJECT) {
                    throw new Unsure("obronor.yml is not a mapping");
                }

                // flatten consumes tokens up to and including this mapping's END_OBJECT.
                flatten(parser, "", settings);

                // Any token after the first document means another document follows.
                if (parser.nextToken() != null) {
                    throw new Unsure("obronor.yml has more than one document");
                }
            }

            return settings;
        }

        /**
         * Expects the caller to have just read START_OBJECT and returns after the matching
         * END_OBJECT, joining nested keys with dots, so path: {repo: /x} records path.repo.
         */
        private static void flatten(final JsonParser parser, final String prefix,
                                    final Map<String, Object> settings) throws IOException, Unsure {
            JsonToken token;
            // Each pass reads a FIELD_NAME token here and its value token just below.
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                final String key = prefix + parser.currentName();
                token = parser.nextToken();

                switch (token) {
                    case START_OBJECT:
                        // A nested mapping is flattened into dotted keys.
                        flatten(parser, key + ".", settings);
                        break;

                    case START_ARRAY:
                        final List<String> list = new ArrayList<>();
                        boolean strings = true;

                        // Any non-string element marks the list unusable; nested containers are
                        // skipped whole so the loop resumes at this array's level.
                        while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
                            if (token == JsonToken.VALUE_STRING) {
                                list.add(parser.getText());
                                continue;
                            }

                            strings = false;
                            if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
                                parser.skipChildren();
                            }
                        }

                        // Only a list made entirely of strings is a usable value.
                        record(settings, key, strings ? list : null);
                        break;

                    case VALUE_STRING:
                        record(settings, key, parser.getText());
                        break;

                    default:
                        // A number, a boolean or a null claims the key without a usable value.
                        record(settings, key, null);
                        break;
                }
            }
        }

        /**
         * Refuses override keys and force.path wherever they appear, ignores all other keys, and
         * stores path.repo once, only with a usable value.
         */
        private static void record(final Map<String, Object> settings, final String key, final Object value)
            throws Unsure {
            if (OVERRIDE_KEY.matcher(key).matches() || key.equals("force.path")) {
                throw new Unsure("obronor.yml setting " + key);
            }

            if (!key.equals("path.repo")) {
                return;
            }

            if (value == null) {
                throw new Unsure("path.repo in obronor.yml is not a string or a list of strings");
            }

            // Catches path.repo given both as a dotted key and as nested path: repo:, which
            // duplicate detection cannot see because the two sit in different mappings.
            if (settings.put(key, value) != null) {
                throw new Unsure("path.repo is defined twice in obronor.yml");
            }
        }
    }

}
