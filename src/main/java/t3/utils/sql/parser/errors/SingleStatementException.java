package t3.utils.sql.parser.errors;

/**
 * Text that should hold exactly one SQL statement holds none or several.
 */
public class SingleStatementException extends Exception {

    public SingleStatementException(String message) {
        super(message);
    }
}
