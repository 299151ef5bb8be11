/*
 * Checks that DateFormats.parseDate accepts only ISO year-month-day text, and throws
 * DateTimeParseException both for another layout and for a day the month does not have.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class DateFormatsTest {

    @Test
    void parseDateTakesOnlyYearMonthDay() {
        assertEquals(LocalDate.of(2026, 3, 1), DateFormats.parseDate("2026-03-01"));
        assertThrows(DateTimeParseException.class, () -> DateFormats.parseDate("03/01/2026"));
        assertThrows(DateTimeParseException.class, () -> DateFormats.parseDate("2026-02-30"));
    }
}
