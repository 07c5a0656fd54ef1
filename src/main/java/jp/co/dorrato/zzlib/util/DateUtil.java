/*
 * Converts between Date values and strings with SimpleDateFormat, around a fixed UTC pattern with
 * millisecond precision and a literal Z. Each method builds its own formatter, so no formatter
 * instance is shared between calls or threads. Parsing methods return null when the text cannot be
 * parsed, and convertUtcDateStringToFormat turns that into an empty string. The shorter overloads
 * fill in the default locale, a new Calendar, and either UTC or the device time zone.
 */
package jp.co.dorrato.zzlib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static Date getDateFromUtcDateString (String utcDateStr) {
        Date date = null;

        // The Z is quoted, so it is matched as plain text; the UTC zone set below gives it its
        // meaning.
        final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = sdf.parse(utcDateStr);
        } catch (ParseException e) {
            // パース失敗時は null を返す
        }

        // Null when the text does not match the pattern; text after a matching prefix is ignored
        // by parse.
        return date;
    }

    public static String getUtcDateStringFromDate (Date date) {
        final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    public static String convertUtcDateStringToFormat(String dateString, String format, TimeZone tz) {
        Date dt = getDateFromUtcDateString(dateString);

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(tz);

        // A parse failure gives an empty string instead of throwing or returning null.
        return (dt != null) ? sdf.format(dt) : "";
    }

    public static String convertUtcDateStringToFormat(String dateString, String format) {
        // Output stays in UTC, not the device time zone.
        return convertUtcDateStringToFormat(dateString, format, TimeZone.getTimeZone("UTC"));
    }

    /**
     * 当日0時の日付を取得する
     *
     * @return 日付 {@link Date}
     */
    public static Date getTodayDate() {
        // Uses the device's default time zone, so midnight is local midnight; for example
        // 15:42:10.500 becomes 00:00:00.000 of the same day.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);

        return date.getTime();
    }

    public static String getDateStringFromDate(Date dateObject, String format) {
        // Formats in the device time zone and, through the next overload, the default locale.
        return getDateStringFromDate(dateObject, format, TimeZone.getDefault());
    }

    public static String getDateStringFromDate(Date dateObject, String format, TimeZone tz) {
        return getDateStringFromDate(dateObject, format, Locale.getDefault(), tz);
    }

    public static String getDateStringFromDate(Date dateObject, String format, Locale locale, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        sdf.setTimeZone(tz);
        return sdf.format(dateObject);
    }

    public static String getDateStringFromDate(Date dateObject, String format, Locale locale, TimeZone tz, Calendar inputCalendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        // setTimeZone must follow setCalendar; otherwise the new calendar's own zone would replace
        // tz. The given Calendar becomes the formatter's own, so setTimeZone also changes the
        // caller's object.
        sdf.setCalendar(inputCalendar);
        sdf.setTimeZone(tz);
        return sdf.format(dateObject);
    }

    /**
     * 日付文字列からDate取得
     *
     * @param dateString 日付文字列
     * @param format 日付フォーマット
     * @param locale ロケール
     * @param tz タイムゾーン
     * @param inputCalendar カレンダー
     * @return Date {@link Date}
     */
    public static Date getDateFromDateString(String dateString, String format, Locale locale, TimeZone tz, Calendar inputCalendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        // Same order as above: the calendar first, then tz applied to it.
        sdf.setCalendar(inputCalendar);
        sdf.setTimeZone(tz);
        Date dt = null;

        try {
            dt = sdf.parse(dateString);
        } catch (ParseException e) {
            // パース失敗時は null を返す
        }

        // Null on a parse failure.
        return dt;
    }

    /**
     * 日付文字列からDate取得
     *
     * @param dateString 日付文字列
     * @param format 日付フォーマット
     * @param tz タイムゾーン
     * @return Date {@link Date}
     */
    public static Date getDateFromDateString(String dateString, String format, TimeZone tz) {
        // A new default Calendar is passed, so no caller object is changed.
        return getDateFromDateString(dateString, format, Locale.getDefault(), tz, Calendar.getInstance());
    }

    /**
     * 日付文字列からDate取得
     *
     * [注意]
     * タイムゾーンがUTCで固定になっているので注意。
     *
     * @param dateString 日付文字列
     * @param format 日付フォーマット
     * @return Date {@link Date}
     */
    public static Date getDateFromDateString(String dateString, String format) {
        // The string is read as UTC whatever the device zone is.
        return getDateFromDateString(dateString, format, TimeZone.getTimeZone("UTC"));
    }
}
