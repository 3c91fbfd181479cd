package t3.utils.parse;

/**
 * Text that could not be parsed; the offset is where in the text the error was found.
 */
public class ParseError extends Exception {

    private final int offset;

    public ParseError(String message, int offset) {
        super(message + " at offset " + offset);
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
