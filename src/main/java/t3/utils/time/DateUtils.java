package t3.utils.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Dates as the tables show them, in the local time zone.
 */
public final class DateUtils {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private DateUtils() {
    }

    public static String format(Instant instant) {
        return FORMAT.format(instant);
    }

    /** Whole days from the date until now. */
    public static long daysSince(Date date) {
        return ChronoUnit.DAYS.between(date.toInstant(), Instant.now());
    }
}
