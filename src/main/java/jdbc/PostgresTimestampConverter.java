/*
 * Converts PostgreSQL Timestamp and Date values to an Instant and returns empty for any other
 * type, including null. Timestamps are handled differently depending on whether the column type
 * has a time zone.
 */
package jdbc;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;

import t3.sqlnosql.c.ColumnValue;

class PostgresTimestampConverter implements ValueConverter {

    @Override
    public Optional<Object> convert(ColumnValue v) {
        Object value = v.getValue();
        Instant d;
        if (value instanceof Timestamp) {
            // A timestamptz value already marks a point in time and is kept as is. A plain
            // timestamp is read as a UTC wall-clock value, so 03:04:05 becomes 03:04:05Z.
            if (v.getColumn().getTypeName().equals("timestamptz")) {
                d = ((Timestamp) value).toInstant();
            } else {
                d = ((Timestamp) value).toLocalDateTime().atOffset(ZoneOffset.UTC).toInstant();
            }
        } else if (value instanceof Date) {
            // A Date becomes midnight UTC of its calendar day.
            d = ((Date) value).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant();
        } else {
            return Optional.empty();
        }
        return Optional.of(d);
    }

}
