package t3.utils.jsoneditor;

import java.util.function.Consumer;

/**
 * A query, projection or sort text that is not valid JSON in the mongo shell's syntax. The
 * position is the offset of the error in that text, -1 when unknown.
 */
public class QueryParseException extends Exception {

    /** The part of a find query a text belongs to. */
    public enum Part {
        QUERY, PROJECTION, SORT
    }

    private final int position;
    private final Part part;
    private int line = 1;
    private int column = 1;

    public QueryParseException(String message, int position) {
        this(message, position, Part.QUERY, null);
    }

    /** With the parsed text, the line and column of the position are known too. */
    public QueryParseException(String message, int position, Part part, String text) {
        super(message);
        this.position = position;
        this.part = part;
        if (text != null && position >= 0) {
            String before = text.substring(0, Math.min(position, text.length()));
            line = before.split("\n", -1).length;
            column = before.length() - before.lastIndexOf('\n');
        }
    }

    public int getPosition() {
        return position;
    }

    /** The line of the error, from 1. */
    public int getLine() {
        return line;
    }

    /** The column of the error, from 1. */
    public int getColumn() {
        return column;
    }

    /** Hands this error to the consumer of the part it came from. */
    public void forEachSource(Consumer<QueryParseException> query, Consumer<QueryParseException> projection,
            Consumer<QueryParseException> sort) {
        (part == Part.PROJECTION ? projection : part == Part.SORT ? sort : query).accept(this);
    }
}
