/*
 * Checks UtilsAndroid's formatting helpers with fixed inputs: elapsed time as "now", minutes,
 * hours or days; byte sizes; a date pattern; the upper-case language code; and random code
 * strings.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblatia.laputasuegra.util.UtilsAndroid;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UtilsAndroidTest extends AppTestBase {

    private static Date ago(long minutes) {
        // One extra second makes sure at least the given number of minutes has passed, so ago(59)
        // reads as 59m and not 58m.
        return new Date(System.currentTimeMillis() - minutes * 60000 - 1000);
    }

    @Test
    public void formatDateWhenCountsMinutesHoursDays() {
        assertEquals("now", UtilsAndroid.formatDateWhen(null, "now"));
        assertEquals("now", UtilsAndroid.formatDateWhen(ago(0), "now"));
        assertEquals("59m", UtilsAndroid.formatDateWhen(ago(59), "now"));
        assertEquals("1h", UtilsAndroid.formatDateWhen(ago(60), "now"));
        // 1439 minutes is one short of a day, so it still reads as hours: 23h.
        assertEquals("23h", UtilsAndroid.formatDateWhen(ago(24 * 60 - 1), "now"));
        assertEquals("2d", UtilsAndroid.formatDateWhen(ago(2 * 24 * 60), "now"));
    }

    @Test
    public void formatSizeAndPattern() {
        assertEquals("1023 B", UtilsAndroid.formatSize(1023));
        assertEquals("1.0 KB", UtilsAndroid.formatSize(1024));
        // 1536000 bytes is 1500 KB, about 1.46 in units of 1024 KB, shown with one decimal as 1.5.
        assertEquals("1.5 MB", UtilsAndroid.formatSize(1536000));
        // Calendar months count from 0, so month 2 prints as 03.
        assertEquals("07/03/2025 09:05", UtilsAndroid.formatDatePattern(new GregorianCalendar(2025, 2, 7, 9, 5).getTime(), "dd/MM/yyyy HH:mm"));
    }

    @Test
    public void langIsUpperCaseAndRandomStringsAreCodeCharacters() {
        Locale previous = Locale.getDefault();
        // The default locale is changed for one call and restored in finally, so other tests keep
        // theirs.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            assertEquals("ES", UtilsAndroid.getLang());
        } finally {
            Locale.setDefault(previous);
        }
        String code = UtilsAndroid.randomString(8);
        // The code is the failure message, so a mismatch shows the string that was made.
        assertTrue(code, code.matches("[A-Z0-9]{8}"));
    }
}
