/*
 * Loads and dumps YAML front matter with one shared SnakeYAML instance that converts timestamps.
 * String scalars holding an ISO offset date-time load as Instant, and Instant values dump as ISO
 * offset date-time strings in the system time zone. parseYaml joins the lines and parses them. On
 * a parser or scanner error it keeps only the lines classifyLine marks KEEP and parses again, so
 * one malformed key line does not lose the whole header.
 */
package unnamed;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.scanner.ScannerException;

class YamlHeader {

    /**
     * Built once in the static block and shared by every method here, including classifyLine for
     * its per-line test.
     */
    private static final Yaml yaml;
    /**
     * Captured once at class load, so later changes to the default zone do not reach the
     * formatters built from it.
     */
    private static final ZoneId zone = ZoneId.systemDefault();
    private static final DateTimeFormatter isoOffsetFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(zone);
    private static final DateTimeFormatter isoLocalDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(zone);

    static {
        final var options = new DumperOptions();
        // Dumped text uses the platform's line separator; BLOCK style writes nested maps and lists
        // on their own lines instead of {} or [] form.
        options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Constructor constructor = new DateTimeConstructor(new LoaderOptions());
        InstantRepresenter representer = new InstantRepresenter(options);
        yaml = new Yaml(constructor, representer, options);
    }

    static Map<String, Object> parseYaml(List<String> lines) {
        try {
            // Lines are joined with \n, whatever line break the dumper options use.
            return yaml.load(lines.stream().collect(Collectors.joining("\n")));
        } catch (ParserException | ScannerException e) {
            // retry without the lines that do not parse on their own
            var sanitized = new ArrayList<String>(lines.size());
            lines.stream().forEach(l -> {
                if (LineAction.KEEP == classifyLine(l)) {
                    sanitized.add(l);
                }
            });
            // This retry has no handler, so a header that still fails to parse throws
            // ParserException or ScannerException to the caller.
            return yaml.load(sanitized.stream().collect(Collectors.joining("\n")));
        }
    }

    static String dumpYaml(Map<String, Object> yamlObject) {
        return yaml.dump(yamlObject);
    }


    static class InstantRepresenter extends Representer {

        public InstantRepresenter(DumperOptions options) {
            super(options);
            // Each Instant is formatted through isoOffsetFormatter and emitted as a plain string
            // scalar.
            this.representers.put(Instant.class, data -> {
                String timestamp = ((Instant) data).atZone(ZoneId.systemDefault())
                        .format(isoOffsetFormatter);
                return new ScalarNode(Tag.STR, timestamp, null, null, DumperOptions.ScalarStyle.PLAIN);
            });
        }
    }

    static class DateTimeConstructor extends Constructor {

        DateTimeConstructor(LoaderOptions options) {
            super(options);
            // Only scalars resolved with the str tag are tried as date-times; every other tag
            // keeps the inherited constructor.
            this.yamlConstructors.put(Tag.STR, new DateTimeScalarConstructor());
        }

        private class DateTimeScalarConstructor extends ConstructScalar {
            @Override
            public Object construct(Node node) {
                if (node instanceof ScalarNode) {
                    String value = constructScalar((ScalarNode) node);
                    try {
                        // Text that parses as an ISO offset date-time, including its offset,
                        // becomes the matching Instant.
                        return OffsetDateTime.parse(value, isoOffsetFormatter)
                                .toInstant();
                    } catch (Exception e) {
                        // Any other string is returned unchanged, so ordinary text values stay
                        // Strings.
                        return value;
                    }
                }
                // Non-scalar nodes fall back to the inherited scalar handling.
                return super.construct(node);
            }
        }
    }

    enum LineAction {
        KEEP, DROP
    }

    /**
     * Keeps every line except a simple key line whose value fails to load when the line is parsed
     * alone. E.g. "title: a: b" is dropped, while list items, comments and continuation lines are
     * kept.
     */
    static LineAction classifyLine(String line) {
        var ws = "\\s*";
        var key = "[a-zA-Z_][a-zA-Z0-9_+]*";
        // The key must start with a letter or underscore; quoted keys and keys containing - or .
        // do not match and are kept without a test.
        var p = Pattern.compile("^" + ws + key + ws + ":(?<rest>.*)$");

        final var m = p.matcher(line);
        if (m.matches()) {
            String after = m.group("rest").trim();
            // An empty remainder, as in "tags:", opens a nested block on the following lines, so
            // the line cannot be judged alone.
            if (after.isEmpty()) return LineAction.KEEP;

            switch (after) {
                // Block scalar indicators likewise announce content on the following lines, so the
                // line is kept without a test.
                case "|":
                case ">":
                case "|-":
                case ">-":
                case "|+":
                case ">+":
                    return LineAction.KEEP;
                default:
                    try {
                        // Any exception while loading the single line, not only parser errors,
                        // leads to DROP.
                        yaml.load(line);
                        return LineAction.KEEP;
                    } catch (Exception ignore) {
                        return LineAction.DROP;
                    }
            }

        }
        // Lines that are not key lines, such as "- item" or text continuing an earlier value, are
        // never dropped.
        return LineAction.KEEP;
    }
}
