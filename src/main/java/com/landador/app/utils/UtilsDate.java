package com.landador.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Formats without an explicit zone use the device's default time zone.
 */
public class UtilsDate {

    /**
     * Parse string date in format
     * <p>
     * 2016-09-10T02:48:15.689Z
     * <p>
     * to a Date object
     *
     * @param input, String in ISO 8601 format
     * @return {java.util.Date} object
     */
    public static Date parseISO8601UTC(String input) {
        /*
         *  The Z at the end means UTC, that is, an offset-from-UTC
         *  of zero hours-minutes-seconds.
         */
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // 'Z' in the pattern is literal text, not a zone, so the UTC zone must be set here for the
        // fields to be read as UTC.
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date toreturn;
        try {
            toreturn = parser.parse(input);
        } catch (ParseException exception) {
            // Unparsable input, including ISO text without milliseconds, yields the current time
            // rather than null.
            toreturn = new Date();
        }
        return toreturn;
    }

    /**
     * Reads "year:month:day:hour:minute:second:millisecond" in the default zone. The month is
     * Calendar's zero-based value, so "2020:0:15:9:30:0:0" is 15 January. All seven fields are
     * needed, or indexing throws; out-of-range values roll over, as Calendar is lenient by
     * default.
     */
    public static Calendar parseCalendar(String date) {
        String[] stringArray = date.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(stringArray[0]));
        calendar.set(Calendar.MONTH, Integer.parseInt(stringArray[1]));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(stringArray[2]));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stringArray[3]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(stringArray[4]));
        calendar.set(Calendar.SECOND, Integer.parseInt(stringArray[5]));
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(stringArray[6]));
        return calendar;
    }

    /**
     * Format date to dd/mm/yyyy
     *
     * @param opened String date
     * @return String
     */
    public static String formateDate(String opened) {
        // Shown in the default zone; unparsable input shows today's date.
        SimpleDateFormat dtt = new SimpleDateFormat("dd/MM/yyyy");
        return dtt.format(UtilsDate.parseISO8601UTC(opened));
    }

    /**
     * Formate time to HH:mm a
     *
     * @param openedTime String date time
     * @return String
     */
    public static String formateTime(String openedTime) {
        // HH is 24-hour, so 14:05 shows as "14:05 PM".
        SimpleDateFormat dtt = new SimpleDateFormat("HH:mm a");
        return dtt.format(UtilsDate.parseISO8601UTC(openedTime));
    }

    /**
     * Parse string date in format
     * <p>
     * 2016-09-10T02:48:15.689Z
     * <p>
     * to a Date object
     *
     * @param input, String in ISO 8601 format
     * @return {java.util.Date} object
     */
    public static Date fromISO8601UTC(String input) {
        Date toreturn = null;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        /*
         *  The Z at the end means UTC, that is, an offset-from-UTC
         *  of zero hours-minutes-seconds.
         */
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        myFormat.setTimeZone(utc);
        try {
            // Unlike parseISO8601UTC, a parse failure leaves the result null.
            toreturn = myFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return toreturn;
    }

    public static Date getCurrentDate() {
        Date date = new Date();
        Date toreturn = null;
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            // Formatting and parsing both use the default zone, so the 'Z' is only literal text
            // and the result keeps the current instant.
            toreturn = myFormat.parse(myFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return toreturn;
    }

    /**
     * Counts whole years from first to last: 15 June 2000 to 14 June 2020 gives 19, and to 15 June
     * 2020 gives 20.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = Calendar.getInstance(Locale.US);
        a.setTime(first);
        Calendar b = Calendar.getInstance(Locale.US);
        b.setTime(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Create a date item from a {@link android.widget.TimePicker}
     *
     * @param eventDate The date as year:month:day
     * @param hour      0 - 23
     * @param minute    0 - 59
     * @return Date
     */
    public static Date parseTimePicker(String eventDate, int hour, int minute) {
        // "2020:5:15" with 9 and 30 becomes "2020:5:15:9:30:00:00", read by parseCalendar with a
        // zero-based month.
        String dateWithTimeArray = eventDate.concat(":" + hour + ":" + minute + ":00:00");
        return parseCalendar(dateWithTimeArray).getTime();
    }

    /**
     * Format a Date to the ISO 8601 format
     *
     * @param now, Date object
     * @return String of the formatted date in UTC
     */
    public static String toISO8601UTC(Date now) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        /*
         *  The Z at the end means UTC, that is, an offset-from-UTC
         *  of zero hours-minutes-seconds.
         */
        SimpleDateFormat dateFormatISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatISO8601.setTimeZone(tz);
        return dateFormatISO8601.format(now);
    }

    /**
     * Pads single digits: 5 gives "05", 12 stays "12".
     */
    public static String twoDigitTime(int time) {
        String timeString = String.valueOf(time);
        String returnedString = timeString;
        if (timeString.length() == 1) {
            returnedString = "0".concat(timeString);
        }
        return returnedString;
    }

    /**
     * Turns "2020/5/15 9:30 PM" into "2020:5:15:9:30:00:00" for parseCalendar. The AM/PM marker is
     * dropped, so the hour must already be 24-hour. The space before the marker becomes the
     * separator before the seconds; without it the minutes and seconds run together.
     */
    public static Date updatedEventDateTime(String date) {

        String joinedString = date.replaceAll("/", ":");
        joinedString = joinedString.replaceAll("PM", "")
                .replaceAll("AM", "")
                .replaceAll(" ", ":")
                .concat("00:00");

        return parseCalendar(joinedString).getTime();
    }

}
