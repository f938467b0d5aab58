/*
 * Runs under Robolectric and checks DateUtils: JSON timestamps parse as UTC whatever the default
 * zone, fractional seconds are dropped, bad or null text gives null, and convertLongToString
 * writes milliseconds back as UTC text.
 */
package com.zalvirex.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void jsonDatesParseAsUtcWithoutFractionAndFormatBack() {
        // Both zones are saved here and restored in finally, so later tests see the zones they
        // started with.
        TimeZone defaultZone = TimeZone.getDefault();
        TimeZone formatZone = DateUtils.PHOTO_DATE_FORMAT.getTimeZone();
        try {
            // A device in Berlin (the format takes the zone the app starts in); the server writes
            // UTC times, sometimes with a fraction of a second.
            TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
            TimeZone.setDefault(berlin);
            DateUtils.PHOTO_DATE_FORMAT.setTimeZone(berlin);
            // Berlin is two hours ahead of UTC in June and one hour ahead in January, so a parse
            // in the local zone would miss both instants.
            Date summer = Date.from(Instant.parse("2015-06-01T10:20:30Z"));
            assertEquals(summer, DateUtils.parseDateFromJson("2015-06-01T10:20:30"));
            // A seven-digit fraction parses to the same Date as no fraction at all; Date.equals
            // compares milliseconds, so the fraction is dropped, not rounded to 123 ms.
            assertEquals(summer, DateUtils.parseDateFromJson("2015-06-01T10:20:30.1234567"));
            assertEquals(Date.from(Instant.parse("2015-01-15T10:20:30Z")), DateUtils.parseDateFromJson("2015-01-15T10:20:30"));
            assertNull(DateUtils.parseDateFromJson("yesterday"));
            assertNull(DateUtils.parseDateFromJson(""));
            assertNull(DateUtils.parseDateFromJson(null));

            assertEquals("2015-06-01T10:20:30", DateUtils.convertLongToString(summer.getTime()));
            // Epoch 0 gives midnight and not 01:00, the Berlin time, so the output is in UTC.
            assertEquals("1970-01-01T00:00:00", DateUtils.convertLongToString(0));
            // Formatting leaves later parses as they were.
            assertEquals(summer, DateUtils.parseDateFromJson("2015-06-01T10:20:30"));
        } finally {
            TimeZone.setDefault(defaultZone);
            DateUtils.PHOTO_DATE_FORMAT.setTimeZone(formatZone);
        }
    }
}
