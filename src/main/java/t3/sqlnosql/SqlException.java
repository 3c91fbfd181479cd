package t3.sqlnosql;

/**
 * A failure reported by an SQL database or its driver.
 */
public class SqlException extends RuntimeException {

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }

}
