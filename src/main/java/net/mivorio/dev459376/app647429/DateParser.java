package net.mivorio.dev459376.app647429;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the publication dates of feeds: RSS (RFC 822) dates such as
 * "Tue, 03 Jun 2008 11:05:30 GMT" and ISO 8601 dates such as "2008-06-03T11:05:30Z".
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            // RFC 822 without its day name; "z" also reads numeric zones such as +0200
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy",
            // ISO 8601
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null for null, empty or unparseable text. A date without a zone is read as UTC. The
     * day name of an RSS date is skipped, since feeds often give one that does not fit the date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        if (value.length() == 0) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
