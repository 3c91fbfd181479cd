package t3.utils.format;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;

/**
 * Formats dates for display in the local time zone, with or without the time of day.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        DateTimeFormatter formatter = withTime ? DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        return formatter.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }
}
