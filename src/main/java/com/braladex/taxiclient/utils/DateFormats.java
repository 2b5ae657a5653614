/*
 * Date and time helpers that turn epoch milliseconds into Russian display text: day with month
 * name, short weekday labels, a "today" word and an order-time label with a zone suffix. Values
 * become Calendars in the device's default zone via toCalendar, and day comparisons go through
 * startOfDay so any two times on the same day count as equal. formatOrderTime is the entry point
 * for order times: it checks whether the time is near now, shifts the instant by the gap between
 * the device zone and the given offset, then formats the shifted value.
 */
package com.braladex.taxiclient.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
    /**
     * Whole days from today to the given instant in the device zone: 0 for today, 1 for tomorrow,
     * negative for past days.
     */
    public static int daysUntil(long timeEpoch) {
        Calendar calendar = toCalendar(timeEpoch);
        return daysBetween(calendar);
    }

    public static int daysBetween(Calendar calendar) {
        Calendar today = Calendar.getInstance();
        calendar = startOfDay(calendar);
        today = startOfDay(today);
        long dayStart = calendar.getTimeInMillis();
        long todayStart = today.getTimeInMillis();
        final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
        // Both ends are midnights, so a date two days ahead gives 172800000 / 86400000 = 2.
        return (int)((dayStart - todayStart)/MILLISECONDS_PER_DAY);
    }

    public static Calendar toCalendar(long epochTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochTime);
        return calendar;
    }

    public static String formatDateTime(long epoch) {
        Date date = new Date(epoch);
        // A new formatter is made on each call; the pattern gives hour:minute, two spaces, then
        // day, abbreviated month and year, ending with a space.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm  dd MMM yyyy ", new Locale("ru", "RU"));
        return dateFormat.format(date);
    }

    public static String formatDate(long timeEpoch) {
        return formatDayMonth(toCalendar(timeEpoch));
    }

    public static String formatDayMonth(Calendar calendar) {
        // Indexed by Calendar.MONTH, 0 for January; the chosen name is lower-cased, so March 5
        // gives "5 марта".
        String[] months = new String[]{"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};
        String text = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        int month = calendar.get(Calendar.MONTH);
        if (month >= 0 && month < 12) {
            text += " " + months[month].toLowerCase();
        }
        return text;
    }

    public static Calendar daysFromNow(int days) {
        // Midnight today plus the given number of days, so daysFromNow(0) is the start of today.
        Calendar calendar = startOfDay(Calendar.getInstance());
        calendar.add(Calendar.DATE, days);
        // пересчёт полей календаря
        calendar.get(Calendar.DAY_OF_MONTH);
        return calendar;
    }

    public static String formatRelativeDate(long timeEpoch, boolean includeWeekday) {
        String relativeTime;
        // Only today gets a word; tomorrow and past dates fall through to a date label.
        if (daysUntil(timeEpoch) == 0) {
            relativeTime = "Сегодня";
        }
        else {
            // With includeWeekday the label looks like "пн 5 мар", otherwise like "5 марта".
            relativeTime = includeWeekday ? DateFormats.formatWeekdayShort(timeEpoch) : formatDate(timeEpoch);
        }
        return relativeTime;
    }

    public static String formatOrderTime(long timeEpoch, long utcOffset) {
        long currentEpoch = Calendar.getInstance().getTimeInMillis();
        return formatTimeWithZone(timeEpoch, currentEpoch, utcOffset);
    }

    /**
     * utcOffset is the order zone's offset from UTC in milliseconds. A time within 15 minutes of
     * now, or a zero time, gives the "Ближайшее" label instead of a clock time.
     */
    public static String formatTimeWithZone(long timeEpoch, long currentEpoch, long utcOffset) {
        if (isNearNow(timeEpoch, currentEpoch)) {
            return "Ближайшее";
        }


        String message = "";
        String zone = "";
        // Shifting the instant by (device offset − order offset) makes a device-zone Calendar show
        // the order zone's wall clock. Example: device at +3h, order at +5h gives offsetAtOrder =
        // −2h, so the epoch moves 2h forward and 10:00 device time reads 12:00.
        long offsetAtOrder = TimeZone.getDefault().getOffset(timeEpoch) - utcOffset;
        // A zone suffix is added only when the order offset differs from the device's offset at
        // that instant.
        if (utcOffset != TimeZone.getDefault().getOffset(timeEpoch)) {
            zone = "(МСК";
            // The suffix is counted from UTC+3: a 5h offset gives "(МСК+2)", 2h gives "(МСК-1)",
            // and 3h gives plain "(МСК)".
            int offsetHours = Math.round(((float)utcOffset / 3600 / 1000)) - 3;
            if (offsetHours != 0) {
                zone += String.format("%s%d", offsetHours > 0 ? "+" :"-", Math.abs(offsetHours));
            }
            zone = zone + ")";
        }

        timeEpoch -= offsetAtOrder;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeEpoch);

        String timeZoned = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        // The date part also uses the shifted epoch, so the day label follows the order's zone,
        // always in the weekday form.
        String dateZoned = DateFormats.formatRelativeDate(timeEpoch, true);

        message = String.format("%s в %s%s", dateZoned, timeZoned, zone);

        return message;
    }

    public static String formatWeekdayShort(long timeEpoch) {
        return formatWeekdayShort(toCalendar(timeEpoch));
    }

    public static String formatWeekdayShort(Calendar calendar) {
        String[] week = new String[]{"вс", "пн", "вт", "ср", "чт", "пт", "сб"};
        String[] months = new String[]{"янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        weekday -= 1; // 0 — воскресенье

        String text = (weekday >= 0 && weekday < 7)? week[weekday]: "";
        text += " " + calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        if (month >= 0 && month < 12) {
            text += " " + months[month];
        }
        return text;
    }

    public static boolean isNearNow(long timeEpoch, long currentEpoch) {
        int minutesFromNow = 15;
        // The window is 15 minutes on either side of now.
        return (Math.abs(currentEpoch - timeEpoch) < 1000 * 60 * minutesFromNow) || (timeEpoch == 0);
    }

    public static Calendar startOfDay(Calendar calendar) {
        // A new Calendar is filled from the input's instant, so the argument itself is left
        // unchanged.
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(calendar.getTimeInMillis());
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        return dayStart;
    }
}
