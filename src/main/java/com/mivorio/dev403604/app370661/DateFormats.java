package com.mivorio.dev403604.app370661;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed database keeps them: "yyyy-MM-dd HH:mm:ss" in UTC, which sorts as text.
 */
public final class DateFormats {
    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * RSS (RFC 822) and Atom/Dublin Core (W3C, after normalizeDate has made the offset "+hhmm").
     */
    private static final String[] FEED_FORMATS = {"EEE, d MMM yy HH:mm:ss Z", "d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    private DateFormats() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // "yy" reads two digits as a year of the current century and more digits as they are.
        Calendar century = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        century.set(century.get(Calendar.YEAR) / 100 * 100, Calendar.JANUARY, 1, 0, 0, 0);
        century.set(Calendar.MILLISECOND, 0);
        format.set2DigitYearStart(century.getTime());
        return format;
    }

    public static String now() {
        return format(DB_FORMAT).format(new Date());
    }

    /**
     * Reads a database date; null when it is not one.
     */
    public static Date parse(String text) {
        try {
            return text == null ? null : format(DB_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A feed's date in the database format; text that is no known date is kept as it is.
     */
    public static String normalizeDate(String raw) {
        if (raw == null) {
            return "";
        }
        String text = raw.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : FEED_FORMATS) {
            try {
                return format(DB_FORMAT).format(format(pattern).parse(text));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return raw;
    }

    /**
     * E.g. "3 hours ago".
     */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
