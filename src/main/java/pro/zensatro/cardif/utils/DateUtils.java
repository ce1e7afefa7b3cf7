/*
 * Static helpers that parse and format dates for the app's screens with the dd.MM.yyyy and HH:mm
 * patterns, plus month names chosen by device language. The two parsers fall back to the current
 * moment when parsing fails. The label helpers are built on getMonthString and getStringForDate,
 * so changing those two changes every date label.
 */
package pro.zensatro.cardif.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
    public static String DEFAULT_TIME_FORMAT = "HH:mm";
    public static String DEFAULT_DATE_TIME_FORMAT = DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT;

    /**
     * Parses dd.MM.yyyy into that day's midnight in the default time zone; an unparsable string
     * yields the current moment after the stack trace is printed. Locale.ENGLISH keeps the digit
     * handling independent of the device locale.
     */
    public static Date getDateForString(String date) {
        DateFormat dateFormat = new SimpleDateFormat(DateUtils.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        Date result;
        try {
            result = dateFormat.parse(date);
        } catch (ParseException e) {
            result = new Date();
            e.printStackTrace();
        }
        return result;
    }

    public static String getChatMessageDateHeader(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Day of month, month name, year, then the Russian year abbreviation, which is appended
        // whatever the device language.
        return c.get(Calendar.DAY_OF_MONTH) + " " + getMonthString(date) + " " + c.get(Calendar.YEAR) + " г.";
    }

    /**
     * Formatting to dd.MM.yyyy and parsing back drops the time of day, so the result is the millis
     * of that day's local midnight and two moments on the same day give the same value.
     */
    public static long getDateTimestamp(Date date) {
        DateFormat dateFormat = new SimpleDateFormat(DateUtils.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        Date res = null;
        try {
            res = dateFormat.parse(dateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res.getTime();
    }

    public static Date getDateAndTimeForString(String date) {
        DateFormat dateFormat = new SimpleDateFormat(DateUtils.DEFAULT_DATE_TIME_FORMAT, Locale.ENGLISH);
        Date result;
        try {
            result = dateFormat.parse(date);
        } catch (ParseException e) {
            result = new Date();
            e.printStackTrace();
        }
        return result;
    }

    public static String getMonthString(Date date) {
        String dateString;

        // Only a default language of exactly "en" gets English names; every other language gets
        // Russian names in the form used after a day number. Date.getMonth is zero-based, so 0 is
        // January.
        if (Locale.getDefault().getLanguage().equals("en")) {
            switch (date.getMonth()) {
                case 0:
                    dateString = "January";
                    break;
                case 1:
                    dateString = "February";
                    break;
                case 2:
                    dateString = "March";
                    break;
                case 3:
                    dateString = "April";
                    break;
                case 4:
                    dateString = "May";
                    break;
                case 5:
                    dateString = "June";
                    break;
                case 6:
                    dateString = "July";
                    break;
                case 7:
                    dateString = "August";
                    break;
                case 8:
                    dateString = "September";
                    break;
                case 9:
                    dateString = "October";
                    break;
                case 10:
                    dateString = "November";
                    break;
                case 11:
                    dateString = "December";
                    break;
                default:
                    dateString = "";
                    break;
            }
        } else {
            switch (date.getMonth()) {
                case 0:
                    dateString = "января";
                    break;
                case 1:
                    dateString = "февраля";
                    break;
                case 2:
                    dateString = "марта";
                    break;
                case 3:
                    dateString = "апреля";
                    break;
                case 4:
                    dateString = "мая";
                    break;
                case 5:
                    dateString = "июня";
                    break;
                case 6:
                    dateString = "июля";
                    break;
                case 7:
                    dateString = "августа";
                    break;
                case 8:
                    dateString = "сентября";
                    break;
                case 9:
                    dateString = "октября";
                    break;
                case 10:
                    dateString = "ноября";
                    break;
                case 11:
                    dateString = "декабря";
                    break;
                default:
                    dateString = "";
                    break;
            }
        }

        return dateString;
    }

    /**
     * Unpadded day of month plus month name, e.g. "5 March".
     */
    public static String getStringForDate(Date date) {
        String month = getMonthString(date);
        return date.getDate() + " " + month;
    }

    /**
     * When start and end format to the same HH:mm only one time is returned; otherwise a range
     * such as "09:00 - 10:30".
     */
    public static String getStringTimeSpeechForDates(Date start, Date end) {
        DateFormat dateFormat = new SimpleDateFormat(DateUtils.DEFAULT_TIME_FORMAT, Locale.ENGLISH);
        String strStart = dateFormat.format(start);
        String strEnd = dateFormat.format(end);

        if (!strStart.equals(strEnd))
            strStart += " - " + strEnd;

        return strStart;
    }

    public static String getStringStartTimeSpeechForStartDate(Date start) {
        DateFormat dateFormat = new SimpleDateFormat(DateUtils.DEFAULT_TIME_FORMAT, Locale.ENGLISH);
        return dateFormat.format(start);
    }

    public static String getStringDateEventForDates(Date start, Date end) {
        String strStart = getStringForDate(start);
        String strEnd = getStringForDate(end);

        // Equal labels give one date. Otherwise only months are compared, not years: the same
        // month gives "3 - 5 March", and different months give "30 March - 2 April".
        if (!strStart.equals(strEnd)) {
            if (start.getMonth() == end.getMonth())
                strStart = start.getDate() + " - " + strEnd;
            else
                strStart += " - " + strEnd;
        }

        return strStart;
    }

    public static String getStringDateAndTimeAdvertForDate(Date date) {
        String res = "";
        // Date counts years from 1900, hence the addition; two spaces separate date from time,
        // hours stay unpadded and minutes are padded to two digits, e.g. "9:05".
        res = getStringForDate(date) + " " + (date.getYear() + 1900) + "  ";
        res += date.getHours() + ":";
        res += (date.getMinutes() < 10 ? "0" : "") + date.getMinutes();
        return res;
    }

    /**
     * Calendar.add rolls across month and year boundaries, and a negative count moves backwards; a
     * new Date is returned.
     */
    public static Date datePlusDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Same approach as datePlusDays, counting in minutes, so 90 minutes after 23:00 lands at 00:30
     * the next day.
     */
    public static Date datePlusMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }
}
