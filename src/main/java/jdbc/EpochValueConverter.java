/*
 * Converts Timestamp, Date or Time column values to an Instant, and returns empty for null or any
 * other type. Timestamps are read as UTC wall-clock values, while Date and Time keep their epoch
 * milliseconds unchanged.
 */
package jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;

import t3.sqlnosql.c.ColumnValue;

class EpochValueConverter implements ValueConverter {

    @Override
    public Optional<Object> convert(ColumnValue v) {
        Object value = v.getValue();
        if (value == null) {
            return Optional.empty();
        }
        Instant d;
        if (value instanceof Timestamp) {
            // The wall-clock fields are taken at offset UTC, so 2020-01-02 03:04:05 becomes
            // 03:04:05Z.
            d = ((Timestamp) value).toLocalDateTime().atOffset(ZoneOffset.UTC).toInstant();
        } else if (value instanceof Date) {
            // Unlike the Timestamp branch, there is no wall-clock reinterpretation here: the
            // millisecond count is used as is.
            d = Instant.ofEpochMilli(((Date) value).getTime());
        } else if (value instanceof Time) {
            d = Instant.ofEpochMilli(((Time) value).getTime());
        } else {
            return Optional.empty();
        }
        return Optional.of(d);
    }

}
