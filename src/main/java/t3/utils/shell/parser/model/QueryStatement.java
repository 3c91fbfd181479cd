package t3.utils.shell.parser.model;

/**
 * One statement of a shell script; offsets are relative to the start of the parsed text.
 */
public class QueryStatement {

    private final String text;
    private final int startOffset;
    private final int endOffset;

    public QueryStatement(String text, int startOffset, int endOffset) {
        this.text = text;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public String getText() {
        return text;
    }

    /** The statement's expression; a statement of the shell is one expression. */
    public QueryStatement getExpression() {
        return this;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
