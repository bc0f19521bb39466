/*
 * Checks ConvertDate's conversions between picker, screen and server date forms, slot validity,
 * day labels and holiday ranges as plain JUnit tests. Expectations about today, tomorrow and
 * yesterday are computed from other ConvertDate calls or the clock at run time, so they hold on
 * any date. Bad or empty input is expected to give an empty string, false or an empty list rather
 * than an exception.
 */
package com.lanvatia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class ConvertDateTest {

    @Test
    public void convertsBetweenPickerScreenAndServerForms() {
        // picker d-M-yyyy -> screen dd-MM-yyyy and server yyyy-MM-dd
        assertEquals("05-03-2024", ConvertDate.sameDMY("5-3-2024"));
        // ddTOyy2 accepts both padded and unpadded day and month.
        assertEquals("2024-03-05", ConvertDate.ddTOyy2("5-3-2024"));
        assertEquals("2024-03-05", ConvertDate.ddTOyy2("05-03-2024"));
        // server -> screen, a time part after the date is ignored
        assertEquals("05-03-2024", ConvertDate.yyTOdd2("2024-03-05"));
        // Only the date part is kept when a time follows a "T".
        assertEquals("05-03-2024", ConvertDate.yyTOdd2("2024-03-05T10:30:00"));
        assertEquals("2024-03-05", ConvertDate.sameYMD("2024-3-5"));
        // empty or wrong-form text gives "" (a missing date matches no day)
        assertEquals("", ConvertDate.sameYMD(""));
        assertEquals("", ConvertDate.ddTOyy2("2024-03-05"));
        assertEquals("", ConvertDate.yyTOdd2("null"));
        // the day list: nextDay (dd-MM-yyyy) -> yyyy-MM-dd, as Home compares with
        assertEquals(ConvertDate.getNextDateYMD2(), ConvertDate.getDateToYMD(ConvertDate.nextDay(1)));
        assertEquals(ConvertDate.getCurrendDateYMD2(), ConvertDate.ddTOyy2(ConvertDate.getCurrendDate()));
        // the call date written is the one read back
        Date read = ConvertDate.getDateFromDMY_hmsa(ConvertDate.getCurrentDateTime2());
        assertTrue(Math.abs(read.getTime() - new Date().getTime()) < 2000);
    }

    @Test
    public void slotIsValidOnlyWhileInTheFuture() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        // Five minutes either side of now gives one slot still ahead and one already gone.
        Date soon = new Date(System.currentTimeMillis() + 5 * 60000L);
        Date past = new Date(System.currentTimeMillis() - 5 * 60000L);
        // today, a few minutes either side of now
        assertTrue(ConvertDate.isValidTime(day.format(soon), time.format(soon)));
        assertFalse(ConvertDate.isValidTime(day.format(past), time.format(past)));
        // other days, at any hour
        assertTrue(ConvertDate.isValidTime(ConvertDate.getNextDateYMD2(), "12:05 AM"));
        assertFalse(ConvertDate.isValidTime(ConvertDate.getPreviousDateYMD2(), "11:55 PM"));
        assertFalse(ConvertDate.isValidTime("", ""));
    }

    @Test
    public void dayLabelNamesSundayAndSaturday() {
        // 2024-03-10 is a Sunday and 2024-03-09 a Saturday, so their labels must name those days.
        assertTrue(ConvertDate.getDayBoth("2024-03-10").toLowerCase().contains("sun"));
        assertTrue(ConvertDate.getDayBoth("2024-03-09").toLowerCase().contains("sat"));
        String monday = ConvertDate.getDayBoth("2024-03-11").toLowerCase();
        assertFalse(monday.contains("sun") || monday.contains("sat"));
    }

    @Test
    public void holidayDatesIncludeBothEnds() {
        // The range runs across the leap day and a month end and includes both ends.
        assertEquals(Arrays.asList("2024-02-28", "2024-02-29", "2024-03-01"), ConvertDate.getDates("2024-02-28", "2024-03-01"));
        assertEquals(Collections.singletonList("2024-03-05"), ConvertDate.getDates("2024-03-05", "2024-03-05"));
        // A reversed range and a null start both give an empty list.
        assertTrue(ConvertDate.getDates("2024-03-05", "2024-03-04").isEmpty());
        assertTrue(ConvertDate.getDates(null, "2024-03-04").isEmpty());
    }
}
