/*
 * Turns date strings into Date objects by trying a fixed list of SimpleDateFormat patterns in
 * order and returning the first one that parses. parseIsoDate uses the ISO 8601 list and
 * parseHttpDate the RFC 822 list. When every pattern fails, the result is null.
 */
package app.background;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  This class parses dates in various formats
 */

public class DateParser {
    // Format patterns tried in order for RFC 822 style dates (e.g., "Mon, 01 Jan 2025 12:00:00 GMT")
    private static final String[] RFC_FORMATS = new String[]{
            "EEE, d MMM yy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm"
    };

    // Format patterns tried in order for ISO 8601 date strings (e.g., "2025-06-01T12:00:00+0200")
    private static final String[] ISO_FORMATS = new String[]{
            "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
    };

    /**
     * A fresh SimpleDateFormat is built for each attempt, with Locale.US so that English day and
     * month names parse whatever the device language.
     */
    private static Date parseWithFormats(String dateString, boolean rfc) {
        int formatsCount = rfc ? RFC_FORMATS.length : ISO_FORMATS.length;
        SimpleDateFormat format;

        for (int i = 0; i < formatsCount; i++) {
            if (rfc) {
                format = new SimpleDateFormat(RFC_FORMATS[i], Locale.US);
            } else {
                format = new SimpleDateFormat(ISO_FORMATS[i], Locale.US);
            }

            try {
                // parse(String) only needs a match from the start and ignores any trailing text.
                // That is why the patterns that include a time come before the shorter ones;
                // otherwise the time would be dropped.
                Date parsedDate = format.parse(dateString);

                if (parsedDate != null) {
                    return parsedDate;
                }
            } catch (Exception e) {
                // A failed pattern is printed and the loop moves on to the next one.
                e.printStackTrace();
            }
        }

        return null;
    }

    public static Date parseIsoDate(String dateString) {
        return parseWithFormats(dateString, false);
    }

    public static Date parseHttpDate(String dateString) {
        return parseWithFormats(dateString, true);
    }
}
