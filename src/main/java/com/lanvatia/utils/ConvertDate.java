package com.lanvatia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date texts of the app. The pickers build d-M-yyyy (e.g. "5-3-2024"), screens show dd-MM-yyyy
 * ("05-03-2024") and the server sends and takes yyyy-MM-dd ("2024-03-05"). Parsing reads from the
 * start of the text, so a trailing time such as "T10:30:00" is ignored. English names are used
 * whatever the app's language, so AM/PM and the day names stay the same.
 */
public class ConvertDate {

    public static final String DMY = "dd-MM-yyyy";
    public static final String YMD = "yyyy-MM-dd";
    public static final String DMY_hmsa = "dd-MM-yyyy hh:mm:ss a";

    private static String convert(String date, String from, String to) {
        Date d = parse(date, from);
        return d == null ? "" : format(d, to);
    }

    private static Date parse(String date, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            // Strict: "31-2-2024", or a yyyy-MM-dd text read as d-M-yyyy, is not a date.
            f.setLenient(false);
            return f.parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    private static String dayFromToday(int days, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return format(c.getTime(), pattern);
    }

    /**
     * d-M-yyyy or dd-MM-yyyy to yyyy-MM-dd, e.g. "5-3-2024" gives "2024-03-05"; "" when not a date.
     */
    public static String ddTOyy2(String date) {
        return convert(date, DMY, YMD);
    }

    /**
     * yyyy-MM-dd to dd-MM-yyyy, e.g. "2024-03-05" gives "05-03-2024"; "" when not a date.
     */
    public static String yyTOdd2(String date) {
        return convert(date, YMD, DMY);
    }

    /**
     * d-M-yyyy padded to dd-MM-yyyy, e.g. "5-3-2024" gives "05-03-2024"; "" when not a date.
     */
    public static String sameDMY(String date) {
        return convert(date, DMY, DMY);
    }

    /**
     * yyyy-M-d padded to yyyy-MM-dd, e.g. "2024-3-5" gives "2024-03-05"; "" when not a date.
     */
    public static String sameYMD(String date) {
        return convert(date, YMD, YMD);
    }

    /**
     * d-M-yyyy to the Date at that day's midnight; null when not a date.
     */
    public static Date getDateFromDMY(String date) {
        return parse(date, DMY);
    }

    /**
     * "dd-MM-yyyy hh:mm:ss a" (the form getCurrentDateTime2 writes) to a Date; null when not one.
     */
    public static Date getDateFromDMY_hmsa(String date) {
        return parse(date, DMY_hmsa);
    }

    /**
     * True while the slot at date (yyyy-MM-dd) and time ("hh:mm a", e.g. "09:05 AM") is still in
     * the future; false once it has begun, and for a text that does not parse.
     */
    public static boolean isValidTime(String date, String time) {
        Date d = parse(date + " " + time, YMD + " hh:mm a");
        return d != null && d.after(new Date());
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrendDateYMD2() {
        return dayFromToday(0, YMD);
    }

    /**
     * Tomorrow as yyyy-MM-dd.
     */
    public static String getNextDateYMD2() {
        return dayFromToday(1, YMD);
    }

    /**
     * Yesterday as yyyy-MM-dd.
     */
    public static String getPreviousDateYMD2() {
        return dayFromToday(-1, YMD);
    }

    /**
     * Today as dd-MM-yyyy.
     */
    public static String getCurrendDate() {
        return dayFromToday(0, DMY);
    }

    /**
     * Now as "dd-MM-yyyy hh:mm:ss a", e.g. "05-03-2024 04:30:00 PM".
     */
    public static String getCurrentDateTime2() {
        return format(new Date(), DMY_hmsa);
    }

    /**
     * The day i days after today as dd-MM-yyyy; 0 is today.
     */
    public static String nextDay(int i) {
        return dayFromToday(i, DMY);
    }

    /**
     * The day chip's label for a yyyy-MM-dd date: day name and date, e.g. "2024-03-09" gives
     * "Sat 09 Mar"; "" when not a date.
     */
    public static String getDayBoth(String date) {
        return convert(date, YMD, "EEE dd MMM");
    }

    /**
     * Every day from start to end (both yyyy-MM-dd), both ends included, as yyyy-MM-dd. Empty when
     * either is not a date or end is before start.
     */
    public static List<String> getDates(String start, String end) {
        List<String> dates = new ArrayList<String>();
        Date s = parse(start, YMD), e = parse(end, YMD);
        if (s == null || e == null) {
            return dates;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(s);
        while (!c.getTime().after(e)) {
            dates.add(format(c.getTime(), YMD));
            c.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * dd-MM-yyyy (as nextDay gives it) to yyyy-MM-dd; "" when not a date.
     */
    public static String getDateToYMD(String date) {
        return ddTOyy2(date);
    }

    /**
     * The date as dd-MM-yyyy.
     */
    public static String getDateToDMY(Date date) {
        return format(date, DMY);
    }
}
