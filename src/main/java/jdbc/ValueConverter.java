package jdbc;

import java.util.Optional;

import t3.sqlnosql.c.ColumnValue;

/**
 * Turns a column value as the driver hands it back into the value the program keeps. An empty
 * result leaves the driver's value as it is.
 */
interface ValueConverter {

    Optional<Object> convert(ColumnValue v);

}
