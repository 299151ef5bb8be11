package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Date formats shared by the command line, the GUI and the generated Markdown.
 */
public class DateFormats {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    /**
     * Parses a YYYY-MM-DD date.
     * @throws java.time.format.DateTimeParseException if the text is not in that form
     */
    public static LocalDate parseDate(String s) {
        return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /** The local date of an instant, as YYYY-MM-DD. */
    public static String formatDate(Instant instant) {
        return DATE.format(instant.atZone(ZoneId.systemDefault()));
    }

    /** The local date and time of an instant, with its time zone. */
    public static String formatDateTime(Instant instant) {
        return DATE_TIME.format(instant.atZone(ZoneId.systemDefault()));
    }

    /** The UTC date of an instant, as YYYY-MM-DD, for use in a URL. */
    public static String formatForUrl(Instant instant) {
        return DATE.format(instant.atZone(ZoneOffset.UTC));
    }
}
