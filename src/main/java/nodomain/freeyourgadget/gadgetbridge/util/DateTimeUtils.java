package nodomain.freeyourgadget.gadgetbridge.util;

import android.text.format.DateFormat;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;

/** Dates and times as the user reads them, and day arithmetic on epoch seconds. */
public class DateTimeUtils {
    /** The date and time in the phone's short date format and its 12/24 hour setting. */
    public static String formatDateTime(Date date) {
        return DateFormat.getDateFormat(GBApplication.getContext()).format(date) + " "
                + DateFormat.getTimeFormat(GBApplication.getContext()).format(date);
    }

    /** A time of day in the phone's 12/24 hour setting. */
    public static String formatTime(int hours, int minutes) {
        if (DateFormat.is24HourFormat(GBApplication.getContext())) {
            return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
        }
        return String.format(Locale.getDefault(), "%d:%02d %s", hours % 12 == 0 ? 12 : hours % 12, minutes, hours < 12 ? "AM" : "PM");
    }

    /** The same local time the given number of days later (earlier when negative), in epoch seconds. */
    public static int shiftDays(int timeSeconds, int days) {
        return (int) Instant.ofEpochSecond(timeSeconds).atZone(ZoneId.systemDefault()).plusDays(days).toEpochSecond();
    }
}
