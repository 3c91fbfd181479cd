/*
 * Turns a column value into a UTC Instant, accepting a "yyyy-MM-dd HH:mm:ss.SSS" string, a JDBC
 * Timestamp or Date, or a DateTimeOffset. Any other type, including null, or a string that fails
 * to parse yields an empty Optional. Timestamp and Date fields are read as UTC wall-clock values.
 */
package jdbc;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.TimeZone;

import microsoft.sql.DateTimeOffset;

import t3.sqlnosql.c.ColumnValue;

class DateValueConverter implements ValueConverter {

    @Override
    public Optional<Object> convert(ColumnValue v) {
        Object value = v.getValue();
        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse
        // state. Pinning it to UTC makes "2020-01-02 03:04:05.006" become 03:04:05.006Z regardless
        // of the JVM zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Instant d;
        if (value instanceof String) {
            try {
                d = sdf.parse((String) value).toInstant();
            } catch (ParseException e) {
                return Optional.empty();
            }
        } else if (value instanceof Timestamp) {
            // The local date-time is fixed at offset UTC, so the JVM default zone does not shift
            // the result.
            d = ((Timestamp) value).toLocalDateTime().toInstant(ZoneOffset.UTC);
        } else if (value instanceof Date) {
            // A Date becomes midnight UTC of its calendar day, for example 2020-01-02 becomes
            // 2020-01-02T00:00Z.
            d = ((Date) value).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC);
        } else if (value instanceof DateTimeOffset) {
            // The stored offset is honoured, so 10:00+02:00 becomes 08:00Z.
            d = ((DateTimeOffset) value).getOffsetDateTime().toInstant();
        } else {
            return Optional.empty();
        }
        return Optional.of(d);
    }

}
